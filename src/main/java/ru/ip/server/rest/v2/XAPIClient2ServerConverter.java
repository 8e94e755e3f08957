/*
 * Turns client field maps into EntityDTO records for an entity description. It either loads an
 * existing record by key, id or short name, or creates a new one, and then copies the field values
 * onto it. A single attachment field takes either an existing attachment id, or a display name
 * with base64 content that is registered as a new attachment. Attachment lists are skipped by
 * applyFields and handled by applyMultipleAttachments, which links each file to the record's id.
 */
package ru.ip.server.rest.v2;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.CommonUtils;

public class XAPIClient2ServerConverter {
    /**
     * Shared by applyFields and applyMultipleAttachments to register decoded files.
     */
    private static final AttachmentService attachmentService = new AttachmentService();

    /**
     * Finds the record through Client2ServerConverter by record id, passing null as the last
     * argument, then overlays the fields.
     */
    public static EntityDTO toEntityDTO(final EntityDescription entityDescription, final Map<String, Object> fields, Object recordId) {
        EntityDTO entityDTO = Client2ServerConverter.findEntityDTOByRecordId(entityDescription, fields, recordId, null);

        applyFields(entityDescription, fields, entityDTO);

        return entityDTO;
    }

    public static EntityDTO toEntityDTO(final EntityDescription entityDescription, final Map<String, Object> fields, final String shortName) {
        EntityDTO entityDTO = Client2ServerConverter.findEntityDTOByShortName(entityDescription, fields, shortName);

        applyFields(entityDescription, fields, entityDTO);

        return entityDTO;
    }

    /**
     * Field names are normalised by toSystemCaseMap, and only the normalised map is used
     * afterwards. A non-null key value sends the call down the existing-record path; otherwise a
     * new EntityDTO is built and the fields are applied to it.
     */
    public static EntityDTO toEntityDTO(final EntityDescription entityDescription, final Map<String, Object> fields) {
        Map<String, Object> systemCaseFields = CommonUtils.toSystemCaseMap(fields);
        Object recordId = systemCaseFields.get(entityDescription.getKeyFieldName());

        if (recordId != null) {
            return toEntityDTO(entityDescription, systemCaseFields, recordId);
        }

        EntityDTO newEntity = new EntityDTO(entityDescription, systemCaseFields);

        applyFields(entityDescription, systemCaseFields, newEntity);

        return newEntity;
    }

    /**
     * Rules per field: an ATTACHMENT field stores an attachment id. Other known fields are set
     * unless they are linked, calculated or attachment lists, which are left untouched. Names
     * unknown to the description are stored under their raw name.
     */
    public static void applyFields(EntityDescription entityDescription, final Map<String, Object> fields, EntityDTO oldRecord) {
        fields.forEach((f, v) -> {
            EntityField entityField = entityDescription.getEntityField(f);
            if (entityField != null && entityField.getFieldFormat().getWidgetType().equals(WidgetType.ATTACHMENT)) {
                try {
                    // An Integer or Long is taken as an existing attachment id. Any other value is
                    // cast to a map with displayName and base64Content, and a failed cast, lookup
                    // or decode is wrapped into a ServerException.
                    if (v instanceof Integer || v instanceof Long) {
                        oldRecord.set(entityField, v);
                    } else {
                        Map<String, Object> attachment = (Map<String, Object>) v;
                        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(
                                (String) attachment.get("displayName"),
                                Base64.getDecoder().decode((String) attachment.get("base64Content"))
                        ));

                        oldRecord.set(entityField, attachmentId);
                    }
                } catch (Exception e) {
                    throw ServerException.wrap2ServerException(e);
                }
            } else if (entityField != null && !entityField.isLinkedField() && !entityField.isCalculatedField()) {
                if (!entityField.getFieldFormat().getWidgetType().equals(WidgetType.ATTACHMENT_LIST)) {
                    oldRecord.set(entityField, v);
                }
            } else if (entityField == null) {
                oldRecord.set(f, v);
            }
        });
    }

    /**
     * Each ATTACHMENT_LIST value is cast to a list of maps. Every file is registered and linked by
     * entity type, record id and field id, so two files give two registrations and two links.
     * Other fields are ignored.
     */
    public static void applyMultipleAttachments(EntityDescription entityDescription, final Map<String, Object> fields, EntityDTO oldRecord) {
        fields.forEach((f, v) -> {
            EntityField entityField = entityDescription.getEntityField(f);
            if (entityField != null && entityField.getFieldFormat().getWidgetType().equals(WidgetType.ATTACHMENT_LIST)) {
                try {
                    List<Map<String, Object>> attachments = (List<Map<String, Object>>) v;

                    for (Map<String, Object> attachment : attachments) {
                        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(
                                (String) attachment.get("displayName"),
                                Base64.getDecoder().decode((String) attachment.get("base64Content"))
                        ));

                        EntityAttachment.addAttachment(entityDescription.getEntityTypeId(), oldRecord.getId(), entityField.getEntityFieldId(), attachmentId);
                    }
                } catch (Exception e) {
                    // An exception on one file stops the loop. Files registered and linked before
                    // it keep their links.
                    throw ServerException.wrap2ServerException(e);
                }
            }
        });
    }

}
