/*
 * Returns the QueryBuilder's raw sqlQuery unchanged for all three query kinds, so the count and
 * existence queries are identical to the main query.
 */
package ru.ip.server.database.sql;

public class NativeQueryBuilder implements QueryBuilderInterface {

    @Override
    public String getQuery(QueryBuilder queryBuilder) {
        return queryBuilder.sqlQuery;
    }

    @Override
    public String getCountQuery(QueryBuilder queryBuilder) {
        return queryBuilder.sqlQuery;
    }

    @Override
    public String getIsExistQuery(QueryBuilder queryBuilder) {
        return queryBuilder.sqlQuery;
    }
}
