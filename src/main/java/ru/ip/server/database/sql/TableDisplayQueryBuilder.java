/*
 * Fills a QueryBuilder's select list for display queries, so that lookup fields show the display
 * value of the linked record instead of the stored key. prepareQuery makes three passes: the
 * requested fields, then the arrow-chain joined fields, then the calculated fields. Each pass puts
 * one SQL expression per alias into the builder's sqlSelectFields map and registers any joins it
 * needs along the way. The base getQuery gives sqlSelectFields a new LinkedHashMap right before
 * calling prepareQuery, so the order of insertion here becomes the column order of the SELECT.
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
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;

/**
 * Класс для создания запросов, где выводим значения полей по display_id.
 */
public class TableDisplayQueryBuilder extends TableEntityQueryBuilder {

	private static final Log log = Log.getLogger(TableDisplayQueryBuilder.class.getName());

	/**
	 * Hands the shared getQuery in the base class this class's logger, so the warnings it writes
	 * while building ORDER BY are logged under this class.
	 */
	@Override
	Log getLogger() {
		return log;
	}


	@Override
	void prepareQuery(QueryBuilder queryBuilder) {
		queryBuilder.resetSqlParameters();

		// The key column of the main table (table number 0). Each array-field join below is
		// matched against it on ENTITY_ID.
		String mainKeyFieldNameWithTableAlias =
				QueryBuilderHelper.getSqlFieldNameWithTableAlias(queryBuilder.getEntityDescription().getKeyEntityField(), 0);

		for (String fieldName : queryBuilder.getSelectFields()) {
			EntityField eField = queryBuilder.getEntityDescription().getEntityField(fieldName);
			// Names that are unknown to the entity description, and virtual fields, are dropped
			// with a debug message only; the query is still built from the rest.
			if (eField == null) {
				log.debug(String.format(
						"Поле %s исключено из полей запроса, т.к. не было найдено в списке активный полей для таблицы: %s",
						fieldName, queryBuilder.getEntityDescription().getTableName()));
				continue;
			} else if (eField.isVirtual()) {
				log.debug(String.format(
						"Поле %s исключено из полей запроса, т.к. является виртуальным: %s",
						fieldName, queryBuilder.getEntityDescription().getTableName()));
				continue;
			}

			FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);
			// Array fields never get a plain column. When ignoreArrayFields is set they are left
			// out entirely, and otherwise they are read from a joined subquery that groups the
			// values per ENTITY_ID. The continue at the end applies in both cases.
			if (eField.isArray()) {
				// получение поля из массива
				if (!queryBuilder.ignoreArrayFields()) {
					String arrayTableAlias = QueryBuilderHelper.getArrayFieldTableAlias(eField.getEntityTypeId(), eField.getFieldName());
					// добавление псевдополя из массива (псевдоним = настоящее имя поля)
					queryBuilder.sqlSelectFields.put(
							eField.getFieldName(),
							QueryBuilderHelper.getArrayFieldNameWithFieldAlias(eField)
					);
					// массив. участвует в select через группировку(на лету)
					String arrayJoinQuery = "(" + QueryBuilderHelper.getGroupConcatSubQueryLookupDisplay(eField.getEntityTypeId(), eField.getFieldName(), fFormat) + ") " +
							arrayTableAlias + " ON " +
							mainKeyFieldNameWithTableAlias + "=" + arrayTableAlias + ".ENTITY_ID";
					// The join is registered under the field itself. The select expression above
					// refers to the subquery's alias, so the two must stay consistent.
					queryBuilder.registerJoin(eField, arrayJoinQuery);
				}
				continue;
			}

			// виртуальные поля не включаются в запрос
			if (!eField.isVirtual()) {

				try {
					// A join to the lookup table is used only when the lookup's display field
					// differs from its key field, the join is allowed for this entity, and the
					// format is not a dynamic icon. In every other case the chain falls through to
					// the lookup-list, boolean, datetime or plain-column handling.
					if (fFormat.isLookupEntityWithDifferentFields() && QueryBuilderHelper.checkLookupEntityJoinAllowed(queryBuilder.getEntityDescription(), fFormat) && !fFormat.isDynamicIcon()) {
						EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
						String joinKey = QueryBuilderHelper.getJoinKey(eField);
						queryBuilder.registerJoin(joinKey, eField, lookupEntityDescription, fFormat);

						// The join must be registered first, because its table number is read back
						// by the same join key.
						Integer joinNumber = queryBuilder.getJoinTableNumber(QueryBuilderHelper.getJoinKey(eField));

						// поле из связанной таблицы
						EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
						// A plain display column is selected from the joined table under the
						// field's SQL alias. Calculated or linked display fields have no such
						// column, so their definition is rewritten against joinKey and then
						// normalized, and that entry is keyed by the field name instead. Both
						// branches then call addStoredValueSelectField with table number 0.
						if (!lookupEFieldDisplay.isCalculatedField() && !lookupEFieldDisplay.isLinkedField()) {
							queryBuilder.sqlSelectFields.put(
									eField.getSqlAlias(),
									QueryBuilderHelper.getSqlFieldNameWithFieldAlias(
											lookupEFieldDisplay,
											joinNumber,
											eField.getSqlAlias()
									)
							);
							queryBuilder.addStoredValueSelectField(eField, 0);
						} else {
							String arrowFieldDefinition = queryBuilder.normalizeArrowTypeFieldDefinition(joinKey, lookupEFieldDisplay, lookupEntityDescription);
							queryBuilder.sqlSelectFields.put(
									eField.getFieldName(),
									QueryBuilderHelper.getArrowTypeFieldDisplayValue(
											eField,
											queryBuilder.normalizeQueryFieldNames(arrowFieldDefinition, true),
											eField.getFieldName()
									)
							);
							queryBuilder.addStoredValueSelectField(eField, 0);

						}
					} else if (fFormat.isLookupList()) {
						// Здесь работаем с полями, для которых является lookup-list
						queryBuilder.sqlSelectFields.put(
								eField.getSqlAlias(),
								QueryBuilderHelper.createSqlLookupListReplace(
										eField,
										0,
										fFormat.getLocalizedLookupMap(),
										eField.getSqlAlias()
								)
						);
					} else if (SystemDataType.BOOLEAN.equals(eField.getSystemDataType())) {
						queryBuilder.sqlSelectFields.put(
								eField.getSqlAlias(),
								QueryBuilderHelper.coalesceBoolean(QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0))
										+ " as " + eField.getSqlAlias()
						);

					} else if (SystemDataType.DATETIME.equals(eField.getSystemDataType())) {
						queryBuilder.sqlSelectFields.put(
								eField.getSqlAlias(),
								QueryBuilderHelper.truncDateTime(eField, 0)
										+ " AS " + eField.getSqlAlias()
						);
					} else {
						queryBuilder.sqlSelectFields.put(
								eField.getSqlAlias(),
								QueryBuilderHelper.getSqlFieldNameWithFieldAlias(
										eField,
										0,
										eField.getSqlAlias()
								)
						);
					}
				} catch (Exception e) {
					// On any failure while handling the format, the field falls back to its raw
					// column from the main table. The error and stack trace are logged, and the
					// rest of the query is still built.
					log.error(String.format("Unable to process FF %s for eField=%s. E: %s\nUsing native field",
							eField.getFieldFormatId(), eField.getEntityFieldId(), e
					));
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

		// Each entry maps an output alias to an arrow chain. registerJoinChain runs first so that
		// getJoinDefinition can find the join for the chain's prefix, and the pair splits the
		// chain into that join key and the name of its last field.
		if (!queryBuilder.skipLinkedFields) {
			// добавляем поля к-ам
			queryBuilder.getJoinedFields().forEach((jFieldAlias, jFieldName) -> {
				queryBuilder.registerJoinChain(jFieldName);
				// 1) находим описание поля из описания таблицы и его таблицу join
				Pair<String, String> joinPair = QueryBuilderHelper.getJoinKeyFieldPairByLast(jFieldName);
				JoinDefinition jd = queryBuilder.getJoinDefinition(joinPair.getKey());
				// последнее поле из цепочки
				EntityField joinEntityField = jd.getJoinEntityField(joinPair.getValue());

				// If the last field of the chain does not exist in the joined table, only this
				// alias is skipped, with a warning.
				if (Objects.isNull(joinEntityField)) {
					log.warn(LocalizationService.getInstance().getLocalizedSystemMessage("QueryBuilder.skipNotExitedArrowField", jFieldAlias, jFieldName));
					return;
				}

				FieldFormat joinFieldFormat = joinEntityField.getFieldFormat();
				// добавление JOIN фильтра в зависимости от типа f/f
				if (joinFieldFormat.isLookupEntityPattern()) {
					// For a lookup whose display field differs from a unique key, one more join is
					// nested onto the chain. Its key is the parent key, then "->", then the
					// field's own join key; for example, "a" and "b" give "a->b". The display
					// column is then read from that new join's table number.
					if (joinFieldFormat.isLookupEntityWithDifferentFields() && joinFieldFormat.isUniqueLookupField()) {
						String joinKey = joinPair.getKey() + "->" + QueryBuilderHelper.getJoinKey(joinEntityField);
						EntityDescription lookupEntityDescription = joinFieldFormat.getLookupEntityDescription();
						queryBuilder.registerJoin(
								joinKey,
								joinEntityField,
								lookupEntityDescription.getEntityField(joinFieldFormat.getLookupField()),
								joinFieldFormat.getLookupFieldMapping(),
								true
						);
						EntityField lookupFieldDisplay = lookupEntityDescription.getEntityField(joinFieldFormat.getLookupFieldDisplay());
						String sqlDisplayField = QueryBuilderHelper.getSqlFieldNameWithTableAlias(
								lookupFieldDisplay, queryBuilder.getJoinDefinition(joinKey).getJoinTableNumber());
						StringBuilder fieldSqlBuilder = new StringBuilder("REPLACE(")
								.append(sqlDisplayField).append(", '\\\"', '\\\\\\\"')"); // экранируем кавычки
						QueryBuilderHelper.appendSqlAlias(fieldSqlBuilder, jFieldAlias);
						queryBuilder.sqlSelectFields.put(jFieldAlias, fieldSqlBuilder.toString());
					} else {
						queryBuilder.sqlSelectFields.put(
								jFieldAlias,
								QueryBuilderHelper.getSqlFieldNameWithFieldAlias(
										joinEntityField,
										jd.getJoinTableNumber(),
										jFieldAlias
								)
						);
					}
				} else if (joinFieldFormat.isLookupList()) {
					// For a lookup list, appendDisplayValue receives both the raw column and its
					// value-to-label replacement, using the localized lookup map.
					String sqlFieldName = QueryBuilderHelper.getSqlFieldNameWithTableAlias(joinEntityField, jd.getJoinTableNumber());
					queryBuilder.sqlSelectFields.put(
							jFieldAlias,
							QueryBuilderHelper.appendDisplayValue(
									sqlFieldName,
									QueryBuilderHelper.createSqlLookupListReplace(
											sqlFieldName,
											joinEntityField.getSystemDataType(),
											joinFieldFormat.getLocalizedLookupMap()
									),
									joinEntityField.getSystemDataType(),
									jFieldAlias
							)
					);
				} else {
					queryBuilder.sqlSelectFields.put(
							jFieldAlias,
							QueryBuilderHelper.getSqlFieldNameWithFieldAlias(
									joinEntityField,
									jd.getJoinTableNumber(),
									jFieldAlias
							)
					);
				}
			});
		}

		if (!queryBuilder.skipCalculatedFields) {
			// добавляем калькулируемые поля
			queryBuilder.getCalculatedFields().forEach((fieldAlias, fieldDefinition) -> {
				EntityField entityField = queryBuilder.getEntityDescription().getFieldList().get(fieldAlias);
				FieldFormat fieldFormat = entityField.getFieldFormat();
				String value = queryBuilder.normalizeQueryFieldNames(fieldDefinition, true);
				if (fieldFormat.isLookupList()) {
					queryBuilder.sqlSelectFields.put(
							fieldAlias,
							QueryBuilderHelper.appendSqlAlias(
									QueryBuilderHelper.createSqlLookupListReplace(
											value,
											entityField.getSystemDataType(),
											fieldFormat.getLocalizedLookupMap()
									),
									fieldAlias
							)
					);
				} else {
					queryBuilder.sqlSelectFields.put(
							fieldAlias,
							QueryBuilderHelper.appendSqlAlias(
									value,
									fieldAlias)
					);
				}
			});
		}
	}
}
