/*
 * Builds the column list and joins of an export query for one entity table, writing into the given
 * QueryBuilder's sqlSelectFields and join registry. Requested fields that are unknown or virtual
 * are dropped. Array fields become a joined aggregate subquery. Integer lookups that have
 * reconciliation fields become a concatenation of the looked-up row's fields, and other fields are
 * read as their own column. An exception while handling a non-array field falls back to the plain
 * column, so one bad field format does not abort the query.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;

public class TableExportQueryBuilder extends TableEntityQueryBuilder {

    private static final Log log = Log.getLogger(TableExportQueryBuilder.class.getName());

    @Override
    Log getLogger() {
        return log;
    }

    @Override
    void prepareQuery(QueryBuilder queryBuilder) {
        // Clears SQL parameters before any fragment is added, so none carry over from an earlier
        // preparation of this builder.
        queryBuilder.resetSqlParameters();

        // The main table uses alias number 0, and every array join below matches its ENTITY_ID
        // against this key column.
        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(queryBuilder.getEntityDescription().getKeyEntityField(), 0);


        // Обрабатывает выборку данных заданных полей
        for (String fieldName : queryBuilder.getSelectFields())
        {
            EntityField eField = queryBuilder.getEntityDescription().getEntityField(fieldName);
            if (eField == null) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s", fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;
            }

            if (eField.isVirtual()) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. является виртуальным: %s", fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;
            }

            FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);

            // Обрабатывает корректное получение выборки для массивных полей
            if (eField.isArray()){
                // With ignoreArrayFields set, array fields are left out entirely, with no column
                // and no join.
                if (!queryBuilder.ignoreArrayFields()){

                    // Задаем уникальный для аггрегатов алиас с указанием идентификатора таблицы для которой осуществляется запрос
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());

                    // Сохраняем в FIELD SELECT
                    queryBuilder.sqlSelectFields.put(eField.getFieldName() , QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));

                    // The aggregate subquery is joined as a derived table under its own alias and
                    // matched on ENTITY_ID against the main key.
                    String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupExport(eField.getEntityTypeId(), eField.getFieldName(), fFormat) + ") " + arrayTableAlias + " ON " +
                            mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";
                    queryBuilder.registerJoin(eField, arrayJoinQuery);
                }
            }
            else {
                try{
                    // Only integer lookups into an entity with different fields get the
                    // concatenated form; any other format falls through to the plain column below.
                    if (fFormat.getSystemDataType() == SystemDataType.INTEGER && fFormat.isLookupEntityWithDifferentFields()) {
                        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
                        List<String> uniqueFields = EntityConstraintUtils.getReconciliationFields(lookupEntityDescription.getEntityTypeId());

                        // With no reconciliation fields there is nothing to concatenate, so the
                        // raw integer column is exported instead.
                        if (!CommonUtils.isEmpty(uniqueFields)) {
                            queryBuilder.registerJoin(QueryBuilderHelper.getJoinKey(eField), eField, lookupEntityDescription, fFormat);
                            // The join registered just above is fetched by the same key to get the
                            // alias number that its columns must carry.
                            Integer joinNumber = queryBuilder.getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));


                            List<String> uniqueSqlFields = new ArrayList<>();
                            for (String uField : uniqueFields) {
                                uniqueSqlFields.add(QueryBuilderHelper.getSqlFieldNameWithTableAlias(lookupEntityDescription.getEntityField(uField), joinNumber));
                            }
                            // Joins the columns with a literal separator; for fields CODE and NAME
                            // on join 2 the result is CONCAT(<CODE of join 2>, '$>$>$' , <NAME of
                            // join 2>).
                            String sqlConcat = "CONCAT(" + StringUtils.join(uniqueSqlFields, ", '$>$>$' , ") + ")";

                            queryBuilder.sqlSelectFields.put(eField.getSqlAlias() , sqlConcat + " \"" + eField.getSqlAlias() + "\"");
                            continue;
                        } else {
                            queryBuilder.sqlSelectFields.put(eField.getSqlAlias() , QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0,eField.getSqlAlias()));
                            continue;
                        }
                    }
                    queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                }
                catch (Exception e){
                    log.error(String.format("Unable to process FF %s for eField=%s. E: %s\nUsing native field", eField.getFieldFormatId(), eField.getEntityFieldId(), e.toString()));
                    // Falls back to the raw column under the same alias, so the field still
                    // appears in the export.
                    queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));

                    ExceptionUtils.printStackTrace(e);
                }

            }
        }
    }

}
