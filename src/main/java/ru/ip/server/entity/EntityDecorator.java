/*
 * Wraps an EntityDTO held in the protected record field and implements EntityInterface by
 * forwarding each call unchanged to it. The decorator keeps no state of its own, so reads, writes,
 * persistence calls and workflow transitions all act on the one wrapped record. The class never
 * assigns record itself; it must be set, by a subclass or same-package code, before any instance
 * method is used. The three static helpers at the end forward to EntityDTO's static methods and do
 * not touch record.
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
import ru.ip.server.datasource.EntityDescription;

public class EntityDecorator implements EntityInterface {

    /**
     * Every instance method dereferences this field, so a decorator whose record was never
     * assigned throws NullPointerException on first use.
     */
    protected EntityDTO record;

    /**
     * Returns the wrapped instance itself, so changes made through it and through the decorator
     * land on the same record.
     */
    public EntityDTO getRecord() {
        return record;
    }

    /**
     * The four addAttachment overloads take either a field id or a field name, plus either an
     * existing attachment id or file bytes. All are passed straight to the record.
     */
    @Override
    public void addAttachment(Integer fieldId, Integer attachmentId) {
        record.addAttachment(fieldId, attachmentId);
    }

    @Override
    public void addAttachment(Integer fieldId, String fileName, byte[] data) {
        record.addAttachment(fieldId, fileName, data);
    }

    @Override
    public void addAttachment(String fieldName, Integer attachmentId) {
        record.addAttachment(fieldName, attachmentId);
    }

    @Override
    public void addAttachment(String fieldName, String fileName, byte[] data) {
        record.addAttachment(fieldName, fileName, data);
    }

    /**
     * Returns whatever record.clone() yields, typed EntityDTO, so the copy is no longer wrapped in
     * a decorator.
     */
    @Override
    public EntityDTO clone() {
        return record.clone();
    }

    /**
     * Insert, update and delete act on the wrapped record; with no decorator state, there is
     * nothing extra to save or keep in sync.
     */
    @Override
    public void doDelete() {
        record.doDelete();
    }

    @Override
    public void doInsert() {
        record.doInsert();
    }

    @Override
    public void doUpdate() {
        record.doUpdate();
    }

    @Override
    public void checkUpdatable() {
        record.checkUpdatable();
    }

    /**
     * Compares the wrapped record, not the decorator, with the given EntityDTO.
     */
    @Override
    public boolean isEquals(EntityDTO entityDTO) {
        return record.isEquals(entityDTO);
    }

    /**
     * The field getters from here on read from the wrapped record and return its values without
     * conversion or caching in the decorator.
     */
    @Override
    public Object get(String fieldName) {
        return record.get(fieldName);
    }

    @Override
    public Boolean getAsBoolean(String fieldName) {
        return record.getAsBoolean(fieldName);
    }

    /**
     * defaultValue is passed through unchanged, and the record decides when to use it.
     */
    @Override
    public Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue) {
        return record.getAsBooleanNullSub(fieldName, defaultValue);
    }

    @Override
    public Date getAsDateTime(String fieldName) {
        return record.getAsDateTime(fieldName);
    }

    @Override
    public Double getAsDouble(String fieldName) {
        return record.getAsDouble(fieldName);
    }

    @Override
    public Integer getAsInteger(String fieldName) {
        return record.getAsInteger(fieldName);
    }

    @Override
    public Long getAsLong(String fieldName) {
        return record.getAsLong(fieldName);
    }

    @Override
    public Long getAsBigint(String fieldName) {
        return record.getAsBigint(fieldName);
    }

    @Override
    public String getAsString(String fieldName) {
        return record.getAsString(fieldName);
    }

    @Override
    public Time getAsTime(String fieldName) {
        return record.getAsTime(fieldName);
    }

    @Override
    public Timestamp getAsTimestamp(String fieldName) {
        return record.getAsTimestamp(fieldName);
    }

    @Override
    public String getShortName() {
        return record.getShortName();
    }

    @Override
    public List<Attachment> getAttachmentList(Integer fieldId) {
        return record.getAttachmentList(fieldId);
    }

    @Override
    public Integer getBaseEntityTypeId() {
        return record.getBaseEntityTypeId();
    }

    @Override
    public DateTime getDateTime(String fieldName) {
        return record.getDateTime(fieldName);
    }

    @Override
    public String getDisplayTag() {
        return record.getDisplayTag();
    }

    @Override
    public String getDisplayValue(String fieldName) {
        return record.getDisplayValue(fieldName);
    }

    @Override
    public Integer getEntityTypeId() {
        return record.getEntityTypeId();
    }

    @Override
    public Map<String, Object> getFieldList() {
        return record.getFieldList();
    }

    @Override
    public Set<String> getFieldNames() {
        return record.getFieldNames();
    }

    @Override
    public Integer getId() {
        return record.getId();
    }

    @Override
    public String getInfo() {
        return record.getInfo();
    }

    @Override
    public List<Integer> getIntegerArray(String fieldName) {
        return record.getIntegerArray(fieldName);
    }

    @Override
    public String getKeyName() {
        return record.getKeyName();
    }

    @Override
    public Integer getKeyValue() {
        return record.getKeyValue();
    }

    @Override
    public List<String> getStringArray(String fieldName) {
        return record.getStringArray(fieldName);
    }

    @Override
    public String getTableName() {
        return record.getTableName();
    }

    @Override
    public String getTag() {
        return record.getTag();
    }

    @Override
    public Integer getWorkflowId() {
        return record.getWorkflowId();
    }

    @Override
    public Integer getWorkflowStepId() {
        return record.getWorkflowStepId();
    }

    @Override
    public Integer getWorkspaceId() {
        return record.getWorkspaceId();
    }

    @Override
    public Boolean hasField(String fieldName) {
        return record.hasField(fieldName);
    }

    @Override
    public Boolean hasKeyValue() {
        return record.hasKeyValue();
    }

    @Override
    public Boolean isActive() {
        return record.isActive();
    }

    @Override
    public Boolean isAuditOn() {
        return record.isAuditOn();
    }

    @Override
    public Boolean isEmpty() {
        return record.isEmpty();
    }

    @Override
    public boolean isFieldEmpty(String fieldName) {
        return record.isFieldEmpty(fieldName);
    }

    @Override
    public Boolean isReadOnly() {
        return record.isReadOnly();
    }

    @Override
    public Boolean isSystemEntityType() {
        return record.isSystemEntityType();
    }

    public Boolean isTextSearchOn() {
        return record.isTextSearchOn();
    }

    @Override
    public Boolean isWorkflowOn() {
        return record.isWorkflowOn();
    }

    /**
     * Workflow transition calls run on the wrapped record. The decorator does not track workflow
     * or step ids itself.
     */
    @Override
    public void processTransition(Integer transitionId) {
        record.processTransition(transitionId);
    }

    @Override
    public void processTransition(String transitionName) {
        record.processTransition(transitionName);
    }

    @Override
    public void processTransitions() {
        record.processTransitions();
    }

    /**
     * Since no values are cached here, getters called after reload see whatever the record loaded.
     */
    @Override
    public void reload() {
        record.reload();
    }

    /**
     * Writes go into the wrapped record. The same value is visible through getRecord() right away.
     */
    @Override
    public void set(String fieldName, Object fieldValue) {
        record.set(fieldName, fieldValue);
    }

    @Override
    public void set(EntityField entityField, Object fieldValue) {
        record.set(entityField, fieldValue);
    }

    @Override
    public void setActiveField() {
        record.setActiveField();
    }

    @Override
    public void setIfEmpty(String fieldName, Object newFieldValue) {
        record.setIfEmpty(fieldName, newFieldValue);
    }

    @Override
    public void setReadOnly() {
        record.setReadOnly();
    }

    /**
     * Both workflow setters take Object, and interpreting the value is left to the record.
     */
    @Override
    public void setWorkflowId(Object workflowId) {
        record.setWorkflowId(workflowId);
    }

    @Override
    public void setWorkflowStepId(Object newStepIdOrName) {
        record.setWorkflowStepId(newStepIdOrName);
    }

    @Override
    public Map<String, Object> toMap(List<EntityField> fieldList) {
        return record.toMap(fieldList);
    }

    /**
     * Delegated so that logging a decorator prints the record's own text.
     */
    @Override
    public String toString() {
        return record.toString();
    }

    /**
     * Static pass-throughs to EntityDTO. They need no instance, and they ignore any decorator's
     * record.
     */
    public static String getTag(Integer entityTypeId, Integer entityId) {
        return EntityDTO.getTag(entityTypeId, entityId);
    }

    public static String getTag(EntityDTO record) {
        return EntityDTO.getTag(record);
    }

    /**
     * Takes the entity description and record explicitly and forwards both to
     * EntityDTO.getWorkspaceId.
     */
    public static Integer getWorkspaceId(EntityDescription eDescription, EntityDTO record) {
        return EntityDTO.getWorkspaceId(eDescription, record);
    }

}
