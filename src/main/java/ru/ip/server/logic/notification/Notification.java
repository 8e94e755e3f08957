/*
 * Loads one notification definition from its record. It fills the subject, body and message
 * templates from a current and an old record, then delivers the result by email, client push
 * message or messenger chat. Each constructor passes the record to setContents, which copies it
 * into fields with defaults, so the send methods afterwards read only those fields. Every send
 * method first returns quietly when the notification is inactive, renders its texts through
 * applyTemplate and, for email, computes attachments through getAttachmentIds. Integer user ids go
 * through the unsubscribe filter before delivery, while literal email addresses and messenger chat
 * ids given as strings are used as they are.
 */
package ru.ip.server.logic.notification;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExpressMessageService;
import ru.ip.server.utils.HtmlUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TelegramMessageService;
import ru.ip.server.utils.TokenUtils;
import ru.ip.telegram.TelegramOutSendMessage;

/**
 * Методы отправки уведомлений
 */
public class Notification {
	private static final Log log = Log.getLogger(Notification.class.getName());

    /**
     * Marks an attachmentCalculation as code: when the calculation text contains this word it is
     * run by the interpreter, and the variable of the same name is read back as the list of
     * attachment ids.
     */
    public static final String ATTACHMENT_IDS = "attachmentIds";

    private String shortName;
    private Integer notificationId;
    private NotificationType notificationType;
    private String subjectTemplate;
    private String bodyTemplate;
    /**
     * Either interpreter code that assigns attachmentIds, or a list of field names whose integer
     * values are attachment ids; getAttachmentIds chooses between the two by looking for
     * ATTACHMENT_IDS in the text.
     */
    private String attachmentCalculation;

    private String systemName;
    private String messageTemplate;
    /**
     * Read with false substituted for an empty column and passed into the push message parameters.
     */
    private Boolean isCloseByUser;
    /**
     * Severity given to push messages built in send.
     */
    private MessageType level;
    /**
     * Defaults to true when the column is empty; false makes every send method return before doing
     * anything.
     */
    private boolean isActive;
    /**
     * Defaults to false; this class only exposes it through isHideFromUser and does not use it
     * when sending.
     */
    private boolean hideFromUser;


    /**
     * If the lookup by key yields null, setContents throws IllegalArgumentException, so a missing
     * notification fails at construction rather than at send time.
     */
    public Notification(Integer notificationId) {
        EntityDTO notification = QueryUtils.getRecordById(EntityNameConstants.NOTIFICATION, notificationId);
        setContents(notification);
    }

    /**
     * Same as the id constructor, but the record is found by its short name.
     */
    public Notification(String shortName) {
        EntityDTO notification = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION, shortName);
        setContents(notification);
    }

    public Notification(EntityDTO notification) {
        setContents(notification);
    }

    /**
     * A null record throws IllegalArgumentException. A notificationType text that matches no
     * NotificationType also throws, from NotificationType.fromString, while a null column leaves
     * the type null. With a null type, send only logs a warning and sendEmail does nothing.
     */
    private void setContents(EntityDTO notification) {
        if (notification == null) {
            throw new IllegalArgumentException("Notification is NULL.");
        }
        notificationId = notification.getKeyValue();
        shortName = notification.getShortName();
        systemName = notification.getAsString("systemname");
        notificationType = NotificationType.fromString(notification.getAsString("notificationType"));
        subjectTemplate = notification.getAsString("SUBJECT");
        bodyTemplate = notification.getAsString("BODY");
        attachmentCalculation = notification.getAsString("attachmentCalculation");
        isCloseByUser = notification.getAsBooleanNullSub("isCloseByUser", false);
        messageTemplate = notification.getAsString("MESSAGE");
        // When fromString yields no match the level falls back to INFO, so push messages always
        // carry a level.
        level = MessageType.fromString(notification.getAsString("level")).orElse(MessageType.INFO);
        isActive = notification.getAsBooleanNullSub("isActive", true);
        hideFromUser = notification.getAsBooleanNullSub("hideFromUser", false);
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public String getSystemName() {
        return systemName;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getSubjectTemplate() {
        return subjectTemplate;
    }

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public Boolean getCloseByUser() {
        return isCloseByUser;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public MessageType getLevel() {
        return level;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * Each call renders the template again from the given records, and returns null when the
     * SUBJECT column was empty; getBody and getMessage behave the same way for their templates.
     */
    public String getSubject(final EntityDTO entityDTO, final EntityDTO oldrecord) {
        return applyTemplate(subjectTemplate, entityDTO, oldrecord);
    }

    public String getBody(final EntityDTO entityDTO, final EntityDTO oldrecord) {
        return applyTemplate(bodyTemplate, entityDTO, oldrecord);
    }

    public String getMessage(final EntityDTO entityDTO, final EntityDTO oldrecord) {
        return applyTemplate(messageTemplate, entityDTO, oldrecord);
    }

    /**
     * Заполнение макета уведомления.
     *
     * @param template  шаблон текста.
     * @param entityDTO текущая запись.
     * @param oldrecord старая запись.
     *
     * @return обработанный шаблон текста.
     */
    public static String applyTemplate(String template, final EntityDTO entityDTO, final EntityDTO oldrecord) {
        // A null template short-circuits to null, so callers receive null rather than an empty
        // string for an unset template.
        if (template == null) {
            return null;
        }

        // Calculation tokens are searched in the original template before field tokens are
        // replaced, so a field value that looks like a calculation token is not evaluated.
        List<String> calculationTokens = TokenUtils.getCalculationTokens(template);
        // StringUtils.replace substitutes every occurrence, so a field token used several times is
        // filled from a single lookup in the current or old record.
        List<String> fieldTokens = TokenUtils.getFieldTokens(template);
        for (String fieldToken : fieldTokens) {
            String tokenValue = TokenUtils.getFieldTokenValue(fieldToken, entityDTO, oldrecord);
            template = StringUtils.replace(template, TokenUtils.makeToken(fieldToken), tokenValue);
        }

        // Calculation tokens found in the untouched template are now replaced in the text that
        // already holds the field values, each located by the token text that makeToken rebuilds.
        for (String calculationToken : calculationTokens) {
            String tokenValue = TokenUtils.getCalculatedTokenValue(calculationToken, entityDTO, oldrecord);
            template = StringUtils.replace(template, TokenUtils.makeToken(calculationToken), tokenValue);
        }

        return template;
    }

    /**
     * Отправка уведомления указанным получателям (Email или push-сообщение).
     *
     * @param toIds       идентификаторы основных получателей
     * @param ccIds       идентификаторы получателей в копии
     * @param entityDTO   обрабатываемая запись
     * @param oldrecord старая запись
     */
    public void send(Collection<Integer> toIds, Collection<Integer> ccIds, EntityDTO entityDTO, EntityDTO oldrecord) {
        // Inactive notifications send nothing and log nothing.
        if (Boolean.FALSE.equals(isActive)) return;

        // избавляемся от тех, кто отписался
        Collection<Integer> toSubscribedIds = NotificationUtils.removeUnsubscribedUsers(notificationId, toIds);
        // The to and cc lists are filtered separately, so a user present in both stays in both.
        Collection<Integer> ccSubscribedIds = NotificationUtils.removeUnsubscribedUsers(notificationId, ccIds);

        // подготавливаем сообщение и рассылаем по соответствующим "лентам"
        if (NotificationType.EMAIL.equals(notificationType)) {
            // Subject, body and attachment ids are computed once here and shared by the to and cc
            // recipients.
            NotificationUtils.sendEmail(toSubscribedIds, ccSubscribedIds, getSubject(entityDTO, oldrecord), getBody(entityDTO, oldrecord), getAttachmentIds(entityDTO));
        } else if (NotificationType.PUSH_MESSAGE.equals(notificationType)) {
            // For push messages the subject and the close flag travel in the parameters, and the
            // body is converted from HTML to plain text. The same Message object goes to both
            // lists.
            NotificationParams notificationParams = new NotificationParams(notificationId, getSubject(entityDTO, oldrecord), isCloseByUser);
            Message message = new Message(HtmlUtils.html2text(getBody(entityDTO, oldrecord)), level);
            // The overload that takes the record is used only when a record is present; without
            // one the message is sent with just its parameters.
            if (entityDTO != null) {
                NotificationUtils.sendClientMessage(toSubscribedIds, message, notificationParams, entityDTO);
                NotificationUtils.sendClientMessage(ccSubscribedIds, message, notificationParams, entityDTO);
            } else {
                NotificationUtils.sendClientMessage(toSubscribedIds, message, notificationParams);
                NotificationUtils.sendClientMessage(ccSubscribedIds, message, notificationParams);
            }
        } else {
            // SMS, MESSENGER and a null type all end here: only a warning is logged and nothing is
            // delivered.
            log.warn("Отправка в мессенджеры через метод NotificationUtils.sendNotification не поддерживается. Используйте NotificationUtils.sendToMessenger.");
        }
    }

    /**
     * Отправка уведомления Email по адресам
     * @param toEmails - адреса получателей
     * @param ccEmails - адреса получателей в копии
     * @param entityDTO текущая запись
     * @param oldrecord старая запись
     */
    public void sendEmail(Collection<String> toEmails, Collection<String> ccEmails,
                          EntityDTO entityDTO, EntityDTO oldrecord) {
        // Inactive notifications are skipped before any template is rendered.
        if (Boolean.FALSE.equals(isActive)) return;

        if (this.notificationType == NotificationType.EMAIL) {
            // Address collections are joined with ";" into single strings; no unsubscribe
            // filtering applies, because these are addresses, not user ids.
            NotificationUtils.sendEmail(CommonUtils.join(toEmails, ";"), CommonUtils.join(ccEmails, ";"), getSubject(entityDTO, oldrecord) ,
                    getBody(entityDTO, oldrecord), getAttachmentIds(entityDTO));
        } else if (this.notificationType == NotificationType.SMS) {
            // пока не поддерживается
            log.warn("sendEmail: notification " + this.notificationId + " has " + this.notificationType +
                    ". Sending ignored.");
        }
    }

    /**
     * Отправка уведомления указанным получателям без копии.
     *
     * @param toIds       идентификаторы получателей
     * @param entityDTO   обрабатываемая запись
     * @param oldrecord старая запись
     */
    public void send(Collection<Integer> toIds, EntityDTO entityDTO, EntityDTO oldrecord) {
        // Passes null as the cc list to the four-argument send.
        send(toIds, null,entityDTO, oldrecord );
    }

    /**
     * Отправка уведомления в мессенджер
     * @param idsByMessengerType Мап, ключ - тип мессенджера, значение - множество идентификаторов пользователей (Integer)
     *                           или идентификаторов в мессенджере (String)
     * @param entityDTO   обрабатываемая запись
     * @param oldrecord старая запись
     */
    public void sendToMessenger(Map<MessengerType, Set<Object>> idsByMessengerType, EntityDTO entityDTO, EntityDTO oldrecord){
        // Inactive notifications return before any integration lookup.
        if (Boolean.FALSE.equals(isActive)) return;

        // Each messenger type is handled on its own, so a missing or disabled integration skips
        // only that type and the loop continues with the next.
        for (Map.Entry<MessengerType, Set<Object>> messengerIds : idsByMessengerType.entrySet()) {
            // Integer entries are user ids, resolved to chat ids through user records; String
            // entries are chat ids used directly; entries of any other type are dropped.
            List<Integer> userIntIds = messengerIds.getValue().stream().filter(id -> id instanceof Integer).map(id -> (Integer) id).collect(Collectors.toList());
            List<String> messageSendIds = messengerIds.getValue().stream().filter(id -> id instanceof String).map(id -> (String) id).collect(Collectors.toList());

            //Определяем идентификаторы участников для отправки сообщений в получаемых данных
            messageSendIds.addAll(getMessengerIds(userIntIds, messengerIds.getKey()));

            //Если интеграция не настроена или отключена в рабочей среде - пропускаем этот тип мессенджера
            EntityDTO workspaceIntegrationDTO = QueryUtils.select().from("sys_workspace_integration")
                    .where("workspaceId=:_ws_id and integrationType=:_i_type")
                    .bind("_ws_id", ContextUtils.getWorkspaceId())
                    .bind("_i_type", CastUtils.toTypedBindingValue(messengerIds.getKey().name(), SystemDataType.STRING))
                    .getRecord();

            if (workspaceIntegrationDTO == null) {
                log.info(String.format("Интеграция с %s не настроена.", messengerIds.getKey().name()));
                continue;
            }

            if (!workspaceIntegrationDTO.isActive()) {
                log.info(String.format("Интеграция с %s выключена.", messengerIds.getKey().name()));
                continue;
            }

            // Only the body is sent, as plain text, and the subject is not used; the text is
            // rendered once per messenger type and reused for every chat id.
            String message = HtmlUtils.html2text(getBody(entityDTO, oldrecord));
            for (String id : messageSendIds) {
                // Only EXPRESS and TELEGRAM have a sender here; for any other messenger type the
                // ids are collected but nothing is sent.
                if (MessengerType.EXPRESS.equals(messengerIds.getKey())) {
                    //Отправляем сообщение в чат (поток)
                    ExpressMessageService.sendMessage(id, message, null);
                } else if (MessengerType.TELEGRAM.equals(messengerIds.getKey())) {
                    TelegramMessageService.sendMessage(TelegramOutSendMessage.builder().chatId(id).text(message).build());
                }
            }
        }
    }

    /**
     * Отправка по адресу
     * @param userAddressesForEmailAndSms адреса получателей
     * @param entityDTO текущая запись
     * @param oldrecord старая запись
     */
    public void sendEmailOrSmsByAddress(Set<String> userAddressesForEmailAndSms, EntityDTO entityDTO, EntityDTO oldrecord){
        // Inactive notifications return before the address set is touched; an active one requires
        // a non-null set, since isEmpty is called on it.
        if (Boolean.FALSE.equals(isActive)) return;

        if(!userAddressesForEmailAndSms.isEmpty()) {
           if(NotificationType.EMAIL.equals(notificationType)) {
               // All addresses are joined with ";" into one message with no cc. For a notification
               // of type SMS the branch below does nothing.
               NotificationUtils.sendEmail(StringUtils.join(userAddressesForEmailAndSms, ";"), null,
                       getSubject(entityDTO, oldrecord), getBody(entityDTO, oldrecord), getAttachmentIds(entityDTO));
            } else if (NotificationType.SMS.equals(notificationType)) {
                // отправка SMS по адресу не реализована
            }
        }
    }
    
    /**
     * Получение идентификаторов в мессенджере из записей пользователей
     */
    private Set<String> getMessengerIds(Collection<Integer> userIds, MessengerType messengerType) {
        // Returns an empty set at once for null or empty input, skipping both the unsubscribe
        // filter and the user query.
        Set<String> returnSet = new HashSet<>();

        if (userIds == null || userIds.isEmpty()) return returnSet;

        //Исключаем отписанных
        Collection<Integer> subscribedIds = NotificationUtils.removeUnsubscribedUsers(notificationId, userIds);

        //Получаем записи пользователей
        List<EntityDTO> users = QueryUtils.select().from(EntityNameConstants.USER)
                .where("userid in (:_user_ids)")
                .bind("_user_ids", subscribedIds)
                .skipLinkedFields(true).skipCalculatedFields(true) //лишнее будет
                .getRecordList();

        //Заполняем множество ограничением по уникальности
        users.forEach(user -> {
            // The column read is the one named by messengerType; users without a value are logged
            // and left out rather than failing the whole send.
            if (user.getAsString(messengerType.getUserAddressField()) == null) {
                log.info(String.format("%s id did not set for user with id=%d", messengerType.name(), user.getAsInteger("userid")));
                return;
            }

            // The HashSet merges duplicates, so two users sharing one chat id produce a single
            // send.
            returnSet.add(user.getAsString(messengerType.getUserAddressField()));
        });

        return returnSet;
    }

    /**
     * Returns an empty set when no calculation is configured. In field mode, for fields holding 12
     * and null the result is {12}, since null values are skipped.
     */
    public Set<Integer> getAttachmentIds(EntityDTO entityDTO) {
        Set<Integer> attachmentIds = new HashSet<>();
        if (CommonUtils.isEmpty(attachmentCalculation)) {
            return attachmentIds;
        }

        try {
            if (attachmentCalculation.contains(ATTACHMENT_IDS)) {
                // The record is wrapped in a ServerDTO for the interpreter, and the resulting list
                // is copied into a HashSet, so repeated ids collapse into one.
                List<Integer> calculatedAttachmentIds = CastUtils.getIntegerArray(JavaInterpreter.evalBase(attachmentCalculation, new ServerDTO(entityDTO), ATTACHMENT_IDS));
                return new HashSet<>(calculatedAttachmentIds);
            } else {
                List<String> fieldNames = CastUtils.getStringArray(attachmentCalculation);
                for (String fieldName : fieldNames) {
                    // getAsInteger is called on entityDTO, so field mode needs a record; a null
                    // one ends in the catch below with an empty set.
                    Integer fieldValue = entityDTO.getAsInteger(fieldName);
                    if (fieldValue != null) {
                        attachmentIds.add(fieldValue);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown: the email still goes out with the ids
            // gathered so far, which is an empty set in code mode.
            log.error("getAttachmentIds FAILED: " + e.getMessage(), e);
        }
        return attachmentIds;
    }

    public boolean isHideFromUser() {
        return hideFromUser;
    }
}
