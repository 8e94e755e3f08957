/*
 * Startup data fix: outside replication mode it looks up the table and column mapped to the
 * showOverallResult field of the DisplayListAggregation entity and sets that column to 1 in every
 * row where it is null. Any failure is logged and not rethrown.
 */
package ru.ip.server.startup;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;

public class DefaultContent {
    private static final Log log = Log.getLogger(DefaultContent.class.getName());

    /**
     * Private constructor to prevent instance creation of utility class
     */
    private DefaultContent() {
        super();
    }

    /**
     * Установка дефолтных значений для колонки IPDISPLAYLISTAGGREGATION.SHOW_OVERALL_RESULT в 1 там где NULL
     */
    public static void setDefaultFieldValues() {
        // In replication mode no SQL is sent and only an info line is logged.
        if (!SystemProperties.getInstance().getReplicationMode()) {
            try {
                final List<String> commandList = new ArrayList<>();
                EntityDescription dsListAggregationEntityDesc = CacheManager.getInstance().getEntityDescription("DisplayListAggregation");
                EntityField showOverallResultField = dsListAggregationEntityDesc.getEntityField("showOverallResult");
                // If the entity has no such field, the list stays empty and is still handed to
                // executeCommand.
                if (showOverallResultField != null) {
                    // The table name is prefixed with the system schema, and rows already holding
                    // 0 or 1 are left as they are.
                    commandList.add("update system." + showOverallResultField.getSqlTableName() + " set " + showOverallResultField.getSqlFieldName() + " = 1 where "
                                    + showOverallResultField.getSqlFieldName() + " is null");
                }
                DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commandList);
            } catch (Exception e) {
                // Every exception, including one raised while resolving the entity description, is
                // swallowed here, so ServerStartup goes on to its next step.
                log.error("Failed to exec setDefaultFieldValues code", e);
            }
        } else {
            log.INFO("setDefaultFieldValues SKIPPED - REPLICATION MODE");
        }
    }

}
