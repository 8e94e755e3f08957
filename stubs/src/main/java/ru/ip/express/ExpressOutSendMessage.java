package ru.ip.express;

import ru.ip.express.builders.ExpressOutSendMessageBuilder;

/**
 * Stand-in for the Express client library's outgoing message, which carries one notification.
 */
public class ExpressOutSendMessage {
    private final ExpressOutNotification notification;

    public ExpressOutSendMessage(ExpressOutNotification notification) {
        this.notification = notification;
    }

    public static ExpressOutSendMessageBuilder builder() {
        return new ExpressOutSendMessageBuilder();
    }

    @Override
    public String toString() {
        return "notification{" + notification + "}";
    }
}
