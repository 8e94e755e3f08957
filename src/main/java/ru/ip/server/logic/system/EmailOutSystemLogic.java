/*
 * Sets default values on outgoing email records before they are inserted; the other insert and
 * update hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.email.SendEmailStatus;
import ru.ip.server.utils.CommonUtils;

@SystemTableName(name = "EmailOut")
public class EmailOutSystemLogic implements SystemLogicInterface {
    public static final String SENT_STATUS_FIELD = "SENTSTATUS";
    public static final String EXPIRATION_TIME_FIELD = "EXPIRATIONTIME";
    public static final String TO_ADDRESSES_FIELD = "TOADDRESSES";
    public static final String CC_ADDRESSES_FIELD = "CCADDRESSES";
    public static final String SUBJECT_FIELD = "SUBJECT";
    public static final String BODY_FIELD = "BODY";
    public static final String ATTACHMENT_IDS_FIELD = "ATTACHMENTIDS";
    public static final String RETRY_COUNT_FIELD = "RETRYCOUNT";
    public static final String SENT_TIME_FIELD = "SENTTIME";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Retry count and sent status are overwritten whatever the caller set, so a new record
        // starts at zero retries in the NEW status.
        entityDTO.set(RETRY_COUNT_FIELD, 0);
        entityDTO.set(SENT_STATUS_FIELD, SendEmailStatus.NEW.getName());
        // setIfEmpty keeps an expiration time the caller supplied and falls back to the current
        // timestamp only when the field is empty.
        entityDTO.setIfEmpty(EXPIRATION_TIME_FIELD, CommonUtils.getCurrentTimestamp());
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }
}
