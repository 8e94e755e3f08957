package ru.ip.server.office.word;

/**
 * Immutable holder of a header line of a signature stamp: its order and its text.
 */
public class HeaderLineSignatureSettings {
    private final Integer order;
    private final String text;

    public HeaderLineSignatureSettings(Integer order, String text) {
        this.order = order;
        this.text = text;
    }

    public Integer getOrder() {
        return order;
    }

    public String getText() {
        return text;
    }
}
