/*
 * Checks table-backed entities against database metadata. Column types for the main and attribute
 * tables are read from the schema named by the workspace short name, then each physical field's
 * system type is compared with its column's type. A missing column throws ValidationException,
 * while a type mismatch adds a DANGER message and a log warning. Entities that are not tables are
 * skipped, and so is every call when the __skipEntityValidation environment flag is true.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class TableEntityTypeValidator implements EntityTypeValidator {

    private final static Log log = Log.getLogger(TableEntityTypeValidator.class);

    @Override
    public void validateBasicFields() {
    }

    @Override
    public void validateFieldSystemAndSqlTypes(EntityDescription entityDescription) {
        if (entityDescription.getSourceType() != SourceType.TABLE) {
            return;
        }
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            return;
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        // Both maps are loaded once per call and shared by every field in the loop.
        Map<String, String> baseFieldTypes = getFieldsSqlType(workspace.getShortName(), entityDescription.getSqlTableMain());
        Map<String, String> attrFieldTypes = getFieldsSqlType(workspace.getShortName(), entityDescription.getSqlTableAttr());
        entityDescription.getPhysicalFieldList().values().forEach(ef -> {
            if (!ef.isArray() && !ef.isVirtual() && !ef.isCalculatedField()) {
                if (ef.getSqlTableName() != null && ef.getSqlFieldName() != null) {
                    // Any field whose table is not the main table is looked up in the attribute
                    // map.
                    boolean isMainTable = CommonUtils.isSame(entityDescription.getSqlTableMain(), ef.getSqlTableName());
                    Map<String, String> tableFieldTypes = isMainTable ? baseFieldTypes : attrFieldTypes;
                    String sqlType = tableFieldTypes.get(ef.getSqlFieldName());
                    // An unknown column aborts the whole check, so fields after it are not
                    // examined; the log records the check query and its bindings.
                    if (sqlType == null) {
                        log.error(String.format("Unknown sqlType for sql_field_name %s. See check query %n%s%n bindings:%n _tbl_schema=%s %n _tbl_name=%s",
                                ef.getSqlFieldName(), DatabaseInfo.CHECK_SQL_TYPES_QUERY, workspace.getShortName(), ef.getSqlTableName()));
                        throw new ValidationException("Unknown sqlType for sql_field_name=" + ef.getSqlFieldName() +
                                " in sql_table_name=" + ef.getSqlTableName() + " (see entityTypeId=" + ef.getEntityTypeId() + ")");
                    }
                    if (!isCompatibleTypes(ef.getSystemDataType(), sqlType)) {
                        String messageText = String.format(SQL_TYPE_MISMATCH, ef.getSystemDataType(), ef.getFieldName(),
                                entityDescription.getTableName(), ef.getEntityFieldId(),
                                tableFieldTypes.get(ef.getSqlFieldName()));
                        // Mismatches are reported with DANGER severity but do not stop the loop.
                        ContextUtils.addMessage(messageText, MessageType.DANGER);
                        log.warn(messageText);
                    }
                }
            }
        });
    }

    private Map<String, String> getFieldsSqlType(final String schemaName, final String sqlTableName) {
        // An empty table name, such as a missing attribute table, gives an empty map, so any field
        // pointing at that table fails with the unknown-type error.
        if (CommonUtils.isEmpty(sqlTableName)) {
            return new HashMap<>();
        }
        return DatabaseInfo.getFieldsSqlType(schemaName, sqlTableName);
    }
}
