/*
 * Provides the data access for composite entity tables: inserts, updates and deletes are wrapped
 * as write events and queued on the current session's entity writer service, while reads run
 * native SQL at once. Each read opens its own Hibernate session from the workspace's session
 * factory, applies the bindings, runs the query inside a transaction, commits and closes the
 * session in a finally block. Delete-by-query builds a SELECT of the key field and reuses it as a
 * `to_delete` CTE, first to clear the system integer and string array tables, then the entity
 * tables. Delete-by-ids splits the id list into chunks of `SQLConstants.MAX_ARRAY_BINDING_COUNT`
 * per statement. Read failures are logged with their timing and rethrown as normalized exceptions.
 */
package ru.ip.server.database.table.composite;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;

import ru.ip.server.Constants;
import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.BindingUtils;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.SlowQueryLogger;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.SQLExceptionUtils;
import ru.ip.server.database.write.DeleteWriteEvent;
import ru.ip.server.database.write.InsertWriteEvent;
import ru.ip.server.database.write.NativeSQLWriteEvent;
import ru.ip.server.database.write.UpdateWriteEvent;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class CompositeTableDAOImpl {

    private static final Log log = Log.getLogger(CompositeTableDAOImpl.class.getName());
    /**
     * Shared by all calls on this instance; only getMapBySqlQuery uses it, for queries slower than
     * the database logging threshold.
     */
    private final SlowQueryLogger slowQueryLogger = new SlowQueryLogger();

    /**
     * The number of deleted rows from the full overload is dropped here; a type id unknown to the
     * cache ends in the IllegalArgumentException below.
     */
    public void deleteRecordsByQuery(Integer entityTypeId, String whereQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        deleteRecordsByQuery(entityDescription, whereQuery);
    }

    public void deleteRecordsByQuery(String tableName, String whereQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        deleteRecordsByQuery(entityDescription, whereQuery);
    }

    /**
     * Passes an empty mutable binding map, so the where clause is expected to carry no named
     * parameters.
     */
    public int deleteRecordsByQuery(EntityDescription entityDescription, String whereQuery) {
        return deleteRecordsByQuery(entityDescription, whereQuery, new HashMap<>());
    }

    public int deleteRecordsByQuery(String tableName, String whereQuery, Map<String, Object> bindings) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    public int deleteRecordsByQuery(Integer entityTypeId, String whereQuery, Map<String, Object> bindings) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    /**
     * The steps run in a fixed order: normalize the where clause, open the transaction, build the
     * key SELECT, queue the array delete, queue the entity delete, commit. The array delete finds
     * its rows through a CTE that selects from the entity table, so it is queued first, while
     * those rows still exist. The returned count is read from the main delete event after commit.
     */
    public int deleteRecordsByQuery(EntityDescription entityDescription, String whereQuery, Map<String, Object> bindings) {
        if (entityDescription == null){
            throw new IllegalArgumentException("entityDescription is NULL");
        }

        // The where clause is converted to the system case before being embedded; both events
        // below are built with isCaseInsensitive(true) to match.
        whereQuery = CommonUtils.toSystemCase(whereQuery);
        ContextUtils.openTransaction();
        // Selects only the key field, so this string serves as the `to_delete` CTE in both
        // generated DELETE statements.
        String query = QueryUtils.select(entityDescription.getKeyFieldName())
                                 .from(entityDescription)
                                 .where(whereQuery)
                                 .getQueryBuilder()
                                 .getQuery();

        deleteArrayFieldsValues(entityDescription, query, bindings);

        String deleteCommand = buildQueryForDeleteByQuery(entityDescription, query);
        NativeSQLWriteEvent nativeSQLWriteEvent = NativeSQLWriteEvent.builder(entityDescription, deleteCommand)
                                                                     .bindings(bindings)
                                                                     .isCaseInsensitive(true)
                                                                     .build();
        SessionContextHolder.getContext()
                            .getEntityWriterService()
                            .addEvent(nativeSQLWriteEvent);
        ContextUtils.commit();
        return nativeSQLWriteEvent.getResult();
    }

    /**
     * Opens and commits a transaction around the queued deletes; the returned count comes from the
     * helper below.
     */
    public int deleteRecordsByIds(EntityDescription entityDescription, List<Integer> ids) {
        ContextUtils.openTransaction();
        int result = deleteRecordsByIdsNoTransaction(entityDescription, ids);
        ContextUtils.commit();
        return result;
    }

    /**
     * Returns ids.size(), the number of ids requested, not the number of rows the database
     * reports; an empty list returns 0 before any event is queued.
     */
    private int deleteRecordsByIdsNoTransaction(EntityDescription entityDescription, List<Integer> ids) {
        final String DELETE_BY_IDS_QUERY_TEMPLATE = "DELETE FROM %s WHERE %s in (:_ids)";

        if (CommonUtils.isEmpty(ids)) {
            return 0;
        }

        String keySqlFieldName = entityDescription.getKeyEntityField().getSqlFieldName();
        List<String> deleteCommands = new ArrayList<>();

        // Array values are queued before the entity rows, in the same order as the delete-by-query
        // path.
        deleteArrayFieldsValues(entityDescription, ids);
        deleteCommands.add(String.format(DELETE_BY_IDS_QUERY_TEMPLATE, entityDescription.getSqlTableMain(), keySqlFieldName));
        // The attribute table gets its own DELETE only when the entity's batch count is above 1;
        // otherwise the main table alone is cleared.
        if (entityDescription.getBatchCount() > 1) {
            deleteCommands.add(String.format(DELETE_BY_IDS_QUERY_TEMPLATE, entityDescription.getSqlTableAttr(), keySqlFieldName));
        }

        // Every command is queued once per chunk: with a chunk size of 1000 and 2500 ids, the
        // ranges are 0–1000, 1000–2000 and 2000–2500, giving three events per table.
        for (String deleteCommand : deleteCommands) {
            int chunkSize = SQLConstants.MAX_ARRAY_BINDING_COUNT;
            for (int startIndex = 0; startIndex < ids.size(); startIndex += chunkSize) {
                int endIndex = Math.min(startIndex + chunkSize, ids.size());
                // subList returns a view over the caller's list, so that list must not be
                // structurally modified while these events still hold the sublists.
                List<Integer> subListIds = ids.subList(startIndex, endIndex);
                SessionContextHolder.getContext()
                                    .getEntityWriterService()
                                    .addEvent(NativeSQLWriteEvent.builder(entityDescription, deleteCommand)
                                                                 .bindings(Collections.singletonMap("_ids", subListIds))
                                                                 .build());
            }
        }

        return ids.size();
    }

    /**
     * Queues deletes on both system array tables, restricted to this entity type and the given
     * ids; skips entities without array fields and empty id lists.
     */
    private static void deleteArrayFieldsValues(EntityDescription entityDescription, List<Integer> ids) {
        final String DELETE_INT_ARRAY_BY_IDS_QUERY_TEMPLATE = "DELETE FROM system.ipintegerarray WHERE ENTITYTYPE_ID = :_et_id and ENTITY_ID in (:_ids)";
        final String DELETE_STR_ARRAY_BY_IDS_QUERY_TEMPLATE = "DELETE FROM system.ipstringarray WHERE ENTITYTYPE_ID = :_et_id and ENTITY_ID in (:_ids)";

        if (entityDescription.getArrayFieldList().isEmpty() || Boolean.TRUE.equals(CommonUtils.isEmpty(ids))) {
            return;
        }

        List<String> deleteCommands = new ArrayList<>();
        deleteCommands.add(DELETE_INT_ARRAY_BY_IDS_QUERY_TEMPLATE);
        deleteCommands.add(DELETE_STR_ARRAY_BY_IDS_QUERY_TEMPLATE);

        for (String deleteCommand : deleteCommands) {
            int chunkSize = SQLConstants.MAX_ARRAY_BINDING_COUNT;
            for (int startIndex = 0; startIndex < ids.size(); startIndex += chunkSize) {
                int endIndex = Math.min(startIndex + chunkSize, ids.size());
                List<Integer> subListIds = ids.subList(startIndex, endIndex);
                // A new map is built for each chunk, so no two events share one mutable binding
                // map.
                HashMap<String, Object> bindings = new HashMap<>();
                bindings.put("_ids", subListIds);
                // The entity type id is bound as a typed INTEGER, while the id sublist is bound
                // as-is.
                bindings.put("_et_id", new TypedValue(SystemDataType.INTEGER, entityDescription.getEntityTypeId()));
                SessionContextHolder.getContext()
                                    .getEntityWriterService()
                                    .addEvent(NativeSQLWriteEvent.builder(entityDescription, deleteCommand)
                                                                 .bindings(bindings)
                                                                 .workspaceId(Constants.SYSTEM_WORKSPACE_ID)
                                                                 .build());
            }
        }
    }

    /**
     * Delete-by-query counterpart of the method above: one CTE statement clears both array tables
     * for every key the query selects, using the caller's bindings.
     */
    private static void deleteArrayFieldsValues(EntityDescription entityDescription,
                                                String query,
                                                Map<String, Object> bindings) {
        if (entityDescription.getArrayFieldList().isEmpty()) {
            return;
        }

        String deleteCommand = buildQueryForDeleteArraysByQuery(entityDescription, query);
        SessionContextHolder.getContext()
                            .getEntityWriterService()
                            .addEvent(NativeSQLWriteEvent.builder(entityDescription, deleteCommand)
                                                         .bindings(bindings)
                                                         .isCaseInsensitive(true)
                                                         .workspaceId(Constants.SYSTEM_WORKSPACE_ID)
                                                         .build());
    }

    /**
     * Only queues a delete event for the whole list; the SQL runs whenever the writer service
     * processes its events.
     */
    public void batchDelete(EntityDescription entityDescription, List<EntityDTO> entityList) {
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new DeleteWriteEvent(entityDescription, entityList));
    }

    /**
     * Looks up the description from the DTO's own entity type id, then queues a single-entity
     * delete event.
     */
    public void doDelete(EntityDTO entityDTO) {
        EntityDescription entityDescription =
                CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new DeleteWriteEvent(entityDescription, entityDTO));
    }

    /**
     * Queues one insert event for the whole list, with no per-entity description lookup.
     */
    public void batchInsert(EntityDescription entityDescription, List<EntityDTO> entityList) {
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new InsertWriteEvent(entityDescription, entityList));
    }

    public void doInsert(EntityDTO entityDTO) {
        EntityDescription entityDescription =
                CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new InsertWriteEvent(entityDescription, entityDTO));
    }

    /**
     * Queues one update event for the whole list, with no per-entity description lookup.
     */
    public void batchUpdate(EntityDescription entityDescription, List<EntityDTO> entityList) {
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new UpdateWriteEvent(entityDescription, entityList));
    }

    public void doUpdate(EntityDTO entityDTO) {
        EntityDescription entityDescription =
                CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        SessionContextHolder.getContext().getEntityWriterService().addEvent(new UpdateWriteEvent(entityDescription, entityDTO));
    }

    /**
     * Returns the first column of each result row as a flat list, through getObjectList.
     */
    public List<Object> getListBySQLQuery(DatabaseQueryDefinition queryDefinition) {
        List<Object> rawResultList;

        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        Long startTimestamp = System.currentTimeMillis();

        try {
            NativeQuery query = dbSession
                    .createNativeQuery(queryDefinition.getSqlQuery())
                    .setTimeout(queryDefinition.getQueryTimeout());

            //list only return values
            query.setResultTransformer(Transformers.TO_LIST);

            BindingUtils.setBingingParameters(query, queryDefinition.getBindings(), queryDefinition.isCaseInsensitive());

            // Without a caller count, the limit is ten times SELECT_RESULT_MAX_SIZE; a count at or
            // above SELECT_RESULT_LIST_MAX_SIZE is reset to that same value instead of raising an
            // error.
            int maxSize = queryDefinition
                    .getCount()
                    .orElse(Constants.SELECT_RESULT_MAX_SIZE * 10);

            if(maxSize >= Constants.SELECT_RESULT_LIST_MAX_SIZE){
                maxSize = Constants.SELECT_RESULT_MAX_SIZE * 10;
            }

            query.setFirstResult(queryDefinition.getStartRow());
            query.setMaxResults(maxSize);
            rawResultList = query.list();
            // The transaction is committed only after list() has fetched all rows.
            tx.commit();

            return getObjectList(rawResultList);

        } catch (Exception e) {
            // Logs the query with its timing, rolls back, prints the stack trace and rethrows a
            // normalized exception; the finally block still closes the session.
            logExecutionDetails(queryDefinition, e, startTimestamp, System.currentTimeMillis());
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw SQLExceptionUtils.normalizeExceptionByText(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Returns each row as a map from column alias to value; without a caller count, at most
     * SELECT_RESULT_MAX_SIZE rows are fetched.
     */
    public List<Map<String, Object>> getMapBySqlQuery(DatabaseQueryDefinition queryDefinition) {

        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        Long queryStartTimestamp = System.currentTimeMillis();

        try {
            NativeQuery query = dbSession
                    .createNativeQuery(queryDefinition.getSqlQuery())
                    .setTimeout(queryDefinition.getQueryTimeout());

            query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

            BindingUtils.setBingingParameters(query, queryDefinition.getBindings(), queryDefinition.isCaseInsensitive());

            query.setFirstResult(queryDefinition.getStartRow());

            query.setMaxResults(queryDefinition.getCount().orElse(Constants.SELECT_RESULT_MAX_SIZE));

            List<Map<String, Object>> rawResultList;
            // The timer carries the console logging threshold; the database slow-query log below
            // is checked against a separate threshold.
            ExecutionTimer timer = new ExecutionTimer(this.getClass(), "DBQUERY", ExecutionTimer.SLOW_QUERY_CONSOLE_LOG_THRESHOLD);
            timer.setInfo(queryDefinition.getSqlQuery());
            rawResultList = query.list();
            timer.stop();

            if (timer.getTotalExecutionTime() > ExecutionTimer.SLOW_QUERY_DB_LOG_THRESHOLD) {
                slowQueryLogger.logSlowQuery(queryDefinition, timer.getTotalExecutionTime());
            }

            //check query max result SIZE
            if (query.getMaxResults() > Constants.SELECT_RESULT_WARN_SIZE) {
                int resultSize = CommonUtils.size(rawResultList);
                if (resultSize > Constants.SELECT_RESULT_MAX_SIZE) {
                    // Thrown inside the try block, so the catch below rolls back, logs and
                    // rethrows it through normalizeSelectException.
                    throw new ServerException("SELECT_RESULT_MAX_SIZE EXCEEDED: " + Constants.SELECT_RESULT_MAX_SIZE + " exceeded.");
                } else if (resultSize > Constants.SELECT_RESULT_WARN_SIZE) {
                    log.warn("SELECT_RESULT_WARN_SIZE EXCEEDED: " + resultSize + " records fetched by sql:\n" + queryDefinition.getSqlQuery());
                }
            }
            tx.commit();

            return rawResultList;
        } catch (Exception e) {
            // Here the rollback comes before logging, the reverse of the order in the other read
            // methods.
            tx.rollback();
            logExecutionDetails(queryDefinition, e, queryStartTimestamp, System.currentTimeMillis());
            throw SQLExceptionUtils.normalizeSelectException(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * Returns the first matching record, or null when nothing matches.
     */
    public EntityDTO getRecordByQuery(EntityDescription entityDescription, String whereQuery) {
        QueryBuilder qb = new QueryBuilder(entityDescription);
        qb.setWhereQuery(whereQuery);
        return getRecordByQueryBuilder(entityDescription, qb);
    }

    private EntityDTO getRecordByQueryBuilder(EntityDescription entityDescription, QueryBuilder queryBuilder) {
        // ORDER BY is dropped and the limit is one row, so when several rows match, which one
        // comes back isn't defined.
        queryBuilder.setIgnoreOrderBy(true);
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                entityDescription.getWorkspaceId(),
                queryBuilder.getQuery(),
                queryBuilder.getBindingMap());
        // Sets the start row to 0 and the count to 1, so getMapBySqlQuery fetches a single row and
        // skips its size check.
        queryDefinition.setLimit(0, 1);

        List<Map<String, Object>> rawResultList = getMapBySqlQuery(queryDefinition);
        if (rawResultList != null && !rawResultList.isEmpty()) {
            return new EntityDTO(entityDescription, rawResultList.get(0));
        } else {
            return null;
        }
    }

    public EntityDTO getRecordByQuery(Integer entityTypeId, String whereQuery) {
        return getRecordByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    /**
     * Runs the caller's SQL as given, with no bindings, and wraps every row map in an EntityDTO.
     */
    private List<EntityDTO> getRecordsBySqlQuery(EntityDescription entityDescription, String sqlQuery) {
        List<EntityDTO> resultList = new ArrayList<>();
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(
                entityDescription.getWorkspaceId(),
                sqlQuery,
                new HashMap<>());
        List<Map<String, Object>> rawResultList = getMapBySqlQuery(queryDefinition);

        // No result gives an empty list, never null.
        if (rawResultList != null && !rawResultList.isEmpty()) {
            for (Map<String, Object> stringObjectMap : rawResultList) {
                resultList.add(new EntityDTO(entityDescription, stringObjectMap));
            }
        }
        return resultList;
    }

    public List<EntityDTO> getRecordsBySqlQuery(Integer entityTypeId, String sqlQuery) {
        return getRecordsBySqlQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), sqlQuery);
    }

    public Integer getRecordsCountByQuery(EntityDescription eDescription, String whereQuery) {
        QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setWhereQuery(whereQuery);
        // Uses the builder's count query instead of its select, with the same binding map.
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(eDescription.getWorkspaceId(), qb.getCountQuery(), qb.getBindingMap());
        return getRecordsCountBySqlQuery(queryDefinition);
    }

    public Integer getRecordsCountByQuery(Integer entityTypeId, String whereQuery) {
        return getRecordsCountByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    public Integer getRecordsCountByQuery(String tableName, String whereQuery) {
        // Resolves the table's type id in the workspace of the current session context.
        return getRecordsCountByQuery(CacheManager.getInstance().getEntityTypeId(SessionContextHolder.getWorkspaceId(), tableName), whereQuery);
    }

    public Integer getRecordsCountBySqlQuery(DatabaseQueryDefinition queryDefinition) {
        Integer result = CastUtils.getIntegerValue(getSingleObjectBySqlQuery(queryDefinition));
        // A null scalar result gives 0.
        return result == null ? 0 : result;
    }

    public Boolean getIsExistBySqlQuery(DatabaseQueryDefinition queryDefinition) {
        Boolean result = CastUtils.getBooleanValue(getSingleObjectBySqlQuery(queryDefinition));
        // A null scalar result gives false.
        return result != null && result;
    }

    /**
     * Expects at most one row: Hibernate's uniqueResult throws when there are several, and that
     * error goes through the same catch path. No row limit is set here.
     */
    public Object getSingleObjectBySqlQuery(DatabaseQueryDefinition queryDefinition) {
        Session dbSession = HibernateUtil.getSessionFactory(queryDefinition.getWorkspaceId()).openSession();
        Transaction tx = dbSession.beginTransaction();
        Long queryStartTimestamp = System.currentTimeMillis();
        try {
            NativeQuery hSqlQuery = dbSession.createNativeQuery(queryDefinition.getSqlQuery()).setTimeout(queryDefinition.getQueryTimeout());

            BindingUtils.setBingingParameters(hSqlQuery, queryDefinition.getBindings(), queryDefinition.isCaseInsensitive());

            Object resultObject = hSqlQuery.uniqueResult();
            tx.commit();
            return resultObject;
        } catch (Exception e) {
            logExecutionDetails(queryDefinition, e, queryStartTimestamp, System.currentTimeMillis());
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw SQLExceptionUtils.normalizeExceptionByText(e, queryDefinition.getSqlQuery());
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * The TO_LIST transformer turns each row into a list of column values; only element 0 is kept
     * and the other columns are dropped.
     */
    private static List<Object> getObjectList(List<Object> inputList) {
        List<Object> filteredList = new ArrayList<>();
        List<Object> row;
        for (Object rowObject : inputList) {
            row = (List<Object>) rowObject;
            filteredList.add(row.get(0));
        }
        return filteredList;
    }

    /**
     * Builds one error entry with the query definition, the cause message, start and error
     * timestamps, and elapsed milliseconds; any null timestamp leaves out its lines.
     */
    private static void logExecutionDetails(DatabaseQueryDefinition queryDefinition, Exception e, Long queryStartTimestamp, Long queryFinishTimestamp) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FAILED TO EXEC SQL Query:\n").append(queryDefinition.toString()).append("\n").append(ExceptionUtils.getCauseMessage(e));
        if (queryStartTimestamp != null) {
            stringBuilder.append("\nqueryStartTimestamp: ").append(new Timestamp(queryStartTimestamp));
        }
        if (queryFinishTimestamp != null) {
            stringBuilder.append("\nqueryErrorTimestamp: ").append(new Timestamp(queryFinishTimestamp));
        }
        if (queryStartTimestamp != null && queryFinishTimestamp != null) {
            stringBuilder.append("\nqueryExecutionTime: ").append(queryFinishTimestamp - queryStartTimestamp).append(" ms");
        }
        log.error(stringBuilder.toString());
    }

    /**
     * Builds one statement of the form WITH to_delete AS (query)[, delete_from_b1 AS (DELETE FROM
     * table 1 b1 WHERE EXISTS matching key)] DELETE FROM table 0 b0 WHERE EXISTS matching key.
     * Rows are matched by comparing the CTE's key field name with each table's SQL key column.
     */
    private static String buildQueryForDeleteByQuery(EntityDescription entityDescription, String query) {
        String sqlFieldName = entityDescription.getKeyEntityField().getSqlFieldName();
        String keyFieldName = entityDescription.getKeyFieldName();

        StringBuilder deleteQueryBuilder = new StringBuilder("WITH to_delete AS (\n").append(query).append(")");

        // Table 1 is cleared only outside the system workspace and only when the entity has a
        // non-empty attribute table name; it is deleted as a data-modifying CTE in the same
        // statement.
        if (Boolean.FALSE.equals(entityDescription.getWorkspaceId().equals(Constants.SYSTEM_WORKSPACE_ID))
                && CommonUtils.notEmpty(entityDescription.getSqlTableAttr())) {
            deleteQueryBuilder
                    .append(",\ndelete_from_b1 as (\n")
                    .append("delete FROM ").append(entityDescription.getSqlFullTableName(1)).append(" b1\n")
                    .append(" WHERE exists (select 1 from to_delete d where d.").append(keyFieldName)
                    .append(" = b1.").append(sqlFieldName).append(")\n)\n");
        }

        deleteQueryBuilder.append("delete FROM ")
                .append(entityDescription.getSqlFullTableName(0)).append(" b0 \n");
        deleteQueryBuilder.append(" WHERE exists (select 1 from to_delete d where d.").append(keyFieldName)
                .append(" = b0.").append(sqlFieldName).append(")\n");

        return deleteQueryBuilder.toString();
    }

    /**
     * Same CTE pattern as above, with the string array delete as a CTE and the integer array
     * delete as the main statement; the entity type id is concatenated into the SQL as a literal,
     * not bound.
     */
    private static String buildQueryForDeleteArraysByQuery(EntityDescription entityDescription, String query) {
        String keyFieldName = entityDescription.getKeyFieldName();
        return "WITH to_delete AS (\n" +
                query + "),\n" +
                "delete_from_string_array as (\n" +
                "delete from system.ipstringarray sa \n" +
                "WHERE sa.entitytype_id = " + entityDescription.getEntityTypeId() +
                " and exists (select 1 from to_delete d where d." + keyFieldName + " = sa.entity_id))\n" +
                "delete from system.ipintegerarray ia \n" +
                "WHERE ia.entitytype_id = " + entityDescription.getEntityTypeId() +
                " and exists (select 1 from to_delete d where d." + keyFieldName + " = ia.entity_id)\n";
    }
}
