/*
 * Sends a named daemon notification to every user of the administrators group, by email and as an
 * error client message. Subject and body come from the cached notification template rendered
 * against the daemon record. If the lookup or rendering throws, the error is logged and the
 * fallback is used: the notification name followed by the record's DAEMONNAME value.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;

public class DaemonNotifications {

    private static final Log log = Log.getLogger(DaemonNotifications.class.getName());

    private DaemonNotifications() {}

    /**
     * Notification names passed to sendToAdministrators and looked up by id or name in the cache.
     */
    public static final String DAEMON_THREAD_HEALTH = "DaemonThreadHealth";
    public static final String DAEMON_THREAD_ERROR  = "DaemonThreadError";
    public static final String DAEMON_JOB_ERROR = "DaemonJobError";

    public static void sendToAdministrators(String notificationName, EntityDTO daemonInfo) {
        List<Integer> toUserIds = AccessGroupUtils.getUserIds(AccessGroup.ADMINISTRATORS_GROUP_ID);
        String title = notificationName + " " + daemonInfo.getAsString("DAEMONNAME");
        String text = title;
        try {
            Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationName);
            // If the subject renders but getBody throws, the title keeps the rendered subject
            // while the text stays the fallback.
            title = notification.getSubject(daemonInfo, daemonInfo);
            text = notification.getBody(daemonInfo, daemonInfo);
        } catch (Exception e) {
            log.error("sendToAdministrators: Failed process notification template '" + notificationName + "': "
                    + ExceptionUtils.getCauseMessage(e));
        }

        // Sent with empty second and last list arguments, so it goes only to the administrator
        // ids.
        NotificationUtils.sendEmail(toUserIds, new ArrayList<>(),
                title,
                text,
                new ArrayList<>());
        NotificationUtils.sendClientMessage(toUserIds, title, MessageType.ERROR);
    }
}
