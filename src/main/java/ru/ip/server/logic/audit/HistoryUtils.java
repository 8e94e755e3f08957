package ru.ip.server.logic.audit;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.EntityTypeSystemLogic;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * History tables: the shared "history" table (entity type SYS_HISTORY) and the individual
 * "<table>_history" tables derived from it.
 */
public class HistoryUtils {

    public static final String HISTORY_SUFFIX = "_history";

    public static boolean isHistoryTableName(String tableName) {
        return tableName != null && (EntityNameConstants.HISTORY_NAME.equalsIgnoreCase(tableName)
                || tableName.toLowerCase().endsWith(HISTORY_SUFFIX));
    }

    public static boolean isHistoryEntityTypeId(Integer entityTypeId) {
        return EntityNameConstants.SYS_HISTORY.equals(entityTypeId);
    }

    /**
     * Creates the "<table>_history" entity type in the table's workspace, based on the shared
     * history entity type, so it gets its fields and source type.
     */
    public static void createIndividualHistoryTable(EntityDTO entityTypeDTO) {
        String tableName = entityTypeDTO.getAsString(EntityTypeSystemLogic.TABLE_NAME_FIELD);
        EntityDTO historyEntityType = new EntityDTO(EntityNameConstants.ENTITYTYPE);
        historyEntityType.set(EntityTypeSystemLogic.TABLE_NAME_FIELD, tableName + HISTORY_SUFFIX);
        historyEntityType.set(FieldNameConstants.DISPLAY_NAME,
                entityTypeDTO.getAsString(FieldNameConstants.DISPLAY_NAME) + " (history)");
        historyEntityType.set(EntityTypeSystemLogic.BASE_ENTITY_TYPE_ID_FIELD, EntityNameConstants.SYS_HISTORY);
        historyEntityType.set(FieldNameConstants.WORKSPACE_ID, entityTypeDTO.getWorkspaceId());
        historyEntityType.doInsert();
    }

    /**
     * Copies the entity type's rows of the shared history table into its individual history table
     * and removes them from the shared one.
     */
    public static void moveEntityTypeHistoryToIndividualHistoryTable(Integer entityTypeId) {
        Integer historyEntityTypeId = new HistorySettings(entityTypeId).getHistoryEntityTypeId();
        if (isHistoryEntityTypeId(historyEntityTypeId)) {
            return;
        }
        EntityDescription individualHistory = CacheManager.getInstance().getEntityDescription(historyEntityTypeId);
        List<EntityDTO> rows = QueryUtils.select().from(EntityNameConstants.SYS_HISTORY)
                .where("entityTypeId=:_et_id").bind("_et_id", entityTypeId).getRecordList();
        List<EntityDTO> copies = rows.stream().map(row -> {
            EntityDTO copy = new EntityDTO(individualHistory);
            row.getFieldNames().stream()
                    .filter(fieldName -> !fieldName.equalsIgnoreCase(row.getKeyName()))
                    .filter(fieldName -> individualHistory.getEntityField(fieldName) != null)
                    .forEach(fieldName -> copy.set(fieldName, row.get(fieldName)));
            return copy;
        }).collect(Collectors.toList());
        if (!copies.isEmpty()) {
            BatchWriteUtils.insertRecords(individualHistory.getTableName(), copies);
            BatchWriteUtils.deleteRecords(EntityNameConstants.HISTORY_NAME, rows);
        }
    }
}
