/*
 * Maps one row of the system.ipentityfield table through JPA and Hibernate, describing a single
 * field of an entity type: where it lives in SQL, its declared type, display settings, flags and
 * how its value is sourced. Most flag columns are stored as numbers, and their getters hand the
 * raw value plus a default to CommonUtils.nullSub instead of returning it directly. Format objects
 * are not stored on the entity. They are looked up by id in the CacheManager singleton on each
 * call. Instances order by their generated id.
 */
package ru.ip.server.database.table.single;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.FieldSourceType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;

@Entity
@Table(name = "ipentityfield", schema = "system")
public class EntityField implements Comparable<EntityField>
{
    @Id
    @GeneratedValue
    @Column(name = "ENTITYFIELD_ID")
    private Integer entityFieldId;

    @Column(name = "ENTITYTYPE_ID")
    private Integer entityTypeId;

    @Column(name = "FIELD_NAME")
    private String fieldName;

    @Column(name = "WORKSPACE_ID")
    private Integer workspaceId;

    @Column(name = "FIELD_TYPE")
    private String fieldType;

    @Column(name = "SQL_TABLE_NAME")
    private String sqlTableName;

    @Column(name = "SQL_FIELD_NAME")
    private String sqlFieldName;

    @Column(name = "SQL_BATCH")
    private Integer sqlBatch;

    /**
     * NumericBooleanType stores the Boolean as a numeric column (0/1) instead of a native boolean.
     * The other flag columns below that carry it follow the same rule.
     */
    @Column(name = "IS_ACTIVE")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isActive;

    @Column(name = "IS_AUDIT_ON")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isAuditOn;

    @Column(name = "IS_VISIBLE")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isVisible;

    @Column(name = "IS_READ_ONLY")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isReadOnly;

    @Column(name = "IS_SEARCHABLE")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isSearchable;

    @Column(name = "FIELD_FORMAT_ID")
    private Integer fieldFormatId;

    @Column(name = "SEARCH_FIELD_FORMAT_ID")
    private Integer searchFieldFormatId;

    @Column(name = "DISPLAY_NAME")
    private String displayName;

    @Column(name = "DEFAULT_GROUP")
    private String defaultGroup;

    @Column(name = "DEFAULT_VALUE")
    private String defaultValue;

    @Column(name = "IS_VIRTUAL")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isVirtual;

    @Column(name = "IS_REQUIRED")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isRequired;

    @Column(name = "IS_INDEXED")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isIndexed;

    @Column(name = "UNITOFMEASURE_ID")
    private Integer unitOfMeasureId;

    @Column(name = "IS_ARRAY")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isArray;

    @Column(name = "short_name")
    private String shortName;

    @Column(name = "TEXT_SEARCH_BOOST_FACTOR")
    private Double textSearchBoostFactor;

    @Column(name = "IS_IN_LIST")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isInList;

    @Column(name = "is_word_wrap_on")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isWordWrapOn;

    @Column(name = "link_definition")
    private String linkDefinition;

    @Column(name = "calculation_definition")
    private String calculationDefinition;

    @Column(name = "tooltip")
    private String tooltip;

    /**
     * EnumType.STRING stores the constant's name, so renaming a FieldSourceType constant stops
     * existing rows from mapping to it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "source_type")
    private FieldSourceType sourceType;

    @Column(name = "indivisible_phrase")
    private Boolean indivisiblePhrase;

    /**
     * Compares by entityFieldId only. A null argument yields 0. This entity's id, and the
     * argument's id when it is not null, must be non-null, because Integer.compareTo would
     * otherwise throw NullPointerException.
     */
    @Override
    public int compareTo(EntityField cef)
    {
        if (cef != null)
        {
            return entityFieldId.compareTo(cef.getEntityFieldId());
        }

        return 0;
    }

    public String getDefaultGroup()
    {
        return defaultGroup;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Integer getEntityFieldId()
    {
        return entityFieldId;
    }

    public Integer getEntityTypeId()
    {
        return entityTypeId;
    }

    public Integer getFieldFormatId()
    {
        return fieldFormatId;
    }

    /**
     * Passes fieldFormatId to CommonUtils.nullSub as the fallback, so a field without its own
     * search format uses its display format id.
     */
    public Integer getSearchFieldFormatId()
    {
        return CommonUtils.nullSub(searchFieldFormatId, fieldFormatId);
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    /**
     * The alias is derived from fieldName, not sqlFieldName, by applying CommonUtils.toSystemCase.
     */
    public String getSqlAlias()
    {
        return CommonUtils.toSystemCase(fieldName);
    }

    public Integer getSqlBatch()
    {
        return sqlBatch;
    }

    public String getSqlFieldName()
    {
        return sqlFieldName;
    }

    public String getSqlTableName()
    {
        return sqlTableName;
    }

    /**
     * Parses fieldType with SystemDataType.fromString on every call, and nothing is cached.
     */
    public SystemDataType getSystemDataType()
    {
        return SystemDataType.fromString(fieldType);
    }

    public Integer getUnitOfMeasureId()
    {
        return unitOfMeasureId;
    }

    /**
     * isActive, isVisible and isInList pass true as their nullSub default, while the other flags
     * pass false.
     */
    public Boolean isActive()
    {
        return CommonUtils.nullSub(isActive, true);
    }

    public Boolean isArray()
    {
        return CommonUtils.nullSub(isArray, false);
    }

    public Boolean isAuditOn()
    {
        return CommonUtils.nullSub(isAuditOn, false);
    }

    public Boolean isIndexed()
    {
        return CommonUtils.nullSub(isIndexed, false);
    }

    public Boolean isReadOnly()
    {
        return CommonUtils.nullSub(isReadOnly, false);
    }

    public Boolean isRequired()
    {
        return CommonUtils.nullSub(isRequired, false);
    }

    public Boolean isSearchable()
    {
        return CommonUtils.nullSub(isSearchable, false);
    }

    public Boolean isVirtual()
    {
        return CommonUtils.nullSub(isVirtual, false);
    }

    public Boolean isVisible()
    {
        return CommonUtils.nullSub(isVisible, true);
    }

    /**
     * Relies on the false defaults of isVirtual() and isArray(). For example, isVirtual null and
     * isArray 1 gives !false && !true, which is false.
     */
    public Boolean isDirect()
    {
        return !isVirtual() && !isArray();
    }

    public Integer getWorkspaceId()
    {
        return workspaceId;
    }

    public String getShortName()
    {
        return shortName;
    }

    /**
     * Supplies 1.0 as the nullSub default when no boost factor is stored.
     */
    public Double getTextSearchBoostFactor()
    {
        return CommonUtils.nullSub(textSearchBoostFactor, 1.0d);
    }

    public Boolean isInList()
    {
        return CommonUtils.nullSub(isInList, true);
    }

    public Boolean isWordWrapOn()
    {
        return CommonUtils.nullSub(isWordWrapOn, false);
    }

    public Boolean isLinkedField()
    {
        // Calling equals on the constant means a null sourceType gives false rather than a
        // NullPointerException. isCalculatedField works the same way.
        return FieldSourceType.LINK.equals(sourceType);
    }

    public String getLinkDefinition()
    {
        return linkDefinition;
    }

    public Boolean isCalculatedField()
    {
        return FieldSourceType.CALCULATION.equals(sourceType);
    }

    public String getCalculationDefinition()
    {
        return calculationDefinition;
    }

    public FieldFormat getFieldFormat()
    {
        // Resolved through CacheManager on every call and not held on the entity.
        return CacheManager.getInstance().getFieldFormat(fieldFormatId);
    }

    public FieldFormat getSearchFieldFormat()
    {
        // Goes through getSearchFieldFormatId(), so it gets the same fallback to fieldFormatId.
        return CacheManager.getInstance().getFieldFormat(getSearchFieldFormatId());
    }

    public String getTooltip()
    {
        return tooltip;
    }

    public FieldSourceType getSourceType()
    {
        return sourceType;
    }

    public Boolean getIndivisiblePhrase()
    {
        return indivisiblePhrase;
    }

    @Override
    public String toString()
    {
        // Includes only the identifying fields: id, type id, name and type.
        return "[entityFieldId=" + entityFieldId + ", entityTypeId=" + entityTypeId + ", fieldName=" + fieldName
                + ", fieldType=" + fieldType + "]";
    }
}
