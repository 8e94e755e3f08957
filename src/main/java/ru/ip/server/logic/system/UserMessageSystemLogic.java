/*
 * Validates and completes a user message record before insert, then refreshes that user's message
 * cache. The userId and message fields must not be empty. The level defaults to INFO, and both
 * flags, closed by the user and shown to the user, default to false. Updates have no logic, so
 * changes made through an update do not refresh the cache here.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.ValidationUtils;

/**
 * Является логикой записи таблицы сообщений пользователю
 */
@SystemTableName(name = "usermessage")
public class UserMessageSystemLogic implements SystemLogicInterface {

    public static final String ID_FIELD = "userMessageId";
    public static final String USER_ID_FIELD = "userId";
    public static final String LEVEL_FIELD = "level";
    public static final String MESSAGE_FIELD = "message";
    public static final String IS_CLOSE_BY_USER_FIELD = "isCloseByUser";
    public static final String TITLE_FIELD = "title";
    public static final String ENTITYTYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String IS_SHOWN_TO_USER_FIELD = "isShownToUser";

    /**
     * A no-argument constructor is needed because SystemLogicMapping creates hook objects through
     * Class.newInstance.
     */
    public UserMessageSystemLogic() {
    }

    @Override
    public void beforeInsert(EntityDTO userMessageDTO) {
        ValidationUtils.checkFieldNotEmptyOrThrowException(userMessageDTO, USER_ID_FIELD);
        ValidationUtils.checkFieldNotEmptyOrThrowException(userMessageDTO, MESSAGE_FIELD);
        // setIfEmpty keeps any level the caller supplied and fills only missing values.
        userMessageDTO.setIfEmpty(LEVEL_FIELD, MessageType.INFO);
        userMessageDTO.setIfEmpty(IS_CLOSE_BY_USER_FIELD, false);
        userMessageDTO.setIfEmpty(IS_SHOWN_TO_USER_FIELD, false);
    }

    @Override
    public void afterInsert(EntityDTO userMessageDTO) {
        // Runs after the insert, so the refreshed cache for this userId can include the new
        // message.
        UserMessageCache.getInstance().refresh(userMessageDTO.getAsInteger(USER_ID_FIELD));
    }

    @Override
    public void beforeUpdate(EntityDTO newUserMessageDTO, EntityDTO oldUserMessageDTO) {
    }

    @Override
    public void afterUpdate(EntityDTO newUserMessageDTO, EntityDTO oldUserMessageDTO) {
    }

}
