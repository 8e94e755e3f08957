/*
 * Checks notification recipient records before they are saved. Inserts and updates run the same
 * two checks. For calculated recipient types, the stored Java calculation script is validated, and
 * an invalid script presumably stops the save. When a messenger type is set, the current
 * workspace's integration for that type is looked up, and a warning is added if it is missing or
 * inactive. The warning does not block the save. The old record is never consulted.
 */
package ru.ip.server.logic.system;

import java.util.Optional;

import ru.ip.server.access.NotificationRecipientType;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.MessengerType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "notificationrecipient")
public class NotificationRecipientSystemLogic implements SystemLogicInterface
{

    public NotificationRecipientSystemLogic()
    {
    }

    @Override
    public void beforeInsert(EntityDTO dto)
    {
        validateJavaCodeFields(dto);
        checkExpressIntegrationAvailability(dto);
    }

    @Override
    public void afterInsert(EntityDTO dto) {}

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        // Updates reuse the insert checks exactly, so a change to either check applies to both
        // paths.
        beforeInsert(dto);
    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord) {}

    /**
     * Only CALCULATED_USER and CALCULATED_ACCESS_GROUP recipients carry a script, so every other
     * type skips validation. The script is checked against the recipient-object-id variable's type
     * and name, plus a RECORD declaration built as "type name".
     */
    private static void validateJavaCodeFields(EntityDTO dto)
    {
        NotificationRecipientType recipType = NotificationRecipientType.fromString(dto.getAsString("recipientobjecttype"));
        if(recipType.equals(NotificationRecipientType.CALCULATED_USER)
            || recipType.equals(NotificationRecipientType.CALCULATED_ACCESS_GROUP))
        {
            JavaCodeValidator.validateCalculationScript(dto.getKeyValue(),
                dto.getAsString("recipientcalculation"),
                CodeExecutorVariable.NOTIFICATION_RECIPIENT_OBJECT_ID.getVarType(),
                CodeExecutorVariable.NOTIFICATION_RECIPIENT_OBJECT_ID.getVarName(),
                CodeExecutorVariable.RECORD.getVarType() + " " + CodeExecutorVariable.RECORD.getVarName());
        }
    }

    /**
     * Turns the messengerType text into a MessengerType constant. A null field, or a lookup that
     * yields null, ends the check early.
     */
    private void checkExpressIntegrationAvailability(EntityDTO dto)
    {
        final MessengerType notificationType = Optional
                .ofNullable(dto.getAsString("messengerType"))
                .map(messengerTypeStr -> CommonUtils.searchEnumItemByName(MessengerType.class, messengerTypeStr))
                .orElse(null);
        if (notificationType == null) return;

        // Matches on the current workspace id and the enum's name bound as a STRING value, so the
        // integrationType column must hold the exact constant name.
        final EntityDTO workspaceIntegrationDTO = QueryUtils.select()
                .from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type")
                .bind("_ws_id", ContextUtils.getWorkspaceId())
                .bind("_i_type", CastUtils.toTypedBindingValue(notificationType.name(), SystemDataType.STRING))
                .getRecord();
        // Both a missing integration row and an inactive one add the same warning message. The
        // save goes on either way.
        if (workspaceIntegrationDTO == null)
        {
            ContextUtils.addMessage(String.format("Интеграция с %s не настроена.", notificationType.name()), MessageType.WARNING);
        }
        else if (!workspaceIntegrationDTO.getAsBoolean("isActive"))
        {
            ContextUtils.addMessage(String.format("Интеграция с %s не настроена.", notificationType.name()), MessageType.WARNING);
        }
    }
}
