/*
 * Thin static wrappers that resolve a table name to its cached entity description and hand batch
 * insert, update and delete work to the composite table DAO. Delete-by-query and delete-by-ids
 * first pass through validateBatchDeleteTableName, which refuses system-workspace tables that are
 * on neither allow list. The three record-list methods do not run that check.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

public class BatchWriteUtils {
    private BatchWriteUtils() {
    }

    /**
     * An empty list returns before any cache lookup or database call; update and delete follow the
     * same rule.
     */
    public static void insertRecords(String tableName, List<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList))
            return;
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchInsert(entityDescription, recordList);
    }

    public static void updateRecords(String tableName, List<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList))
            return;
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchUpdate(entityDescription, recordList);
    }

    public static void deleteRecords(String tableName, List<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList))
            return;
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchDelete(entityDescription, recordList);
    }

    /**
     * @param whereQuery is a raw sql restriction
     */
    public static int deleteRecordsByQuery(String tableName, String whereQuery) {
        // Uses an empty bindings map, so the restriction is run with no bound parameter values.
        return deleteRecordsByQuery(tableName, whereQuery, new HashMap<>());
    }

    /**
     * System tables are allowed only if listed in validateBatchDeleteTableName.
     *
     * @param whereQuery is a raw sql restriction
     */
    public static int deleteRecordsByQuery(String tableName, String whereQuery, Map<String, Object> bindings) {
        // The table check runs before any SQL, so a refused table throws ServerException with
        // nothing deleted. The returned count comes straight from the DAO.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        validateBatchDeleteTableName(entityDescription);
        return DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    /**
     * System tables are allowed only if listed in validateBatchDeleteTableName.
     */
    public static int deleteRecordsByIds(String tableName, List<Integer> ids) {
        // An empty id list returns 0 without a cache lookup or the table check.
        if (CommonUtils.isEmpty(ids))
            return 0;
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        validateBatchDeleteTableName(entityDescription);
        return DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByIds(entityDescription, ids);
    }

    /**
     * A table is refused only when it belongs to the system workspace and neither its entity type
     * id nor its table name is on an allow list; tables in any other workspace always pass. For
     * example, a system table named 'usermessage' passes by name, while a system table on neither
     * list throws.
     */
    private static void validateBatchDeleteTableName(EntityDescription entityDescription) {
        List<Integer> allowedSystemTablesIds = Arrays.asList(
                EntityNameConstants.SYS_HISTORY, EntityNameConstants.SYS_COMMENT,
                EntityNameConstants.ALERTLOG, EntityNameConstants.DEAMONJOB, EntityNameConstants.SYS_EMAILOUT
        );
        List<String> allowedSystemTablesNames = Arrays.asList(
                "wizardentitytransitionlog", "entity_wizard_step_state", "workflowstep", "workflowtransitionaccess",
                "workflowtransitionrule", "entitytransitionlog", "button", "entitynotification", "calendarevent",
                "rule_history", "user_history", "entityfield_history", "classlibrary_history", "dataforkafka",
                "entitytransitionwait", "usermessage", "sys_file_download_log", "sys_logic_log"
        );
        // Name matching uses List.contains, so it is exact and case-sensitive.
        if (CommonUtils.isSame(entityDescription.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID) &&
                !allowedSystemTablesIds.contains(entityDescription.getEntityTypeId()) &&
                !allowedSystemTablesNames.contains(entityDescription.getTableName())
        ) {
            throw new ServerException("Batch delete records from table " + entityDescription.getTableName() + " is not supported");
        }
    }
}
