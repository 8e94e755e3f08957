/*
 * Fills the QueryBuilder's select-field map for a query-sourced entity, putting display values in
 * place of stored ones for lookups, lookup lists, masks, booleans and date-times. prepareQuery
 * walks the requested names, skips unknown and virtual fields and takes the first matching
 * rendering. Unmatched fields fall back to their raw column keyed by field name. For joined
 * lookups the display value takes the field's alias, and the stored value is registered separately
 * on the builder, whose shared state later assembles the SQL.
 */
package ru.ip.server.database.sql;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.FieldFormatUtils;

public class QueryDisplayQueryBuilder extends QueryEntityQueryBuilder {

    private static final Log log = Log.getLogger(QueryDisplayQueryBuilder.class.getName());

    @Override
    Log getLogger() {
        return log;
    }

    /**
     * Генерация Select_fields для запроса с дисплейными значениями
     */
    @Override
    void prepareQuery(QueryBuilder queryBuilder) {
        for (String fieldName : queryBuilder.getSelectFields()) {
            EntityField eField = queryBuilder.eDescription.getEntityField(fieldName);
            // Название поля не найдено в списке описаний сущностных полей
            if (eField == null) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s", fieldName, queryBuilder.eDescription.getTableName()));
                continue;
            }
            // Виртуальные поля в запрос не попадают
            if (eField.isVirtual()) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. является виртуальным: %s", fieldName, queryBuilder.eDescription.getTableName()));
                continue;
            }

            boolean isRegistered = false;

            FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);
            // A lookup entity is joined only when the join is allowed and the icon is not dynamic.
            // Otherwise the remaining checks below still apply and may end in the fallback.
            if (fFormat.isLookupEntityWithDifferentFields() && QueryBuilderHelper.checkLookupEntityJoinAllowed(queryBuilder.getEntityDescription(), fFormat) && !fFormat.isDynamicIcon()) {
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());

                String joinKey = QueryBuilderHelper.getJoinKey(eField);
                queryBuilder.registerJoin(joinKey, eField, lookupEntityDescription, fFormat);
                // The join number qualifies lookup columns, while the entity's own columns use
                // table number 0.
                Integer joinNumber = queryBuilder.getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());

                // Определяем вычисляемое поле в Lookup или в сущности
                if (!lookupEFieldDisplay.isCalculatedField() && !lookupEFieldDisplay.isLinkedField()) {
                    queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                            QueryBuilderHelper.getSqlFieldNameWithFieldAlias(lookupEFieldDisplay, joinNumber, eField.getSqlAlias()));
                    queryBuilder.addStoredValueSelectField(eField, 0);
                } else {
                    String arrowFieldDefinition = queryBuilder.normalizeArrowTypeFieldDefinition(joinKey, lookupEFieldDisplay, lookupEntityDescription);
                    queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                            QueryBuilderHelper.getArrowTypeFieldDisplayValue(eField, queryBuilder.normalizeQueryFieldNames(arrowFieldDefinition, true), eField.getSqlAlias()));
                    queryBuilder.addStoredValueSelectField(eField, 0);
                }

                isRegistered = true;
            } else if (fFormat.isLookupList()) {
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                        QueryBuilderHelper.createSqlLookupListReplace(eField, 0, fFormat.getLocalizedLookupMap(), eField.getSqlAlias()));
                isRegistered = true;
            } else if (fFormat.getWidgetType().equals(WidgetType.MASK)) {
                // A mask yields the normalized pattern expression itself, with no icon wrapping.
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                        queryBuilder.normalizeQueryFieldNames(eField.getFieldFormat().getPattern(), true));
                isRegistered = true;
            } else if (SystemDataType.BOOLEAN.equals(eField.getSystemDataType())) {
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                        QueryBuilderHelper.coalesceBoolean(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0)) + " as " + eField.getSqlAlias());
                isRegistered = true;
            } else if (SystemDataType.DATETIME.equals(eField.getSystemDataType())) {
                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                        QueryBuilderHelper.truncDateTime(eField, 0) + " AS " + eField.getSqlAlias());
                isRegistered = true;
            }

            // The fallback is keyed by field name, not SQL alias.
            if (!isRegistered) {
                queryBuilder.sqlSelectFields.put(eField.getFieldName(),
                        QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getFieldName()));
            }
        }
    }

}
