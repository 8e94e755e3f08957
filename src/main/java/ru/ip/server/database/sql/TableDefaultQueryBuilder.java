/*
 * Builds the SELECT list of an entity-table query from raw stored values only, with no
 * display-value expressions. prepareQuery clears earlier SQL state, then adds requested main-table
 * columns (table number 0), linked arrow fields reached through registered join chains, and
 * calculated fields. All of these go into the shared queryBuilder.sqlSelectFields keyed by alias.
 * Array fields add a grouped subquery join matched on the main table's key.
 */
package ru.ip.server.database.sql;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;

/**
 * Query-building strategy for the default raw-value mode; all work happens in prepareQuery on the
 * passed QueryBuilder.
 */
public class TableDefaultQueryBuilder extends TableEntityQueryBuilder {
    private static final Log log = Log.getLogger(TableDefaultQueryBuilder.class.getName());

    @Override
    Log getLogger() {
        return log;
    }

    /*  Подготавливает запрос на основе данных, заданных в queryBuilder
     */
    @Override
    void prepareQuery(QueryBuilder queryBuilder) {
        //Очищаем предыдущие вычисленные данные
        queryBuilder.resetSqlParameters();

        // Computed once because every array subquery joins back to the main table's key column
        // through ENTITY_ID.
        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                queryBuilder.getEntityDescription().getKeyEntityField(),
                0
        );
        // создание основного запроса
        for (String fieldName : queryBuilder.getSelectFields()) {
            EntityField eField = queryBuilder.getEntityDescription().getEntityField(fieldName);

            // Names that are not active fields of the entity are logged and dropped rather than
            // failing the query.
            if (eField == null) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s",
                        fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;                                                                                       // Если null, то поле не попадает в список полей для выборки
            }

            if (eField.isVirtual()) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. является виртуальным: %s",
                        fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;
            }

            // An array field adds one select entry under its field name, fed by a grouped subquery
            // built from the field's system data type; when ignoreArrayFields() is true it adds
            // nothing.
            if (eField.isArray()) {
                if (!queryBuilder.ignoreArrayFields()) {
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());                       // уникальный идентификатор
                    queryBuilder.sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));                            // добавляем к списку полей
                    queryBuilder.registerJoin(eField, "(" + QueryBuilderHelper.getGroupConcatSubQueryDefault(
                            eField.getEntityTypeId(),
                            eField.getFieldName(),
                            eField.getSystemDataType()) + ") " + arrayTableAlias
                            + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID");                   // подзапрос на получение значения массива
                }
            } else if (!eField.isVirtual()){
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField,
                        0, eField.getSqlAlias()));
            }
        }
        //Достраиваем связанные поля
        if (!queryBuilder.skipLinkedFields) {
            // registerJoinChain must run before getJoinDefinition so the join named by the pair's
            // key exists; the pair's value is the field name inside that joined entity.
            queryBuilder.getJoinedFields().forEach((jFieldAlias, jFieldName) -> {
                queryBuilder.registerJoinChain(jFieldName);

                Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
                JoinDefinition jd = queryBuilder.getJoinDefinition(joinPair.getKey());
                EntityField eField = jd.getJoinEntityField(joinPair.getValue());
                // A missing final field is logged and skipped by returning from this lambda call
                // only.
                if (Objects.isNull(eField)) {
                    log.warn(LocalizationService.getInstance().getLocalizedSystemMessage("QueryBuilder.skipNotExitedArrowField", jFieldAlias, jFieldName));
                    return;
                }

                queryBuilder.sqlSelectFields.put(jFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField,
                        jd.getJoinTableNumber(), jFieldAlias));
            });
        }

        // Each calculated definition has its field names normalized into SQL column references and
        // is then aliased under its field alias.
        if (!queryBuilder.skipCalculatedFields) {
            queryBuilder.getCalculatedFields().forEach((fieldAlias, fieldDefinition) ->
                queryBuilder.sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(
                        queryBuilder.normalizeQueryFieldNames(fieldDefinition, true),
                        fieldAlias))
            );
        }
    }
}
