package ru.ip.server.integration.ide;

/**
 * Builds generated code line by line; each appended line starts with the prefix (an indent) and
 * ends with a line break.
 */
public class FormatLineStringBuilder {

    private final String prefix;
    private final StringBuilder builder = new StringBuilder();

    public FormatLineStringBuilder(String prefix) {
        this.prefix = prefix;
    }

    public FormatLineStringBuilder append(String line) {
        builder.append(prefix).append(line).append("\n");
        return this;
    }

    public FormatLineStringBuilder appendf(String format, Object... args) {
        return append(String.format(format, args));
    }

    /**
     * Appends the text as it is, without the prefix and without a line break.
     */
    public FormatLineStringBuilder appendWithoutPrefix(String text) {
        builder.append(text);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
