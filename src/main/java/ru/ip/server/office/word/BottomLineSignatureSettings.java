/*
 * Immutable holder for three values fixed at construction, an Integer order and two strings called
 * the main part and the secondary part; it only stores and returns them.
 */
package ru.ip.server.office.word;

public class BottomLineSignatureSettings {
    private final Integer order;
    private final String mainPart;
    private final String secondaryPart;

    public BottomLineSignatureSettings(Integer order, String mainPart, String secondaryPart) {
        this.order = order;
        this.mainPart = mainPart;
        this.secondaryPart = secondaryPart;
    }

    public Integer getOrder() {
        return order;
    }

    public String getMainPart() {
        return mainPart;
    }

    public String getSecondaryPart() {
        return secondaryPart;
    }
}
