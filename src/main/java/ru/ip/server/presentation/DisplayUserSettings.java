/*
 * Loads one user's saved settings for a display (grouping, ordering, search values, stored filter
 * and form definition) from a DisplayUserSettings record, and saves them back to that record. The
 * constructor finds the record through getSettingsEntity, and setContents turns its delimited
 * strings and JSON into lists, a map and a QueryFilter. The static setDisplayUserSettings goes the
 * other way: it joins the same values into strings and then inserts or updates the record. Callers
 * are expected to go through getDisplayUserSettings, which reads instances from CacheManager
 * unless the current context asks to skip user settings.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayUserSettings {

	private static final Log log = Log.getLogger(DisplayUserSettings.class.getName());
	public static final String PARAM_LIST_SEP_CHAR = ";";
	public static final String PARAM_VALUE_SEP_CHAR = "=";
	/**
	 * Shared by getSettingsEntity and hasUserSeeings; the named parameters dsid and usrid are
	 * bound at each call.
	 */
	private static final String USER_SETTINGS_QUERY = "displayId=:dsid and userId=:usrid";
	
	public static final String DISPLAY_USER_SETTINGS_ID = "displayUserSettingsId";
	public static final String GROUP_BY_FIELD = "groupByField";
	public static final String ORDER_BY_FIELD = "orderByField";
	public static final String FILTER_QUERY = "filterQuery";
	public static final String BASE_FORM_DEFINITION = "baseFormDefinition";
	public static final String PINNED_COLUMN_DEFINITION = "pinned_column_definition";
	public static final String USER_ID = "userId";
	public static final String DISPLAY_ID = "displayId";
	public static final String IS_FAVORITES = "isFavorites";
	public static final String DISPLAY_NAME = "displayName";
	public static final String SEARCH_FIELD_VALUES = "searchFieldValues";
	/**
	 * A favoritesId equal to this selects the user's ordinary record for the display rather than a
	 * favorites record chosen by its key.
	 */
	public static final int NO_FAVORITES_ID = 0;
	
	private Integer displayUserSettingsId;
	private Integer displayId;
	private Integer userId;
	private Boolean isFavorites;
	private String displayName;
	private String baseFormDefinition;
	private String pinnedColumnDefinition;
	/**
	 * Caches per-instance results of getLocalizedBaseFormDefinition, keyed by localization.
	 */
	private final Map<String, String> localizedBaseFormDefinitionMap = new HashMap<>();
	private List<String> orderByFields;
	private List<String> groupByFields;
	private List<String> displayFields;
	/**
	 * Starts as an empty map, so getParamValue returns null when no record was loaded.
	 */
	private Map<String, Object> searchFieldValues = new HashMap<>();
	private String filterJson;
	private QueryFilter filter;
	
	public DisplayUserSettings(Integer displayId, Integer userId, Integer favoritesId) {
		// With a null id, every field stays unset and isEmpty returns true; the same happens when
		// no matching record is found.
		if(displayId == null || userId == null) {
			return;
		}
		EntityDTO userSettingsDTO = getSettingsEntity(displayId, userId, favoritesId);
		if(! CommonUtils.isEmpty(userSettingsDTO)) {
			setContents(userSettingsDTO);
		}
	}
	
	private void setContents(EntityDTO userSettingsDTO) {
		this.displayUserSettingsId = userSettingsDTO.getKeyValue();
		this.displayId = userSettingsDTO.getAsInteger(DISPLAY_ID);
		this.userId = userSettingsDTO.getAsInteger(USER_ID);
		this.isFavorites = userSettingsDTO.getAsBooleanNullSub(IS_FAVORITES, false);
		this.displayName = userSettingsDTO.getAsString(DISPLAY_NAME);
		this.baseFormDefinition = userSettingsDTO.getAsString(BASE_FORM_DEFINITION);
		this.pinnedColumnDefinition = userSettingsDTO.getAsString(PINNED_COLUMN_DEFINITION);
		// Stored lists are single strings joined with ";", so "name;date" becomes two entries.
		this.orderByFields = CommonUtils.split(userSettingsDTO.getAsString(ORDER_BY_FIELD), PARAM_LIST_SEP_CHAR);
		this.groupByFields = CommonUtils.split(userSettingsDTO.getAsString(GROUP_BY_FIELD), PARAM_LIST_SEP_CHAR);
		this.filterJson = userSettingsDTO.getAsString(FILTER_QUERY);
		// The filter is parsed only when JSON was stored; otherwise getQueryFilter returns null.
		if(this.filterJson != null) {
			this.filter = JSONUtils.json2ClassInstance(this.filterJson, QueryFilter.class);
		}
		
		// A definition that fails to parse is logged and leaves displayFields null, while the
		// remaining fields still load.
		try {
			ListForm lf = new ListForm(this.baseFormDefinition);
			this.displayFields = Collections.unmodifiableList(lf.takeVisibleColumnNames());
		}catch(Exception e) {
			ExceptionUtils.printStackTrace(e);
			log.warn("Failed to parse baseFormDefinition, displayUserSettingsId=" + this.displayUserSettingsId + ": " +
					 ExceptionUtils.getCauseMessage(e));
		}
		this.searchFieldValues = searchFieldString2Map(userSettingsDTO.getAsString(SEARCH_FIELD_VALUES));
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public List<String> getOrderByFields() {
		return orderByFields;
	}

	public List<String> getGroupByFields() {
		return groupByFields;
	}
	
	public Integer getDisplayUserSettingsId() {
		return displayUserSettingsId;
	}

	public Integer getDisplayId() {
		return displayId;
	}

	public String getBaseFormDefinition() {
		return baseFormDefinition;
	}
	public String getPinnedColumnDefinition() {
		return pinnedColumnDefinition;
	}

	/**
	 * Needs both displayId and baseFormDefinition; the first call for a localization builds the
	 * result from the display's short name and view type, and later calls reuse the cached string.
	 */
	public Optional<String> getLocalizedBaseFormDefinition(String localization) {
		if(Objects.isNull(displayId) || Objects.isNull(baseFormDefinition)) {
			return Optional.empty();
		}
		DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(displayId);
		if(localizedBaseFormDefinitionMap.containsKey(localization)) {
			return Optional.of(localizedBaseFormDefinitionMap.get(localization));
		}else{
			String localizedDefinition = DisplayUtils.localizedBaseFormDefinition(localization, dd.getShortName(), dd.getViewType(), baseFormDefinition);
			localizedBaseFormDefinitionMap.put(localization, localizedDefinition);
			return  Optional.of(localizedDefinition);
		}
	}

	public Map<String, Object> getSearchFieldValues() {
		return searchFieldValues;
	}
	
	public Object getParamValue(String paramFieldName) {
		// Keys are stored in system case by searchFieldString2Map, so the name is converted the
		// same way before lookup.
		return searchFieldValues.get(CommonUtils.toSystemCase(paramFieldName));
	}

	public Boolean isEmpty() {
		return displayId == null || userId == null;
	}
	
	public static void setDisplayUserSettings(Integer displayId, Map<String, Object> searchFieldValueMap, 
			Map<String, Object> filterFieldMap,	String formDefinition, List<String> groupByFields, List<String> orderByFields, 
			Boolean isFavorites, Integer favoritesId, String displayName, String pinnedColumnDefinition)
			throws JsonProcessingException {
		EntityDTO displayUserSettings = null;
		// A new favorite (isFavorites true, favoritesId 0) skips the lookup and always inserts a
		// fresh record; in every other case the matching record is fetched and updated if it
		// exists.
		if(!isFavorites || favoritesId != NO_FAVORITES_ID) {
			displayUserSettings = getSettingsEntity(displayId, ContextUtils.getCurrentUserId(), favoritesId);
		}
		DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
		String filterQuery = null;
		// Search values are serialized before the branch so insert and update store the same
		// string.
		String searchFieldValues = searchFieldValuesToString(searchFieldValueMap);
		// The filter JSON is built only when filter fields are given; otherwise the stored
		// filterQuery is set to null, clearing any earlier filter.
		if (!CommonUtils.isEmpty(filterFieldMap)) {
			EntityDescription eDescription = CacheManager.getInstance()
					.getEntityDescription(dDescription.getEntityTypeId());
			QueryFilter fq = JsonFilterBuilder.getFilter(eDescription, filterFieldMap);
			if (fq != null) {
				filterQuery = fq.toJson();
			}
		}
		if(CommonUtils.isEmpty(displayUserSettings)) {
			displayUserSettings = new EntityDTO(DisplayUserSettings.class.getSimpleName());
			displayUserSettings.set(DISPLAY_ID, displayId);
			displayUserSettings.set(USER_ID, ContextUtils.getCurrentUserId());
			displayUserSettings.set(IS_FAVORITES, isFavorites);
			displayUserSettings.set(DISPLAY_NAME, displayName);
			displayUserSettings.set(GROUP_BY_FIELD, CommonUtils.join(groupByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(ORDER_BY_FIELD, CommonUtils.join(orderByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(SEARCH_FIELD_VALUES, searchFieldValues);
			displayUserSettings.set(FILTER_QUERY, filterQuery);
			displayUserSettings.set(BASE_FORM_DEFINITION, formDefinition);
			displayUserSettings.set(PINNED_COLUMN_DEFINITION, pinnedColumnDefinition);
			displayUserSettings.doInsert();
		}else{
			displayUserSettings.set(DISPLAY_NAME, displayName);
			displayUserSettings.set(GROUP_BY_FIELD, CommonUtils.join(groupByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(ORDER_BY_FIELD, CommonUtils.join(orderByFields, PARAM_LIST_SEP_CHAR));
			displayUserSettings.set(SEARCH_FIELD_VALUES, searchFieldValues);
			displayUserSettings.set(FILTER_QUERY, filterQuery);
			displayUserSettings.set(BASE_FORM_DEFINITION, formDefinition);
			displayUserSettings.set(PINNED_COLUMN_DEFINITION, pinnedColumnDefinition);
			displayUserSettings.doUpdate();
		}
	}
	
	/**
	 * Reports whether the DisplayUserSettings entity metadata has an isFavorites field.
	 */
	public static Boolean hasFavoritesMetadata() {
		return CacheManager.getInstance().getEntityDescription(DisplayUserSettings.class.getSimpleName()).hasField(IS_FAVORITES); 
	}

	private static EntityDTO getSettingsEntity(Integer displayId, Integer userId, Integer favoritesId) {
		// With favoritesId 0, the record is found by display and user; when the entity has an
		// isFavorites field, favorites rows (isFavorites = 1) are left out so only the ordinary
		// record matches. Any other favoritesId is read directly as the record key.
		if(favoritesId == NO_FAVORITES_ID) {
			String whereQuery = USER_SETTINGS_QUERY;
			if(hasFavoritesMetadata()) {
				whereQuery = whereQuery + " and coalesce(isFavorites, 0) <> 1";
			}
			return QueryUtils.select().from(DisplayUserSettings.class.getSimpleName())
					.where(whereQuery)
					.bind("dsid", displayId)
					.bind("usrid", userId)
					.getRecord();
		}else {
			return QueryUtils.getRecordById(DisplayUserSettings.class.getSimpleName(), favoritesId);
		}
	}
	
	/**
	 * Builds "key=value" pairs joined with ";", so {status=open} becomes "status=open"; pair order
	 * follows the map's iteration order.
	 */
	private static String searchFieldValuesToString(Map<String, Object> paramValues) {
		List<String> valueMapList = new ArrayList<>();
		for(Map.Entry<String, Object> sfe : paramValues.entrySet()) {
			valueMapList.add(sfe.getKey() + PARAM_VALUE_SEP_CHAR + CastUtils.getStringValue(sfe.getValue()));
		}
		return StringUtils.join(valueMapList, PARAM_LIST_SEP_CHAR);
	}
	
	/**
	 * Reverses searchFieldValuesToString: "status=open; year=2024" gives {status: "open", year:
	 * "2024"} with keys in system case and values kept as strings.
	 */
	private static Map<String, Object> searchFieldString2Map(String paramValuesStr) {
		Map<String, Object> searchFieldValues = new HashMap<>();
		if(! CommonUtils.isEmpty(paramValuesStr)) {
			String[] paramPairList = paramValuesStr.split(PARAM_LIST_SEP_CHAR);
			for(String param: paramPairList) {
				param = CommonUtils.trim(param);
				// Pieces without "=" are dropped silently.
				if(param.contains(PARAM_VALUE_SEP_CHAR)) {
					String[] paramPair = param.split(PARAM_VALUE_SEP_CHAR);
					// A value that itself contains "=" splits into more than two parts, and "a="
					// splits into just one because String.split drops trailing empty strings; both
					// are logged and skipped.
					if(CommonUtils.size(paramPair) == 2) {
						String fieldName = CommonUtils.trim(paramPair[0]);
						String paramValue = paramPair[1];
						searchFieldValues.put(CommonUtils.toSystemCase(fieldName), paramValue);
					}else {
						log.warn("Skip search field: " + param);
					}
				}
				
			}
		}
		return searchFieldValues;
	}

	@Override
	public String toString() {
		return "DisplayUserSettings [displayUserSettingsId=" + displayUserSettingsId + ", displayId=" + displayId
				+ ", userId=" + userId + ", isFavorites=" + isFavorites + ", displayName=" + displayName
				+ ", baseFormDefinition=" + baseFormDefinition + ", orderByFields=" + orderByFields
				+ ", groupByFields=" + groupByFields + ", searchFieldValues="
				+ searchFieldValues + "]";
	}
	
	public static Optional<DisplayUserSettings> getDisplayUserSettings(Integer displayId){
		return getDisplayUserSettings(displayId, NO_FAVORITES_ID);
	}
	
	/**
	 * The cache is keyed by display, current user and favoritesId; when the context flag is set,
	 * no settings are applied.
	 */
	public static Optional<DisplayUserSettings> getDisplayUserSettings(Integer displayId, Integer favoritesId){
		if(ContextUtils.getSkipDisplayUserSettings()) {
			return Optional.empty();
		}else {
			return Optional.of(CacheManager.getInstance().getDisplayUserSettings(displayId, ContextUtils.getCurrentUserId(), favoritesId));
		}
	}
	
	/**
	 * Checks for any record of this display and user, favorites records included.
	 */
	public static boolean hasUserSeeings(Integer displayId, Integer userId) {
		return QueryUtils.select().from(DisplayUserSettings.class.getSimpleName())
				.where(USER_SETTINGS_QUERY)
				.bind("dsid", displayId)
				.bind("usrid", userId)
				.isExist();
	}

	public static boolean isSupportedViewType(ViewType viewType) {
		return ViewType.isListType(viewType) || ViewType.GANTT.equals(viewType);
	}

	public String getQueryFilterJson() {
		return filterJson;
	}
	
	public QueryFilter getQueryFilter() {
		return filter;
	}

	public List<String> getDisplayFields() {
		return displayFields;
	}

}
