/*
 * Builds requests for an external text search service and returns its results to callers.
 * searchFromEntity loads one record and sends its display name, description and tag field values,
 * while searchByGroup sends a date range, minimum group size, tab and filters. Before
 * searchByGroup sends the filters, it narrows them to tag fields and resolves their lookup values.
 * getTagsForTable supplies the tag field names to both searches. Each search stores its last
 * result and key in context variables through ContextUtils, so an immediate repeat call with the
 * same arguments is answered once from memory. The indexing methods forward table commands to the
 * same shared service instance.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.search.text.NeuralNetworkSearchService;
import ru.ip.server.search.text.TableIndexResult;
import ru.ip.server.search.text.TextSearchResult;

public class TextSearchUtils {
	private static final Log log = Log.getLogger(TextSearchUtils.class);
	/**
	 * One service instance is shared by every static method and every caller of this class.
	 */
	private static final NeuralNetworkSearchService neuralNetworkSearchService = new NeuralNetworkSearchService();

	public static List<TextSearchResult> searchFromEntity(String tableName, Integer entityId) {
		try {
			// A result stored by the previous call for the same table and id is returned once, and its
			// slot is cleared so the next call searches again. An empty list never counts as a hit.
			String cacheKey = tableName + ":" + entityId;
			Object cacheSearchFromEntityResult = ContextUtils.getEnvironmentVar("__search_from_entity");
			if (cacheSearchFromEntityResult != null && cacheSearchFromEntityResult instanceof List
					&& cacheKey.equals(ContextUtils.getEnvironmentVar("__search_from_entity_key"))) {
				try {
					List<?> list = (List<?>) cacheSearchFromEntityResult;
					// The element check guards the unchecked cast below; a cached list of another
					// element type falls through to a fresh search.
					if (!list.isEmpty() && list.get(0) instanceof TextSearchResult) {
						ContextUtils.addEnvironmentVar("__search_from_entity", null);
						return (List<TextSearchResult>) list;
					}
				} catch (Exception e) {
					log.info("Не удалось привести к типу List<TextSearchResult> сохраненный кэш", e);
				}
			}
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
			List<String> tags = getTagsForTable(tableName);
			// The record is read by its key field with QueryType.DISPLAY; if no record comes back,
			// the dereferences below throw and end up wrapped in the ServerException at the end.
			EntityDTO entityDTO = QueryUtils.select().
					from(eDescription)
					.where(eDescription.getKeyFieldName() + "=:_e_id").bind("_e_id", entityId).getRecord(QueryType.DISPLAY);

			Map<String, Object> requestPayload = new HashMap<>();
			// Both text fields go through CommonUtils.emptySub with an empty-string fallback.
			requestPayload.put("shortDescription", CommonUtils.emptySub(entityDTO.getAsString("displayName"), ""));
			requestPayload.put("description", CommonUtils.emptySub(entityDTO.getAsString("description"), ""));
			requestPayload.put("type", tableName);
			requestPayload.put("entity_id", entityId);

			// One entry per tag field, in the order returned by getTagsForTable, so the service
			// can pair values with tag positions.
			List<String> tagsValues = new ArrayList<>();
			tags.forEach((tagField) -> {
				tagsValues.add(entityDTO.getAsString(tagField));
			});

			requestPayload.put("tags", tagsValues);
			List<TextSearchResult> textSearchResults = neuralNetworkSearchService.searchByEntity(requestPayload);
			// Result and key are stored together so the guard at the top can recognise a repeat of
			// exactly this table and id.
			ContextUtils.addEnvironmentVar("__search_from_entity", textSearchResults);
			ContextUtils.addEnvironmentVar("__search_from_entity_key", cacheKey);
			return textSearchResults;
		} catch (Exception e) {
			// Any failure, from the lookup, the query or the service call, is rethrown as
			// ServerException, unlike searchByGroup, which only logs.
			throw new ServerException("Failed to search in " + tableName + " for " + tableName + "id=" + entityId, e);
		}
	}

	public static List<Map<String, Object>> searchByGroup(String startDate, String endDate, Integer minGroupSize, String entityTab, Map<String, Object> filters) {
		try {
			// The key is built from the caller's filters before recalculation, so repeats are
			// compared on raw input; List equality compares element by element, so an equal but
			// distinct filter map still matches.
			List<Object> cacheKey = Arrays.asList(startDate, endDate, minGroupSize, entityTab, filters);
			Object cacheGroupSearchResult = ContextUtils.getEnvironmentVar("__group_search_result");
			if (cacheGroupSearchResult != null && cacheGroupSearchResult instanceof List
					&& cacheKey.equals(ContextUtils.getEnvironmentVar("__group_search_key"))) {
				try {
					List<?> list = (List<?>) cacheGroupSearchResult;
					if (!list.isEmpty() && list.get(0) instanceof Map) {
						ContextUtils.addEnvironmentVar("__group_search_result", null);
						return (List<Map<String, Object>>) list;
					}
				} catch (Exception e) {
					log.info("Не удалось привести к типу List<GroupSearchResult> сохраненный кэш", e);
				}
			}
			List<String> tags = getTagsForTable(entityTab);
			// Filters are interpreted against the search fields of the display view current in the
			// context, so the same filters can resolve differently under another view.
			String displayName = ContextUtils.getCurrentDisplayViewName();
			log.info("displayName: " + displayName);
			// filters is reassigned here, so if a later step fails, the catch below logs the
			// recalculated map rather than the caller's.
			filters = recalculateSearchFields(displayName, filters, tags);
			Map<String, Object> requestPayload = new HashMap<>();
			requestPayload.put("start_date", startDate);
			requestPayload.put("end_date", endDate);
			requestPayload.put("min_group_size", minGroupSize);
			requestPayload.put("entity_tab", entityTab);
			requestPayload.put("filters", filters);
			List<Map<String, Object>> groupSearchResult = neuralNetworkSearchService.searchByGroup(requestPayload);
			ContextUtils.addEnvironmentVar("__group_search_result", groupSearchResult);
			ContextUtils.addEnvironmentVar("__group_search_key", cacheKey);
			return groupSearchResult;
		} catch (Exception e) {
			// Errors are logged, not thrown; the caller gets an empty list, indistinguishable from
			// an empty result.
			log.info(String.format("Failed to search by groups with parameters {entity_tab: %s, start_date: %s, end_date: %s, min_group_size: %s, filters: %s}", entityTab, startDate, endDate, minGroupSize, filters), e);
		}
		return new ArrayList<>();
	}

	/**
	 * Keeps only filters whose key is a tag field. Keys without a search field in the view pass
	 * through unchanged; for a search field, each value found as a key of the field format's
	 * lookup map is replaced by the mapped value, passed through CommonUtils.toSystemCase when it
	 * is a String. Example: array value [1, 7] with lookup {1 → "Open"} becomes
	 * [toSystemCase("Open"), 7].
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> recalculateSearchFields(String displayName, Map<String, Object> filters, List<String> tags) {
		Map<String, Object> updatedFilters = new HashMap<>();
		DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayName);
		Map<String, SearchField> searchFieldMap = displayDescription.getSearchFieldMap();
		filters.forEach((key, value) -> {
			if (!tags.contains(key)) {
				return;
			}
			if (!searchFieldMap.containsKey(key)) {
				updatedFilters.put(key, value);
				return;
			}
			SearchField searchField = searchFieldMap.get(key);
			FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(searchField.getFieldFormatId());
			Map<Object, Object> lookupMap = (Map<Object, Object>) fieldFormat.getLookupValues(null, null, null, null);
			if (searchField.isArray()) {
				// An array field's value must be a List; any other type throws ClassCastException,
				// which searchByGroup catches.
				List<Object> values = (List<Object>) value;
				List<Object> newValues = new ArrayList<>();
				for (Object val : values) {
					if (lookupMap.containsKey(val)) {
						Object v = lookupMap.get(val) instanceof String ? CommonUtils.toSystemCase((String) lookupMap.get(val)) : lookupMap.get(val);
						newValues.add(v);
					} else {
						newValues.add(val);
					}
				}
				// A single resulting value is sent as a scalar, not as a one-element list.
				if (newValues.size() == 1) {
					updatedFilters.put(key, newValues.get(0));
				} else {
					updatedFilters.put(key, newValues);
				}
			} else {
				if (lookupMap.containsKey(value)) {
					Object v = lookupMap.get(value) instanceof String ? CommonUtils.toSystemCase((String) lookupMap.get(value)) : lookupMap.get(value);
					updatedFilters.put(key, v);
				} else {
					updatedFilters.put(key, value);
				}
			}
		});
		return updatedFilters;
	}

	public static void reindexTable(Integer entityTypeId) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		reindexTable(eDescription.getTableName());
	}

	/**
	 * Sends only the table name under the key tablename; failures become ServerException, as in
	 * stopIndexTable and getIndexingResult.
	 */
	public static void reindexTable(String tableName) {
		try {
			Map<String, Object> requestPayload = new HashMap<>();
			requestPayload.put("tablename", tableName);
			neuralNetworkSearchService.reindexTable(requestPayload);
		} catch (Exception e) {
			throw new ServerException("Failed reindex table with name '" + tableName + "'", e);
		}
	}

	public static void stopIndexTable(String tableName) {
		try {
			Map<String, Object> requestPayload = new HashMap<>();
			requestPayload.put("tablename", tableName);
			neuralNetworkSearchService.stopIndexingTable(requestPayload);
		} catch (Exception e) {
			throw new ServerException("Failed stop indexing table with name '" + tableName + "'", e);
		}
	}

	public static TableIndexResult getIndexingResult(String tableName) {
		try {
			return neuralNetworkSearchService.getIndexResult(tableName);
		} catch (Exception e) {
			throw new ServerException("Failed to get indexing status for table with name '" + tableName + "'", e);
		}
	}

	/**
	 * Reads the sys_entitymlsearch row for the table's entity type, whose tags column holds entity
	 * field ids. Names come back in the order of the entity's field list, not the stored id order;
	 * a missing row gives an empty list, and ids with no matching field are ignored.
	 */
	private static List<String> getTagsForTable(String tableName) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
		EntityDTO entityMlSearchDTO = QueryUtils.select()
				.from("sys_entitymlsearch")
				.where("entitytypeid=:_et_id")
				.bind("_et_id", eDescription.getEntityTypeId())
				.getRecord();
		List<Integer> tagFieldsIds = entityMlSearchDTO == null ? new ArrayList<>() : CommonUtils.emptySub(entityMlSearchDTO.getIntegerArray("tags"), new ArrayList<>());
		List<String> tags = new ArrayList<>();
		eDescription.getFieldList().values().forEach((field) -> {
			if (tagFieldsIds.contains(field.getEntityFieldId()))
				tags.add(field.getFieldName());
		});
		return tags;
	}

}
