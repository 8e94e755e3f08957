package ru.ip.express.builders;

import ru.ip.express.ExpressOutNotification;
import ru.ip.express.ExpressOutSendMessage;

/**
 * Stand-in for the Express client library's builder of an outgoing message.
 */
public class ExpressOutSendMessageBuilder {
    private ExpressOutNotification notification;

    public ExpressOutSendMessageBuilder notification(ExpressOutNotification notification) {
        this.notification = notification;
        return this;
    }

    public ExpressOutSendMessage build() {
        return new ExpressOutSendMessage(notification);
    }
}
