/*
 * Each public method turns a record into a list of history rows through buildHistoryRow, and write
 * inserts that list in one batch. The history rows go into the table of the history entity type
 * that CacheManager's HistorySettings picks for the record's entity type. Create and update rows
 * are filtered through isAudited. The delete row's old value carries a query rather than a field
 * value.
 */
package ru.ip.server.logic.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Writes the audit history of a record: one row per field set on create, one row per changed
 * field on update, and on delete one "deleted:query" row whose old value selects the record by
 * short name (or key), so an exported settings package can delete it elsewhere.
 */
public class HistoryEngine {

    /**
     * Field name of the single row written on delete; the row's old value holds the selecting
     * query and its new value stays null.
     */
    private static final String DELETED_QUERY_FIELD_NAME = "deleted:query";

    /**
     * Fields the server maintains itself are not audited.
     */
    private static final List<String> SKIPPED_FIELDS = Arrays.asList(FieldNameConstants.CREATED_BY_ID,
            FieldNameConstants.CREATED_TIME, FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME);

    public static void processCreateHistory(EntityDTO record) {
        List<EntityDTO> historyRows = new ArrayList<>();
        for (String fieldName : record.getFieldNames()) {
            // Only fields with a non-empty value get a row, with a null old value, so a field left
            // empty on create leaves no trace.
            if (isAudited(record, fieldName) && !CommonUtils.isEmpty(record.get(fieldName))) {
                historyRows.add(buildHistoryRow(record, HistoryEventType.CREATE, fieldName, null, record.getAsString(fieldName)));
            }
        }
        write(record, historyRows);
    }

    public static void processUpdateHistory(EntityDTO oldRecord, EntityDTO record) {
        List<EntityDTO> historyRows = new ArrayList<>();
        // Only the new record's field names are walked, so a field present only in oldRecord is
        // never compared.
        for (String fieldName : record.getFieldNames()) {
            String oldValue = oldRecord.getAsString(fieldName);
            String newValue = record.getAsString(fieldName);
            // Values are compared as strings through Objects.equals, so a field going from "5" to
            // null counts as a change, and two nulls do not.
            if (isAudited(record, fieldName) && !Objects.equals(oldValue, newValue)) {
                historyRows.add(buildHistoryRow(record, HistoryEventType.UPDATE, fieldName, oldValue, newValue));
            }
        }
        write(record, historyRows);
    }

    public static void processDeleteHistory(EntityDTO oldRecord) {
        String shortName = oldRecord.getShortName();
        // Quotes in the short name are doubled to keep the literal closed: short name A'B gives
        // the short-name field ='A''B'. With no short name, key name id and key 42 give id=42.
        String deleteQuery = CommonUtils.isEmpty(shortName)
                ? oldRecord.getKeyName() + "=" + oldRecord.getKeyValue()
                : FieldNameConstants.SHORT_NAME + "='" + shortName.replace("'", "''") + "'";
        List<EntityDTO> historyRows = new ArrayList<>();
        historyRows.add(buildHistoryRow(oldRecord, HistoryEventType.DELETE, DELETED_QUERY_FIELD_NAME, deleteQuery, null));
        write(oldRecord, historyRows);
    }

    private static boolean isAudited(EntityDTO record, String fieldName) {
        // The key field is skipped whatever its case; it is already stored in each row's entityId.
        return !SKIPPED_FIELDS.contains(fieldName) && !fieldName.equalsIgnoreCase(record.getKeyName());
    }

    private static EntityDTO buildHistoryRow(EntityDTO record, HistoryEventType eventType, String fieldName,
                                             String oldValue, String newValue) {
        // The row belongs to the history entity type, not to the record's type; entityTypeId and
        // entityId point back to the audited record.
        EntityDTO historyRow = new EntityDTO(getHistoryEntityTypeId(record));
        historyRow.set("entityTypeId", record.getEntityTypeId());
        historyRow.set("entityId", record.getKeyValue());
        historyRow.set("eventType", eventType.getName());
        historyRow.set("fieldName", fieldName);
        historyRow.set("oldValueText", oldValue);
        historyRow.set("newValueText", newValue);
        historyRow.set(FieldNameConstants.WORKSPACE_ID, record.getWorkspaceId());
        return historyRow;
    }

    private static Integer getHistoryEntityTypeId(EntityDTO record) {
        return CacheManager.getInstance().getHistorySettings(record.getEntityTypeId()).getHistoryEntityTypeId();
    }

    private static void write(EntityDTO record, List<EntityDTO> historyRows) {
        // An empty list makes no insert call, as on an update that changed only skipped fields.
        if (!historyRows.isEmpty()) {
            BatchWriteUtils.insertRecords(CacheManager.getInstance()
                    .getEntityDescription(getHistoryEntityTypeId(record)).getTableName(), historyRows);
        }
    }
}
