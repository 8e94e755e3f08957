/*
 * Builds a native SQL select through a QueryBuilder that every fluent setter here writes into,
 * then runs it as a forward-only Hibernate scroll and hands rows back one at a time as EntityDTO
 * objects. The required order is: configure the query, call getScroll, then call hasNext before
 * each getNext. getScroll opens its own session, binds parameters and applies the row window. Each
 * row is zipped with the selected field names into a map. The session stays open until hasNext
 * finds no more rows or close is called.
 */
package ru.ip.server.database.sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.BindingUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.SlowQueryLogger;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Запрос в котором результат возвращается через ScrollableResults. Результатом является поток EntityDTO, который формируется
 * построчно из полученных данных.
 *
 */
public class ScrollQuery implements IQuery, AutoCloseable {

    /**
     * Message filled with the start and finish row ids; both limit and getScroll throw it.
     */
    private final static String BAD_LIMIT_PARAMETERS = "Bad limit settings: startRowId=%s, finishRowId=%s";

    private final static Log log = Log.getLogger(ScrollQuery.class);

    /**
     * Holds every query setting; the builder methods below only forward to it. from() creates one
     * if it is null.
     */
    private QueryBuilder qb;
    /**
     * Start offset and exclusive end of the row window; getScroll turns them into firstResult and
     * maxResults.
     */
    private Integer stRowId = null;
    private Integer fnRowId = null;
    /**
     * Default timeout in seconds, taken from system properties; timeout() overrides it.
     */
    private Integer queryTimeout = SystemProperties.getInstance().getDbQueryTimeout();

    private ScrollableResults results;
    private Session session;

    /**
     * Counts rows returned by getNext; drives the periodic session flush and is exposed through
     * getScrollCounter.
     */
    private long scrollCounter = 0;
    /**
     * Column names matched by position to each row's values; selectSql sets them for raw SQL,
     * otherwise getScroll takes them from the builder.
     */
    private List<String> allSelectedFields;
    /**
     * Chooses how getNext builds each EntityDTO; set from the builder in getScroll.
     */
    private boolean isReadOnly = false;
    private final SlowQueryLogger slowQueryLogger = new SlowQueryLogger();

    public ScrollQuery() {
        qb = new QueryBuilder();
    }

    public ScrollQuery(QueryBuilder queryBuilder) {
        this.qb = queryBuilder;
    }

    public ScrollQuery(String tableName) {
        this.qb = new QueryBuilder(tableName);
    }

    @Override
    public ScrollQuery select() {
        return this;
    }

    public ScrollQuery selectSql(String sqlQuery) {
        return selectSql(sqlQuery, new ArrayList<>());
    }

    public ScrollQuery selectSql(String sqlQuery, List<String> selectFields) {
        // Field names become map keys in getNext, so a duplicate would make two columns collapse
        // into one entry.
        if (CommonUtils.checkDuplicates(selectFields)) {
            throw new IllegalArgumentException("ScrollQuery.selectSql(String sqlQuery, List<String> selectFields): selectFields contains duplicate fields: " + selectFields);
        }
        qb.setSqlQuery(sqlQuery);
        this.allSelectedFields = selectFields;
        return this;
    }

    @Override
    public ScrollQuery select(List<String> fieldNames) {
        qb.setSelectFields(fieldNames);
        return this;
    }

    @Override
    public ScrollQuery select(String fieldNames) {
        qb.setSelectFields(fieldNames);
        return this;
    }

    public ScrollQuery skipLinkedFields(boolean skipLinkedFields) {
        qb.setSkipLinkedFields(skipLinkedFields);
        return this;
    }

    public ScrollQuery skipCalculatedFields(boolean skipCalculatedFields) {
        qb.setSkipCalculatedFields(skipCalculatedFields);
        return this;
    }

    public ScrollQuery skipArrayFields(boolean skipArrayFields) {
        qb.ignoreArrayFields(skipArrayFields);
        return this;
    }

    @Override
    public ScrollQuery from(Integer entityTypeId) {
        return from(CacheManager.getInstance().getEntityDescription(entityTypeId));
    }

    @Override
    public ScrollQuery from(String tableName) {
        return from(CacheManager.getInstance().getEntityDescription(tableName));
    }

    @Override
    public ScrollQuery from(EntityDescription eDescription) {
        // A null builder can come in through the QueryBuilder constructor.
        if (qb == null) {
            qb = new QueryBuilder(eDescription);
        } else {
            qb.setEntityDescription(eDescription);
        }
        return this;
    }

    @Override
    public ScrollQuery orderBy(String orderByQuery) {
        qb.setOrderByQuery(orderByQuery);
        return this;
    }

    public ScrollQuery orderByFields(List<String> orderByFields) {
        qb.setOrderByFields(orderByFields);
        return this;
    }

    public ScrollQuery orderByFields(Map<String, String> orderByMap) {
        qb.setOrderByFields(orderByMap);
        return this;
    }

    public ScrollQuery setIgnoreOrderBy(Boolean flag) {
        qb.setIgnoreOrderBy(flag);
        return this;
    }

    @Override
    public ScrollQuery andWhere(String appendQuery) {
        qb.andWhere(appendQuery);
        return this;
    }

    @Override
    public ScrollQuery groupBy(String groupByQuery) {
        qb.setGroupByQuery(groupByQuery);
        return this;
    }

    public ScrollQuery limit(Pair<Integer, Integer> limitPair) {
        return limit(limitPair.getLeft(), limitPair.getRight());
    }

    public ScrollQuery limit(Integer stRowId, Integer fnRowId) {
        // Only checked when both bounds are set; getScroll repeats the check after the start is
        // normalised.
        if (stRowId != null && fnRowId != null && stRowId > fnRowId) {
            throw new IllegalArgumentException(String.format(BAD_LIMIT_PARAMETERS, stRowId, fnRowId));
        }
        this.stRowId = stRowId;
        this.fnRowId = fnRowId;
        return this;
    }

    public ScrollQuery limitWithOffset(Integer stRowId, Integer rowsCount) {
        // The end is exclusive, e.g. limitWithOffset(10, 5) becomes limit(10, 15) and yields 5
        // rows.
        return limit(stRowId, stRowId + rowsCount);
    }

    /**
     * Устанавливает таймаут для выполнения запроса к БД в секундах.
     * @param timeout таймаут в секундах
     */
    public ScrollQuery timeout(int timeout) {
        this.queryTimeout = timeout;
        return this;
    }

    public ScrollQuery getScroll() {
        return getScroll(QueryType.DEFAULT);
    }

    public ScrollQuery getScroll(QueryType queryType) {
        qb.setQueryType(queryType);
        // When preprocessing refuses the query, no session is opened and results stay null, so
        // hasNext returns false at once.
        if (!qb.preProcessTextQuery()) {
            this.results = null;
            return this;
        }
        String sqlQuery = qb.getQuery();
        // Without a raw SQL text the field list must come from the builder, or rows could not be
        // mapped to names.
        if (!qb.useNativeQuery()) {
            this.allSelectedFields = qb.getAllSelectedFields();
            if (CommonUtils.isEmpty(allSelectedFields)) {
                throw new IllegalStateException("Невозможно определить поля выборки.");
            }
        }

        isReadOnly = qb.isReadOnlyQuery();
        // Kept only for the failure log, which reports start time, error time and duration.
        Long queryStartTimestamp = System.currentTimeMillis();
        try {
            SessionFactory sf = HibernateUtil.getSessionFactory(qb.getWorkspaceId());
            session = sf.openSession();
            // Runs on the same session before the main query so the setting applies to it.
            setExtraFloatDigits(queryType);
            final NativeQuery query = session.createNativeQuery(sqlQuery).setTimeout(queryTimeout);

            BindingUtils.setBingingParameters(query, qb.getBindingMap(), qb.isCaseInsensitive());

            // The normalised start is stored back, so later logging sees the value actually used.
            stRowId = CommonUtils.emptySub(stRowId, 0);
            query.setFirstResult(stRowId);
            if (fnRowId != null) {
                if (fnRowId < stRowId) {
                    throw new IllegalArgumentException(String.format(BAD_LIMIT_PARAMETERS, stRowId, fnRowId));
                }
                // E.g. a window of 10 to 30 gives firstResult 10 and maxResults 20; a null end
                // leaves the result unbounded.
                query.setMaxResults(fnRowId - stRowId);
            }

            // Times only opening the scroll; row fetching in hasNext/getNext is not included.
            ExecutionTimer timer = new ExecutionTimer(this.getClass(), "DBQUERY", ExecutionTimer.SLOW_QUERY_CONSOLE_LOG_THRESHOLD);
            timer.setInfo(sqlQuery);
            // Rows are read once and in order, and the second-level cache is neither read nor
            // filled.
            this.results = query.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);
            timer.stop();
            // Past the database threshold the query is also written by slowQueryLogger with its
            // bindings and window.
            if (timer.getTotalExecutionTime() > ExecutionTimer.SLOW_QUERY_DB_LOG_THRESHOLD) {
                slowQueryLogger.logSlowQuery(sqlQuery, qb.getBindingMap(), timer.getTotalExecutionTime(), qb.getEntityDescription(),
                        CastUtils.getLongValue(stRowId), CastUtils.getLongValue(fnRowId));
            }
            return this;
        } catch (Exception e) {
            // Any failure is logged with SQL, bindings and timings, then rethrown in normalised
            // form.
            logExecutionDetails(sqlQuery, qb.getBindingMap(), qb.getWorkspaceId(), e, queryStartTimestamp, System.currentTimeMillis());
            ExceptionUtils.printStackTrace(e);
            throw SQLExceptionUtils.normalizeSelectException(e, sqlQuery);
        }
    }

    public boolean hasNext() {
        if (results == null) {
            return false;
        }
        // Each call advances the cursor, so calling it twice without getNext skips a row.
        boolean result = results.next();
        if (!result) {
            // Frees the session and cursor as soon as the scroll is exhausted.
            close(); // если следующего нет, освободим ресурсы...
        }
        return result;
    }

    public EntityDTO getNext() {
        // Reads the row the last hasNext moved to; it is only valid after hasNext returned true.
        Object[] rowValues = results.get();
        final Map<String, Object> fieldMap = CastUtils.toMap(allSelectedFields, rowValues);
        // On rows 20, 40, 60 and so on the session is flushed and cleared, so its persistence
        // context does not keep growing during a long scroll.
        if (++scrollCounter % 20 == 0) {
            session.flush();
            session.clear();
        }
        // Writable queries keep the entity description; read-only ones get their partition alias
        // keys rewritten first.
        if (!isReadOnly) {
            return new EntityDTO(qb.getEntityDescription(), fieldMap);
        }
        return new EntityDTO(recalculatePartitionFields(fieldMap, qb.getPartitionAliasMap()));
    }

    /**
     * With a null or empty alias map the input map is returned as is. Otherwise a new map is
     * built: keys found in the map are renamed to their mapped name, keys without "_$_" are kept,
     * and other keys go through getOriginalPartitionName. E.g. with {"p1": "price"}, key "p1"
     * becomes "price" and "name" stays.
     */
    public static Map<String, Object> recalculatePartitionFields(Map<String, Object> fieldData,
            Map<String, String> partitionAliasMap) {

        if (MapUtils.isEmpty(partitionAliasMap)) {
            return fieldData;
        }
        Map<String, Object> recalculatedFields = new HashMap<>();
        fieldData.forEach((k, v) -> {
            if (partitionAliasMap.containsKey(k)) {
                recalculatedFields.put(partitionAliasMap.get(k), v);
            } else if (!k.contains("_$_")) {
                recalculatedFields.put(k, v);
            } else {
                recalculatedFields.put(getOriginalPartitionName(k, partitionAliasMap), v);
            }
        });
        return recalculatedFields;
    }

    private static String getOriginalPartitionName(String fieldName, Map<String, String> partitionAliasMap) {
        // Replaces every occurrence of the first alias key found inside the name; the map's
        // iteration order decides which alias wins when several match.
        for (var partitionAlias : partitionAliasMap.entrySet()) {
            if (fieldName.contains(partitionAlias.getKey())) {
                return fieldName.replace(partitionAlias.getKey(), partitionAlias.getValue());
            }
        }
        // A name that matches no alias is kept unchanged.
        return fieldName;
    }

    @Override
    public void close() {
        // The open check makes a second close harmless, as after hasNext already closed the
        // session; results are closed before their session.
        if (session != null && session.isOpen()) {
            if (results != null) {
                results.close();
            }
            session.close();
        }
    }

    /**
     * Number of rows handed out by getNext so far.
     */
    public long getScrollCounter() {
        return scrollCounter;
    }

    @Override
    public ScrollQuery where(String whereQuery) {
        // Sets the where text in the builder, while the QueryWherePart overload appends through
        // andWhere.
        qb.setWhereQuery(whereQuery);
        return this;
    }

    @Override
    public ScrollQuery where(QueryWherePart queryWherePart) {
        qb.andWhere(queryWherePart);
        return this;
    }
    
    @Override
    public ScrollQuery whereText(String fieldName, String text) {
        qb.setTextQuery(fieldName, text);
        return this;
    }

    @Override
    public ScrollQuery whereText(Map<String, String> textFieldMap) {
        qb.setTextQuery(textFieldMap);
        return this;
    }

    @Override
    public ScrollQuery inInt(String fieldName, Collection<? extends Number> values) {
        // Both typed variants simply narrow the value type for callers and delegate to in.
        return in(fieldName, values);
    }

    @Override
    public ScrollQuery inStr(String fieldName, Collection<String> values) {
        return in(fieldName, values);
    }

    @Override
    public ScrollQuery in(String fieldName, Collection<?> values) {
        qb.setInQuery(fieldName, values);
        return this;
    }

    public ScrollQuery bind(String paramName, Object paramValue) {
        qb.addBinding(paramName, paramValue);
        return this;
    }

    public ScrollQuery bind(String paramName, Object paramValue, SystemDataType dataType) {
        // Wraps the value with its declared type so the binder can set it with that type.
        qb.addBinding(paramName, new TypedValue(dataType, paramValue));
        return this;
    }

    public ScrollQuery bind(String paramName, Collection<Object> paramValues, SystemDataType dataType) {
        // Binds the whole collection as one typed array value.
        qb.addBinding(paramName, new TypedValueArray(dataType, paramValues));
        return this;
    }

    public ScrollQuery bind(Map<String, Object> bindingMap) {
        // A null map adds no bindings.
        if (bindingMap != null) {
            bindingMap.forEach((k, v) -> qb.addBinding(k, v));
        }
        return this;
    }

    /**
     * Builds one multi-line error message; each timestamp line and the duration are added only
     * when those values are not null.
     */
    private static void logExecutionDetails(String sqlQuery, Map<String, Object> bindingMap, Integer workspaceId, Exception e,
            Long queryStartTimestamp, Long queryFinishTimestamp) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FAILED TO EXEC SQL Query:\n").append(sqlQuery).append("\n").append("bindings:\n")
                .append(getBindingMapAsString(bindingMap)).append("\nworkspaceId: ").append(workspaceId).append("\n")
                .append(ExceptionUtils.getCauseMessage(e));
        if (queryStartTimestamp != null) {
            stringBuilder.append("\nqueryStartTimestamp: ").append(new Timestamp(queryStartTimestamp));
        }
        if (queryFinishTimestamp != null) {
            stringBuilder.append("\nqueryErrorTimestamp: ").append(new Timestamp(queryFinishTimestamp));
        }
        if (queryStartTimestamp != null && queryFinishTimestamp != null) {
            stringBuilder.append("\nqueryExecutionTime: ").append(queryFinishTimestamp - queryStartTimestamp)
                    .append(" ms");
        }
        log.error(stringBuilder.toString());
    }

    private static String getBindingMapAsString(Map<String, Object> bindingMap) {
        List<String> bindings = new ArrayList<>();
        // One line per binding with its runtime class, e.g. "id=5 (java.lang.Integer)", so type
        // mismatches show up in the log.
        bindingMap.forEach((k, v) -> bindings.add(
                k + "=" + v + " (" + (v != null ? v.getClass().getName() : "null !!!" ) + ")"));
        return String.join("\n", bindings);
    }

    /**
     * Данный метод выставляет настройку extra_float_digits в значение 0 для сессии при выполнении запроса DEFAULT_DISPLAY
     * в случае, если в запросе присутствуют поля типа COMBOBOX_DOUBLE.
     *
     * @param queryType тип выполняемого запроса
     */
    private void setExtraFloatDigits(QueryType queryType) {
        // Only display queries that contain COMBOBOX_DOUBLE fields change the session setting; all
        // others leave it untouched.
        if (QueryType.DEFAULT_DISPLAY.equals(queryType) && qb.containsComboboxDouble()) {
            session.createNativeQuery("set extra_float_digits = 0").executeUpdate();
        }
    }

}
