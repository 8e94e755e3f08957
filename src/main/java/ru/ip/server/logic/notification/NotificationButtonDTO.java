/*
 * Immutable carrier of a notification-to-button link with its sort order; all three fields are
 * final, set only by the constructor, and may be null.
 */
package ru.ip.server.logic.notification;

public class NotificationButtonDTO {
    private final Integer notificationId;
    private final Integer buttonId;
    private final Integer sortOrder;

    public NotificationButtonDTO(Integer notificationId, Integer buttonId, Integer sortOrder) {
        this.notificationId = notificationId;
        this.buttonId = buttonId;
        this.sortOrder = sortOrder;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public Integer getButtonId() {
        return buttonId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }
}
