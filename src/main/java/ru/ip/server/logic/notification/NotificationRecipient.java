/*
 * Holds one recipient rule of an entity notification, read once from its record. The rule states
 * who receives the notification (an object type and id, a calculation, or a record field), how
 * that calculation is interpreted, and an optional channel and messenger setup. All fields are
 * final and set only in the package-private constructor, so an instance is a read-only snapshot of
 * the row.
 */
package ru.ip.server.logic.notification;

import java.util.Optional;

import ru.ip.server.access.NotificationRecipientType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class NotificationRecipient {
    private final Integer notificationRecipientId;
    private final Integer entityNotificationId;
    private final NotificationRecipientType recipientType;
    private final Integer recipientId;
    private final String recipientCalculation;
    /**
     * Read with false substituted for a null column.
     */
    private final Boolean excludeCurrentUser;
    /**
     * Defaults to CODE when the column is null, so callers get a calculation type even for rows
     * that set none.
     */
    private final RecipientCalculationType calculationType;
    private final String recipientField;
    /**
     * Null when the NOTIFICATIONTYPE column is empty.
     */
    private final NotificationType notificationType;
    private final MessengerCalculationType messengerCalculationType;
    private final MessengerType messengerType;
    private final String messengerCalculation;

    /**
     * Columns are read by fixed names. Empty optional enum columns leave their field null; only
     * calculationType and excludeCurrentUser receive defaults.
     */
    NotificationRecipient(EntityDTO notificationRecipientDTO) {
        this.notificationRecipientId = notificationRecipientDTO.getKeyValue();
        this.entityNotificationId = notificationRecipientDTO.getAsInteger("ENTITYNOTIFICATIONID");
        this.recipientType = NotificationRecipientType.fromString(notificationRecipientDTO.getAsString("recipientObjectType"));
        this.recipientId = notificationRecipientDTO.getAsInteger("RECIPIENTOBJECTID");
        this.recipientCalculation = notificationRecipientDTO.getAsString("recipientCalculation");
        this.excludeCurrentUser = notificationRecipientDTO.getAsBooleanNullSub("EXCLUDECURRENTUSER", false);
        // The enum is searched by name only when the column is not null; orElse applies when the
        // column is null or the search returns null, because Optional.map turns a null result into
        // an empty Optional.
        this.calculationType = Optional.ofNullable(notificationRecipientDTO.getAsString("calculationType"))
                .map(strValue -> CommonUtils.searchEnumItemByName(RecipientCalculationType.class, strValue))
                .orElse(RecipientCalculationType.CODE);
        this.recipientField = notificationRecipientDTO.getAsString("recipientfield");
        this.notificationType = Optional.ofNullable(notificationRecipientDTO.getAsString("NOTIFICATIONTYPE"))
                .map(strValue -> CommonUtils.searchEnumItemByName(NotificationType.class, strValue))
                .orElse(null);
        // The messenger settings are read the same way as notificationType and stay null when
        // their columns are empty.
        this.messengerCalculationType = Optional.ofNullable(notificationRecipientDTO.getAsString("messengerCalculationType"))
                .map(strValue -> CommonUtils.searchEnumItemByName(MessengerCalculationType.class, strValue))
                .orElse(null);
        this.messengerType = Optional.ofNullable(notificationRecipientDTO.getAsString("messengerType"))
                .map(strValue -> CommonUtils.searchEnumItemByName(MessengerType.class, strValue))
                .orElse(null);
        this.messengerCalculation = notificationRecipientDTO.getAsString("messengerCalculation");
    }

    public Integer getNotificationRecipientId() {
        return notificationRecipientId;
    }

    public Integer getEntityNotificationId() {
        return entityNotificationId;
    }

    public NotificationRecipientType getRecipientType() {
        return recipientType;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public String getRecipientCalculation() {
        return recipientCalculation;
    }

    public Boolean getExcludeCurrentUser() {
        return excludeCurrentUser;
    }

    public RecipientCalculationType getCalculationType() {
        return calculationType;
    }

    public String getRecipientField() {
        return recipientField;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public MessengerCalculationType getMessengerCalculationType() {
        return messengerCalculationType;
    }

    public MessengerType getMessengerType() {
        return messengerType;
    }

    public String getMessengerCalculation() {
        return messengerCalculation;
    }
}
