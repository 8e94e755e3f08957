/*
 * Attaches empty save hooks to the notification table, so inserts and updates pass through
 * unchanged. It also holds the notificationType column name as a constant for code elsewhere.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

@SystemTableName(name = "notification")
public class NotificationSystemLogic implements SystemLogicInterface
{
    private static final Log log = Log.getLogger(NotificationSystemLogic.class.getName());

    public static final String NOTIFICATION_TYPE_FIELD = "notificationType";

    @Override
    public void beforeInsert(EntityDTO dto)
    {

    }

    @Override
    public void afterInsert(EntityDTO dto)
    {
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord)
    {

    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord)
    {

    }
}
