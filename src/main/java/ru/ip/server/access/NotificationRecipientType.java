/*
 * Lists the kinds of notification recipient, each with a stored text name that is used to parse
 * the kind from a string.
 */
package ru.ip.server.access;

public enum NotificationRecipientType {

    // Пользователь
    USER("User"),
    // Группа доступа
    ACCESS_GROUP("AccessGroup"),
    // Вычисляемый пользователь
    CALCULATED_USER("CALCULATEDUSER"),
    // Вычисляемая группа доступа
    CALCULATED_ACCESS_GROUP("CALCULATEDACCESSGROUP"),
    // Адрес
    USER_ADDRESS("USERADDRESS");

    private final String name;

    NotificationRecipientType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches case-insensitively on either the stored name or the constant name, so
     * "calculateduser" and "Calculated_User" both give CALCULATED_USER. A null argument throws a
     * NullPointerException, and text that matches nothing throws an IllegalArgumentException.
     */
    public static NotificationRecipientType fromString(String impName) {
        for (NotificationRecipientType recipientType : NotificationRecipientType.values()) {
            if (impName.equalsIgnoreCase(recipientType.name) || impName.equalsIgnoreCase(recipientType.name()))
                return recipientType;
        }
        throw new IllegalArgumentException("No NotificationAccessObjectType with text " + impName + " found");
    }


}
