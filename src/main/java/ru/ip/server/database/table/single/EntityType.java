/*
 * Maps one row of system.ipentitytype, describing an entity type: its table and primary key names,
 * the main and attribute SQL tables, per-data-type field counts, display and workflow
 * calculations, and numerically stored flags. Its EntityField rows are loaded eagerly into a set
 * mapped by their entityTypeId. getSqlTable picks the main or attribute table from a batch number,
 * the kind of value EntityField.getSqlBatch returns. Several flag getters pass a false default to
 * CommonUtils.nullSub, but a few return the raw column value.
 */
package ru.ip.server.database.table.single;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.utils.CommonUtils;

@Entity
@Table(name = "ipentitytype", schema = "system")
public class EntityType
{
    @Id
    @GeneratedValue
    @Column(name = "ENTITYTYPE_ID")
    private Integer entityTypeId;

    @Column(name = "TABLE_NAME")
    private String tableName;

    @Column(name = "PK_FIELD_NAME")
    private String pkFieldName;

    /**
     * Eager fetching means loading an EntityType also loads all its EntityField rows. EntityField
     * defines no equals or hashCode, so HashSet membership is by instance identity, and iteration
     * order is unspecified.
     */
    @OneToMany(mappedBy = "entityTypeId", fetch = FetchType.EAGER)
    private Set<EntityField> fieldList = new HashSet<EntityField>();

    @Column(name = "IS_ABSTRACT")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isAbstract;

    @Column(name = "IS_ACTIVE")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isActive;

    @Column(name = "IS_AUDIT_ON")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isAuditOn;

    @Column(name = "SQL_TABLE_MAIN")
    private String sqlTableMain;

    @Column(name = "SQL_TABLE_ATTR")
    private String sqlTableAttr;

    @Column(name = "DISPLAY_NAME")
    private String displayName;

    @Column(name = "SHORT_NAME")
    private String shortName;

    @Column(name = "BASE_ENTITYTYPE_ID")
    private Integer baseEntityTypeId;

    /**
     * One stored count per data type, from integer through bigint. Their getters return the raw
     * values, so any of them may be null.
     */
    @Column(name = "FCOUNT_INTEGER")
    private Integer fieldCountInteger;

    @Column(name = "FCOUNT_DOUBLE")
    private Integer fieldCountDouble;

    @Column(name = "FCOUNT_BOOLEAN")
    private Integer fieldCountBoolean;

    @Column(name = "FCOUNT_STRING")
    private Integer fieldCountString;

    @Column(name = "FCOUNT_TEXT")
    private Integer fieldCountText;

    @Column(name = "FCOUNT_DATETIME")
    private Integer fieldCountDateTime;

    @Column(name = "FCOUNT_DATE")
    private Integer fieldCountDate;

    @Column(name = "FCOUNT_TIME")
    private Integer fieldCountTime;

    @Column(name = "FCOUNT_BIGINT")
    private Integer fieldCountBigint;

    /**
     * Declared without NumericBooleanType, unlike the other flags, so Hibernate's default Boolean
     * mapping applies to this column.
     */
    @Column(name = "IS_TEXT_SEARCH_ON")
    private Boolean isTextSearchOn;

    @Column(name = "WORKSPACE_ID")
    private Integer workspaceId;

    @Column(name = "ACTIVE_CONDITION")
    private String activeCondition;

    @Column(name = "DS_TYPE")
    private String dsType;

    @Column(name = "SQL_QUERY")
    private String sqlQuery;

    @Column(name = "LIST_DISPLAY_CALCULATION")
    private String listDisplayCalculation;

    @Column(name = "DETAILS_DISPLAY_CALCULATION")
    private String detailsDisplayCalculation;

    @Column(name = "IS_WORKFLOW_ON")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isWorkflowOn;

    @Column(name = "WORKFLOW_CALCULATION_TYPE")
    private String workflowCalculationType;

    @Column(name = "DEFAULT_WORKFLOW")
    private String defaultWorkflow;

    @Column(name = "WORKFLOW_CALCULATION")
    private String workflowCalculation;

    @Column(name = "DELETE_STRATEGY")
    private String deleteStrategy;

    @Column(name = "id_generator")
    private String idGenerator;

    /**
     * Mapped numerically like the other flags, but getIsInheritsParentTable returns it without a
     * default, so callers can receive null.
     */
    @Column(name = "inherits_parent_table")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean inheritsParentTable;

    @Column(name = "partition_field")
    private String partitionField;

    public String getActiveCondition()
    {
        return this.activeCondition;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getPkFieldName()
    {
        return pkFieldName;
    }

    public Boolean getIsAbstract()
    {
        return CommonUtils.nullSub(isAbstract, false);
    }

    /**
     * Passes false as the nullSub default, whereas EntityField.isActive passes true for its own
     * column.
     */
    public Boolean getIsActive()
    {
        return CommonUtils.nullSub(isActive, false);
    }

    public Boolean getIsAuditOn()
    {
        return CommonUtils.nullSub(isAuditOn, false);
    }

    public Integer getEntityTypeId()
    {
        return entityTypeId;
    }

    /**
     * Returns the entity's own set reference, so callers that add or remove elements change this
     * entity's collection.
     */
    public Set<EntityField> getFieldList()
    {
        return this.fieldList;
    }

    /**
     * Replaces the whole collection reference rather than copying elements into the existing set.
     */
    public void setFieldList(Set<EntityField> fieldList)
    {
        this.fieldList = fieldList;
    }

    public String getSqlTableMain()
    {
        return sqlTableMain;
    }

    public String getSqlTableAttr()
    {
        return sqlTableAttr;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public Integer getBaseEntityTypeId()
    {
        return baseEntityTypeId;
    }

    public Integer getFieldCountInteger()
    {
        return fieldCountInteger;
    }

    public Integer getFieldCountDouble()
    {
        return fieldCountDouble;
    }

    public Integer getFieldCountBoolean()
    {
        return fieldCountBoolean;
    }

    public Integer getFieldCountString()
    {
        return fieldCountString;
    }

    public Integer getFieldCountText()
    {
        return fieldCountText;
    }

    public Integer getFieldCountDateTime()
    {
        return fieldCountDateTime;
    }

    public Integer getFieldCountDate()
    {
        return fieldCountDate;
    }

    public Integer getFieldCountTime()
    {
        return fieldCountTime;
    }

    public Integer getFieldCountBigint()
    {
        return fieldCountBigint;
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
     * A batch number above zero selects sqlTableAttr, and zero or a negative number selects
     * sqlTableMain. For example, a field with sqlBatch 2 resolves to the attribute table, and one
     * with 0 resolves to the main table. A null argument throws NullPointerException when it is
     * unboxed for the comparison.
     */
    public String getSqlTable(Integer batchNumber)
    {
        if (batchNumber > 0)
        {
            return sqlTableAttr;
        }

        return sqlTableMain;
    }

    public Boolean isTextSearchOn()
    {
        return CommonUtils.nullSub(isTextSearchOn, false);
    }

    public String getDsType()
    {
        return dsType;
    }

    public String getSqlQuery()
    {
        return sqlQuery;
    }

    public String getListDisplayCalculation()
    {
        return listDisplayCalculation;
    }

    public String getDetailsDisplayCalculation()
    {
        return detailsDisplayCalculation;
    }

    public Boolean getIsWorkflowOn()
    {
        return CommonUtils.nullSub(isWorkflowOn, false);
    }

    public String getWorkflowCalculationType()
    {
        return workflowCalculationType;
    }

    public String getDefaultWorkflow()
    {
        return defaultWorkflow;
    }

    public String getWorkflowCalculation()
    {
        return workflowCalculation;
    }

    public String getDeleteStrategy()
    {
        return deleteStrategy;
    }

    public String getIdGenerator()
    {
        return idGenerator;
    }

    public String getPartitionField()
    {
        return partitionField;
    }

    public Boolean getIsInheritsParentTable()
    {
        return inheritsParentTable;
    }

    @Override
    public String toString()
    {
        // Appending fieldList calls each EntityField.toString, so the output lists every loaded
        // field in set iteration order. idGenerator, partitionField and inheritsParentTable are
        // not included.
        final StringBuilder sb = new StringBuilder("EntityType{");
        sb.append("entityTypeId=").append(entityTypeId);
        sb.append(", tableName='").append(tableName).append('\'');
        sb.append(", pkFieldName='").append(pkFieldName).append('\'');
        sb.append(", fieldList=").append(fieldList);
        sb.append(", isAbstract=").append(isAbstract);
        sb.append(", isActive=").append(isActive);
        sb.append(", isAuditOn=").append(isAuditOn);
        sb.append(", sqlTableMain='").append(sqlTableMain).append('\'');
        sb.append(", sqlTableAttr='").append(sqlTableAttr).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", shortName='").append(shortName).append('\'');
        sb.append(", baseEntityTypeId=").append(baseEntityTypeId);
        sb.append(", fieldCountInteger=").append(fieldCountInteger);
        sb.append(", fieldCountDouble=").append(fieldCountDouble);
        sb.append(", fieldCountBoolean=").append(fieldCountBoolean);
        sb.append(", fieldCountString=").append(fieldCountString);
        sb.append(", fieldCountText=").append(fieldCountText);
        sb.append(", fieldCountDateTime=").append(fieldCountDateTime);
        sb.append(", fieldCountDate=").append(fieldCountDate);
        sb.append(", fieldCountTime=").append(fieldCountTime);
        sb.append(", fieldCountBigint").append(fieldCountBigint);
        sb.append(", isTextSearchOn=").append(isTextSearchOn);
        sb.append(", workspaceId=").append(workspaceId);
        sb.append(", activeCondition='").append(activeCondition).append('\'');
        sb.append(", dsType='").append(dsType).append('\'');
        sb.append(", sqlQuery='").append(sqlQuery).append('\'');
        sb.append(", listDisplayCalculation='").append(listDisplayCalculation).append('\'');
        sb.append(", detailsDisplayCalculation='").append(detailsDisplayCalculation).append('\'');
        sb.append(", isWorkflowOn=").append(isWorkflowOn);
        sb.append(", workflowCalculationType='").append(workflowCalculationType).append('\'');
        sb.append(", defaultWorkflow='").append(defaultWorkflow).append('\'');
        sb.append(", workflowCalculation='").append(workflowCalculation).append('\'');
        sb.append(", deleteStrategy='").append(deleteStrategy).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
