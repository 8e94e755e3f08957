/*
 * Validates entity access map records before insert or update, and after each save copies their
 * settings onto the matching access map records of child entity types that inherit from the
 * record's entity type. Validation branches on the access object type held in entityName.
 * Calculated user or group records need either a valid calculation script or an INTEGER lookup
 * field pointing to a user, workspace user or access group table. Plain user or group records must
 * point to an existing object by id or short name, and they end up holding only the short name.
 * The public static helpers look up access maps and resolve access object short names.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessCalculationType;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "entityaccessmap")
public class EntityAccessMapSystemLogic implements SystemLogicInterface {
    /**
     * Format argument is the offending field name; the same message is used for both the type
     * check and the lookup-table check.
     */
    public static final String ACCESS_FIELD_NAME_VALIDATION_MESSAGE = "Field %s must have INTEGER type and references to USER or WORKSPACE_USER table.";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_NAME_FIELD = "entityName";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String ENTITY_SN_FIELD = "entitySN";
    public static final String CAN_SELECT_FIELD = "canSelect";
    public static final String CAN_SELECT_CONDITION_FIELD = "canSelectCondition";
    public static final String CAN_CREATE_FIELD = "canCreate";
    public static final String CAN_CREATE_CONDITION_FIELD = "canCreateCondition";
    public static final String CAN_UPDATE_FIELD = "canUpdate";
    public static final String CAN_UPDATE_CONDITION_FIELD = "canUpdateCondition";
    public static final String CAN_DELETE_FIELD = "canDelete";
    public static final String CAN_DELETE_CONDITION_FIELD = "canDeleteCondition";
    public static final String CAN_CANCEL_FIELD = "canCancel";
    public static final String CAN_CANCEL_CONDITION_FIELD = "canCancelCondition";
    public static final String ACCESS_CALCULATION_FIELD = "accessCalculation";
    public static final String CALCULATION_TYPE_FIELD = "calculationType";
    public static final String FIELD_NAME_FIELD = "fieldName";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateEntityAccessMapSetup(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // No old record exists on insert, so the child lookup in syncWithChildTables matches an
        // empty entitysn and otherwise builds a new child record.
        syncWithChildTables(entityDTO, null, entityDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Updates rerun the insert validation on the new values only; the old record is not
        // consulted.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        syncWithChildTables(entityDTO, oldRecord, entityDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
    }

    private static void validateEntityAccessMapSetup(EntityDTO record) {
        // Only the four user and access-group types are validated; any other access object type
        // passes without checks.
        AccessObjectType accessObjectType = AccessObjectType.fromString(record.getAsString(ENTITY_NAME_FIELD));
        if (accessObjectType.equals(AccessObjectType.CALCULATED_USER)
                || accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP)) {
            AccessCalculationType type = AccessCalculationType.fromString(record.getAsString(CALCULATION_TYPE_FIELD));
            // A missing calculationType is treated as CODE, so a calculated record with no type
            // must still carry a calculation script.
            if (type == null || AccessCalculationType.CODE.equals(type)) {
                validateEntityAccessCalculation(record.getId(), record.getAsString(ACCESS_CALCULATION_FIELD));
            } else if (AccessCalculationType.FIELD.equals(type)) {
                validateEntityAccessFieldName(record);
            }
        } else if (accessObjectType.equals(AccessObjectType.USER) || accessObjectType.equals(AccessObjectType.ACCESS_GROUP)) {
            validateEntityAccessEntity(record, accessObjectType);
        }
    }

    private static void validateEntityAccessFieldName(EntityDTO record) {
        String accessFieldName = record.getAsString(FIELD_NAME_FIELD);
        // Only null is rejected here; an unknown field name fails in
        // getEntityFieldOrThrowException below.
        if (accessFieldName == null) {
            throw new ValidationException("Please provide FieldName for calculationType FIELD");
        }

        CacheManager cacheManager = CacheManager.getInstance();
        // The description is that of the entity type this map controls (entityTypeId), not of the
        // access map table itself.
        EntityDescription entityDescription = cacheManager.getEntityDescription(record.getAsInteger(ENTITY_TYPE_ID_FIELD));
        EntityField accessField = entityDescription.getEntityFieldOrThrowException(accessFieldName);

        if (!SystemDataType.INTEGER.equals(accessField.getSystemDataType())) {
            throw new ValidationException(String.format(ACCESS_FIELD_NAME_VALIDATION_MESSAGE, accessFieldName));
        }

        // Both sides pass through toSystemCase, so table names compare regardless of case.
        // AccessGroup is accepted alongside the two user tables.
        List<String> allowedTableNames = Stream.of("USER", "workspace_user", "AccessGroup")
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList());
        String lookupTableName = accessField.getFieldFormat().getLookupEntity();

        if (!allowedTableNames.contains(CommonUtils.toSystemCase(lookupTableName))) {
            throw new ValidationException(String.format(ACCESS_FIELD_NAME_VALIDATION_MESSAGE, accessFieldName));
        }
    }

    private static void validateEntityAccessCalculation(Integer id, String accessCalculation) {
        // An empty string is rejected as well as null, before the script is compiled.
        if (accessCalculation == null || accessCalculation.isEmpty()) {
            throw (new ValidationException("Please provide calculation"));
        }
        // The script is checked as a void body that receives an EntityDTO parameter named by
        // CodeExecutorConstants.RECORD.
        JavaCodeValidator.validateCalculationScript(id, accessCalculation, "void", "", "EntityDTO " + CodeExecutorConstants.RECORD);
    }

    private static void validateEntityAccessEntity(EntityDTO record, AccessObjectType accessObjectType) {
        // Boolean.TRUE.equals makes a null result from isFieldEmpty count as not empty.
        boolean entitySnIsEmpty = Boolean.TRUE.equals(record.isFieldEmpty(ENTITY_SN_FIELD));
        boolean entityIdIsEmpty = Boolean.TRUE.equals(record.isFieldEmpty(ENTITY_ID_FIELD));
        // Four cases: neither id nor short name set is an error; only id set resolves the short
        // name from the id; a short name set is checked for existence; when both are set the short
        // name wins and the id is ignored.
        if (entityIdIsEmpty && entitySnIsEmpty) {
            throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT, accessObjectType);
        } else if (!entityIdIsEmpty && entitySnIsEmpty) {
            EntityDTO accessObjectRecord = QueryUtils.getRecordById(accessObjectType.getName(),
                    record.getAsInteger(ENTITY_ID_FIELD));
            if (CommonUtils.isEmpty(accessObjectRecord)) {
                throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT_BY_KEY_VALUE,
                        accessObjectType, record.getAsString(ENTITY_ID_FIELD));
            }
            // The short name is read from an existing record, so entitySnIsEmpty stays true and
            // the existence check below is skipped for this case.
            record.set(ENTITY_SN_FIELD, accessObjectRecord.getShortName());
            String message = LocalizationService.getInstance().getLocalizedSystemMessage(
                    LocalizationKeys.RECALCULATED_OBJECT_KEY_MESSAGE,
                    accessObjectType, accessObjectRecord.getKeyValue(), accessObjectRecord.getShortName());
            ContextUtils.addMessage(message, MessageType.INFO);
        }

        // Single quotes in the short name are doubled for the SQL literal, e.g. a'b becomes
        // 'a''b'.
        if (!entitySnIsEmpty && !QueryUtils.isExist(accessObjectType.getName(),
                (FieldNameConstants.SHORT_NAME + " = '" + record.getAsString(ENTITY_SN_FIELD).replace("'", "''") + "'"))) {
            throw new LocalizedValidationException(LocalizationKeys.NO_ENTITY_OBJECT_BY_KEY_VALUE, accessObjectType, record.getAsString(ENTITY_SN_FIELD));
        }
        // Every path that reaches here clears the id, so the stored map identifies its object only
        // by short name.
        record.set(ENTITY_ID_FIELD, null);
    }

    /**
     * Returns true when a map row exists for this entity type, access object type and short name;
     * all three values are bound as parameters.
     */
    public static boolean checkAccessMapExists(Integer entityTypeId, AccessObjectType accessObjectType, String accessObjectShortName) {
        return QueryUtils.select()
                .from(EntityNameConstants.ENTITYACCESSMAP)
                .where("entityTypeId=:_et_id and entityName=:_obj_type and entitySn = :_obj_sn")
                .bind("_et_id", entityTypeId)
                .bind("_obj_type", accessObjectType.getName())
                .bind("_obj_sn", accessObjectShortName)
                .isExist();
    }

    /**
     * Calculated types have no fixed object and yield null. Non-numeric input is taken as a short
     * name and returned as text. Numeric input is looked up by id: e.g. 42 returns the short name
     * of record 42, and a missing record throws ValidationException.
     */
    public static String getAccessObjectShortNameById(AccessObjectType accessObjectType, Object accessObjectIdOrShortName) {
        if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(accessObjectType) || AccessObjectType.CALCULATED_USER.equals(accessObjectType)) {
            return null;
        }
        if (!CastUtils.isNumberContent(accessObjectIdOrShortName)) {
            return CastUtils.getStringValue(accessObjectIdOrShortName);
        }
        return Optional.ofNullable(QueryUtils.getRecordById(accessObjectType.getName(),
                CastUtils.getIntegerValue(accessObjectIdOrShortName)))
                .map(EntityDTO::getShortName)
                .orElseThrow(() ->
                        new ValidationException(accessObjectType + " with id=" + accessObjectIdOrShortName + " not found"));
    }

    /**
     * Keys for localized messages; the arguments passed with them (access object type, key value,
     * short name) fill the message text.
     */
    public static final class LocalizationKeys {
        public static final String NO_ENTITY_OBJECT = "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT";
        public static final String NO_ENTITY_OBJECT_BY_KEY_VALUE = "EntityAccessMapSystemLogic.NO_ENTITY_OBJECT_BY_KEY_VALUE";
        public static final String RECALCULATED_OBJECT_KEY_MESSAGE = "EntityAccessMapSystemLogic.RECALCULATED_OBJECT_KEY_MESSAGE";
    }

    /**
     * Child tables are ENTITYTYPE rows with inheritsParentTable=1 whose baseEntityTypeId is the
     * parent; only direct children are selected by this query.
     */
    private void syncWithChildTables(EntityDTO entityAccessMap, EntityDTO oldEntityAccessMap, Integer parentTableId) {
        syncWithChildTables(entityAccessMap, oldEntityAccessMap, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    private void syncWithChildTables(EntityDTO entityAccessMap, EntityDTO oldEntityAccessMap, List<EntityDTO> childTables) {
        childTables.forEach(childTable -> {
            // The child map is found by the old record's entitysn, so after a short name change
            // the child row saved under the previous name is still found; otherwise a new
            // ENTITYACCESSMAP record is built.
            EntityDTO newEntityAccessMap = Optional
                    .ofNullable(QueryUtils.select()
                            .from(EntityNameConstants.ENTITYACCESSMAP)
                            .where("entityTypeId=" + childTable.getAsString("entityTypeId"))
                            .andWhere("entitysn='" + Optional.ofNullable(oldEntityAccessMap).map(ear -> ear.getAsString("entitysn")).orElse("").replace("'", "''") + "'")
                            .getRecord())
                    .orElseGet(() -> new EntityDTO(EntityNameConstants.ENTITYACCESSMAP));
            // Each call receives the old, new and target records, so copyFieldValueIfChanged can
            // compare old against new per field; only fields named in this list reach the child
            // record.
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "entityName");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "entityId");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "isActive");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canSelect");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canCreate");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canUpdate");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canDelete");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canCancel");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canSelectCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canCreateCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canUpdateCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canDeleteCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canCancelCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "accessCalculation");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "entitysn");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "calculationType");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "fieldName");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "entitysn_format");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "cancancelcondition_condition_schema");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "candeletecondition_condition_schema");
            CommonUtils.copyFieldValueIfChanged(oldEntityAccessMap, entityAccessMap, newEntityAccessMap, "canupdatecondition_condition_schema");
            // entityTypeId and tableName are set to the child's own values after copying, so the
            // saved record belongs to the child type, not the parent.
            newEntityAccessMap.set("entityTypeId", childTable.getId());
            newEntityAccessMap.set("tableName", childTable.getAsString("tableName"));
            // Each child is saved inside forEach; an exception from one save leaves the remaining
            // children unsynced.
            newEntityAccessMap.doSave();
        });
    }
}
