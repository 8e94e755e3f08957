/*
 * Builds the SELECT list of an entity-table query so that lookup, list, mask, boolean and datetime
 * fields come back as display-ready expressions, with raw stored values kept alongside where
 * needed. prepareQuery first clears the builder's earlier SQL state. It then works in three
 * passes: requested columns of the main table (table number 0), linked arrow fields reached
 * through registered join chains, and calculated fields. Every pass writes into the shared
 * queryBuilder.sqlSelectFields keyed by SQL alias and may register joins. A join must be
 * registered before its table number or JoinDefinition is read back.
 */
package ru.ip.server.database.sql;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;

/**
 * Query-building strategy for the default display mode; all its work is done inside prepareQuery
 * on the state held by the passed QueryBuilder.
 */
public class TableDefaultDisplayQueryBuilder extends TableEntityQueryBuilder {
    private static final Log log = Log.getLogger(TableDefaultDisplayQueryBuilder.class.getName());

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

        // The main table's key column, qualified with table number 0, is computed once because
        // every array subquery below joins back to it through its ENTITY_ID column.
        String mainKeyFieldNameWithTableAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                queryBuilder.getEntityDescription().getKeyEntityField(),
                0
        );

        // создание основного запроса
        for (String fieldName : queryBuilder.getSelectFields()) {
            // A null result means the requested name is not an active field of this entity, as the
            // log message below states.
            EntityField eField = queryBuilder.getEntityDescription().getEntityField(fieldName);

            // Unknown names are only logged at debug level and dropped, so a stale field list does
            // not abort the whole query.
            if (eField == null) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s",
                        fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;                                                                                       // Если null, то поле не попадает в список полей для выборки
            }

            // Virtual fields have no column to select, so they are skipped before the format is
            // even read.
            if (eField.isVirtual()) {
                log.debug(String.format("Поле %s исключено из полей запроса, т.к. является виртуальным: %s",
                        fieldName, queryBuilder.getEntityDescription().getTableName()));
                continue;
            }

            // The field format selects which of the display branches below produces the select
            // expression.
            FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);

            // An array field adds two select entries, raw values under the field name and display
            // values under the name plus "__display_value", both supplied by one joined subquery;
            // when ignoreArrayFields() is true the field adds nothing at all.
            if (eField.isArray()) {
                if (!queryBuilder.ignoreArrayFields()) {
                    // The alias is built from the entity type id and the field name, so two array
                    // fields of one entity get separate subquery aliases.
                    String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());                       // уникальный идентификатор
                    queryBuilder.sqlSelectFields.put(eField.getFieldName(), QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField));                            // Добавляем к списку полей

                    queryBuilder.sqlSelectFields.put(
                            eField.getFieldName() + "__display_value",
                            QueryBuilderHelper.getArrayDisplayFieldNameWithFieldAlias(eField)
                    );  // Добавляем к списку полей

                    // The join text has the form "(subquery) ALIAS ON mainKey=ALIAS.ENTITY_ID", so
                    // each array row set is matched to its owning entity row by the main table's
                    // key.
                    String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupDefaultDisplay(
                            eField.getEntityTypeId(),
                            eField.getFieldName(),
                            fFormat
                    ) + ") " + arrayTableAlias + " ON " + mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";                   // подзапрос на получение значения массива
                    queryBuilder.registerJoin(eField, arrayJoinQuery);                                                                      // регистрация поля
                }
            } else if (!eField.isVirtual()){
                // Any exception while building a format-specific expression falls through to the
                // catch below, which selects the plain column instead, so one broken format cannot
                // fail the query.
                try {
                    if (fFormat.isLookupEntityPattern()) {
                        // The lookup table is joined only when the format uses separate key and
                        // display fields, the helper allows the join for this entity, and the icon
                        // is not dynamic; in every other case the else branch builds the display
                        // value without a join.
                        if (fFormat.isLookupEntityWithDifferentFields() &&
                                QueryBuilderHelper.checkLookupEntityJoinAllowed(
                                queryBuilder.getEntityDescription(), fFormat) &&
                                !fFormat.isDynamicIcon()) {
                            EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
                            String joinKey = QueryBuilderHelper.getJoinKey(eField);

                            // Registration must come first because getJoinTableNumber below looks
                            // the join up by the same key that getJoinKey(eField) returns here.
                            queryBuilder.registerJoin(joinKey, eField, lookupEntityDescription,  //register join for builder
                                    fFormat);

                            Integer joinNumber = queryBuilder.getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));
                            // This throws when the display field is missing in the lookup entity;
                            // the catch then falls back to the native column.
                            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityFieldOrThrowException(fFormat.getLookupFieldDisplay());
                            // The icon column is optional and becomes an empty string either when
                            // the format names no icon field or when that name is not found in the
                            // lookup entity, because Optional.map turns a null result into an
                            // empty Optional.
                            String lookupEFieldIcon = fFormat.getLookupFieldIcon()
                                    .map(lookupEntityDescription::getEntityField)
                                    .map(field -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                                            field,
                                            joinNumber
                                    )).orElse("");

                            // A plain display column can be read straight from the joined table by
                            // its table number. A calculated or linked display field has no such
                            // column, so the else branch expands its definition relative to
                            // joinKey and normalizes the field names in it.
                            if (!lookupEFieldDisplay.isCalculatedField() &&
                                    !lookupEFieldDisplay.isLinkedField()) {
                                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(
                                        eField,
                                        lookupEFieldDisplay,
                                        lookupEFieldIcon,
                                        joinNumber,
                                        eField.getSqlAlias()
                                ));
                                // In both branches the stored value is registered from the main
                                // table (number 0) and the display value separately, in addition
                                // to the combined entry in sqlSelectFields.
                                queryBuilder.addStoredValueSelectField(
                                        eField,
                                        0
                                );
                                queryBuilder.addDisplayValueSelectField(
                                        eField.getSqlAlias(),
                                        lookupEFieldDisplay,
                                        joinNumber
                                );
                            } else {
                                String arrowFieldDefinition = queryBuilder.normalizeArrowTypeFieldDefinition(
                                        joinKey, lookupEFieldDisplay, lookupEntityDescription);
                                String normalizedArrowFieldQuery = queryBuilder.normalizeQueryFieldNames(arrowFieldDefinition, true);
                                queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(
                                        eField,
                                        normalizedArrowFieldQuery,
                                        lookupEFieldIcon,
                                        lookupEFieldDisplay.getSystemDataType(),
                                        eField.getSqlAlias()
                                ));
                                queryBuilder.addStoredValueSelectField(
                                        eField,
                                        0
                                );
                                queryBuilder.addDisplayValueSelectField(
                                        eField.getSqlAlias(),
                                        normalizedArrowFieldQuery
                                );
                            }
                        } else {
                            queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(eField));
                        }
                    } else if (fFormat.isLookupList()  ||                                                                          // список значений
                            fFormat.isLookupListWithIcon()) {                                                                       // список значений и иконок
                        queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(
                                QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                QueryBuilderHelper.createSqlLookupListReplace(
                                        QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0),
                                        eField.getSystemDataType(),
                                        fFormat.getLocalizedLookupMap()),
                                eField.getSystemDataType(),
                                eField.getSqlAlias()
                        ));
                        queryBuilder.addDisplayValueSelectField(
                                eField, fFormat.getLocalizedLookupMap(), 0);
                        queryBuilder.checkDoubleCombobox(fFormat);
                    } else if (fFormat.getWidgetType().equals(WidgetType.MASK)) {
                        queryBuilder.sqlSelectFields.put(eField.getSqlAlias(), QueryBuilderHelper.appendDisplayValue(
                                eField,
                                queryBuilder.normalizeQueryFieldNames(eField.getFieldFormat().getPattern(), true), "", eField.getSystemDataType(),
                                eField.getSqlAlias()
                        ));
                    } else {
                        // Booleans are wrapped by coalesceBoolean and aliased by hand, datetimes
                        // are truncated, and every other type is selected as the plain aliased
                        // column.
                        if (SystemDataType.BOOLEAN.equals(eField.getSystemDataType())) {
                            queryBuilder.sqlSelectFields.put(
                                    eField.getSqlAlias(),
                                    QueryBuilderHelper.coalesceBoolean(
                                            QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                                                    eField,
                                                    0
                                            )
                                    ) + " as " + eField.getSqlAlias()
                            );
                        } else if (SystemDataType.DATETIME.equals(eField.getSystemDataType())) {
                            queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.truncDateTime(eField, 0) + " AS " + eField.getSqlAlias());
                        } else {
                            queryBuilder.sqlSelectFields.put(eField.getSqlAlias(),
                                    QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField, 0, eField.getSqlAlias()));
                        }
                    }
                } catch (Exception e) {
                    // Fallback for any failure above: log the format and field ids, then select
                    // the native column under the same alias so the result keeps its shape.
                    log.error(String.format("Unable to process FF %s for eField=%s. E: %s\nUsing native field", eField.getFieldFormatId(), eField.getEntityFieldId(), e));
                    queryBuilder.sqlSelectFields.put(
                            eField.getSqlAlias(),
                            QueryBuilderHelper.getSqlFieldNameWithFieldAlias(
                                    eField,
                                    0,
                                    eField.getSqlAlias()
                            )
                    );
                    ExceptionUtils.printStackTrace(e);
                }

            }
        }
        //Достраиваем связанные поля
        if (!queryBuilder.skipLinkedFields) {
            queryBuilder.getJoinedFields().forEach((jsFieldAlias, jFieldName) -> {
                queryBuilder.registerJoinChain(jFieldName);

                // The pair's key names the join that owns the final field and its value is that
                // field's name, which is then resolved in the joined entity.
                Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
                JoinDefinition jd = queryBuilder.getJoinDefinition(joinPair.getKey());
                EntityField eField = jd.getJoinEntityField(joinPair.getValue());
                // A chain whose final field does not exist is logged and skipped; the return
                // leaves only this lambda call, so the other linked fields are still processed.
                if (Objects.isNull(eField)) {
                    log.warn(LocalizationService.getInstance().getLocalizedSystemMessage("QueryBuilder.skipNotExitedArrowField", jsFieldAlias, jFieldName));
                    return;
                }
                FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);

                if (fFormat.isLookupEntityPattern()) {
                    if (fFormat.isLookupEntityWithDifferentFields() &&
                            QueryBuilderHelper.checkLookupEntityJoinAllowed(
                                    queryBuilder.getEntityDescription(), fFormat)) {
                        // The nested join key extends the parent path, so a parent key "a" and a
                        // field key "b" give "a->b", keeping joins reached by different paths
                        // apart.
                        String joinKey = joinPair.getKey() + "->"
                                + QueryBuilderHelper.getJoinKey(eField);
                        EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();

                        queryBuilder.registerJoin(joinKey, eField, lookupEntityDescription.getEntityField(fFormat.getLookupField()), //register join for builder
                                fFormat.getLookupFieldMapping(), true);
                        EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());

                        // The definition is read back after registration to get the join's table
                        // number and to build the display expression against that joined table.
                        JoinDefinition nextJoinDefinition = queryBuilder.getJoinDefinition(joinKey);

                        queryBuilder.sqlSelectFields.put(jsFieldAlias, queryBuilder.appendDisplayValue(
                                nextJoinDefinition,
                                lookupEFieldDisplay,
                                fFormat,
                                lookupEntityDescription,
                                jsFieldAlias
                                )
                        );
                        queryBuilder.addDisplayValueSelectField(
                                jsFieldAlias,
                                lookupEFieldDisplay,
                                nextJoinDefinition.getJoinTableNumber());

                    } else {
                        queryBuilder.sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField,
                                jd.getJoinTableNumber(), jsFieldAlias));
                    }
                } else if (fFormat.isLookupList()  ||
                        fFormat.isLookupListWithIcon()) {

                    // The column is qualified with the join's table number instead of 0, and is
                    // then translated through the localized lookup map just like a main-table
                    // value list.
                    final String sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(
                            eField,
                            jd.getJoinTableNumber());

                    queryBuilder.sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.appendDisplayValue(
                            sqlFieldName,
                            QueryBuilderHelper.createSqlLookupListReplace(
                                    sqlFieldName,
                                    eField.getSystemDataType(),
                                    fFormat.getLocalizedLookupMap()
                            ),
                            eField.getSystemDataType(),
                            jsFieldAlias
                    ));
                } else {
                    queryBuilder.sqlSelectFields.put(jsFieldAlias, QueryBuilderHelper.getSqlFieldNameWithFieldAlias(eField,
                            jd.getJoinTableNumber(), jsFieldAlias));
                }
            });
        }

        // Calculated fields are looked up by alias in the entity's field list; their SQL
        // definition is normalized into real column references before being aliased.
        if (!queryBuilder.skipCalculatedFields) {
            queryBuilder.getCalculatedFields().forEach((fieldAlias, fieldDefinition) -> {
                EntityField eField = queryBuilder.getEntityDescription().getFieldList().get(fieldAlias);
                FieldFormat fFormat = eField.getFieldFormat();
                String value = queryBuilder.normalizeQueryFieldNames(fieldDefinition, true);
                // A calculated field with a value-list format gets the same SQL replace
                // translation as a stored one; otherwise the normalized expression is only given
                // its alias.
                if (fFormat.isLookupList() ||
                        fFormat.isLookupListWithIcon()) {
                    queryBuilder.sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendDisplayValue(
                            value,
                            QueryBuilderHelper.createSqlLookupListReplace(
                                    value,
                                    eField.getSystemDataType(),
                                    fFormat.getLocalizedLookupMap()),
                            eField.getSystemDataType(),
                            fieldAlias
                    ));
                } else {
                    queryBuilder.sqlSelectFields.put(fieldAlias, QueryBuilderHelper.appendSqlAlias(
                            value,
                            fieldAlias));
                }
            });
        }
    }
}
