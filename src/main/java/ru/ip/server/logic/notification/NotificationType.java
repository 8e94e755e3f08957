package ru.ip.server.logic.notification;

/**
 * Типы уведомлений
 */
public enum NotificationType {

    EMAIL(),
    SMS(),
    PUSH_MESSAGE(),
    /**
     * MESSENGER has no branch in Notification.send and is delivered only through sendToMessenger.
     */
    MESSENGER;

    public String getName() {
        return this.name();
    }

    /**
     * Найти тип уведомления по имени (без учета регистра)
     *
     * @param text имя типа уведомления
     * @return тип уведомления или null, если text равен null
     */
    public static NotificationType fromString(String text) {
        // Null stays null, so an empty column means no type. Unknown non-null text throws instead.
        if (text != null) {
            for (NotificationType item : NotificationType.values()) {
                if (text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No NotificationType with text " + text + " found");
        }
        return null;
    }


}
