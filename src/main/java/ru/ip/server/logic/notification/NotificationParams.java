/*
 * Carries a notification's id, title and close-by-user flag as an immutable value, set once in the
 * constructor and only read afterwards.
 */
package ru.ip.server.logic.notification;

/**
 * The notification fields a push message carries to the user's message rows.
 */
public class NotificationParams {

    private final Integer notificationId;
    private final String title;
    /**
     * A Boolean rather than a boolean, so null stays distinct from false; readers must allow for
     * null.
     */
    private final Boolean closeByUser;

    public NotificationParams(Integer notificationId, String title, Boolean closeByUser) {
        this.notificationId = notificationId;
        this.title = title;
        this.closeByUser = closeByUser;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getCloseByUser() {
        return closeByUser;
    }
}
