/*
 * Fills the QueryBuilder's select-field map for a query-sourced entity so that each listed field
 * yields a display-ready expression, mostly one combining the stored value with a readable one.
 * prepareQuery walks the requested names, drops unknown and virtual fields, then picks one
 * rendering: joined lookup entity, lookup list, mask, boolean or date-time. Joins and stored and
 * display columns are recorded on the builder as side effects, which later SQL assembly reads.
 * Anything not handled falls back to the raw column keyed by field name.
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

public class QueryDefaultDisplayQueryBuilder extends QueryEntityQueryBuilder {

    private static final Log log = Log.getLogger(QueryDefaultDisplayQueryBuilder.class.getName());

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

            // Set by any branch that produced a specialised expression. While it stays false, the
            // field falls back to its plain column at the end of the loop.
            boolean isRegistered = false;

            FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);
            if (fFormat.isLookupEntityWithDifferentFields()) {
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
                String joinKey = QueryBuilderHelper.getJoinKey(eField);
                // The join is registered before the permission and dynamic-icon check. It is
                // therefore recorded even when no lookup display is added and the field ends in
                // the fallback.
                queryBuilder.registerJoin(joinKey, eField, lookupEntityDescription, fFormat);
                // The number returned for this join key qualifies the lookup entity's columns,
                // while table number 0 is used for the entity's own columns.
                Integer joinNumber = queryBuilder.getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                if (QueryBuilderHelper.checkLookupEntityJoinAllowed(queryBuilder.getEntityDescription(), fFormat) && !fFormat.isDynamicIcon()) {
                    EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
                    // Resolves to the icon column qualified with the join number, or to an empty
                    // string when no icon field is configured.
                    String lookupEFieldIcon = fFormat.getLookupFieldIcon()
                            .map(lookupEntityDescription::getEntityField)
                            .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(field, joinNumber))
                            .orElse("");

                    // Проверка на явные объекты сущности или значения в сущности, а не расчётные или стрелочные
                    if (!lookupEFieldDisplay.isCalculatedField() && !lookupEFieldDisplay.isLinkedField()) {
                        // The stored value from table 0 and the display value from the joined
                        // table are registered separately, and the select entry combines both
                        // under the field's SQL alias.
                        queryBuilder.addStoredValueSelectField(eField, 0);
                        queryBuilder.addDisplayValueSelectField(eField.getSqlAlias(), lookupEFieldDisplay, joinNumber);
                        queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                                QueryBuilderHelper.appendDisplayValue(eField, lookupEFieldDisplay, lookupEFieldIcon, joinNumber, eField.getSqlAlias()));
                    } else {
                        // Calculated or linked display fields are rewritten for this join key and
                        // normalized before wrapping, with the lookup field's data type passed
                        // instead of a table number.
                        String arrowFieldDefinition = queryBuilder.normalizeArrowTypeFieldDefinition(joinKey, lookupEFieldDisplay, lookupEntityDescription);
                        queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                                QueryBuilderHelper.appendDisplayValue(eField, queryBuilder.normalizeQueryFieldNames(arrowFieldDefinition, true), lookupEFieldIcon, lookupEFieldDisplay.getSystemDataType(), eField.getSqlAlias()));
                    }
                    isRegistered = true;
                }
            } else {
                // Если поле lookupList или lookupListWithIcons
                if (fFormat.isLookupList() || fFormat.isLookupListWithIcon()) {
                    queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                            QueryBuilderHelper.appendDisplayValue(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                    QueryBuilderHelper.createSqlLookupListReplace(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0), eField.getSystemDataType(), fFormat.getLocalizedLookupMap()), eField.getSystemDataType(), eField.getSqlAlias()));
                    // Lookup lists, with or without icons, build the display from the localized
                    // lookup map instead of a join, and the format is also passed to
                    // checkDoubleCombobox.
                    queryBuilder.checkDoubleCombobox(fFormat);
                    isRegistered = true;
                } else {
                    // Checks run in order, so a masked field takes the mask path whatever its data
                    // type. Otherwise a boolean is coalesced and a date-time truncated, each
                    // aliased with the SQL alias.
                    if (fFormat.getWidgetType().equals(WidgetType.MASK)) {
                        // The mask pattern is normalized as a field expression and wrapped with an
                        // empty icon.
                        queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                                QueryBuilderHelper.appendDisplayValue(eField, queryBuilder.normalizeQueryFieldNames(eField.getFieldFormat().getPattern(), true), "", eField.getSystemDataType(), eField.getSqlAlias()));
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
                }
            }

            // The fallback is keyed by the field name rather than the SQL alias used by every
            // specialised branch.
            if (!isRegistered) {
                queryBuilder.sqlSelectFields.put(eField.getFieldName(),
                        QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getFieldName()));
            }
        }
    }
}
