/*
 * Flattened attachment view for display: ID, display name, creator's full name, creation time as
 * text and a read-only flag. The static builders find the EntityAttachment link rows for a record.
 * They use either the field format's lookup query resolved against the record or the default link
 * query. They then load each linked Attachment by its ID and mark as read-only any link that
 * belongs to a different entity than the record. The list overload only wraps Attachments already
 * in hand.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.response.dto.AttachDTO;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class AttachmentDTO {
    private Integer attachmentId;
    private String displayName;
    private String createdName;
    private String createdTime;
    private Boolean isReadOnly = false; // помечает аттачи, отображаемые на вторичном бланке

    public AttachmentDTO(Integer attachmentId) {
        // Loads by ID, so a missing attachment throws IllegalArgumentException from Attachment.
        this.setContents(new Attachment(attachmentId));
    }

    public AttachmentDTO(Attachment attachment) {
        this.setContents(attachment);
    }

    private void setContents(Attachment attachment) {
        // A null attachment leaves every field null and isReadOnly false.
        if (attachment != null) {
            this.attachmentId = attachment.getAttachmentId();
            this.displayName = attachment.getDisplayName();
            this.createdTime = CastUtils.getStringValue(attachment.getCreatedTime());
            // createdName stays null when there is no creator ID or UserUtils finds no such user.
            if (attachment.getCreatedById() != null) {
                User user = UserUtils.getUser(attachment.getCreatedById());
                this.createdName = Optional.ofNullable(user).map(User::getFullName).orElse(null);
            }
        }
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCreatedName() {
        return createdName;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public Boolean isReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(Boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    @Override
    public String toString() {
        return "AttachmentInfo [attachmentId=" + attachmentId + ", displayName=" + displayName + ", createdName=" + createdName + ", createdTime=" + createdTime + ", isReadOnly=" + isReadOnly + "]";
    }

    /**
     * fFormat may be null; then the default link query for the record's type, key and field is
     * used.
     */
    public static List<AttachmentDTO> getAttachmentInfoList(EntityDTO record, FieldFormat fFormat, Integer entityFieldId) {
        List<AttachmentDTO> attachmentInfoList = new ArrayList<>();
        // Фильтр для сущности EntityAttachment;
        String eaQuery = null;
        // Фильтр для вывода аттачментов в гриде
        if (fFormat != null && !CommonUtils.isEmpty(fFormat.getLookupQuery())) {
            eaQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
        } else {
            eaQuery = EntityAttachment.getEntityAttachmentQuery(record.getEntityTypeId(), record.getKeyValue(), entityFieldId, null);
        }
        // Link rows are fetched from EntityAttachment with the chosen filter. An empty result
        // gives an empty list.
        List<EntityDTO> entityAttachmentList = QueryUtils.select().from(EntityNameConstants.ENTITYATTACHMENT).where(eaQuery).getRecordList();
        for (EntityDTO entityAttachment : entityAttachmentList) {
            Integer entityTypeId = entityAttachment.getAsInteger("entityTypeId");
            Integer entityId = entityAttachment.getAsInteger("entityId");
            // Each row triggers its own load of the Attachment record.
            AttachmentDTO attachmentInfo = new AttachmentDTO(entityAttachment.getAsInteger(Attachment.ATTACHMENT_ID));
            // Только вторичный бланк помечается как readonly
            attachmentInfo.setIsReadOnly(!CommonUtils.isSame(entityTypeId, record.getEntityTypeId()) || !CommonUtils.isSame(entityId, record.getKeyValue()));
            attachmentInfoList.add(attachmentInfo);
        }
        return attachmentInfoList;
    }

    /**
     * Same lookup as getAttachmentInfoList, but each row becomes an AttachDTO that also carries
     * shortName, the creator's ID and the raw creation timestamp.
     */
    public static List<AttachDTO> getAttachDTOList(EntityDTO record, FieldFormat fFormat, Integer entityFieldId) {
        List<AttachDTO> attachmentInfoList = new ArrayList<>();
        // Фильтр для сущности EntityAttachment;
        String eaQuery = null;
        // Фильтр для вывода аттачментов в гриде
        if (fFormat != null && !CommonUtils.isEmpty(fFormat.getLookupQuery())) {
            eaQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
        } else {
            eaQuery = EntityAttachment.getEntityAttachmentQuery(record.getEntityTypeId(), record.getKeyValue(), entityFieldId, null);
        }
        List<EntityDTO> entityAttachmentList = QueryUtils.select().from(EntityNameConstants.ENTITYATTACHMENT).where(eaQuery).getRecordList();
        for (EntityDTO entityAttachment : entityAttachmentList) {
            Integer entityTypeId = entityAttachment.getAsInteger("entityTypeId");
            Integer entityId = entityAttachment.getAsInteger("entityId");
            // Loads the full Attachment record to read shortName and the creator details as well
            // as the display name.
            Attachment attachment = new Attachment(entityAttachment.getAsInteger(Attachment.ATTACHMENT_ID));
            AttachDTO attachDTO = new AttachDTO(attachment.getAttachmentId(), attachment.getShortName(), attachment.getDisplayName(), attachment.getCreatedById(), attachment.getCreatedTime());
            // Только вторичный бланк помечается как readonly
            attachDTO.setIsReadOnly(!CommonUtils.isSame(entityTypeId, record.getEntityTypeId()) || !CommonUtils.isSame(entityId, record.getKeyValue()));
            attachmentInfoList.add(attachDTO);
        }
        return attachmentInfoList;
    }

    /**
     * No lookup is run; each Attachment already in hand is converted in list order.
     */
    public static List<AttachmentDTO> getAttachmentInfoList(List<Attachment> attachmentList) {
        List<AttachmentDTO> aInfoList = new ArrayList<>();
        for (Attachment attachment : attachmentList) {
            aInfoList.add(new AttachmentDTO(attachment));
        }
        return aInfoList;
    }
}
