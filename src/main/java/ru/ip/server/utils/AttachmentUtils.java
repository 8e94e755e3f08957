/*
 * Registers, imports, exports and looks up stored attachments, and keeps attachment links in step
 * with entity data. Rich-text fields are handled by pulling attachment ids out of HTML with a
 * regex. processRichtextAttachmentsUpdate compares those ids with the links already stored for a
 * field, then adds or removes links to match. removeGarbageAttachments builds one SQL query over
 * every active attachment-style field plus the entity-attachment link table. It then deletes or
 * deactivates the attachments that none of them reference.
 */
package ru.ip.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;

public class AttachmentUtils {
    private AttachmentUtils() {

    }

    /**
     * One service instance is shared by the registration, import, lookup and export helpers;
     * removeGarbageAttachments creates its own instance instead.
     */
    private static final AttachmentService ATTACHMENT_SERVICE = new AttachmentService();
    private static final Log log = Log.getLogger(AttachmentUtils.class.getName());

    public static Integer registerAttachment(String fileName, byte[] data) {
        return ATTACHMENT_SERVICE.registerAttachment(new AttachmentFile(fileName, data));
    }

    public static Integer registerAttachment(String displayName, String shortName, byte[] data) {
        return ATTACHMENT_SERVICE.registerAttachment(new AttachmentFile(displayName, shortName, data));
    }

    /**
     * Only the last path segment is kept as the stored name. The stream is closed by
     * try-with-resources even if registration throws.
     */
    public static Integer importAttachment(String fromFilePath) throws IOException {
        String fileName = FilenameUtils.getName(fromFilePath);
        try (InputStream inputStream = Files.newInputStream(Paths.get(fromFilePath))) {
            return ATTACHMENT_SERVICE.registerAttachment(new AttachmentFile(fileName, inputStream));
        }
    }

    public static AttachmentFile getAttachmentFile(Integer attachmentId) {
        return ATTACHMENT_SERVICE.getAttachmentFile(attachmentId);
    }

    /**
     * FileUtils.writeByteArrayToFile creates missing parent directories and replaces any existing
     * file at toFilePath.
     */
    public static void exportAttachment(Integer attachmentId, String toFilePath) throws IOException {
        AttachmentFile attachmentFile = ATTACHMENT_SERVICE.getAttachmentFile(attachmentId);
        FileUtils.writeByteArrayToFile(new File(toFilePath), attachmentFile.getData());
    }

    /**
     * The extension comes from the display name, not from the stored data. For example,
     * 'report.final.pdf' gives 'pdf', a name without a dot gives an empty string, and an
     * attachment with no row gives null.
     */
    public static String getFileExtension(Integer attachmentId) {
        String displayName = getFileDisplayName(attachmentId);
        return displayName != null ? FilenameUtils.getExtension(displayName) : null;
    }

    /**
     * Reads only the display-name column of the attachment row with that id, and returns null when
     * no row is found.
     */
    public static String getFileDisplayName(Integer attachmentId) {
        EntityDTO attachmentDTO = QueryUtils.select(Collections.singletonList(FieldNameConstants.DISPLAY_NAME))
                .from(EntityNameConstants.ATTACHMENT)
                .whereId(attachmentId)
                .getRecord();
        if (!CommonUtils.isEmpty(attachmentDTO)) {
            return attachmentDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        }
        return null;
    }

    /**
     * Null text yields an empty list. Otherwise ids are returned in document order, duplicates
     * included.
     */
    public static List<Integer> getAttachmentsFromText(String text) {
        if (text == null)
            return new ArrayList<>();

        // Matches one HTML tag whose data-file-name value starts with FILE_DATA: and holds an
        // escaped JSON fragment &quot;attachId&quot;:N followed by a comma; group 1 captures N.
        // For example, a tag containing &quot;attachId&quot;:42,&quot; yields 42. The lazy [^>]*?
        // parts keep each match inside a single tag.
        Pattern pattern = Pattern.compile("<[^>]*?data-file-name=\"FILE_DATA:[^>]*?&quot;attachId&quot;:(\\d*?)," +
                "[^>]*?>");
        Matcher matcher = pattern.matcher(text);
        List<Integer> attachs = new ArrayList<>();
        while (matcher.find()) {
            // The digit group may match empty text, so an attachId with no digits before the comma
            // makes parseInt throw NumberFormatException.
            Integer attachId = Integer.parseInt(matcher.group(1));
            attachs.add(attachId);
        }
        return attachs;
    }

    /**
     * Links each id to the given table, record and field one call at a time; an empty list does
     * nothing.
     */
    public static void addAttachments(Integer tableId, Integer entityId, Integer fieldId, List<Integer> attachments) {
        attachments.forEach(el -> EntityAttachment.addAttachment(tableId, entityId, fieldId, el));
    }

    public static void removeAttachments(Integer tableId, Integer entityId, Integer fieldId, List<Integer> attachments) {
        attachments.forEach(el -> EntityAttachment.removeAttachment(tableId, entityId, fieldId, el));
    }

    /**
     * forceDelete chooses between physically deleting each unreferenced attachment and only
     * setting its isActive flag to false. Only attachments that are active, older than one day by
     * database time and created after fromDate are considered.
     */
    public static void removeGarbageAttachments(boolean forceDelete, Timestamp fromDate) {
        // Finds the active entity fields whose field format has the 'attachment' style; each such
        // field keeps an attachment id in a column of its entity's main table.
        String sqlGetAllFields = "SELECT ef.* FROM system.ipfieldformat ff JOIN system.ipentityfield ef ON ff.field_format_id=ef.field_format_id " +
                "WHERE ef.is_active=1 AND ff.field_style='attachment'";
        List<EntityDTO> fields = QueryUtils.selectSql(sqlGetAllFields).getRecordList();
        StringBuilder sqlGetGarbageAttachments = new StringBuilder();
        // The inner query is a UNION of every column that references an attachment. It is
        // right-joined to all attachments, so rows with no match (tbl.attachment_id IS NULL) are
        // the unreferenced ones.
        sqlGetGarbageAttachments.append("SELECT att.attachment_id FROM (\n");
        for (EntityDTO field : fields) {
            try {
                EntityDescription description = CacheManager.getInstance().getEntityDescription(field.getAsInteger("entitytype_id"));
                // Fields on inactive entity types, or on types without a main SQL table, add no
                // subquery. An exception for one field is logged and that field is skipped, and
                // the query is still built from the other fields.
                if (!field.getAsBooleanNullSub("is_active", false) || !description.isActive() || CommonUtils.isEmpty(description.getSqlTableMain())) {
                    continue;
                }
                String tableName = description.getWorkspaceName() + "." + description.getSqlTableMain();
                String fieldName = field.getAsString("sql_field_name");
                // Each piece ends with UNION, so the link-table SELECT appended after the loop
                // closes the chain. With no attachment fields, the inner query is just that
                // SELECT.
                sqlGetGarbageAttachments.append(String.format("SELECT %s as attachment_id FROM %s WHERE %s IS NOT NULL\nUNION\n", fieldName, tableName, fieldName));
            } catch (Exception e) {
                log.warn("Fail to process attachment field " + field.getShortName(), e);
            }
        }
        sqlGetGarbageAttachments.append("SELECT attachment_id FROM system.ipentityattachment WHERE attachment_id IS NOT NULL\n");
        sqlGetGarbageAttachments.append(") tbl RIGHT JOIN system.ipattachment att ON att.attachment_id=tbl.attachment_id\n");
        sqlGetGarbageAttachments.append("WHERE att.is_active=1 AND tbl.attachment_id IS NULL AND att.created_time < now() - INTERVAL '1 day' " +
                "AND att.created_time > '").append(fromDate).append("'");
        List<Integer> garbageAttachs = QueryUtils.selectSql(sqlGetGarbageAttachments.toString()).getIntegerList();
        AttachmentService attachmentService = new AttachmentService();
        for (Integer attachId : garbageAttachs) {
            if (forceDelete) {
                attachmentService.deleteAttachmentById(attachId);
                log.info(String.format("Delete attachment %d", attachId));
            } else {
                EntityDTO record = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachId);
                record.set("isActive", false);
                record.doUpdate();
                log.info(String.format("Deactivate attachment %d", attachId));
            }
        }
    }

    /**
     * Runs once per field of the old record's entity type. Only rich-text fields whose string
     * value changed are processed. A failure on one field is logged, and the remaining fields are
     * still handled.
     */
    public static void processRichtextAttachmentsUpdate(EntityDTO oldRecord, EntityDTO record) {
        EntityDescription description = CacheManager.getInstance().getEntityDescription(oldRecord.getEntityTypeId());
        description.getFieldList().forEach((field, value) -> {
            try {
                FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(value.getFieldFormatId());
                if (FieldFormatUtils.isRichtext(fieldFormat) && !CommonUtils.isSame(record.getAsString(field), oldRecord.getAsString(field))) {
                    // A null new value is treated as empty text, which yields no ids and so
                    // removes every existing link for the field.
                    String newText = CommonUtils.nullSub(record.getAsString(field), "");
                    // Current links are read from the stored entity-attachment rows rather than
                    // parsed from the old text.
                    Set<Integer> oldAttachIds = EntityAttachment.getAttachmentList(description.getEntityTypeId(), oldRecord.getId(), value.getEntityFieldId())
                            .stream()
                            .map(Attachment::getAttachmentId)
                            .collect(Collectors.toSet());
                    Set<Integer> newAttachIds = new HashSet<>(getAttachmentsFromText(newText));
                    // Example: stored links {1,2} and new text referencing 2 and 3 give toAppend
                    // [3] and toRemove [1].
                    List<Integer> toAppend = CommonUtils.getArrayDiff(newAttachIds, oldAttachIds);
                    List<Integer> toRemove = CommonUtils.getArrayDiff(oldAttachIds, newAttachIds);
                    addAttachments(description.getEntityTypeId(), record.getId(), value.getEntityFieldId(), toAppend);
                    removeAttachments(description.getEntityTypeId(), record.getId(), value.getEntityFieldId(), toRemove);
                }
            } catch (Exception e) {
                log.warn(String.format("FAILED during processing field rich text attachments update with field %s", field), e);
            }
        });
    }
}
