package ru.ip.express;

/**
 * Stand-in for the Express client library's message button (command and label).
 */
public class ExpressMessageBubble {
    private final String command;
    private final String label;

    private ExpressMessageBubble(String command, String label) {
        this.command = command;
        this.label = label;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return label + "->" + command;
    }

    public static class Builder {
        private String command;
        private String label;

        public Builder command(String command) {
            this.command = command;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public ExpressMessageBubble build() {
            return new ExpressMessageBubble(command, label);
        }
    }
}
