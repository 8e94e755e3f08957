-- The system views that the subscriptions of a user are read from (NotificationUtils.getUserSubscriptions).
CREATE VIEW system.v_notification AS SELECT * FROM system.ipnotification;
CREATE VIEW system.v_unsubscribed_notifications AS SELECT * FROM system.ipunsubscribed_notifications;
