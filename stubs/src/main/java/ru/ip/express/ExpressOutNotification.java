package ru.ip.express;

import java.util.List;

/**
 * Stand-in for the Express client library's notification: text body and rows of buttons.
 */
public class ExpressOutNotification {
    private final String body;
    private final List<List<ExpressMessageBubble>> bubble;

    private ExpressOutNotification(String body, List<List<ExpressMessageBubble>> bubble) {
        this.body = body;
        this.bubble = bubble;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "body=" + body + ", bubble=" + bubble;
    }

    public static class Builder {
        private String body;
        private List<List<ExpressMessageBubble>> bubble;

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder bubble(List<List<ExpressMessageBubble>> bubble) {
            this.bubble = bubble;
            return this;
        }

        public ExpressOutNotification build() {
            return new ExpressOutNotification(body, bubble);
        }
    }
}
