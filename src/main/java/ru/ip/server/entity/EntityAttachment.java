/*
 * Links stored attachments to entity records and reads them back. The three addAttachment
 * overloads call down a chain. A table name and field name become ids through the cached entity
 * description. File bytes are registered through AttachmentService to get an attachment id. The
 * last overload inserts an active ENTITYATTACHMENT row unless a matching active link already
 * exists. Lookups build filter strings in two ways: one filters ENTITYATTACHMENT rows directly,
 * the other wraps a sub-select of attachment ids in an "attachmentId in (...)" clause, so
 * ATTACHMENT records can be fetched and wrapped as Attachment objects.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityAttachment {

    private static final Log log = Log.getLogger(EntityAttachment.class.getName());

    /**
     * Every member is static and the constructor is private, so the class is never instantiated.
     */
    private EntityAttachment() {
    }

    /**
     * Resolves tableName through getEntityDescriptionByIdOrName, so it takes an id or a name. Then
     * it maps fieldName to its field id on that description before delegating.
     */
    public static void addAttachment(String tableName, Integer entityId, String fieldName, String fileName, byte[] data) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableName);
        addAttachment(entityDescription.getEntityTypeId(), entityId, entityDescription.getEntityField(fieldName).getEntityFieldId(), fileName, data);
    }

    /**
     * The file is registered before any link check. The duplicate test in the next overload
     * therefore compares against the id just returned by registerAttachment.
     */
    public static void addAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, String fileName, byte[] data) {
        AttachmentService attachmentService = new AttachmentService();
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(fileName, data));
        addAttachment(entityTypeId, entityId, fieldId, attachmentId);
    }

    public static void addAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {
        // The duplicate check reuses the four-id filter, so only active rows count, and an
        // inactive matching row does not block a new insert. A null fieldId or attachmentId drops
        // that condition. For example, with fieldId null, any active link of the same entity to
        // that attachment suppresses the insert.
        if (!QueryUtils.isExist(EntityNameConstants.ENTITYATTACHMENT, getEntityAttachmentQuery(entityTypeId, entityId, fieldId, attachmentId))) {
            EntityDTO entityAttachment = new EntityDTO(EntityNameConstants.ENTITYATTACHMENT);
            entityAttachment.set("ENTITYTYPEID", entityTypeId);
            entityAttachment.set("ENTITYID", entityId);
            entityAttachment.set("ATTACHMENTID", attachmentId);
            entityAttachment.set("ENTITYFIELDID", fieldId);
            // New links start active, which is required for every lookup here, since each one
            // filters on ISACTIVE=1 or is_active=1.
            entityAttachment.set("ISACTIVE", true);
            entityAttachment.doInsert();
        } else {
            // A duplicate is only logged, and the caller gets no return value or exception to tell
            // it apart from a successful insert.
            log.warn("Attachment with Id=" + attachmentId + " has already related with field " + fieldId + " of entityTypeId " + entityTypeId + " with entityId=" + entityId);
        }
    }

    /**
     * Uses the same filter as addAttachment and deletes the record getRecord returns with
     * doDelete, rather than clearing ISACTIVE. It returns true after the delete, and logs and
     * returns false when nothing matches.
     */
    public static Boolean removeAttachment(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {
        EntityDTO entityAttachment = QueryUtils.select().from(EntityNameConstants.ENTITYATTACHMENT).where(getEntityAttachmentQuery(entityTypeId, entityId, fieldId, attachmentId)).getRecord();
        if (entityAttachment != null) {
            entityAttachment.doDelete();
            return true;
        }
        log.warn("EntityAttachment for entityTypeId=" + entityTypeId + ", entityId=" + entityId + ", fieldId=" + fieldId + ", attachmentId=" + attachmentId + " NOT found.");
        return false;
    }

    /**
     * Fetches one ATTACHMENT record by short name and wraps it in an Attachment.
     */
    public static Attachment getAttachmentByShortName(String shortName) {
        return new Attachment(QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereShortName(shortName).getRecord());
    }

    public static Attachment getAttachmentById(Integer id) {
        return new Attachment(QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereId(id).getRecord());
    }

    /**
     * Returns an empty list without querying when either id is null. Otherwise it returns
     * attachments linked actively to the entity through any field.
     */
    public static List<Attachment> getAttachmentList(Integer entityTypeId, Integer entityId) {
        if (entityTypeId != null && entityId != null) {
            return getAttachmentListByQuery(getEntityAttachmentQuery(entityTypeId, entityId));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the other lookups, this returns raw link rows for many entities in one query, using
     * bound parameters and QueryType.EXPORT. It has no ISACTIVE condition, so inactive links are
     * included. A null or empty id list returns early, which avoids an empty "in ()" list.
     */
    public static List<EntityDTO> getEntityAttachmentList(Integer entityTypeId, List<Integer> entityIds) {
        if (entityTypeId == null || entityIds == null || entityIds.isEmpty()) {
            return new ArrayList<>();
        } else {
            return QueryUtils.select().from(EntityNameConstants.ENTITYATTACHMENT).where("entityTypeId=:_et_id").andWhere("entityId in (:_e_id)").bind("_et_id", entityTypeId).bind("_e_id", entityIds).getRecordList(QueryType.EXPORT);
        }
    }

    /**
     * Only the two entity ids are guarded. A null fieldId is concatenated as the text "null",
     * giving "entity_field_id=null", which in SQL matches no row.
     */
    public static List<Attachment> getAttachmentList(Integer entityTypeId, Integer entityId, Integer fieldId) {
        if (entityTypeId != null && entityId != null) {
            return getAttachmentListByQuery(getEntityAttachmentQuery(entityTypeId, entityId, fieldId));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * When the field format has a non-empty lookup query, its variables are resolved against the
     * record wrapped in a ServerDTO. The result becomes the ATTACHMENT filter, and fieldId is
     * ignored. Otherwise the method falls back to the link lookup using the record's type id and
     * key value.
     */
    public static List<Attachment> getAttachmentList(EntityDTO entityDTO, FieldFormat fFormat, Integer fieldId) {
        if (fFormat != null && !CommonUtils.isEmpty(fFormat.getLookupQuery())) {
            ServerDTO serverDTO = new ServerDTO(entityDTO);
            return getAttachmentListByQuery(JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), serverDTO));
        } else {
            return getAttachmentList(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), fieldId);
        }
    }

    /**
     * The query string is used as the whole where clause on ATTACHMENT, and each record is wrapped
     * in the order returned.
     */
    public static List<Attachment> getAttachmentListByQuery(String query) {
        List<Attachment> attachmentList = new ArrayList<>();
        List<EntityDTO> attachmentDTOList = QueryUtils.select().from(EntityNameConstants.ATTACHMENT).where(query).getRecordList();
        for (EntityDTO attachmentDTO : attachmentDTOList) {
            attachmentList.add(new Attachment(attachmentDTO));
        }
        return attachmentList;
    }

    /**
     * Builds the filter with entity field names for ENTITYATTACHMENT, always starting with
     * ISACTIVE=1. For example, (5, 42, null, 7) gives "ISACTIVE=1 AND ENTITYTYPEID=5 AND
     * ENTITYID=42 AND ATTACHMENTID=7". The two entity ids are appended even when null.
     */
    public static String getEntityAttachmentQuery(Integer entityTypeId, Integer entityId, Integer fieldId, Integer attachmentId) {
        StringBuilder sb = new StringBuilder("ISACTIVE=1");
        sb.append(" AND ENTITYTYPEID=").append(entityTypeId);
        sb.append(" AND ENTITYID=").append(entityId);
        if (fieldId != null) {
            sb.append(" AND ENTITYFIELDID=").append(fieldId);
        }
        if (attachmentId != null) {
            sb.append(" AND ATTACHMENTID=").append(attachmentId);
        }
        return sb.toString();
    }

    /**
     * Plain SQL on the table's column names, meant to be embedded as a sub-select by the
     * "attachmentId in" builders below.
     */
    public static String getEntityAttachmentIdQuery(Integer entityTypeId, Integer entityId, Integer fieldId) {
        return "select ipea.attachment_id from ipentityattachment ipea where ipea.is_active=1 and ipea.entity_type_id="
                + entityTypeId + " and ipea.entity_id=" + entityId + " and ipea.entity_field_id=" + fieldId;
    }

    public static String getEntityAttachmentIdQuery(Integer entityTypeId, Integer entityId) {
        return "select ipea.attachment_id from ipentityattachment ipea where ipea.is_active=1 and ipea.entity_type_id="
                + entityTypeId + " and ipea.entity_id=" + entityId;
    }

    /**
     * For example, (5, 42, 3) gives "attachmentId in (select ipea.attachment_id from
     * ipentityattachment ipea where ipea.is_active=1 and ipea.entity_type_id=5 and
     * ipea.entity_id=42 and ipea.entity_field_id=3)".
     */
    public static String getEntityAttachmentQuery(Integer entityTypeId, Integer entityId, Integer fieldId) {
        return "attachmentId in (" + getEntityAttachmentIdQuery(entityTypeId, entityId, fieldId) + ")";
    }

    /**
     * Same as the three-argument form but without the field condition, so attachments from every
     * field of the entity qualify.
     */
    public static String getEntityAttachmentQuery(Integer entityTypeId, Integer entityId) {
        return "attachmentId in (" + getEntityAttachmentIdQuery(entityTypeId, entityId) + ")";
    }
}
