/*
 * Copies field values from a source entity to a destination entity of another type, using the
 * active mapping rows loaded once for that pair of entity type ids. Each row becomes a
 * FieldMapping that holds a script. processInitializationMapping runs the rows flagged onInit, and
 * processUpdateMapping runs the rows flagged onUpdate. Each script is evaluated by JavaInterpreter
 * with the two entities bound under the names "source" and "destination".
 */
package ru.ip.server.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldMapping {

	private static final Log log = Log.getLogger(EntityFieldMapping.class.getName());

	/**
	 * These strings are both the variable names the scripts see and the prefixes used in the
	 * generated default script.
	 */
	public static final String SOURCE = "source";
	public static final String DESTINATION = "destination";
	
	private final Integer sourceEntityTypeId;
	private final Integer destinationEntityTypeId;

	private final List<FieldMapping> fieldMappingList;

	public EntityFieldMapping(Integer sourceEntityTypeId, Integer destinationEntityTypeId) {

		this.sourceEntityTypeId = sourceEntityTypeId;
		this.destinationEntityTypeId = destinationEntityTypeId;

		this.fieldMappingList = new ArrayList<FieldMapping>();
		
		// Only rows with isActive=1 are loaded, and only at construction, so mapping rows changed
		// later need a new instance to take effect.
		List<EntityDTO> fieldMapList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELDMAPPING).where("sourceEntityTypeId=" + this.sourceEntityTypeId + " and destinationEntityTypeId="
				+ this.destinationEntityTypeId + " and isActive=1").getRecordList();

		for (EntityDTO fieldMap : fieldMapList) {
			fieldMappingList.add(new FieldMapping(fieldMap));
		}
	}

	public void processInitializationMapping(EntityDTO source, EntityDTO destination) {
		processMapping(
				fieldMappingList.stream().filter(FieldMapping::getOnInit).collect(Collectors.toList()), 
				source, destination, false);
	}

	/**
	 * Unlike initialization, an update warns when nothing meaningful is mapped.
	 */
	public void processUpdateMapping(EntityDTO source, EntityDTO destination) {
		processMapping(
				fieldMappingList.stream().filter(FieldMapping::getOnUpdate).collect(Collectors.toList()), 
				source, destination, true);
	}

	private void processMapping(List<FieldMapping> mappingList, EntityDTO source, EntityDTO destination, boolean warnEmptyMappingScript) {
		// The warning fires when the list is empty or holds a single row with no script of its
		// own, so only its default one-field copy would run; a single row that has its own script
		// does not warn.
		if(warnEmptyMappingScript && (
				CommonUtils.isEmpty(mappingList) || (
						mappingList.size() == 1 && 
						mappingList.get(0).isEmptyMappingScript())
				)
				) {
			String message =  "Изменения могут быть потеряны, т.к. для таблиц " + sourceEntityTypeId + " и " + destinationEntityTypeId + " не задано соответствие полей";
			ContextUtils.addMessage(message, MessageType.WARNING);
			log.warn(message);
		}

		for (FieldMapping fieldMap : mappingList) {
			// Each script gets its own ServerDTO but the same source and destination objects, so a
			// later script sees values an earlier one set on destination.
			ServerDTO serverDTO = new ServerDTO();
			serverDTO.set(SOURCE, source);
			serverDTO.set(DESTINATION, destination);
			JavaInterpreter.evalBase(fieldMap.getMappingScript(), serverDTO);
		}
	}

	static class FieldMapping {

		private Integer mappingId;
		private String sourceFieldName;
		private String destinationFieldName;
		private String mappingScript;
		private Boolean onInit;
		private Boolean onUpdate;

		FieldMapping(EntityDTO fieldMap) {
			setData(fieldMap);
		}

		private void setData(EntityDTO fieldMap) {
			this.mappingId = fieldMap.getId();
			this.sourceFieldName = fieldMap.getAsString("sourceFieldName");
			this.destinationFieldName = fieldMap.getAsString("destinationFieldName");
			this.mappingScript = fieldMap.getAsString("mappingCalculation");
			// Missing flags default to onInit true and onUpdate false, so an unflagged row takes
			// part only in initialization.
			this.onInit = fieldMap.getAsBooleanNullSub("onInit", true);
			this.onUpdate = fieldMap.getAsBooleanNullSub("onUpdate", false);
		}

		public Integer getMappingId() {
			return mappingId;
		}

		public String getSourceFieldName() {
			return sourceFieldName;
		}

		public String getDestinationFieldName() {
			return destinationFieldName;
		}

		/**
		 * An empty mappingCalculation falls back to a generated plain copy of one field.
		 */
		public String getMappingScript() {
			if (isEmptyMappingScript()) {
				return buildDefaultMappingScript();
			}

			return mappingScript;
		}

		public boolean isEmptyMappingScript() {
			return CommonUtils.isEmpty(mappingScript);
		}

		public Boolean getOnInit() {
			return onInit;
		}

		public Boolean getOnUpdate() {
			return onUpdate;
		}

		/**
		 * For sourceFieldName "name" and destinationFieldName "title" this yields
		 * destination.set("title", source.get("name"));
		 */
		private String buildDefaultMappingScript() {
			return new StringBuilder().append(DESTINATION + ".set(\"").append(destinationFieldName).append("\", ").append(SOURCE).append(".get(\"")
					.append(sourceFieldName).append("\"));").toString();
		}

		@Override
		public String toString() {
			return "FieldMapping [sourceFieldName=" + sourceFieldName + ", destinationFieldName=" + destinationFieldName + ", mappingScript=" + mappingScript + "]";
		}

	}

	@Override
	public String toString() {
		return "EntityFieldMapping [sourceEntityTypeId=" + sourceEntityTypeId + ", destinationEntityTypeId=" + destinationEntityTypeId + ", fieldMappingList=" + fieldMappingList + "]";
	}

}
