/*
 * Base for write events that carry an entity description and a list of DTOs, with shared steps
 * that subclasses call from write. These steps fill the workspace id, active flag and short name,
 * check string lengths against field sizes, and replace array field values. Array values live in
 * separate rows written through the system session of the SessionsHolder. They are removed by
 * native SQL per entity type, entity and field, then saved as one row for each non-null element.
 */
package ru.ip.server.database.write;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public abstract class WriteEvent {

    protected final EntityDescription entityDescription;
    /**
     * The single-entity constructor wraps the entity in an immutable singleton list, so in that
     * case only the DTO's contents can change, not the list itself.
     */
    protected final List<EntityDTO> entityList;

    WriteEvent(EntityDescription entityDescription, EntityDTO entity) {
        this(entityDescription, Collections.singletonList(entity));
    }

    WriteEvent(EntityDescription entityDescription, List<EntityDTO> entityList) {
        this.entityDescription = entityDescription;
        this.entityList = entityList;
    }

    abstract void write(SessionsHolder writersHolder);

    /**
     * Only fills gaps: WORKSPACE_ID takes the context workspace and SHORT_NAME a random UUID
     * string when empty, so values already set are kept, while setActiveField runs for every DTO.
     */
    protected void setSystemFields() {
        Integer currentWorkspaceId = ContextUtils.getWorkspaceId();
        for (EntityDTO entityDTO : entityList) {
            entityDTO.setActiveField();
            entityDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, currentWorkspaceId);
            if (entityDTO.isFieldEmpty(FieldNameConstants.SHORT_NAME)) {
                entityDTO.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
            }
        }
    }

    /**
     * Save (create or update) array field
     *
     * @param entityId     Entity id
     * @param eField         entity field
     * @param fieldValueList Field values
     */
    protected void saveOrUpdateArrayFieldValue(Integer entityId, EntityField eField, Collection<?> fieldValueList,
                                               SessionsHolder writersHolder) {
        // Old values are deleted before anything is saved, so this is a full replace: a null or
        // empty collection leaves the field with no rows.
        deleteArrayFieldValue(this.entityDescription.getEntityTypeId(), entityId, eField, writersHolder);
        if (fieldValueList != null) {

            SystemDataType sdt = eField.getSystemDataType();
            // Every type other than INTEGER uses the string array mapping; for INTEGER the values
            // are also converted through CastUtils before saving.
            String arrayMapping = "stringarray0";
            if (sdt == SystemDataType.INTEGER) {
                arrayMapping = "integerarray0";
                fieldValueList = CastUtils.getIntegerArray(fieldValueList);
            }

            for (Object fieldValue : fieldValueList) {
                // Null elements are skipped, so a list like [1, null, 3] stores two rows.
                if (fieldValue != null) {
                    writersHolder
                            .getSystemSession()
                            .save(arrayMapping, getArrayTableMap(this.entityDescription.getWorkspaceId(),
                                    this.entityDescription.getEntityTypeId(),
                                    entityId, eField.getFieldName(), fieldValue));
                }
            }
        }
    }

    /**
     * Delete array field
     *
     * @param entityTypeId Entity type id
     * @param entityId     Entity id
     * @param arrayFieldList array type fields
     */
    protected void deleteArrayFieldValue(Integer entityTypeId, Integer entityId, List<EntityField> arrayFieldList,
                                         SessionsHolder writersHolder) {
        // A null or empty list returns without touching any session.
        if (CommonUtils.isEmpty(arrayFieldList)) {
            return;
        }

        for (EntityField eField : arrayFieldList) {
            deleteArrayFieldValue(entityTypeId, entityId, eField, writersHolder);
        }
    }

    private void deleteArrayFieldValue(Integer entityTypeId, Integer entityId, EntityField eField,
                                       SessionsHolder writersHolder) {
        // The table name comes from the field definition and is concatenated in, while the ids and
        // field name are bound as typed parameters.
        String DELETE_SQL = "DELETE FROM " + eField.getSqlTableName() + " WHERE ENTITYTYPE_ID=:etypeid and ENTITY_ID=:eid and FIELD_NAME=:fldname";
        writersHolder
                .getSystemSession()
                .createNativeQuery(DELETE_SQL)
                .setParameter("etypeid", entityTypeId, IntegerType.INSTANCE)
                .setParameter("eid", entityId, IntegerType.INSTANCE)
                .setParameter("fldname", eField.getFieldName(), StringType.INSTANCE)
                .executeUpdate();
    }

    /**
     * Each element row gets its own creator, timestamp and fresh random short name, with isactive
     * set to true.
     */
    private Map<String, Object> getArrayTableMap(Integer workspaceId, Integer entityTypeId, Integer entityId, String fieldName, Object fieldValue) {
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("workspaceid", workspaceId);
        fieldMap.put("createdbyid", ContextUtils.getCurrentUserId());
        fieldMap.put("createdtime", CommonUtils.getCurrentTimestamp());
        fieldMap.put("shortname", CommonUtils.getRandomUUIDAsString());
        fieldMap.put("isactive", true);
        fieldMap.put("entitytypeid", entityTypeId);
        fieldMap.put("entityid", entityId);
        fieldMap.put("fieldname", fieldName);
        fieldMap.put("fieldvalue", fieldValue);
        return fieldMap;
    }

    /**
     * Validate string size (Is it lesser then field size in definition)
     */
    protected void validateStringSize() {
        entityList.forEach(this::validateEntityStringSize);
    }

    // Validate size one entity one field
    private void validateEntityStringSize(EntityDTO entityDTO) {
        // Builds one message part per too-long string field and joins the parts with ";\n", so
        // every offending field is reported in a single exception. Empty fields are skipped by the
        // first filter. For example, a field sized 10 holding 12 characters passes the second
        // filter and yields a part built from the value, the field's display name and 10.
        String message =
                this.entityDescription.getStringFieldNameToFieldSizeMap().entrySet()
                .stream()
                .filter(e -> Boolean.FALSE.equals(entityDTO.isFieldEmpty(e.getKey())))
                // if real size greater than definition size
                .filter(e -> entityDTO.getAsString(e.getKey()).length() > e.getValue())
                .map(e -> LocalizationService.getInstance().getLocalizedSystemMessage(
                        LocalizationKeys.TOO_LONG_VARCHAR_FIELDS_PART,
                        entityDTO.get(e.getKey()),
                        this.entityDescription.getEntityField(e.getKey()).getDisplayName(),
                        e.getValue()
                ))
                .collect(Collectors.joining(";\n"));

        // Thrown only when at least one field exceeded its size; otherwise the joined message is
        // empty and the method returns.
        if (CommonUtils.notEmpty(message)) {
            throw new ValidationException(message);
        }
    }

    public static final class LocalizationKeys {
        public static final String TOO_LONG_VARCHAR_FIELDS_PART = "SQLExceptionUtils.TOO_LONG_VARCHAR_FIELDS_PART";

        private LocalizationKeys() {
        }
    }
}
