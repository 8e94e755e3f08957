package ru.ip.server.database.sql;

import ru.ip.server.logging.Log;

/**
 * Построитель запросов для таблиц "экспорт запроса"
 */
public class QueryExportQueryBuilder extends QueryEntityQueryBuilder {

    private static final Log log = Log.getLogger(QueryExportQueryBuilder.class.getName());

    @Override
    Log getLogger() {
        return log;
    }

    /**
     * Экспорт для таблиц на основе запроса не поддерживается
     *
     * @param queryBuilder - строитель запросов для чтения данных
     */
    @Override
    void prepareQuery(QueryBuilder queryBuilder) {
        throw new IllegalStateException("Export queryType not supported for query-based entityType");
    }
}
