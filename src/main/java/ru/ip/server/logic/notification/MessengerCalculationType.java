package ru.ip.server.logic.notification;

/**
 * Enum with types indicates calculation type of user messenger:<br/>
 * CONST - Постоянное<br/>
 * CALCULATION - По выражению
 */
public enum MessengerCalculationType {
    CONST,
    CALCULATION;

    public String getName() {
        return this.name();
    }

    /**
     * Returns found item in values[] (enum item) from his name
     *
     * @param text item of values[] by name
     * @return found item
     */
    public static MessengerCalculationType fromString(String text) {
        // Matching is case-insensitive. Null input gives null, while an unknown non-null text
        // throws IllegalArgumentException.
        if (text != null) {
            for (MessengerCalculationType item : MessengerCalculationType.values()) {
                if (text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No MessengerCalculationType with text " + text + " found");
        }
        return null;
    }
}
