package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.MessengerType;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.logic.notification.NotificationParams;
import ru.ip.server.logic.system.SystemLogicMapping;

/**
 * Вспомогательный класс с методами для работы с нотификациями и ответами от них
 *
 */
public class NotificationUtils {
    public static final String EMAIL_JOIN_SEP_CHAR = ";";

    public static final String NEW_USER_TEMPLATE_ID = "9f628810-93a5-1b7d-3c02-fe5745d16f89";

    public static final String USER_INVITATION_TEMPLATE_ID = "fc010aec-173b-34eb-3fd7-357b0680ec03";

    /**
     * Holds the same identifier as NEW_USER_TEMPLATE_ID, so both resolve to one template. Changing
     * one constant does not change the other.
     */
    public static final String NEW_CONFIRMATION_TEMPLATE_ID = "9f628810-93a5-1b7d-3c02-fe5745d16f89";

    public static final String RESTORE_PASSWORD_TEMPLATE_ID = "ef3f16ba-574b-267a-6c56-491ac7e9c7e4";

    public static final String EMAIL_ALREADY_REGISTERED_TEMPLATE_ID = "email_already_registered";

    private static final Log log = Log.getLogger(NotificationUtils.class.getName());

    private NotificationUtils() {
    }

    /**
     * Послать уведомление по событию одному пользователю
     *
     * @param toUserId                   идентификатор пользователя, которому предназначается уведомление
     * @param notificationIdOrShortName  идентификатор или краткое наименование уведомления
     * @param entityDTO                  запись, с текущими значениями
     * @param oldrecord                  старая запись, для которой подключаются уведомления
     *                                   (нет значения в случае, когда событие OnDelete и OnInsert)
     */
    public static void sendNotification(Integer toUserId, Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        // A null user id returns silently instead of passing a list that contains null.
        if (toUserId == null) {
            return;
        }
        // No copy recipients are passed on this path.
        sendNotification(Collections.singletonList(toUserId), null, notificationIdOrShortName, entityDTO, oldrecord);
    }

    /**
     * Послать уведомление по событию
     *
     * @param toUserIds                  список идентификаторов пользователей, которым предназначается уведомление
     * @param notificationIdOrShortName  идентификатор или краткое наименование уведомления
     * @param entityDTO                  запись, с текущими значениями
     * @param oldrecord                  старая запись, для которой подключаются уведомления
     *                                   (нет значения в случае, когда событие OnDelete и OnInsert)
     */
    public static void sendNotification(Collection<Integer> toUserIds,
                                               Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        sendNotification(toUserIds, null, notificationIdOrShortName, entityDTO, oldrecord);
    }

    /**
     * Послать уведомление по событию
     *
     * @param toUserIds                  список идентификаторов пользователей, которым предназначается уведомление
     * @param ccUserIds                  копия списка идентификаторов пользователей, которым предназначается уведомление
     * @param notificationIdOrShortName  идентификатор или краткое наименование уведомления
     * @param entityDTO                  запись, с текущими значениями
     * @param oldrecord                  старая запись, для которой подключаются уведомления
     *                                   (нет значения в случае, когда событие OnDelete и OnInsert)
     */
    public static void sendNotification(Collection<Integer> toUserIds, Collection<Integer> ccUserIds,
                                               Object notificationIdOrShortName, EntityDTO entityDTO, EntityDTO oldrecord) {
        // An unknown id or short name is logged as a warning and ignored, so a typo in the name
        // sends nothing and throws nothing.
        Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationIdOrShortName);
        if (notification == null) {
            log.warn("Notification " + notificationIdOrShortName + " not found.");
            return;
        }
        notification.send(toUserIds, ccUserIds, entityDTO, oldrecord);
    }

    /**
     * Послать уведомление по событию на email некоторым пользователям
     *
     * @param toEmails                   адреса электронной почты, которым предназначается уведомление
     * @param ccEmails                   копия списка адресов электронной почты, которым предназначается уведомление
     * @param notificationIdOrName       идентификатор или краткое наименование уведомления
     * @param entityDTO                  запись, с текущими значениями
     * @param oldrecord                  старая запись, для которой подключаются уведомления
     *                                   (нет значения в случае, когда событие OnDelete и OnInsert)
     */
    public static void sendEmail(Collection<String> toEmails,
                                         Collection<String> ccEmails,
                                         Object notificationIdOrName, EntityDTO entityDTO, EntityDTO oldrecord) {
        Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationIdOrName);
        if (notification == null) {
            log.warn("Notification " + notificationIdOrName + " not found.");
            return;
        }
        notification.sendEmail(toEmails, ccEmails, entityDTO, oldrecord);
    }

    /**
     * Отправить email пользователю с указанным id
     *
     * @param userId     id пользователя, которому нужно отправить письмо
     * @param subject    тема письма
     * @param body       тело письма
     */
    public static void sendEmail(Integer userId, String subject, String body) {
        if (userId == null) {
            return;
        }
        // Sends without copy recipients or attachments. A null user id sends nothing.
        sendEmail(Collections.singletonList(userId), null, subject, body, null);
    }

    /**
     * Отправка email сообщения по списку пользователям
     *
     * @param toUserIds  пользователи назначения
     * @param ccUserIds  пользователи назначения отправки копии
     * @param subject    тема письма
     * @param body       тело письма
     * @param attachmentIds Список вложений
     */
    public static void sendEmail(final Collection<Integer> toUserIds,
                                 final Collection<Integer> ccUserIds, final String subject, final String body,
                                 Collection<Integer> attachmentIds) {
        // getEmails returns a HashSet, so duplicate addresses collapse and the joined order is
        // arbitrary. A null or empty id list becomes an empty string, not null.
        Set<String> toEmails = getEmails(toUserIds);
        Set<String> ccEmails = getEmails(ccUserIds);
        sendEmail(StringUtils.join(toEmails, EMAIL_JOIN_SEP_CHAR), StringUtils.join(ccEmails,
                EMAIL_JOIN_SEP_CHAR), subject, body, attachmentIds);
    }

    /**
     * Отправка email сообщения
     *
     * @param toEmails адреса назначения
     * @param ccEmails адреса назначения для отправки копии
     * @param subject  тема письма
     * @param body     тело письма
     */
    public static void sendEmail(String toEmails, String ccEmails, String subject, String body) {
        sendEmail(toEmails, ccEmails, subject, body, null);
    }

    /**
     * Отправка email сообщения
     *
     * @param toEmails адреса назначения
     * @param ccEmails адреса назначения для отправки копии
     * @param subject  тема письма
     * @param body     тело письма
     * @param attachmentIds Список вложений
     */
    public static void sendEmail(String toEmails, String ccEmails, String subject, String body,
                                 Collection<Integer> attachmentIds) {
        // This method only builds and inserts one outgoing-mail record. Any exception, from
        // choosing the entity type through to the insert, is logged with the recipients and
        // swallowed, so callers are never told that the record was not written.
        try {
            // With no attachments the joined string is null; with an empty collection it is an
            // empty string. With [5, 12] it becomes "5@#@12", and whatever reads ATTACHMENTIDS has
            // to split on the same "@#@" sequence.
            String attachmentIdsStr = StringUtils.join(attachmentIds, "@#@");

            // The entity type depends on the current workspace. A workspace with an active
            // EMAIL_OUT integration gets its own EmailOut type; otherwise the system type is used.
            EntityDTO emailOut = new EntityDTO(getEmailOutEntityTypeId(ContextUtils.getWorkspaceId()));
            emailOut.set("TOADDRESSES", toEmails);
            emailOut.set("CCADDRESSES", ccEmails);
            emailOut.set("SUBJECT", subject);
            emailOut.set("BODY", body);
            emailOut.set("ATTACHMENTIDS", attachmentIdsStr);

            // The entity's system logic runs its beforeInsert explicitly before directInsert, so
            // anything that hook sets or checks on the record is in place when the row is written.
            // If the hook throws, nothing is inserted.
            SystemLogicMapping.getInstance().getSystemLogicClass(emailOut.getTableName()).beforeInsert(emailOut);

            DatabaseUtils.directInsert(emailOut);
        } catch (Exception e) {
            String exceptionMessage = String.format("Failed to send email to %s: %s", toEmails,
                    ExceptionUtils.getCauseMessage(e));
            log.error(exceptionMessage, e);
        }
    }

    /**
     * Послать уведомление
     *
     * @param userAddresses              идентификаторы получателей
     * @param notificationIdOrName       идентификатор или имя уведомления
     * @param messengerTypeStr           тип мессенджера (в виде текста), к которому привязаны addresses
     * @param entityDTO                  запись, для которой формируется уведомление
     * @param oldrecord                  старая запись, для которой подключаются уведомления
     *                                   (нет значения в случае, когда событие OnDelete и OnInsert)
     */
    public static void sendToMessenger(Collection<Object> userAddresses, Object notificationIdOrName,
                                              String messengerTypeStr, EntityDTO entityDTO, EntityDTO oldrecord) {
        // A missing messenger type is rejected before the notification lookup. An unknown
        // notification, on the other hand, is only logged.
        if (messengerTypeStr == null) {
            throw new ValidationException("Parameter 'messengerTypeStr' must be not null.");
        }
        MessengerType messengerType = MessengerType.fromString(messengerTypeStr);
        Notification notification = CacheManager.getInstance().getNotificationByIdOrName(notificationIdOrName);
        if (notification == null) {
            log.warn("Notification " + notificationIdOrName + " not found.");
            return;
        }
        Map<MessengerType, Set<Object>> idsByMessengerType = new HashMap<>();
        // All addresses go under the single given messenger type. Copying them into a HashSet
        // drops duplicates.
        idsByMessengerType.put(messengerType, new HashSet<>(userAddresses));
        notification.sendToMessenger(idsByMessengerType, entityDTO, oldrecord);
    }

    /**
     * Тип сущности исходящих писем: собственный тип рабочего пространства при активной интеграции EMAIL_OUT,
     * иначе системный
     */
    private static Integer getEmailOutEntityTypeId(Integer workspaceId){
        // Without a workspace there is no integration to look up, so the system outgoing-mail type
        // is the fallback.
        if (workspaceId == null) {
            return EntityNameConstants.SYS_EMAILOUT;
        }
        // Only an active integration of type EMAIL_OUT for this exact workspace counts. Inactive
        // rows or other integration types leave the system type in place.
        boolean customIntegrationExists = QueryUtils.select()
                .from("sys_workspace_integration")
                .where("workspaceId=:_ws_id and integrationType=:_i_type and isActive=1")
                .bind("_ws_id", workspaceId)
                .bind("_i_type", WorkspaceIntegrationType.EMAIL_OUT.name())
                .isExist();
        if (customIntegrationExists) {
            return CacheManager.getInstance().getEntityTypeId(workspaceId, "EmailOut");
        } else {
            return EntityNameConstants.SYS_EMAILOUT;
        }
    }


    /**
     * Возвращает список адресов эл. почты пользователей
     */
    public static Set<String> getEmails(Collection<Integer> inpUserIds) {
        if ((inpUserIds == null) || inpUserIds.isEmpty()) {
            // A fresh mutable set is returned even for empty input, so callers may add to it.
            return new HashSet<>();
        }

        Set<String> outEmails = new HashSet<>();
        // Only active users with a non-null email are read. Addresses that fail validation are
        // logged and dropped rather than failing the whole send.
        List<String> rawEmails = QueryUtils.select("email").from(EntityNameConstants.USER)
                .whereIds(inpUserIds)
                .andWhere("isActive=1 AND email is not NULL")
                .getStringList();

        for (String email : rawEmails) {
            if (ValidationUtils.validateEmailAddress(email)) {
                outEmails.add(email);
            } else {
                log.info("Адрес электронной почты '" + email + "' исключен, т.к. не удовлетворяет шаблону.");
            }
        }

        return outEmails;
    }

    /**
     * Формирование списка для записи в таблицу usermessage
     *
     * @param userIds Список идентификаторов пользователей
     * @param message Сообщение
     */
    public static void sendClientMessage(Collection<Integer> userIds, Message message) {
        if (userIds==null || userIds.isEmpty()){
            return;
        }
        // Each user gets one usermessage row with the same level and text. The null/empty guard
        // above means an empty collection writes nothing and touches no cache entry.
        List<EntityDTO> messageList = new ArrayList<>();
        userIds.forEach(userId -> {
            EntityDTO userMessage = new EntityDTO("usermessage");
            userMessage.set("userId", userId);
            userMessage.set("level", message.getType());
            userMessage.set("message", message.getMessage());
            messageList.add(userMessage);
        });

        BatchWriteUtils.insertRecords("usermessage", messageList);
        // The cache entries are removed after the batch insert, not before. If they were cleared
        // first, a read in between could reload the old rows into the cache. A user id that
        // appears twice gets two rows, and its cache entry is removed twice, which is harmless.
        userIds.forEach(uId -> UserMessageCache.getInstance().remove(uId));
    }

    /**
     * Формирование списка для записи в таблицу usermessage
     *
     * @param userIds Список идентификаторов пользователей
     * @param message Сообщение
     * @param notificationParams Параметры уведомления пользователю
     */
    public static void sendClientMessage(Collection<Integer> userIds, Message message, NotificationParams notificationParams) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Same as the two-argument overload, plus the notification id, title and close-by-user
        // flag from notificationParams on every row.
        List<EntityDTO> messageList = new ArrayList<>();
        userIds.forEach(userId -> {
            EntityDTO userMessage = buildBaseUserMessage(userId, message);
            userMessage.set("notificationId", notificationParams.getNotificationId());
            userMessage.set("title", notificationParams.getTitle());
            userMessage.set("isCloseByUser", notificationParams.getCloseByUser());
            messageList.add(userMessage);
        });

        BatchWriteUtils.insertRecords("usermessage", messageList);
        userIds.forEach(uId -> UserMessageCache.getInstance().remove(uId));
    }

    /**
     * Формирование списка для записи в таблицу usermessage с ссылкой на сущность
     *
     * @param userIds Список идентификаторов пользователей
     * @param message Сообщение
     * @param notificationParams Параметры уведомления пользователю
     * @param entityDTO Уведомляемая сущность
     */
    public static void sendClientMessage(Collection<Integer> userIds, Message message, NotificationParams notificationParams, EntityDTO entityDTO) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // The rows also link to the record through its entity type and key value, so every
        // recipient's message points at the same record.
        List<EntityDTO> messageList = new ArrayList<>();
        userIds.forEach(userId -> {
            EntityDTO userMessage = buildBaseUserMessage(userId, message);
            userMessage.set("entityTypeId", entityDTO.getEntityTypeId());
            userMessage.set("entityId",entityDTO.getKeyValue());
            userMessage.set("notificationId", notificationParams.getNotificationId());
            userMessage.set("title", notificationParams.getTitle());
            userMessage.set("isCloseByUser", notificationParams.getCloseByUser());
            messageList.add(userMessage);
        });

        BatchWriteUtils.insertRecords("usermessage", messageList);
        userIds.forEach(uId -> UserMessageCache.getInstance().remove(uId));
    }

    /**
     * Формирование списка для записи в таблицу usermessage с ссылкой на сущность
     *
     * @param userIds Список идентификаторов пользователей
     * @param message Сообщение
     * @param entityDTO Уведомляемая сущность
     */
    public static void sendClientMessage(Collection<Integer> userIds, Message message, EntityDTO entityDTO) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // The rows link to the record but carry no notification id, title or close flag.
        List<EntityDTO> messageList = new ArrayList<>();
        userIds.forEach(userId -> {
            EntityDTO userMessage = buildBaseUserMessage(userId, message);
            userMessage.set("entityTypeId", entityDTO.getEntityTypeId());
            userMessage.set("entityId", entityDTO.getKeyValue());
            messageList.add(userMessage);
        });

        BatchWriteUtils.insertRecords("usermessage", messageList);
        userIds.forEach(uId -> UserMessageCache.getInstance().remove(uId));
    }

    /**
     * This builds the fields shared by all usermessage rows. It is the same layout as the rows
     * built inline in the two-argument overload, so a new common field has to be added in both
     * places.
     */
    private static EntityDTO buildBaseUserMessage(Integer userId, Message message) {
        EntityDTO userMessage = new EntityDTO("usermessage");
        userMessage.set("userId", userId);
        userMessage.set("level", message.getType());
        userMessage.set("message", message.getMessage());
        return userMessage;
    }

    /**
     * Формирование списка для записи в таблицу usermessage
     *
     * @param userIds        Список идентификаторов пользователей
     * @param messageText    Текст сообщения
     * @param level          Уровень сообщения
     */
    public static void sendClientMessage(Collection<Integer> userIds, String messageText, String level) {
        sendClientMessage(userIds, new Message(messageText, level));
    }

    /**
     * Формирование списка для записи в таблицу usermessage
     *
     * @param userIds        Список идентификаторов пользователей
     * @param messageText    Текст сообщения
     * @param level          Уровень сообщения
     */
    public static void sendClientMessage(Collection<Integer> userIds, String messageText, MessageType level) {
        sendClientMessage(userIds, new Message(messageText, level));
    }

    /**
     * Формирование списка для записи в таблицу usermessage с уровнем сообщения INFO
     *
     * @param userIds        Список идентификаторов пользователей
     * @param messageText    Текст сообщения
     */
    public static void sendClientMessage(Collection<Integer> userIds, String messageText) {
        // The level defaults to MessageType.INFO.
        sendClientMessage(userIds, new Message(messageText, MessageType.INFO));
    }

    /**
     * Формирование списка для записи в таблицу usermessage
     *
     * @param userId         Идентификатор пользователя
     * @param messageText    Текст сообщения
     * @param level          Уровень сообщения
     */
    public static void sendClientMessage(Integer userId, String messageText, String level) {
        // Unlike the collection overloads, a null userId here becomes a one-element list and is
        // not stopped by the empty check.
        sendClientMessage(Collections.singletonList(userId), new Message(messageText, level));
    }

    /**
     * Формирование списка для записи в таблицу usermessage с уровнем сообщения INFO
     *
     * @param userId         Идентификатор пользователя
     * @param messageText    Текст сообщения
     */
    public static void sendClientMessage(Integer userId, String messageText) {
        sendClientMessage(Collections.singletonList(userId), new Message(messageText, MessageType.INFO));
    }

    /**
     * Скопировать связанные уведомления у родительской сущности
     *
     * @param fromEntityTypeId Идентификатор родительской сущности
     * @param toEntityTypeId Идентификатор дочерней сущности
     */
    protected static void copyNotificationList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        log.info(" ----------------------- copyNotificationList " + fromEntityTypeId + " -> " + toEntityTypeId + " -------------------");
        // If the target type already has any notification links, nothing is copied. A repeated
        // call therefore adds no duplicates, and it also does not add links that are missing.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + toEntityTypeId)) {
            log.info("EntityType " + toEntityTypeId + " already has related notifications. Skipping copy from " + fromEntityTypeId);
            return;
        }
        List<EntityDTO> notificationList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYNOTIFICATION)
                .where("entityTypeId=:_src_et_id")
                .bind("_src_et_id", fromEntityTypeId)
                .getRecordList();
        for (EntityDTO eNotification : notificationList) {
            // Each link is cloned and only its entityTypeId is replaced, so every other field of
            // the source link carries over.
            EntityDTO dstNotificationDTO = eNotification.clone();
            dstNotificationDTO.set("entityTypeId", toEntityTypeId);
            dstNotificationDTO.doInsert();
        }
    }

    /**
     * Удаляет пользователей, отписавшихся от уведомлений
     * @param notificationId Идентификатор уведомления для проверки
     * @param userIds Первоначальный список пользователей
     * @return Коллекция без пользователей, отписавшихся от уведомлений
     */
    public static Collection<Integer> removeUnsubscribedUsers(int notificationId, Collection<Integer> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Nulls and duplicates are dropped, and the first occurrence keeps its position. For
        // example, [3, null, 3, 7] with user 7 unsubscribed becomes [3, 7] here and [3] on return.
        List<Integer> uniqueUserIds = userIds.stream().filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        if (uniqueUserIds.isEmpty()) {
            return new ArrayList<>();
        }
        // If the unsubscription entity type does not exist, nobody counts as unsubscribed, and the
        // cleaned list is returned without a query.
        if (!EntityTypeUtils.checkEntityTypeExists("unsubscribed_notifications")) {
            return uniqueUserIds;
        }
        // Only active unsubscription rows exclude a user.
        List<Integer> unsubscribedUserIds = QueryUtils.select()
                .from("unsubscribed_notifications")
                .where("notification = :notification AND user_id IN (:userids) AND isactive = 1")
                .bind("notification", notificationId)
                .bind("userids", uniqueUserIds)
                .getIntegerList("user_id");

        // Copying into an ArrayList gives removeItems a list it can modify. The caller's
        // collection is never changed, and the result is always a new list.
        Collection<Integer> userIdsCopy = new ArrayList<>(uniqueUserIds);
        CommonUtils.removeItems(userIdsCopy, unsubscribedUserIds);
        return userIdsCopy;
    }

    /**
     * Получить список уведомлений и их статус подписки для пользователя
     * @param userId Идентификатор пользователя
     */
    public static List<Map<String, Object>> getUserSubscriptions(int userId) {
        // The LEFT JOIN keeps every visible notification. The subscribed flag is true exactly when
        // no unsubscription row from the view matches this user. Rows are sorted by the caption
        // alias.
        String sqlQuery =
                "SELECT\n"
                        + "    notifications.shortname,\n"
                        + "    notifications.notificationname AS caption,\n"
                        + "    notifications.description AS description,\n"
                        + "    notifications.notificationtype AS type,\n"
                        + "    notifications.usercanunsubscribe AS usercanunsubscribe,\n"
                        + "    unsubscribed.user_id IS NULL AS subscribed\n"
                        + "FROM\n"
                        + "    system.v_notification AS notifications\n"
                        + "        LEFT JOIN system.v_unsubscribed_notifications AS unsubscribed\n"
                        + "        ON notifications.notificationid = unsubscribed.notification\n"
                        + "            AND unsubscribed.user_id = :user_id\n"
                        + "WHERE\n"
                        + "    notifications.hidefromuser = 0\n"
                        + "ORDER BY\n"
                        + "    caption";
        return QueryUtils.selectSql(sqlQuery)
                .bind("user_id", userId)
                .getMapList();
    }

    /**
     * Установить подписки пользователя
     *
     * @param userId Идентификатор пользователя
     * @param notifications Подписки пользователя, возвращенные getUserSubscriptions
     */
    public static void setUserSubscriptions(int userId, List<Map<String, Object>> notifications) {
        for (Map<String, Object> notification : notifications) {
            EntityDTO notificationEntity = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION,
                    notification.get("shortname").toString());
            // A short name with no matching notification is skipped and the remaining entries are
            // still processed.
            if (CommonUtils.isEmpty(notificationEntity)) {
                continue;
            }

            EntityDTO userUnsubscription = getUnsubscriptionEntity(userId, notificationEntity.getKeyValue());
            // The value is compared with Boolean.TRUE, so any other value counts as unsubscribed,
            // including null or a numeric 1 returned by the driver for the IS NULL column.
            // Resubscribing deletes the unsubscription row rather than deactivating it.
            if (Boolean.TRUE.equals(notification.get("subscribed"))) {
                if (!CommonUtils.isEmpty(userUnsubscription)) {
                    userUnsubscription.doDelete();
                }
            } else {
                activateUnsubscription(userId, userUnsubscription, notificationEntity.getKeyValue());
            }
        }
    }

    /**
     * Подписать пользователя на уведомление
     *
     * @param userId Идентификатор пользователя
     * @param notificationShortName Краткое наименование уведомления
     */
    public static void subscribe(int userId, String notificationShortName) {
        EntityDTO notificationEntity = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION,
                notificationShortName);
        // Subscribing means having no unsubscription row, so an existing one is deleted. When
        // there is none, nothing happens.
        EntityDTO userUnsubscription = getUnsubscriptionEntity(userId, notificationEntity.getKeyValue());
        if (!CommonUtils.isEmpty(userUnsubscription)) {
            userUnsubscription.doDelete();
        }
    }

    /**
     * Отписать пользователя от уведомления
     *
     * @param userId Идентификатор пользователя
     * @param notificationShortName Краткое наименование уведомления
     */
    public static void unsubscribe(int userId, String notificationShortName) {
        EntityDTO notificationEntity = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION,
                notificationShortName);
        // Unsubscribing is idempotent: it inserts a row, reactivates an inactive one, or leaves an
        // active one unchanged.
        EntityDTO userUnsubscription = getUnsubscriptionEntity(userId, notificationEntity.getKeyValue());
        activateUnsubscription(userId, userUnsubscription, notificationEntity.getKeyValue());
    }

    /**
     * This assumes at most one unsubscription row per user and notification. The row is returned
     * whatever its active state.
     */
    private static EntityDTO getUnsubscriptionEntity(int userId, Integer notificationId) {
        return QueryUtils.select()
            .from("unsubscribed_notifications")
            .where("notification = :notification AND user_id = :user_id")
            .bind("notification", notificationId)
            .bind("user_id", userId)
            .getRecord();
    }

    /**
     * This reuses an existing row. An inactive one is reactivated, an active one is left as it is,
     * and a new row is inserted only when none exists, so repeated calls never add duplicates.
     */
    private static void activateUnsubscription(int userId, EntityDTO userUnsubscription, Integer notificationId) {
        if (CommonUtils.isEmpty(userUnsubscription)) {
            userUnsubscription = new EntityDTO("unsubscribed_notifications");
            userUnsubscription.set("notification", notificationId);
            userUnsubscription.set("user_id", userId);
            userUnsubscription.doInsert();
        } else if (!userUnsubscription.isActive()) {
            userUnsubscription.setActiveField();
            userUnsubscription.doUpdate();
        }
    }
}
