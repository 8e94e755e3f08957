/*
 * Loads a link between a parent display and a dependent display, either from a stored record
 * looked up by id or from a given EntityDTO. It resolves the dependent display's name and view
 * type through CacheManager. It then queries that relation's active field-mapping entries and
 * active conditions. getDependQueryByEntryList joins the entries' SQL fragments so that a parent
 * record can filter the dependent display. toMap gives a snake_case view that nests the entries
 * and conditions.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Fields marked JsonIgnore are left out when Jackson serializes this object.
 */
public class DisplayRelation {

	@JsonIgnore
	private Integer displayRelationId;
	private Integer parentDisplayId;
	private Integer parentFieldFormatId;
	private Integer dependDisplayId;
	private String relatedDisplayName;
	private ViewType dependDisplayType;
	private String parentField;
	private Boolean isExpandableListItems;
	private String displayRatio;
	
	@JsonIgnore
	private Boolean isActive;
	@JsonIgnore
	private String shortName;
	@JsonIgnore
	private String displayName;
	@JsonIgnore
	private Integer workspaceId;
	
	/**
	 * Both lists start out empty and are filled only by setContents. The getters return these same
	 * list instances.
	 */
	private List<DisplayRelationEntry> fieldsMapping = new ArrayList<>();
	private List<DisplayRelationCondition> displayRelationConditions = new ArrayList<>();
	
	private static Log log = Log.getLogger(DisplayRelation.class);
	
	/**
	 * Reads the row by id from DisplayRelation; a record that CommonUtils.isEmpty reports as empty
	 * makes setContents throw.
	 */
	public DisplayRelation(Integer displaySettingsRelationId) {
		setContents(QueryUtils.getRecordById("DisplayRelation", displaySettingsRelationId));
	}

	public DisplayRelation(EntityDTO dsrDTO) {
		setContents(dsrDTO);
	}
	
	private void setContents(EntityDTO record) {
		// This check runs before any cache lookup or query, so an empty record fails without other
		// side effects.
		if (CommonUtils.isEmpty(record))
			throw new ServerException("DisplaySettingsRelation EntityDTO is NULL");
		
		displayRelationId = record.getKeyValue();
		parentDisplayId = record.getAsInteger("parentDisplaySettingsId");
		parentFieldFormatId = record.getAsInteger("parentFieldFormatId");
		dependDisplayId = record.getAsInteger("dependDisplaySettingsId");
		// This lookup and the view-type lookup below both use dependDisplayId, so that field must
		// be read first.
		relatedDisplayName = CacheManager.getInstance().getDisplayDescriptionByIdOrName(dependDisplayId).getViewName();
		parentField = CommonUtils.toSystemCase(record.getAsString("parentField"));
		isExpandableListItems = record.getAsBooleanNullSub("isExpandableListItems", false);
		isActive = record.isActive();
		shortName = record.getAsString("shortName");
		displayName = record.getAsString("displayName");
		workspaceId = record.getAsInteger("workspaceId");
		displayRatio = record.getAsString("displayRatio");
		
		dependDisplayType = CacheManager.getInstance().getDisplayDescription(dependDisplayId).getViewType();
		
		// Only active entries whose displaySettingsRelationId matches this relation's key are
		// loaded. Unlike the condition query below, a failure here is not caught.
		List<EntityDTO> entryList = QueryUtils.select().from("DisplayRelationEntry")
			.where("isActive=1 and displaySettingsRelationId=:dsrelid")
			.bind("dsrelid", displayRelationId).getRecordList();
		for (EntityDTO entry:entryList) {
			DisplayRelationEntry rEntry = new DisplayRelationEntry(entry);
			fieldsMapping.add(rEntry);
		}

		// A failed condition query is logged with its cause and no conditions are loaded. An
		// exception thrown by a DisplayRelationCondition constructor is passed to the caller.
		List<EntityDTO> conditionList = new ArrayList<>();
		try {
			conditionList = QueryUtils.select()
					.from("sys_displayrelation_condition")
					.where("isActive=1 and displaySettingsRelationId=:dsrelid")
					.bind("dsrelid", displayRelationId)
					.getRecordList();
		} catch (Exception e) {
			log.warn("Отсутствует таблица sys_displayrelation_condition: " + e.getMessage());
		}
		for (EntityDTO mappingConditionDTO : conditionList) {
			displayRelationConditions.add(new DisplayRelationCondition(mappingConditionDTO));
		}
	}
	
	public Integer getDisplayRelationId() {
		return displayRelationId;
	}
	
	public Integer getParentDisplayId() {
		return parentDisplayId;
	}

	public Integer getDependDisplayId() {
		return dependDisplayId;
	}

	public String getRelatedDisplayName() {
		return relatedDisplayName;
	}

	public ViewType getDependDisplayType() {
		return dependDisplayType;
	}

	public String getParentField() {
		return parentField;
	}

	public Boolean getIsExpandableListItems() {
		return isExpandableListItems;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public String getShortName() {
		return shortName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public Integer getWorkspaceId() {
		return workspaceId;
	}
	
	public String getDisplayRatio() {
		return displayRatio;
	}

	public Integer getParentFieldFormatId() {
		return parentFieldFormatId;
	}
	
	/**
	 * Entries and conditions appear in load order, each as its own toMap result. displayRatio,
	 * isExpandableListItems and the ignored fields are not included.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<>();

		map.put("parent_display_settings_id", parentDisplayId);
		map.put("parent_field", parentField);
		map.put("depend_display_settings_id", dependDisplayId);
		map.put("depend_display_settings_type", dependDisplayType.getName());
		List<Map<String, Object>> fieldMappingList = new ArrayList<>();
		for (DisplayRelationEntry dsre : fieldsMapping){
			fieldMappingList.add(dsre.toMap());
		}
		map.put("fields_mapping", fieldMappingList);
		List<Map<String, Object>> mappingConditions = new ArrayList<>();
		for (DisplayRelationCondition displayRelationCondition : displayRelationConditions){
			mappingConditions.add(displayRelationCondition.toMap());
		}
		map.put("mapping_conditions", mappingConditions);
		return map;
	}

	public List<DisplayRelationEntry> getFieldsMapping() {
		return fieldsMapping;
	}

	public List<DisplayRelationCondition> getMappingConditions() {
		return displayRelationConditions;
	}

	@JsonIgnore
	public List<String> getParentFields() {
		// The names follow the order of fieldsMapping. JsonIgnore keeps this derived list out of
		// serialization.
		return fieldsMapping.stream()
				.map(DisplayRelationEntry::getParentFieldName)
				.collect(Collectors.toList());
	}

	/**
	 * Each entry adds one equality fragment built from the parent record, and the fragments are
	 * joined as "frag1 and frag2". With no entries the result is an empty string.
	 */
	public String getDependQueryByEntryList(EntityDTO parentEntityDTO) {
		List<String> queryParts = new ArrayList<>();
		for (DisplayRelationEntry e:fieldsMapping) {
			queryParts.add(e.getDependQueryPart(parentEntityDTO));
		}
		return StringUtils.join(queryParts, " and ");
	}
	
	@Override
	public String toString() {
		// The mapping entries are listed one per line.
		return "DisplaySettingsRelation [Id=" + displayRelationId
				+ ", parentDisplayId=" + parentDisplayId + ", dependDisplayId="
				+ dependDisplayId + ", parentField=" + parentField
				+ ", isActive=" + isActive + ", shortName=" + shortName
				+ ", displayName=" + displayName + ", workspaceId="
				+ workspaceId + ", entryMap=" + CommonUtils.join(fieldsMapping, "\n") + "]";
	}

}
