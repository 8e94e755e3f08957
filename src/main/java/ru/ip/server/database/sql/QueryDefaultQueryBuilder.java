/*
 * Fills the select-field map with raw stored columns for a query-sourced entity, without any
 * display rendering.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class QueryDefaultQueryBuilder extends QueryEntityQueryBuilder {

    private static final Log log = Log.getLogger(QueryDefaultQueryBuilder.class.getName());

    @Override
    Log getLogger() {
        return log;
    }

    @Override
    void prepareQuery(QueryBuilder queryBuilder) {
        // With no requested fields, the builder's own list is replaced by every physical field
        // name, so later reads of selectFields see that list.
        if (CommonUtils.isEmpty(queryBuilder.selectFields)) {
            queryBuilder.selectFields = new ArrayList<>(queryBuilder.eDescription.getPhysicalFieldList().keySet());
        }
        for (String fieldName : queryBuilder.selectFields) {
            EntityField eField = queryBuilder.eDescription.getEntityField(fieldName);
            if (eField != null) {
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0));
            } else {
                // Unknown names starting with $ are skipped. Any other unknown name is taken as an
                // SQL expression keyed by the alias parsed from it.
                if (fieldName.startsWith("$")) {
                    continue;
                }
                queryBuilder.sqlSelectFields.put(SQLUtils.getFieldAliasFromSqlDefinition(fieldName), fieldName);
            }
        }
    }

}
