/*
 * Holds one access-map row for an entity type as final values. It records whom the row targets (a
 * group, a user, or a calculated group or user), which of select, create, update, delete and
 * cancel it grants, an optional condition per action, and how a calculated target is found. The
 * constructor reads every value from a DTO once, and EntityAccess reads them through the getters
 * when deciding access.
 */
package ru.ip.server.access;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeNormalizationUtils;
import ru.ip.server.utils.CommonUtils;

public class EntityAccessEntry {
	
	/**
	 * Id of the source row, used in log messages and in getAccessSettingsInfo.
	 */
	private final Integer accessMapId;
	private final Integer entityTypeId;
	private final Integer workspaceId;
	/**
	 * Parsed from the DTO's "entityName" value; it decides whether the target is matched by group,
	 * by user or by calculation.
	 */
	private final AccessObjectType accessObjectType;
	/**
	 * Target id and short name; EntityAccess matches a user target on either one.
	 */
	private final Integer accessEntityId;
	private final String accessEntitySn;
	private final String accessCalculation;
	private final Boolean canSelect;
	private final Boolean canCreate;
	private final Boolean canUpdate;
	private final Boolean canDelete;
	private final Boolean canCancel;
	/**
	 * Per-action conditions, where null or empty means the flag alone decides. The select
	 * condition becomes SQL in the restriction query, while the others are evaluated by the
	 * interpreter.
	 */
	private final String canSelectCondition;
	private final String canCreateCondition;
	private final String canUpdateCondition;
	private final String canDeleteCondition;
	private final String canCancelCondition;
	/**
	 * How a calculated target is computed: by code or by a field of the record.
	 */
	private final AccessCalculationType calculationType;
	private final String fieldName;
	private final String fieldNameReferenceTableName;

	public EntityAccessEntry(EntityDTO accessMapDTO) {
		this.accessMapId = accessMapDTO.getId();
		this.entityTypeId = accessMapDTO.getAsInteger("entityTypeId");
		this.workspaceId = accessMapDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		this.accessObjectType = AccessObjectType.fromString(accessMapDTO.getAsString("entityName"));
		this.accessEntityId = accessMapDTO.getAsInteger("entityId");
		this.accessEntitySn = accessMapDTO.getAsString("entitySN");
		// The calculation text is normalized once here, before any evaluation.
		this.accessCalculation = CodeNormalizationUtils.normalizeAccessCalculation(accessMapDTO.getAsString("accessCalculation"));
		// A missing flag becomes false, so an entry grants only the actions it names.
		this.canSelect = accessMapDTO.getAsBooleanNullSub("canSelect", false);
		this.canCreate = accessMapDTO.getAsBooleanNullSub("canCreate", false);
		this.canUpdate = accessMapDTO.getAsBooleanNullSub("canUpdate", false);
		this.canDelete = accessMapDTO.getAsBooleanNullSub("canDelete", false);
		this.canCancel = accessMapDTO.getAsBooleanNullSub("canCancel", false);
		this.canSelectCondition = accessMapDTO.getAsString("canSelectCondition");
		this.canCreateCondition = accessMapDTO.getAsString("canCreateCondition");
		this.canUpdateCondition = accessMapDTO.getAsString("canUpdateCondition");
		this.canDeleteCondition = accessMapDTO.getAsString("canDeleteCondition");
		this.canCancelCondition = accessMapDTO.getAsString("canCancelCondition");
		// A type that parses to nothing falls back to CODE.
		this.calculationType = CommonUtils.emptySub(AccessCalculationType.fromString(accessMapDTO.getAsString("calculationType")), AccessCalculationType.CODE);
		this.fieldName = accessMapDTO.getAsString("fieldName");
		// Needs accessObjectType already assigned, because the fallback reads it. When
		// AccessCalculationUtils finds no reference table for the field, group targets get
		// "AccessGroup" and all others get "USER"; for example, a CALCULATED_ACCESS_GROUP entry
		// whose field has no reference table gets "AccessGroup".
		this.fieldNameReferenceTableName = Optional.ofNullable(AccessCalculationUtils.getFieldNameReferenceTableName(this.entityTypeId, this.fieldName)).orElse(getDefaultReferenceTableName());
	}

	private String getDefaultReferenceTableName() {
		return Arrays.asList(AccessObjectType.ACCESS_GROUP, AccessObjectType.CALCULATED_ACCESS_GROUP).contains(this.accessObjectType) ? "AccessGroup" : "USER";
	}
	
	public Integer getAccessMapId() {
		return accessMapId;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public Integer getWorkspaceId() {
		return workspaceId;
	}

	public AccessObjectType getAccessObjectType() {
		return accessObjectType;
	}

	public Integer getAccessEntityId() {
		return accessEntityId;
	}

	public String getAccessEntitySn() {
		return accessEntitySn;
	}

	public String getAccessCalculation() {
		return accessCalculation;
	}

	public Boolean getCanSelect() {
		return canSelect;
	}

	public Boolean getCanCreate() {
		return canCreate;
	}

	public Boolean getCanUpdate() {
		return canUpdate;
	}

	public Boolean getCanDelete() {
		return canDelete;
	}

	public Boolean getCanCancel() {
		return canCancel;
	}

	public String getCanSelectCondition() {
		return canSelectCondition;
	}

	public String getCanCreateCondition() {
		return canCreateCondition;
	}

	public String getCanUpdateCondition() {
		return canUpdateCondition;
	}

	public String getCanDeleteCondition() {
		return canDeleteCondition;
	}

	public String getCanCancelCondition() {
		return canCancelCondition;
	}
	
	public AccessCalculationType getCalculationType() {
		return calculationType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldNameReferenceTableName() {
		return fieldNameReferenceTableName;
	}

	/**
	 * Label naming the source row, passed along with every AccessCalculationUtils call.
	 */
	public String getAccessSettingsInfo() {
		return "EntityAccessMap#"+this.accessMapId;
	}
}
