package ru.ip.server.logic.notification;

/**
 * Enum with types of messengers:<br/>
 * TELEGRAM ("telegramid")<br/>
 * EXPRESS ("expresshuid")
 */
public enum MessengerType {
    /**
     * Every constant must override getUserAddressField with the name of the user field that holds
     * its address. A new constant without that body does not compile.
     */
    EXPRESS {
        @Override
        public String getUserAddressField() {
            return "expresshuid";
        }
    },
    TELEGRAM {
        @Override
        public String getUserAddressField() {
            return "telegramid";
        }
    };

    public String getName() {
        return this.name();
    }

    /**
     * Returns found item in values[] (enum item) from his name
     *
     * @param text item of values[] by name
     * @return found item
     */
    public static MessengerType fromString(String text) {
        // Matching is case-insensitive. Null gives null, and an unknown text throws, unlike the
        // exact valueOf used in EntityNotification.
        if (text != null) {
            for (MessengerType item : MessengerType.values()) {
                if (text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No MessengerType with text " + text + " found");
        }
        return null;
    }

    /**
     * Returns the user address field name for each type of messenger
     *
     * @return String with the user address field name for each type of messenger
     */
    public abstract String getUserAddressField();
}
