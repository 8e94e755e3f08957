/*
 * Writes one warning per slow query to the class logger. The first form logs a query definition;
 * the second logs raw SQL with its bindings, row range and table. Neither form decides which
 * queries count as slow.
 */
package ru.ip.server.database;

import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;

/**
 * Logs queries that ran longer than ExecutionTimer.SLOW_QUERY_DB_LOG_THRESHOLD.
 */
public class SlowQueryLogger {

    private static final Log log = Log.getLogger(SlowQueryLogger.class);

    public void logSlowQuery(DatabaseQueryDefinition queryDefinition, long executionTime) {
        log.warn("Slow query (" + executionTime + " ms): " + queryDefinition);
    }

    public void logSlowQuery(String sqlQuery, Map<String, Object> bindings, long executionTime, EntityDescription entityDescription,
                             Long startRow, Long finishRow) {
        // A null entity description logs its table as "null" instead of failing.
        log.warn("Slow query (" + executionTime + " ms) on " + (entityDescription == null ? null : entityDescription.getTableName())
                + ", rows " + startRow + "-" + finishRow + ": " + sqlQuery + ", bindings=" + bindings);
    }
}
