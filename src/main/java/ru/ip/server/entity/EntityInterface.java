/*
 * Declares the operations expected of an entity record. They cover linking attachments,
 * persistence (insert, update, delete, reload), typed field reads by name, metadata such as type
 * ids, key, table, tag and workspace, workflow state and transitions, and field writes.
 * EntityDecorator implements every method by forwarding to a wrapped EntityDTO.
 */
package ru.ip.server.entity;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import ru.ip.server.database.table.single.EntityField;

public interface EntityInterface {

    void addAttachment(Integer fieldId, Integer attachmentId);

    void addAttachment(Integer fieldId, String fileName, byte[] data);

    void addAttachment(String fieldName, Integer attachmentId);

    void addAttachment(String fieldName, String fileName, byte[] data);

    /**
     * Declared to return the concrete EntityDTO rather than the interface, so every implementation
     * must produce an EntityDTO.
     */
    EntityDTO clone();

    void doDelete();

    void doInsert();

    void doUpdate();

    void checkUpdatable();

    /**
     * Takes an EntityDTO, not an EntityInterface, so a decorator must be unwrapped before it can
     * be passed here.
     */
    boolean isEquals(EntityDTO entityDTO);

    Object get(String fieldName);

    Boolean getAsBoolean(String fieldName);

    /**
     * The caller supplies the fallback value as defaultValue.
     */
    Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue);

    Date getAsDateTime(String fieldName);

    Double getAsDouble(String fieldName);

    Integer getAsInteger(String fieldName);

    Long getAsLong(String fieldName);

    Long getAsBigint(String fieldName);

    String getAsString(String fieldName);

    Time getAsTime(String fieldName);

    Timestamp getAsTimestamp(String fieldName);

    String getShortName();

    List<Attachment> getAttachmentList(Integer fieldId);

    Integer getBaseEntityTypeId();

    DateTime getDateTime(String fieldName);

    String getDisplayTag();

    String getDisplayValue(String fieldName);

    Integer getEntityTypeId();

    Map<String, Object> getFieldList();

    Set<String> getFieldNames();

    Integer getId();

    String getInfo();

    List<Integer> getIntegerArray(String fieldName);

    String getKeyName();

    Integer getKeyValue();

    List<String> getStringArray(String fieldName);

    String getTableName();

    String getTag();

    Integer getWorkflowId();

    Integer getWorkflowStepId();

    Integer getWorkspaceId();

    Boolean hasField(String fieldName);

    Boolean hasKeyValue();

    Boolean isActive();

    Boolean isAuditOn();

    Boolean isEmpty();

    boolean isFieldEmpty(String fieldName);

    Boolean isReadOnly();

    Boolean isSystemEntityType();

    Boolean isWorkflowOn();

    void processTransition(Integer transitionId);

    void processTransition(String transitionName);

    void processTransitions();

    void reload();

    void set(String fieldName, Object fieldValue);

    /**
     * Same as the name-based set, but the caller passes an EntityField descriptor.
     */
    void set(EntityField entityField, Object fieldValue);

    void setActiveField();

    void setIfEmpty(String fieldName, Object newFieldValue);

    void setReadOnly();

    void setWorkflowId(Object workflowId);

    /**
     * The parameter is Object, and its name indicates that either a step id or a step name is
     * accepted.
     */
    void setWorkflowStepId(Object newStepIdOrName);

    /**
     * The EntityField list passed in selects which fields go into the map.
     */
    Map<String, Object> toMap(List<EntityField> fieldList);

    /**
     * Redeclaring toString adds no requirement, because every class already inherits one from
     * Object.
     */
    String toString();

}
