/*
 * Holds one notification rule read from a database record, with its active recipients loaded at
 * construction. When process is called and the rule's condition holds for the new and old entity
 * states, it fires the linked Notification. process sorts recipients into three buckets: user ids
 * for regular sending, addresses for email or SMS, and ids or addresses grouped by messenger type.
 * The rule's notification type decides which bucket a recipient goes into. Recipients resolve
 * directly, through an access group, from an entity field or by evaluating stored code; errors in
 * calculated ids and in the messenger type are logged and yield nothing.
 */
package ru.ip.server.logic.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.NotificationRecipientType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Class keep in memory notification/messenger parameters and fire them if conditions match
 */
public class EntityNotification {

    private static final Log log = Log.getLogger(EntityNotification.class.getName());

    private final Integer entityNotificationId;
    private final Integer eventId;
    private final Integer entityTypeId;
    private final Integer workspaceId;
    private final Integer transitionId;
    private final String ifCondition;
    private final Integer notificationId;

    /**
     * Null when the record has no type; user ids then go only to the regular send, and both the
     * address set and the messenger map stay empty.
     */
    private final NotificationType notificationType;

    /**
     * Recipients that are active when the object is constructed; rows added or changed in the
     * table later are not seen by this instance.
     */
    private final List<NotificationRecipient> recipients = new ArrayList<>();

    /**
     * creates one entity notification from dto representation of DB table record
     *
     * @param entityNotificationDTO holds a EntityNotification dto
     */
    public EntityNotification(EntityDTO entityNotificationDTO) {
        this.entityNotificationId = entityNotificationDTO.getKeyValue();
        this.eventId = entityNotificationDTO.getAsInteger("EVENTID");
        this.entityTypeId = entityNotificationDTO.getAsInteger("ENTITYTYPEID");
        this.workspaceId = entityNotificationDTO.getWorkspaceId();
        this.transitionId = entityNotificationDTO.getAsInteger("TRANSITIONID");
        this.ifCondition = entityNotificationDTO.getAsString("IFCONDITION");
        this.notificationId = entityNotificationDTO.getAsInteger("NOTIFICATIONID");
        this.notificationType = Optional.ofNullable(entityNotificationDTO.getAsString("NOTIFICATIONTYPE"))
                .map(strValue -> CommonUtils.searchEnumItemByName(NotificationType.class, strValue))
                .orElse(null);

        // Loads only active recipient rows that are linked to this rule's key value.
        List<EntityDTO> notificationRecipientDTOList = QueryUtils.select()
                .from(EntityNameConstants.NOTIFICATIONRECIPIENT)
                .where("isActive=1 AND ENTITYNOTIFICATIONID=:enid").bind("enid", this.entityNotificationId).getRecordList();
        for (EntityDTO notificationRecipientDTO : notificationRecipientDTOList) {
            // The rule's notification type is written into each recipient row before the recipient
            // is built, so NotificationRecipient can read it from the same DTO.
            notificationRecipientDTO.set("notificationType", notificationType);
            recipients.add(new NotificationRecipient(notificationRecipientDTO));
        }
    }

    /**
     * sends the notification to the calculated recipients if the condition matches
     *
     * @param entityDTO  current state of the entity
     * @param oldDTO content of previous state entity
     */
    public void process(EntityDTO entityDTO, EntityDTO oldDTO) {
        // Nothing happens when the rule has no notification id, in which case the condition is not
        // evaluated, or when the condition is false. The condition sees both the new and the old
        // state.
        if (notificationId != null && JavaInterpreter.evalCondition(this.ifCondition, entityDTO, oldDTO)) {
            Notification n = CacheManager.getInstance().getNotification(this.notificationId);
            // A notification missing from the cache is logged as a warning and the event is
            // skipped.
            if (n == null) {
                log.warn("Notification with id " + this.notificationId + " not found.");
                return;
            }

            Set<Integer> userIds = new HashSet<>();
            Map<MessengerType, Set<Object>> idsByMessengerType = new HashMap<>();
            Set<String> userAddressesForEmailAndSms = new HashSet<>();

            // The three collections are created fresh on each call and filled in place, so results
            // from one event never carry over to the next.
            getRecipientUserIds(userIds, idsByMessengerType, userAddressesForEmailAndSms, entityDTO, oldDTO);

            // The regular send runs only when there is at least one user id, whereas
            // sendToMessenger is always called, even with an empty map.
            if (!userIds.isEmpty()) {
                n.send(userIds, entityDTO, oldDTO);
            }
            n.sendToMessenger(idsByMessengerType, entityDTO, oldDTO);

            if (!userAddressesForEmailAndSms.isEmpty()) {
                n.sendEmailOrSmsByAddress(userAddressesForEmailAndSms, entityDTO, oldDTO);
            }
        }
    }

    public Integer getEntityNotificationId() {
        return entityNotificationId;
    }

    public Integer getEventId() {
        return eventId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public Integer getTransitionId() {
        return transitionId;
    }

    public String getIfCondition() {
        return ifCondition;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    /**
     * Returns nothing; results are added into the three collections owned by the caller. Each
     * recipient first fills its own delta sets, so its exclude-current-user rule affects only its
     * own ids. The deltas are then merged by notification type: ids go to userIds unless the type
     * is MESSENGER, addresses go to the address set only for EMAIL or SMS, and for MESSENGER both
     * ids and addresses are stored under the recipient's messenger type.
     */
    private void getRecipientUserIds(Set<Integer> userIds, Map<MessengerType, Set<Object>> idsByMessengerType,
                                     Set<String> userAddressesForEmailAndSms, EntityDTO entityDTO, EntityDTO oldDTO) {
        for (NotificationRecipient nRecipient : recipients) {
            Set<Integer> deltaUserIds = new HashSet<>();
            Set<String> deltaUserAddresses = new HashSet<>();
            // Computed for every recipient, but used only for MESSENGER; there, a null result
            // drops that recipient's ids and addresses entirely.
            MessengerType messengerType = calculateMessenger(nRecipient, entityDTO, oldDTO);
            NotificationRecipientType rObjType = nRecipient.getRecipientType();
            Integer rObjId = nRecipient.getRecipientId();
            // USER and ACCESS_GROUP recipients need a stored id; when the id is null they
            // contribute nothing.
            if (rObjType == NotificationRecipientType.USER && rObjId != null) {
                deltaUserIds.add(rObjId);
            } else if (rObjType == NotificationRecipientType.CALCULATED_USER) {
                List<Integer> calculatedIds = getCalculatedIds(nRecipient, entityDTO, oldDTO);
                deltaUserIds.addAll(calculatedIds);
            } else if (rObjType == NotificationRecipientType.ACCESS_GROUP && rObjId != null) {
                AccessGroup ag = CacheManager.getInstance().getAccessGroup(rObjId);
                deltaUserIds.addAll(ag.getUserIds());
            } else if (rObjType == NotificationRecipientType.CALCULATED_ACCESS_GROUP) {
                List<Integer> calculatedIds = getCalculatedIds(nRecipient, entityDTO, oldDTO);
                // Each calculated value is treated as an access group id and expanded to that
                // group's users.
                for (Integer accessGroupId : calculatedIds) {
                    AccessGroup ag = CacheManager.getInstance().getAccessGroup(accessGroupId);
                    deltaUserIds.addAll(ag.getUserIds());
                }
            } else if (rObjType == NotificationRecipientType.USER_ADDRESS) {
                // USER_ADDRESS recipients produce strings, not user ids, so they never reach the
                // regular send. Calculation types other than ADDRESS_FIELD and CODE add nothing.
                if (RecipientCalculationType.ADDRESS_FIELD.equals(nRecipient.getCalculationType())) {
                    List<String> fieldBasedUserAddresses = getFieldBasedUserAddress(nRecipient, entityDTO);
                    deltaUserAddresses.addAll(fieldBasedUserAddresses);
                } else if (RecipientCalculationType.CODE.equals(nRecipient.getCalculationType())) {
                    // Unlike the id paths, exceptions from the two address calculations are not
                    // caught in this method and propagate out of process.
                    List<String> userAddresses = getFieldBasedStringCalculatedIds(nRecipient, entityDTO, oldDTO);
                    deltaUserAddresses.addAll(userAddresses);
                }
            }
            // Exclusion touches only ids, never addresses, and only this recipient's own set. For
            // example, if one recipient excludes current user 3 but another names user 3 directly,
            // user 3 is still notified.
            if (!deltaUserIds.isEmpty() && nRecipient.getExcludeCurrentUser()) {
                log.trace(() -> "Removing current user Id " + ContextUtils.getCurrentUserId()
                        + ", from recipientList: " + deltaUserIds);
                CommonUtils.removeItem(deltaUserIds, ContextUtils.getCurrentUserId());
            }
            if (!NotificationType.MESSENGER.equals(this.notificationType)) {
                userIds.addAll(deltaUserIds);
            }
            if (NotificationType.EMAIL.equals(this.notificationType) || NotificationType.SMS.equals(this.notificationType)) {
                userAddressesForEmailAndSms.addAll(deltaUserAddresses);
            } else if (NotificationType.MESSENGER.equals(this.notificationType) && messengerType != null) {
                // getOrDefault followed by put merges recipients that share a messenger type into
                // one set, holding ids and addresses together as Object.
                Set<Object> ids = idsByMessengerType.getOrDefault(messengerType, new HashSet<>());
                ids.addAll(deltaUserIds);
                ids.addAll(deltaUserAddresses);
                idsByMessengerType.put(messengerType, ids);
            }
        }
    }

    /**
     * CONST returns the stored type. CALCULATION evaluates the stored code with both states and
     * converts the result with valueOf, which matches the exact constant name: "TELEGRAM" works,
     * but "telegram" throws, is logged and gives null. A null result string or any other
     * calculation type also gives null.
     */
    private MessengerType calculateMessenger(NotificationRecipient nRecipient,
                                             EntityDTO entityDTO, EntityDTO oldDTO) {
        try {
            if (MessengerCalculationType.CONST.equals(nRecipient.getMessengerCalculationType())) {
                return nRecipient.getMessengerType();
            } else if (MessengerCalculationType.CALCULATION.equals(nRecipient.getMessengerCalculationType())) {
                ServerDTO serverDTO = new ServerDTO(entityDTO, oldDTO);
                String messengerTypeStr = CastUtils.getStringValue(JavaInterpreter
                        .evalBase(nRecipient.getMessengerCalculation(), serverDTO, CodeExecutorConstants.NOTIFICATION_RECIPIENT_MESSENGER_TYPE));
                return MessengerType.valueOf(messengerTypeStr);
            }
        } catch (Exception e) {
            log.error("Failed calculate messengerType for NotificationRecipient "
                    + nRecipient.getNotificationRecipientId() + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
        return null;
    }

    /**
     * Dispatches to field-based or code-based resolution. Any exception, or a calculation type
     * other than FIELD or CODE, yields an empty list, so one failing recipient does not stop the
     * others.
     */
    List<Integer> getCalculatedIds(NotificationRecipient notificationRecipient,
                                   EntityDTO entityDTO, EntityDTO oldDTO) {
        try {
            if (RecipientCalculationType.FIELD.equals(notificationRecipient.getCalculationType())) {
                return getFieldBasedCalculatedIds(notificationRecipient, entityDTO, oldDTO);
            } else if (RecipientCalculationType.CODE.equals(notificationRecipient.getCalculationType())) {
                return getCodeBasedCalculatedIds(notificationRecipient, entityDTO, oldDTO);
            }
        } catch (Exception e) {
            log.error("Failed calculate recipientObjectId for NotificationRecipient "
                    + notificationRecipient.getNotificationRecipientId() + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
        return Collections.emptyList();
    }

    /**
     * For an array field, nulls and duplicates are removed, e.g. [5, null, 5, 7] gives 5 and 7. A
     * scalar field, or a field unknown to the entity description, gives a one-element list, or an
     * empty list when its value is null.
     */
    List<Integer> getFieldBasedCalculatedIds(NotificationRecipient notificationRecipient,
                                             EntityDTO entityDTO, EntityDTO oldDTO) {
        // The calculation type is checked again here, so a recipient that is not FIELD, or that
        // has no field name, gives an empty list.
        if (RecipientCalculationType.FIELD.equals(notificationRecipient.getCalculationType()) &&
                notificationRecipient.getRecipientField() != null) {
            // Field metadata comes from the entity type of the DTO being processed, not from this
            // rule's entityTypeId.
            EntityDescription entityDescription = CacheManager.getInstance()
                    .getEntityDescription(entityDTO.getEntityTypeId());
            EntityField entityField = entityDescription.getEntityField(notificationRecipient.getRecipientField());

            if (entityField != null && entityField.isArray()) {
                return CommonUtils
                        .removeNullsAndDuplicates(entityDTO.getIntegerArray(entityField.getFieldName()));
            }

            // The scalar value is read by the stored recipient field name, which also covers a
            // field the description does not know.
            Integer scalarId = entityDTO.getAsInteger(notificationRecipient.getRecipientField());
            return scalarId == null ? Collections.<Integer>emptyList() : Collections.singletonList(scalarId);
        }
        return Collections.emptyList();
    }

    /**
     * Mirrors getFieldBasedCalculatedIds for ADDRESS_FIELD recipients and string values; the old
     * state is not used. For example, an array field holding [A, null, A] gives the single address
     * A.
     */
    List<String> getFieldBasedUserAddress(NotificationRecipient notificationRecipient,
                                          EntityDTO entityDTO) {
        if (RecipientCalculationType.ADDRESS_FIELD.equals(notificationRecipient.getCalculationType()) &&
                notificationRecipient.getRecipientField() != null) {
            EntityDescription entityDescription = CacheManager.getInstance()
                    .getEntityDescription(entityDTO.getEntityTypeId());
            EntityField entityField = entityDescription.getEntityField(notificationRecipient.getRecipientField());

            if (entityField != null && entityField.isArray()) {
                return CommonUtils
                        .removeNullsAndDuplicates(entityDTO.getStringArray(entityField.getFieldName()));
            }

            String scalarAddress = entityDTO.getAsString(notificationRecipient.getRecipientField());
            return scalarAddress == null ? Collections.<String>emptyList() : Collections.singletonList(scalarAddress);
        }
        return Collections.emptyList();
    }

    /**
     * Evaluates the recipient's code with both states, passing NOTIFICATION_RECIPIENT_OBJECT_ID to
     * evalBase. It casts the result to an integer list and removes nulls and duplicates.
     * Exceptions propagate to getCalculatedIds, which logs them.
     */
    List<Integer> getCodeBasedCalculatedIds(NotificationRecipient notificationRecipient,
                                            EntityDTO entityDTO, EntityDTO oldDTO) {
        ServerDTO serverDTO = new ServerDTO(entityDTO, oldDTO);
        List<Integer> calculatedIds = CastUtils.getIntegerArray(JavaInterpreter
                .evalBase(notificationRecipient.getRecipientCalculation(), serverDTO,
                        CodeExecutorConstants.NOTIFICATION_RECIPIENT_OBJECT_ID));
        return CommonUtils.removeNullsAndDuplicates(calculatedIds);
    }

    /**
     * Same steps as getCodeBasedCalculatedIds, but casts the result to strings for USER_ADDRESS
     * code recipients. It is called directly from getRecipientUserIds, so its exceptions are not
     * caught there.
     */
    List<String> getFieldBasedStringCalculatedIds(NotificationRecipient notificationRecipient,
                                                  EntityDTO entityDTO, EntityDTO oldDTO) {
        ServerDTO serverDTO = new ServerDTO(entityDTO, oldDTO);
        List<String> calculatedIds = CastUtils.getStringArray(JavaInterpreter
                .evalBase(notificationRecipient.getRecipientCalculation(), serverDTO,
                        CodeExecutorConstants.NOTIFICATION_RECIPIENT_USER_ADDRESS));
        return CommonUtils.removeNullsAndDuplicates(calculatedIds);
    }
}
