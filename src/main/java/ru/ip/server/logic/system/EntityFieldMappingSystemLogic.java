/*
 * Hooks that run before saves of field-mapping records, which link a field of a source entity type
 * to a field of a destination entity type. beforeSave defaults the onInit and onUpdate flags and
 * checks that both entity types exist. It also requires that they share a workspace unless either
 * one is the system workspace, then stamps the destination's workspace on the mapping. Insert then
 * compiles the mapping calculation as a script; update runs beforeSave and then the whole insert
 * path.
 */
package ru.ip.server.logic.system;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "entityfieldmapping")
public class EntityFieldMappingSystemLogic implements SystemLogicInterface {

	public static final String SOURCE_ENTITY_TYPE_ID = "sourceEntityTypeId";

	public static final String DESTINATION_ENTITY_TYPE_ID = "destinationEntityTypeId";

	public static final String SOURCE_FIELD_NAME = "sourceFieldName";

	public static final String DESTINATION_FIELD_NAME = "destinationFieldName";

	public static final String ON_INIT_FIELD = "onInit";

	public static final String ON_UPDATE_FIELD = "onUpdate";

	public static final String MAPPING_CALCULATION_FIELD = "mappingCalculation";

	@Override
	public void beforeInsert(EntityDTO fieldMappingDTO) {
		beforeSave(fieldMappingDTO);
		validateJavaCodeFields(fieldMappingDTO);
	}

	@Override
	public void afterInsert(EntityDTO fieldMappingDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO fieldMappingDTO, EntityDTO oldRecord) {
		beforeSave(fieldMappingDTO);
		beforeInsert(fieldMappingDTO);
	}

	@Override
	public void afterUpdate(EntityDTO fieldMappingDTO, EntityDTO oldRecord) {
	}

	private void validateJavaCodeFields(EntityDTO fieldMappingDTO) {
		// The calculation is compiled with the parameters destination and source, so a script must
		// refer to the records by those names.
		JavaCodeValidator.builtClassAndValidateScript(fieldMappingDTO, MAPPING_CALCULATION_FIELD,
				null, null, "EntityDTO destination, EntityDTO source");
	}

	private void beforeSave(EntityDTO fieldMappingDTO) {
		// setIfEmpty fills only missing values, so an explicit false for onInit or true for
		// onUpdate is kept.
		fieldMappingDTO.setIfEmpty(ON_INIT_FIELD, true);
		fieldMappingDTO.setIfEmpty(ON_UPDATE_FIELD, false);
		// A missing source or destination type stops the save with a localized not-found error
		// carrying the id that failed.
		EntityDTO srcEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE,
				fieldMappingDTO.getAsInteger(SOURCE_ENTITY_TYPE_ID));
		if (CommonUtils.isEmpty(srcEntityType)) {
			throw new LocalizedValidationException("EntityType.not_found_by_id", fieldMappingDTO.getAsInteger(SOURCE_ENTITY_TYPE_ID));
		}
		EntityDTO dstEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE,
				fieldMappingDTO.getAsInteger(DESTINATION_ENTITY_TYPE_ID));
		if (CommonUtils.isEmpty(dstEntityType)) {
			throw new LocalizedValidationException("EntityType.not_found_by_id", fieldMappingDTO.getAsInteger(DESTINATION_ENTITY_TYPE_ID));
		}

		Integer srcWorkspaceId = srcEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		Integer dstWorkspaceId = dstEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		// Example: source in workspace 5 and destination in 7, with neither being the system
		// workspace, is rejected. A source in the system workspace with a destination in 7 is
		// allowed, and the mapping gets workspace 7.
		if (!CommonUtils.isSame(srcWorkspaceId, dstWorkspaceId)
				&& !CommonUtils.isSame(srcWorkspaceId, Constants.SYSTEM_WORKSPACE_ID)
				&& !CommonUtils.isSame(dstWorkspaceId, Constants.SYSTEM_WORKSPACE_ID)) {
			throw new LocalizedValidationException("EntityFieldMappingSystemLogic.beforeSave.workspace_mismatch");
		}
		// The mapping always takes the destination's workspace, even when the source sits in a
		// different one.
		fieldMappingDTO.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
	}

}
