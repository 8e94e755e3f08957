/*
 * Links buttons to notifications through sys_notificationbutton rows. A link is inserted only when
 * no active row for the same notification and button exists, and the active one is deleted on
 * request.
 */
package ru.ip.server.logic.notification;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class NotificationButton {
    private static final Log log = Log.getLogger(NotificationButton.class.getName());

    /**
     * Uniqueness is checked on notificationId and buttonId only, so a repeat call with a different
     * sortOrder changes nothing and just logs a warning.
     */
    public static void addNotificationButton(Integer notificationId, Integer buttonId, Integer sortOrder) {
        boolean isNotExist = !QueryUtils.isExist("sys_notificationbutton", getNotificationButtonQuery(notificationId, buttonId));
        if (isNotExist) {
            EntityDTO notificationButton = new EntityDTO("sys_notificationbutton");
            notificationButton.set("notificationId", notificationId);
            notificationButton.set("buttonId", buttonId);
            notificationButton.set("sortOrder", sortOrder);
            notificationButton.doInsert();
        } else {
            log.warn("Button with Id=" + buttonId + " has already created for notification with Id=" + notificationId);
        }
    }

    /**
     * Deletes the active row found for the pair and returns true; when none matches it logs a
     * warning and returns false. Here the ids are bound as parameters.
     */
    public static Boolean deleteNotificationButton(Integer notificationId, Integer buttonId) {
        EntityDTO notificationButton = QueryUtils.select().from("sys_notificationbutton")
                .where("ISACTIVE=1")
                .andWhere("NOTIFICATIONID=:nid")
                .andWhere("BUTTONID=:bid")
                .bind("nid", notificationId)
                .bind("bid", buttonId)
                .getRecord();
        if (notificationButton != null) {
            notificationButton.doDelete();
            return true;
        }
        log.warn("NotificationButton for notificationId=" + notificationId + ", buttonId=" + buttonId + " NOT found.");
        return false;
    }

    public static String getNotificationButtonQuery(Integer notificationId, Integer buttonId) {
        // Builds the condition by concatenation; for notificationId 5 and buttonId 7 it gives
        // "ISACTIVE=1 AND NOTIFICATIONID=5 AND BUTTONID=7".
        StringBuilder sb = new StringBuilder("ISACTIVE=1");
        sb.append(" AND NOTIFICATIONID=").append(notificationId);
        sb.append(" AND BUTTONID=").append(buttonId);
        return sb.toString();
    }
}
