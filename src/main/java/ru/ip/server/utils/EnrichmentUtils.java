/*
 * Post-processes records fetched for a display before they go to the client. It attaches
 * field-format metadata and converted values to complex-format fields, and counts hierarchy
 * children with an extra grouped SQL query. It rebuilds calendar schedule events with group names
 * and access flags, fills defaults on Gantt and schedule-planner items, and reshapes kanban groups
 * and records into maps keyed by group. Most methods change the passed EntityDTO objects in place
 * through set. enrichGroupList, enrichScheduleDataSet and enrichKanbanData build new results
 * instead, and enrichKanbanRequestFields maps client field names back onto the display's
 * configured fields. The only static state is the logger; lookups go through the CacheManager
 * singleton, the session context and QueryUtils.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.DayType;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.presentation.KanbanGroupType;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.security.SessionContextHolder;

public class EnrichmentUtils {

	private static final Log log = Log.getLogger(EnrichmentUtils.class.getName());
	/**
	 * Every schedule event row must carry this field. enrichScheduleDataSet also removes its
	 * system-case form from the grouping fields, so the event id never becomes part of a group
	 * name.
	 */
	private static final String EVENT_ID = "eventId";


	/**
	 * Blocks instantiation, since every member is static.
	 */
	private EnrichmentUtils() {
	}

	/**
	 * Returns early when the entity declares no complex-format fields or the list is empty.
	 * Otherwise it applies the per-record overload to each record in list order.
	 */
	public static void addComplexFieldFormatMetadataV2(EntityDescription entityDescription, List<EntityDTO> entityList) {
		List<String> complexFormatFieldNames = entityDescription.getComplexFormatFields();
		if (CommonUtils.isEmpty(complexFormatFieldNames) || CommonUtils.isEmpty(entityList)) {
			return;
		}
		for (EntityDTO entityDTO : entityList) {
			addComplexFieldFormatMetadataV2(complexFormatFieldNames, entityDTO);
		}
	}

	/**
	 * Replaces the field's stored value with that value cast to the format's system data type.
	 * When the format has a display value, the field instead gets a key/display string built from
	 * the stored value. Any exception is caught, reported as an error context message and logged,
	 * and the field keeps whatever was last set: the original value if the lookup or cast failed,
	 * or the cast value if a later step failed.
	 */
	private static void setComplexFieldInformation(EntityDTO entityDTO, String complexFormatField, String fieldFormatIdOrName, Object storedValue) {
		try {
			FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);
			entityDTO.set(complexFormatField, CastUtils.toType(storedValue, fieldFormat.getSystemDataType()));

			if (fieldFormat.hasDisplayValue()) {
				// A stored value whose text already contains this marker is written back as its
				// plain string rather than through getKeyValueString.
				if (storedValue.toString().contains("$>$>$")) {
					entityDTO.set(complexFormatField, storedValue.toString());
				} else {
					entityDTO.set(complexFormatField, Server2ClientConverter.getKeyValueString(storedValue, fieldFormat.getLookupValueDisplay(storedValue)));
				}
			}
		} catch (Exception e) {
			ContextUtils.addMessage("Failed calculate complexField " + complexFormatField + ": " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
			log.error(String.format("Failed setComplexFieldValue (complexFormatField=%s, fieldFormatIdOrName=%s, storedValue=%s): %s",
					complexFormatField, fieldFormatIdOrName, storedValue, ExceptionUtils.getCauseMessage(e)));
		}
	}

	/**
	 * For each complex field, a companion field named by getComplexFieldName holds the format id
	 * or name. Whenever the record has that companion field, a "_$_"-prefixed metadata entry is
	 * written for it, even when the stored value is null; a null format id writes null metadata.
	 * Value conversion follows only for non-null stored values.
	 */
	public static void addComplexFieldFormatMetadataV2(List<String> complexFormatFieldNames, EntityDTO entityDTO) {
		for (String complexFormatField : complexFormatFieldNames) {
			String complexFormatValueField = EntityDescription.getComplexFieldName(complexFormatField);
			// Read before any set on this record, so the conversion below works from the value as
			// loaded.
			Object storedValue = entityDTO.get(complexFormatField);

			if (entityDTO.hasField(complexFormatValueField)) {
				String fieldFormatIdOrName = Client2ServerConverter.getStoredValue(entityDTO.getAsString(complexFormatValueField));
				if (fieldFormatIdOrName != null) {
					FieldFormat fieldFormat = FieldFormatUtils.getSafeFieldFormat(fieldFormatIdOrName, SystemDataType.STRING, "complexField " + complexFormatField);
					entityDTO.set("_$_" + complexFormatValueField, RecordMetadata.getFieldFormatMetadata(fieldFormat));
				} else {
					entityDTO.set("_$_" + complexFormatValueField, null);
				}
			}

			// Null values skip conversion, but the metadata entry above has already been written
			// for them.
			if (storedValue == null) {
				continue;
			}

			if (entityDTO.hasField(complexFormatValueField)) {
				String fieldFormatIdOrName = Client2ServerConverter.getStoredValue(entityDTO.getAsString(complexFormatValueField));
				if (fieldFormatIdOrName != null) {
					setComplexFieldInformation(entityDTO, complexFormatField, fieldFormatIdOrName, storedValue);
				}
			}
		}
	}

	/**
	 * Marks every record in the list as a group placeholder by setting "_$_is_group_placeholder"
	 * to true; an empty list changes nothing.
	 */
	public static void addGroupPlaceholder(List<EntityDTO> entityList) {
		for (EntityDTO entityDTO : entityList) {
			entityDTO.set("_$_is_group_placeholder", true);
		}
	}

	/**
	 * Runs one grouped count over the caller's base query, with key values cast to the field type
	 * and inlined through SQLUtils.in. Each record's child count goes to "_$_HIERARCHYCHILDCOUNT".
	 * Example: for keys 5 and 7, if the query returns only {"5": "3"}, record 5 gets 3 and record
	 * 7 gets 0 through nullSub.
	 */
	public static void addHierarchyField(List<EntityDTO> entityList, String baseQuery, SystemDataType fieldSystemDataType,
										 String keyFieldName, String hierarchyFieldName) {
		if (CommonUtils.isEmpty(entityList)) {
			return;
		}

		List<Object> keyList = new ArrayList<>();
		for (EntityDTO entity : entityList) {
			keyList.add(CastUtils.toType(entity.get(keyFieldName), fieldSystemDataType));
		}

		String childrenCountSql = "SELECT stbl." + hierarchyFieldName + ", COUNT(1) AS CNT FROM (" + baseQuery + ") stbl "
				+ "WHERE stbl." + SQLUtils.in(hierarchyFieldName, fieldSystemDataType, keyList)
				+ " GROUP BY stbl." + hierarchyFieldName;

		// The map is keyed by the string form of the parent column, so matching below relies on
		// getAsString of the key giving the same text.
		Map<String, String> keyStat = QueryUtils.selectSql(childrenCountSql).getMapStrStr(hierarchyFieldName, "cnt");
		for (EntityDTO entity : entityList) {
			String rKey = entity.getAsString(keyFieldName);
			entity.set("_$_HIERARCHYCHILDCOUNT", CommonUtils.nullSub(CastUtils.getIntegerValue(keyStat.get(rKey)), 0));
		}
	}

	/**
	 * Checks the key and hierarchy fields only after the empty-list return, so an empty list never
	 * throws. The counting query depends on the source type, and the key values are bound as the
	 * p_ids parameter rather than inlined. Results go to "_$_HIERARCHYCHILDCOUNT" as in
	 * addHierarchyField.
	 */
	public static void addHierarchyFieldV2(List<EntityDTO> entityList,
										   EntityDescription entityDescription, EntityField keyEntityField, EntityField hierarchyEntityField,
										   DisplayDataRequest request, DisplayDescription displayDescription) {
		if (CommonUtils.isEmpty(entityList)) {
			return;
		}

		if (keyEntityField == null) {
			throw new ValidationException("KeyEntityField can't be null");
		}
		if (hierarchyEntityField == null) {
			throw new ValidationException("HierarchyEntityField can't be null");
		}

		List<Object> keyList = new ArrayList<>();
		for (EntityDTO entity : entityList) {
			keyList.add(CastUtils.toType(entity.get(keyEntityField.getFieldName()), keyEntityField.getSystemDataType()));
		}

		String childrenCountSql;
		// Table sources count over the entity's left-join query using table-aliased column names.
		// Other sources wrap the default base query as the subquery stbl and use plain field
		// names.
		if (entityDescription.getSourceType() == SourceType.TABLE) {
			String hierarchyFieldSqlWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(hierarchyEntityField, 0);
			childrenCountSql = "select " + hierarchyFieldSqlWithAlias + " parent_id, count(1) children_count \n " +
					"from " + QueryBuilderHelper.createLeftJoinQuery(entityDescription, 0) + "\n "
					+ "where " + hierarchyFieldSqlWithAlias + " in (:p_ids)";

			// A hierarchy field stored in a nonzero batch also restricts its table alias to rows
			// of that batch.
			if (hierarchyEntityField.getSqlBatch() != 0) {
				String hierarchyFieldSqlTableAlias = QueryBuilderHelper.getTableAlias(hierarchyEntityField.getEntityTypeId(), hierarchyEntityField.getSqlBatch(), 0);
				childrenCountSql += " and " + hierarchyFieldSqlTableAlias + "." + "batch" + "=" + hierarchyEntityField.getSqlBatch();
			}

			// The display filter is added only when it is non-empty and not the literal "1=1", so
			// children are counted only among rows that pass it. Its field names are normalized to
			// the aliases of the join query.
			if (Boolean.FALSE.equals(CommonUtils.isEmpty(displayDescription.getFilterQuery()))
					&& Boolean.FALSE.equals(displayDescription.getFilterQuery().equals("1=1"))) {
				SimpleQuery query = QueryUtils.select().from(entityDescription);
				String filterQuery = DisplayDescriptionHelper.getFilterQuery(displayDescription, request.getSearchFields());
				String normalizedQuery = query.getQueryBuilder().normalizeQueryFieldNames(filterQuery, false, true, 0);
				childrenCountSql += " and " + normalizedQuery;
			}
			childrenCountSql += " group by " + hierarchyFieldSqlWithAlias;
		} else {
			String baseQuery = QueryBuilderHelper.getDefaultBaseQuery(entityDescription, false);
			childrenCountSql = "SELECT stbl." + hierarchyEntityField.getFieldName() + " parent_id, COUNT(1) children_count " +
					"FROM (" + baseQuery + ") as stbl " +
					"\nWHERE stbl." + hierarchyEntityField.getFieldName() + " in (:p_ids)";
			// The filter is appended without normalization here, because its columns are read from
			// the stbl subquery.
			if (Boolean.FALSE.equals(CommonUtils.isEmpty(displayDescription.getFilterQuery())) && Boolean.FALSE.equals(displayDescription.getFilterQuery().equals("1=1"))) {
				childrenCountSql += " and " + DisplayDescriptionHelper.getFilterQuery(displayDescription, request.getSearchFields());
			}
			childrenCountSql += " GROUP BY stbl." + hierarchyEntityField.getFieldName();
		}

		// Search values of the display resolve the named parameters into the SQL text before p_ids
		// is bound.
		childrenCountSql = SQLUtils.resolveQueryParameters(childrenCountSql, request.getDisplaySearchFields().getSearchFieldValues());
		Map<String, String> keyStat = QueryUtils.selectSql(childrenCountSql)
				.bind("p_ids", keyList)
				.getMapStrStr("parent_id", "children_count");


		// A record whose key has no row in the result gets 0 children.
		for (EntityDTO entity : entityList) {
			String rKey = entity.getAsString(keyEntityField.getFieldName());
			entity.set("_$_HIERARCHYCHILDCOUNT", CommonUtils.nullSub(CastUtils.getIntegerValue(keyStat.get(rKey)), 0));
		}
	}

	/**
	 * Builds a new list. Rows without an eventId become read-only CALENDAREVENT placeholders that
	 * carry only the group name, in input order. Rows with an id are then loaded in one query and
	 * appended in the order the query returns them. If two rows share an id, the map keeps the
	 * later row's group name. A null or empty input returns an empty list. The passed collection
	 * must be mutable, because the eventId entry is removed from it.
	 */
	public static List<EntityDTO> enrichScheduleDataSet(List<EntityDTO> schEvents, final Collection<String> groupFieldNames) {

		String SCHEDULE_EVENT_GROUP = CommonUtils.toSystemCase("SCHEDULE_GROUP_LIST");

		groupFieldNames.remove(CommonUtils.toSystemCase(EVENT_ID));

		List<String> sortedGroupFieldNames = new ArrayList<>(groupFieldNames);
		// Sorting fixes the order of the parts in a group name regardless of the collection's
		// iteration order.
		Collections.sort(sortedGroupFieldNames);

		List<EntityDTO> newEvents = new ArrayList<>();
		Map<Integer, String> evIdGroupMap = new HashMap<>();

		// Получение данных по календарным событиям
		if (schEvents != null && !schEvents.isEmpty()) {
			// Only the first row is checked for the eventId field.
			if (!schEvents.get(0).hasField(EVENT_ID)) {
				throw new IllegalArgumentException("Обязательное поле " + EVENT_ID + " не найдено списке полей события календаря: " + schEvents.get(0).getFieldNames() + ". Проверьте запрос для получения данных.");
			}

			for (EntityDTO schEvent : schEvents) {

				String groupName = EnrichmentUtils.getScheduleEventGroupName(schEvent, sortedGroupFieldNames);
				Integer eventId = schEvent.getAsInteger(EVENT_ID);

				if (eventId != null) {
					evIdGroupMap.put(eventId, groupName);
				} else {
					EntityDTO noEvent = new EntityDTO(EntityNameConstants.CALENDAREVENT);
					noEvent.setReadOnly();
					noEvent.set(SCHEDULE_EVENT_GROUP, groupName);

					newEvents.add(noEvent);
				}

			}

			if (!MapUtils.isEmpty(evIdGroupMap)) {

				List<EntityDTO> eventList = QueryUtils.select()
						.from(EntityNameConstants.CALENDAREVENT)
						.whereIds(evIdGroupMap.keySet())
						.getRecordList(QueryType.DEFAULT_DISPLAY);


				for (EntityDTO event : eventList) {
					// Loaded events are matched back to their group names through CALENDAREVENTID.
					Integer eventId = event.getAsInteger("CALENDAREVENTID");

					event.setReadOnly();

					event.set(SCHEDULE_EVENT_GROUP, evIdGroupMap.get(eventId));

					newEvents.add(event);
				}

			}

			newEvents.forEach(event -> {
				boolean canUpdate = false;
				boolean canDelete = false;
				if (!CommonUtils.isEmpty(event.get("entitytypeid"))) {
					// The entitytypeid value may hold more than the id, so only the text before
					// DISPLAY_SPLIT_CHAR is parsed as the entity type id.
					EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(CastUtils.getIntegerValue(event.getAsString("entitytypeid").split(Constants.DISPLAY_SPLIT_CHAR)[0]));
					canUpdate = entityAccess.canUpdate(event);
					canDelete = entityAccess.canDelete(event);
				}
				// The flags take the type's update and delete permissions for the event and stay
				// false when the event has no entity type.
				event.set("canUpdate", canUpdate);
				event.set("canDelete", canDelete);
				// Missing drag-and-drop and resize flags default to false.
				event.set("isdragndropon", CommonUtils.nullSub(event.getAsBoolean("isdragndropon"), false));
				event.set("isresizeon", CommonUtils.nullSub(event.getAsBoolean("isresizeon"), false));
			});

			return newEvents;
		} else {
			return newEvents;
		}

	}

	/**
	 * Each default applies only when the display names the field and the item's value is empty, so
	 * existing values are kept. When the item names a details display, its entity type id is
	 * copied into "_$_entity_type_id".
	 */
	public static void enrichGanttDataSetV2(List<EntityDTO> itemList, DisplayDescription ganttDisplayDescription) {
		String entityTypeIdField = "_$_entity_type_id";
		String displayNameField = ganttDisplayDescription.getDetailsDisplayIdField();
		String dayTypeField = ganttDisplayDescription.getDayTypeField();
		String predecessorsField = ganttDisplayDescription.getPredecessorsField();
		String predecessorLagsField = ganttDisplayDescription.getPredecessorLagsField();
		String canEditLevelField = ganttDisplayDescription.getCanEditLevelField();

		itemList.forEach(item -> {
			if (!CommonUtils.isEmpty(displayNameField) && !item.isFieldEmpty(displayNameField)) {
				DisplayDescription itemDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(item.getAsString(displayNameField));
				item.set(entityTypeIdField, itemDisplayDescription.getEntityTypeId());
			}
			if (!CommonUtils.isEmpty(dayTypeField) && item.isFieldEmpty(dayTypeField)) {
				item.set(dayTypeField, DayType.WORKING.getName());
			}

			// Missing lags default to "0", one per predecessor
			if (!CommonUtils.isEmpty(predecessorLagsField) && item.isFieldEmpty(predecessorLagsField) && !item.isFieldEmpty(predecessorsField)) {
				// Example: predecessors "12;15;20" give lags "0;0;0". String.split drops trailing
				// empty parts, so "12;15;" gives "0;0".
				int size = CommonUtils.size(item.getAsString(predecessorsField).split(";"));
				String[] lagArray = new String[size];
				Arrays.fill(lagArray, "0");
				item.set(predecessorLagsField, CommonUtils.join(lagArray, ";"));
			}

			if (!CommonUtils.isEmpty(canEditLevelField) && item.isFieldEmpty(canEditLevelField)) {
				item.set(canEditLevelField, ganttDisplayDescription.getGanttCanEditLevel());
			}
		});
	}

	/**
	 * Applies the first two Gantt defaults: the entity type id from the details display, and
	 * WORKING for an empty day type.
	 */
	public static void enrichSchedulePlannerData(List<EntityDTO> itemList, DisplayDescription ganttDisplayDescription) {
		String entityTypeIdField = "_$_entity_type_id";
		String displayNameField = ganttDisplayDescription.getDetailsDisplayIdField();
		String dayTypeField = ganttDisplayDescription.getDayTypeField();

		itemList.forEach(item -> {
			if (!CommonUtils.isEmpty(displayNameField) && !item.isFieldEmpty(displayNameField)) {
				DisplayDescription itemDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(item.getAsString(displayNameField));
				item.set(entityTypeIdField, itemDisplayDescription.getEntityTypeId());
			}
			if (!CommonUtils.isEmpty(dayTypeField) && item.isFieldEmpty(dayTypeField)) {
				item.set(dayTypeField, DayType.WORKING.getName());
			}
		});
	}

	/**
	 * Обогащение parameterMap полями, хранящимися в контексте.
	 * @param parameterMap параметры фильтра
	 * @return обогащенный parameterMap
	 */
	public static Map<String, Object> enrichFilterMapWithSystemParameters(Map<String, Object> parameterMap) {

		// A null map is replaced by a new one, so callers must use the returned map. Existing
		// entries under these system-case keys are overwritten.
		if (parameterMap == null) {
			parameterMap = new HashMap<>();
		}

		parameterMap.put(
				CommonUtils.toSystemCase("currentUserId"),
				SessionContextHolder.getUserId()
		);
		parameterMap.put(
				CommonUtils.toSystemCase("workspaceId"),
				SessionContextHolder.getWorkspaceId()
		);
		parameterMap.put(
				CommonUtils.toSystemCase("currentWorkspaceUserId"),
				ContextUtils.getCurrentWorkspaceUserId()
		);

		return parameterMap;
	}

	/**
	 * Joins the values in the collection's order with ';'. StringUtils.join writes null values as
	 * empty text, so fields "dept" = "A" and "room" = null give "A;".
	 */
	public static String getScheduleEventGroupName(EntityDTO schEvent, final Collection<String> groupFieldNames) {
		List<String> groups = new ArrayList<>();

		for (String gFieldName : groupFieldNames) {
			groups.add(schEvent.getAsString(gFieldName));
		}

		return StringUtils.join(groups, ';');
	}

	/**
	 * Copies each group into fixed keys. MANUAL and QUERY read fixed column names, while ENTITY
	 * reads the columns named in the display description. Any other type, including null, drops
	 * every group, so the result is empty. An empty input is returned as the same instance, and
	 * canadd defaults to false.
	 */
	public static List<EntityDTO> enrichGroupList(List<EntityDTO> groupList, KanbanGroupType groupType, DisplayDescription displayDescription) {
		if (CommonUtils.isEmpty(groupList)) {
			return groupList;
		}
		List<EntityDTO> newGroupList = new ArrayList<>();
		for (EntityDTO group : groupList) {
			if (KanbanGroupType.MANUAL.equals(groupType) || KanbanGroupType.QUERY.equals(groupType)) {
				EntityDTO newGroup = new EntityDTO();
				newGroup.set("sysname", group.getAsString("sysname"));
				newGroup.set("displayname", group.getAsString("displayname"));
				newGroup.set("sortorder", group.getAsInteger("sortorder"));
				newGroup.set("isfinish", group.getAsBoolean("isfinish"));
				newGroup.set("wiplimit", group.getAsInteger("wiplimit"));
				newGroup.set("norm_ei", group.getAsString("norm_ei"));
				newGroup.set("norm", group.getAsDouble("norm"));
				newGroup.set("initialdate_field", group.getAsString("initialdate_field"));
				newGroup.set("canadd", group.getAsBooleanNullSub("canadd", false));
				newGroupList.add(newGroup);
			} else if (KanbanGroupType.ENTITY.equals(groupType)) {
				EntityDTO newGroup = new EntityDTO();
				newGroup.set("sysname", group.getAsString(displayDescription.getGroupSysNameField()));
				newGroup.set("displayname", group.getAsString(displayDescription.getGroupDisplayNameField()));
				newGroup.set("sortorder", group.getAsInteger(displayDescription.getGroupSortOrderField()));
				newGroup.set("isfinish", group.getAsBoolean(displayDescription.getGroupIsFinishField()));
				newGroup.set("wiplimit", group.getAsInteger(displayDescription.getGroupWipLimitField()));
				newGroup.set("norm_ei", group.getAsString(displayDescription.getGroupNormEiField()));
				newGroup.set("norm", group.getAsDouble(displayDescription.getGroupNormField()));
				newGroup.set("initialdate_field", group.getAsString(displayDescription.getGroupInitialDateField()));
				newGroup.set("canadd", group.getAsBooleanNullSub(displayDescription.getCanEditItemField(), false));
				newGroupList.add(newGroup);
			}

		}
		return newGroupList;
	}

	/**
	 * Skips records with an empty group value. A record matches the first group map that contains
	 * the key part of its group string as any value, not only as sysname. With no match, an empty
	 * map is used, so group_displayname is null and norm_expired reduces to whether now is after
	 * the initial date. Results are grouped by the full group string.
	 */
	public static Map<String, List<Map<String, Object>>> enrichKanbanData(List<EntityDTO> recordList, EntityDescription entityDescription, DisplayDescription displayDescription, List<Map<String, Object>> groups) {
		Map<String, List<Map<String, Object>>> contents = new HashMap<>();

		List<EntityDTO> newRecordList = new ArrayList<>();
		for (EntityDTO recordDTO : recordList) {
			if (Boolean.TRUE.equals(CommonUtils.isEmpty(recordDTO.getAsString(displayDescription.getDataGroupField())))) {
				continue;
			}
			EntityDTO newRecord = new EntityDTO();
			Map<String, Object> groupMap = groups.stream().filter(group -> recordDTO.getAsString(displayDescription.getDataGroupField()) != null &&
					group.containsValue(CastUtils.stringToPair(recordDTO.getAsString(displayDescription.getDataGroupField())).getKey()))
					.findFirst().orElse(new HashMap<>());

			newRecord.set("id", recordDTO.get(displayDescription.getKeyField()));
			newRecord.set("group_id", recordDTO.getAsString(displayDescription.getDataGroupField()));
			newRecord.set("group_sysname", recordDTO.getAsString(displayDescription.getDataGroupField()));
			newRecord.set("group_displayname", groupMap.get("displayname"));

			newRecord.set("displayname", recordDTO.getAsString(displayDescription.getDataDisplayNameField()));
			newRecord.set("description", recordDTO.getAsString(displayDescription.getDataDescriptionField()));
			newRecord.set("date", recordDTO.getAsDateTime(displayDescription.getDataDateField()));
			newRecord.set("shortname", recordDTO.getAsString(displayDescription.getDataShortnameField()));

			List<String> tagsFields = CastUtils.getStringArray(displayDescription.getDataTagsField());
			List<String> tagsValues = new ArrayList<>();
			tagsFields.forEach(tag -> tagsValues.add(recordDTO.getAsString(tag)));
			newRecord.set("tags", tagsValues);

			List<String> colorFields = CastUtils.getStringArray(displayDescription.getDataColorsField());
			List<String> colorValues = new ArrayList<>();
			colorFields.forEach(color -> colorValues.add(recordDTO.getAsString(color)));
			newRecord.set("color", colorValues);


			// Records in a finishing group are never shown as date-expired. Others are expired
			// when the current time is after their date.
			if (Boolean.TRUE.equals(CastUtils.getBooleanValue(groupMap.get("isfinish")))) {
				newRecord.set("date_expired", false);
			} else {
				newRecord.set("date_expired", new DateTime().isAfter(recordDTO.getDateTime(displayDescription.getDataDateField())));
			}


			// The initial date comes from the field that the matched group names. getNormDate adds
			// the group's norm to it in the group's unit.
			DateTime initialDate = recordDTO.getDateTime(CastUtils.getStringValue(groupMap.get("initialdate_field")));
			boolean isExpired = new DateTime()
					.isAfter(EnrichmentUtils.getNormDate(initialDate, CastUtils.getDoubleValue(groupMap.get("norm")), CastUtils.getStringValue(groupMap.get("norm_ei"))));
			newRecord.set("norm_expired", isExpired);


			if (recordDTO.getAsString(displayDescription.getDetailsDisplayIdField()) != null) {
				newRecord.set(displayDescription.getDetailsDisplayIdField(), recordDTO.getAsString(displayDescription.getDetailsDisplayIdField()));
			}

			newRecordList.add(newRecord);
		}

		// group_sysname is never null here, because records with an empty group value were skipped
		// above.
		Map<String, List<EntityDTO>> groupDataMap = newRecordList.stream().collect(Collectors.groupingBy(e -> e.get("group_sysname").toString()));
		groupDataMap.forEach((k, v) ->
				contents.put(k, Server2ClientConverter.toClientDTO(v, entityDescription))
		);
		return contents;

	}

	/**
	 * Truncates the norm to whole units, so a norm of 2.9 adds 2 units. When the parsed unit is
	 * empty, or the norm or date is null, the initial date is returned unchanged, and it may be
	 * null.
	 */
	public static DateTime getNormDate(DateTime initialDate, Double norm, String normEi) {
		TimeUnits timeUnits = TimeUnits.fromString(normEi);
		if (Boolean.FALSE.equals(CommonUtils.isEmpty(timeUnits)) && norm != null && initialDate != null) {
			return timeUnits.plusInterval(initialDate, norm.intValue());
		} else return initialDate;
	}

	/**
	 * Create buttons record the current group value as both the old and the new group. Update
	 * copies the client's id, date, displayname and description onto the configured fields. It
	 * also moves the record to group_sysname_new, unless the group field is a workflow step name
	 * or id (compared ignoring case). Other button ids leave the map unchanged.
	 */
	public static void enrichKanbanRequestFields(DisplayDescription displayDescription, int buttonId, Map<String, Object> fields) {
		if (ExternalLogicEngine.CREATE_BUTTON_ID == buttonId || ExternalLogicEngine.CREATE_AND_BACK_BUTTON_ID == buttonId) {
			fields.put("group_sysname_old", fields.get(displayDescription.getDataGroupField()));
			fields.put("group_sysname_new", fields.get(displayDescription.getDataGroupField()));
			enrichDetailsDisplayIdField(displayDescription, fields);
		} else if (ExternalLogicEngine.UPDATE_BUTTON_ID == buttonId) {
			fields.put(displayDescription.getKeyField(), fields.get("id"));
			Boolean isWF = Stream.of(FieldNameConstants.WORKFLOW_STEP_NAME, FieldNameConstants.WORKFLOW_STEP_ID)
					.anyMatch(fieldName -> fieldName.equalsIgnoreCase(displayDescription.getDataGroupField()));
			if (Boolean.FALSE.equals(isWF)) {
				fields.put(displayDescription.getDataGroupField(), fields.get("group_sysname_new"));
			}
			fields.put(displayDescription.getDataDateField(), fields.get("date"));
			fields.put(displayDescription.getDataDisplayNameField(), fields.get("displayname"));
			fields.put(displayDescription.getDataDescriptionField(), fields.get("description"));
			enrichDetailsDisplayIdField(displayDescription, fields);
		}
	}

	/**
	 * When the details display id field is configured and already has a value, that value is kept.
	 * Otherwise the display's default details display id is stored under that field name.
	 */
	private static void enrichDetailsDisplayIdField(DisplayDescription displayDescription, Map<String, Object> fields) {
		if (displayDescription.getDetailsDisplayIdField() != null) {
			if (fields.get(displayDescription.getDetailsDisplayIdField()) != null) {
				fields.put(displayDescription.getDetailsDisplayIdField(), fields.get(displayDescription.getDetailsDisplayIdField()));
			} else {
				fields.put(displayDescription.getDetailsDisplayIdField(), displayDescription.getDetailsDisplayId());
			}
		} else {
			fields.put(displayDescription.getDetailsDisplayIdField(), displayDescription.getDetailsDisplayId());
		}
	}
}
