/*
 * Turns a QueryBuilder's state into main, count and existence SQL strings.
 */
package ru.ip.server.database.sql;

public interface QueryBuilderInterface {
    String getQuery(QueryBuilder queryBuilder);

    String getCountQuery(QueryBuilder queryBuilder);

    String getIsExistQuery(QueryBuilder queryBuilder);
}
