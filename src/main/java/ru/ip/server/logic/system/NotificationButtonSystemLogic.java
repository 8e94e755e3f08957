/*
 * Attaches empty save hooks to sys_notificationbutton, so inserts and updates pass through
 * unchanged. It also holds the notificationId, buttonId and sortOrder column names as constants
 * for code elsewhere.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

@SystemTableName(name = "sys_notificationbutton")
public class NotificationButtonSystemLogic implements SystemLogicInterface
{
    public static final String NOTIFICATION_ID_FIELD = "notificationId";
    public static final String BUTTON_ID_FIELD = "buttonId";
    public static final String SORT_ORDER_FIELD = "sortOrder";


    @Override
    public void beforeInsert(EntityDTO dto)
    {

    }

    @Override
    public void afterInsert(EntityDTO dto)
    {
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord) {

    }
}
