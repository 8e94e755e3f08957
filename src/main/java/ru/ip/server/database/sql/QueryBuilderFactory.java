/*
 * Picks the strategy that renders SQL for a QueryBuilder. An explicit SQL text takes precedence
 * and gets the native builder. Otherwise the entity description's source type (table or query) and
 * the builder's query type together select one of eight builders.
 */
package ru.ip.server.database.sql;

import java.util.Optional;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.exception.ServerException;

public class QueryBuilderFactory {

    private QueryBuilderFactory() {
    }

    static QueryBuilderInterface getQueryBuilderInstance(QueryBuilder queryBuilder) {
        if (queryBuilder.sqlQuery != null) {
            return new NativeQueryBuilder();
        }

        // A missing entity description yields a null source type. That matches neither branch and
        // ends in the exception below.
        SourceType sourceType = Optional.ofNullable(queryBuilder.getEntityDescription())
                .map(EntityDescription::getSourceType)
                .orElse(null);
        QueryType queryType = queryBuilder.getQueryType();

        if (SourceType.TABLE.equals(sourceType)) {
            if (QueryType.DEFAULT.equals(queryType)) {
                return new TableDefaultQueryBuilder();
            } else if (QueryType.DEFAULT_DISPLAY.equals(queryType)) {
                return new TableDefaultDisplayQueryBuilder();
            } else if (QueryType.DISPLAY.equals(queryType)) {
                return new TableDisplayQueryBuilder();
            } else if (QueryType.EXPORT.equals(queryType)) {
                return new TableExportQueryBuilder();
            }
        } else if (SourceType.QUERY.equals(sourceType)) {
            if (QueryType.DEFAULT.equals(queryType)) {
                return new QueryDefaultQueryBuilder();
            } else if (QueryType.DEFAULT_DISPLAY.equals(queryType)) {
                return new QueryDefaultDisplayQueryBuilder();
            } else if (QueryType.DISPLAY.equals(queryType)) {
                return new QueryDisplayQueryBuilder();
            } else if (QueryType.EXPORT.equals(queryType)) {
                return new QueryExportQueryBuilder();
            }
        }
        // Reached when the source type is null or unmatched. Also reached when the query type is
        // outside the four handled ones, including null.
        throw new ServerException("Unknown queryBuilder type");
    }

}
