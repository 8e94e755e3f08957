/*
 * Loads an entity type's metadata and field definitions from an EntityType record and indexes them
 * so queries can be built against the entity. setContents copies the scalar settings, then walks
 * the field list once: it rejects duplicate names, picks out the primary key, and sorts each field
 * into physical batches (table sources only) or into the array, calculated or linked groups. A
 * final pass marks fields that have a "_format" companion. The constructors and refresh all go
 * through setContents, and refresh empties the collections first because setContents only appends
 * to them. Other accessors build SQL table, alias, view and sequence names from the stored
 * workspace short name and table names.
 */
package ru.ip.server.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.delete.DeleteStrategy;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.utils.CommonUtils;

public class EntityDescription {

    private static final String LOCALIZATION_NO_SUCH_FIELD_EXCEPTION = "FieldFormatRestController.noSuchFieldException";
    private static final Log log = Log.getLogger(EntityDescription.class.getName());

    private Integer entityTypeId;
    private Integer workspaceId;
    private String workspaceName;
    private String tableName;
    private String displayName;
    private String shortName;
    /**
     * Set in setContents when a field's name equals the type's PK field name; stays null when no
     * such field was imported.
     */
    private EntityField keyEntityField;
    private IDGeneratorType idGeneratorType;
    private String sqlTableMain;
    private String sqlTableAttr;
    private Boolean isAuditOn;
    private Boolean isActive;
    /**
     * Never null after setContents, because emptySub defaults it to false; together with
     * dataSourceType it decides whether a primary key is mandatory.
     */
    private Boolean isAbstract;
    private Integer baseEntityTypeId;
    private Boolean isTextSearchOn;
    /**
     * Per-type field counts copied as-is from the EntityType and served by getTypeCount and the
     * getTypeCount* getters.
     */
    private Integer fieldCountInteger;
    private Integer fieldCountDouble;
    private Integer fieldCountBoolean;
    private Integer fieldCountString;
    private Integer fieldCountText;
    private Integer fieldCountDateTime;
    private Integer fieldCountDate;
    private Integer fieldCountTime;
    private Integer fieldCountBigint;
    private String activeCondition;
    /**
     * Parsed by SourceType.fromString, so a missing ds type becomes TABLE; only TABLE sources get
     * batched physical fields and a required key.
     */
    private SourceType dataSourceType;
    private String sqlQuery;
    private String listDisplayCalculation;
    private String detailsDisplayCalculation;

    /**
     * All imported fields by name, including virtual, calculated and linked ones
     */
    private final Map<String, EntityField> fieldList = new HashMap<>();
    /**
     * Map of FieldList grouped by batches, excluding arrays
     */
    private final Map<Integer, List<EntityField>> fieldByBatch = new HashMap<>();
    /**
     * Built lazily by getStringFieldNameToFieldSizeMap and reset to null by refresh, so it is
     * recomputed after a reload.
     */
    private Map<String, Integer> stringFieldNameToFieldSizeMap;

    /**
     * List of the fields that have arrays with data
     */
    private final List<EntityField> arrayFieldList = new ArrayList<>();
    /**
     * Names of fields for which a second field named name + "_format" also exists, e.g. "price"
     * when "price_format" is imported too.
     */
    private final List<String> complexFormatFields = new ArrayList<>();

    private final List<String> calculatedFieldNames = new ArrayList<>();
    private final List<String> linkedFieldNames = new ArrayList<>();
    /**
     * Maps a root field name, taken from each linked field's link definition, to the linked fields
     * that join through it; filled by addLinkedFieldDependency.
     */
    private final Map<String, List<String>> linkedFieldsRoot = new HashMap<>();

    private Boolean isWorkflowOn;
    private WorkflowCalculationType workflowCalculationType;
    private String defaultWorkflow;
    private String workflowCalculation;
    private DeleteStrategy deleteStrategy;
    private Boolean inheritsParentTable;
    private String partitionField;
    /**
     * Replaced with an unmodifiable set only for QUERY sources; for any other source it stays this
     * empty mutable set.
     */
    private Set<String> queryBindingParameters = new HashSet<>();

    /**
     * Defaults importInactiveFields to false, so only active fields are imported.
     */
    public EntityDescription(final EntityType entityType) {
        this(entityType, false);
    }

    public EntityDescription(final EntityType entityType, final Boolean importInactiveFields) {
        if (entityType == null) {
            throw new ValidationException("EntityType can't be null");
        }
        setContents(entityType, importInactiveFields);
    }

    public EntityDescription(final Integer tableId) {
        this(tableId, false);
    }

    /**
     * Fetches the EntityType through the DAO and fails with ValidationException when the id
     * matches no record.
     */
    public EntityDescription(final Integer tableId, final Boolean importInactiveFields) {
        final EntityType entityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, tableId);
        if (entityType == null) {
            throw new ValidationException("EntityType with id=" + tableId + " not found");
        }
        setContents(entityType, importInactiveFields);
    }

    public List<EntityField> getArrayFieldList() {
        return this.arrayFieldList;
    }

    public Integer getBaseEntityTypeId() {
        return this.baseEntityTypeId;
    }

    /**
     * Number of distinct sqlBatch values among physical fields; this is 0 for QUERY sources, since
     * only TABLE sources are batched.
     */
    public Integer getBatchCount() {
        return this.fieldByBatch.size();
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getLocalizedDisplayName() {
        return LocalizationService.getInstance().getLocalizedName(this);
    }

    /**
     * Keys are normalised with CommonUtils.toSystemCase before lookup; a null name returns null
     * instead of failing.
     */
    public EntityField getEntityField(String fieldName) {
        if (fieldName != null) {
            return this.fieldList.get(CommonUtils.toSystemCase(fieldName));
        }
        return null;
    }

    public EntityField getEntityFieldOrThrowException(final String fieldName) {
        final EntityField eField = getEntityField(fieldName);
        if (eField == null) {
            throw new LocalizedValidationException(LOCALIZATION_NO_SUCH_FIELD_EXCEPTION, fieldName, tableName);
        }
        return eField;
    }

    /**
     * Returns a new list each call, in the HashMap's iteration order, which is not defined.
     */
    public List<EntityField> getEntityFields() {
        final List<EntityField> fields = new ArrayList<>();
        for (final Map.Entry<String, EntityField> stringEntityFieldEntry : this.fieldList.entrySet()) {
            fields.add(stringEntityFieldEntry.getValue());
        }
        return fields;
    }

    public Integer getEntityTypeId() {
        return this.entityTypeId;
    }

    public Map<Integer, List<EntityField>> getFieldByBatch() {
        return this.fieldByBatch;
    }

    public Map<String, EntityField> getFieldList() {
        return this.fieldList;
    }

    /**
     * Looks the name up exactly as given, without the toSystemCase conversion that getEntityField
     * applies.
     */
    public String getFieldType(String fieldName) {
        final EntityField eField = this.fieldList.get(fieldName);
        if (eField != null) {
            return eField.getFieldType();
        }
        return null;
    }

    public EntityField getKeyEntityField() {
        return this.keyEntityField;
    }

    /**
     * A non-abstract TABLE entity without a key throws; every other source type just yields null
     * when no key field is set.
     */
    public String getKeyFieldName() {
        if (this.keyEntityField == null && isKeyFieldRequired()) {
            throw new ServerException("Entity " + getSignature() + " has no PK field.");
        }

        if (this.keyEntityField != null) {
            return this.keyEntityField.getFieldName();
        }
        return null;
    }

    public IDGeneratorType getIdGeneratorType() {
        return this.idGeneratorType;
    }

    private boolean isKeyFieldRequired() {
        return this.dataSourceType == SourceType.TABLE && !this.isAbstract;
    }

    /**
     * Unlike getKeyFieldName this never throws; it logs a warning and returns null when there is
     * no key field.
     */
    public String getKeySqlFieldName() {
        if (this.keyEntityField != null) {
            return this.keyEntityField.getSqlFieldName();
        }
        EntityDescription.log.warn("pkEntityField is NULL. EntityTypeId " + this.entityTypeId + " - " + this.tableName);
        return null;
    }

    /**
     * Plain concatenation of table name and batch number, e.g. table "orders" and batch 2 give
     * "orders2".
     */
    public String getMapping(Integer batch) {
        return this.tableName + batch;
    }

    /**
     * Filters only on isVirtual, so array, linked or calculated fields that are not virtual are
     * kept; the result is a new map.
     */
    public Map<String, EntityField> getPhysicalFieldList() {

        return this.fieldList.entrySet().stream().filter(ef -> !ef.getValue().isVirtual()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public List<String> getPhysicalFieldNames() {
        return this.fieldList.entrySet().stream().filter(ef -> !ef.getValue().isVirtual()).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getSignature() {
        return this.tableName + " (" + this.entityTypeId + ")";
    }

    public String getSqlFullTableName(Integer batch) {
        return this.workspaceName + "." + getSqlTableName(batch);
    }

    public String getSqlTableAttr() {
        return this.sqlTableAttr;
    }

    public String getSqlTableMain() {
        return this.sqlTableMain;
    }

    /**
     * Batch 0 is the main table and every other batch number maps to the single attribute table,
     * so batches 1 and 2 both resolve to sqlTableAttr.
     */
    public String getSqlTableName(Integer batch) {
        if (batch == 0) {
            return this.sqlTableMain;
        } else {
            return this.sqlTableAttr;
        }
    }

    /**
     * Produces "workspace.table alias", with the alias taken from QueryBuilderHelper for this
     * entity id, batch and counter.
     */
    public String getSqlTableWithAlias(Integer batch, Integer internalCounter) {
        return getSqlFullTableName(batch) + " " + getTableAlias(batch, internalCounter);
    }

    public String getTableAlias(Integer batch, Integer internalCounter) {
        return QueryBuilderHelper.getTableAlias(this.entityTypeId, batch, internalCounter);
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Dispatches on SystemDataType to the matching copied count; any type not listed, including
     * null, yields null.
     */
    public Integer getTypeCount(SystemDataType sdp) {
        if (SystemDataType.INTEGER == sdp) {
            return getTypeCountInteger();
        } else if (SystemDataType.DOUBLE == sdp) {
            return getTypeCountDouble();
        } else if (SystemDataType.BOOLEAN == sdp) {
            return getTypeCountBoolean();
        } else if (SystemDataType.STRING == sdp) {
            return getTypeCountString();
        } else if (SystemDataType.TEXT == sdp) {
            return getTypeCountText();
        } else if (SystemDataType.DATETIME == sdp) {
            return getTypeCountDateTime();
        } else if (SystemDataType.DATE == sdp) {
            return getTypeCountDate();
        } else if (SystemDataType.TIME == sdp) {
            return getTypeCountTime();
        } else if (SystemDataType.BIGINT == sdp) {
            return getTypeCountBigint();
        } else {
            return null;
        }
    }

    public Integer getTypeCountBoolean() {
        return this.fieldCountBoolean;
    }

    public Integer getTypeCountDate() {
        return this.fieldCountDate;
    }

    public Integer getTypeCountDateTime() {
        return this.fieldCountDateTime;
    }

    public Integer getTypeCountDouble() {
        return this.fieldCountDouble;
    }

    public Integer getTypeCountInteger() {
        return this.fieldCountInteger;
    }

    public Integer getTypeCountString() {
        return this.fieldCountString;
    }

    public Integer getTypeCountText() {
        return this.fieldCountText;
    }

    public Integer getTypeCountTime() {
        return this.fieldCountTime;
    }

    public Integer getTypeCountBigint() {
        return this.fieldCountBigint;
    }

    public Integer getWorkspaceId() {
        return this.workspaceId;
    }

    public String getWorkspaceName() {
        return this.workspaceName;
    }

    public List<String> getComplexFormatFields() {
        return complexFormatFields;
    }

    public Boolean hasField(final String fieldName) {
        if (fieldName == null) {
            return false;
        }
        return this.fieldList.containsKey(CommonUtils.toSystemCase(fieldName));
    }

    public Boolean isAuditOn() {
        return this.isAuditOn;
    }

    public Boolean isActive() {
        return this.isActive;
    }

    /**
     * True whenever no physical field was batched, which includes every QUERY-source entity.
     */
    public Boolean isEmpty() {
        return this.fieldByBatch.isEmpty();
    }

    public Boolean isKeyField(String fieldName) {
        return isPkField(fieldName);
    }

    public Boolean isPkField(EntityField eField) {
        if (eField == null) {
            return false;
        }
        return this.keyEntityField.getEntityFieldId().equals(eField.getEntityFieldId());
    }

    /**
     * Compares case-insensitively against the key field's name.
     */
    public Boolean isPkField(String fieldName) {
        return this.keyEntityField.getFieldName().equalsIgnoreCase(fieldName);
    }

    public Boolean isTextSearchOn() {
        return this.isTextSearchOn;
    }

    /**
     * The name is converted to system case first; the key field always counts as unique, and other
     * fields are checked against the cached constraint description for this entity type.
     */
    public Boolean isUniqueField(String fieldName) {
        fieldName = CommonUtils.toSystemCase(fieldName);
        if (this.keyEntityField != null && this.keyEntityField.getFieldName().equals(fieldName)) {
            return true;
        } else {
            final EntityConstraintDescription ecd = CacheManager.getInstance().getEntityConstraintDescription(this.entityTypeId);
            return (ecd != null) && ecd.isUniqueField(fieldName);
        }
    }

    /**
     * A null flag from the record is reported as false.
     */
    public Boolean isWorkflowOn() {
        return CommonUtils.nullSub(this.isWorkflowOn, false);
    }

    public WorkflowCalculationType getWorkflowCalculationType() {
        return this.workflowCalculationType;
    }

    public String getDefaultWorkflow() {
        return this.defaultWorkflow;
    }

    public String getWorkflowCalculation() {
        return this.workflowCalculation;
    }

    /**
     * Re-reads the record by the stored id, so the entity must still exist; inactive fields are
     * always dropped here, even if the original constructor imported them.
     */
    public void refresh() {
        final EntityType entityType = DBFactory.getInstance().getEntityTypeDAO().getRecordByID(EntityType.class, this.entityTypeId);
        if (entityType == null) {
            throw new ValidationException("EntityType with id=" + this.entityTypeId + " not found");
        }
        // drop previously loaded fields so they are not reported as duplicates
        this.fieldList.clear();
        // Without these clears the batch and group lists would receive every field a second time,
        // because setContents only adds.
        this.fieldByBatch.clear();
        this.arrayFieldList.clear();
        this.complexFormatFields.clear();
        this.calculatedFieldNames.clear();
        this.linkedFieldNames.clear();
        this.linkedFieldsRoot.clear();
        // Reset so the primary key check in setContents runs against the reloaded fields rather
        // than a stale key.
        this.keyEntityField = null;
        this.stringFieldNameToFieldSizeMap = null;
        // setContents reassigns this set only for QUERY sources, so without a fresh set an entity
        // that changed from QUERY to TABLE would keep its old parameters.
        this.queryBindingParameters = new HashSet<>();
        setContents(entityType, false);
    }

    /**
     * A field is physical only if it is none of virtual, array, linked or calculated and has SQL
     * table, SQL field and batch set; a field that passes the first test but lacks any of the
     * three is logged and treated as non-physical.
     */
    public static boolean isPhysicalField(final EntityField entityField) {
        if (entityField == null) {
            throw new IllegalArgumentException("entityField can't be null");
        }

        if (!entityField.isVirtual() && !entityField.isArray() && !entityField.isLinkedField()
                && !entityField.isCalculatedField()) {
            if (entityField.getSqlTableName() != null && entityField.getSqlFieldName() != null
                    && entityField.getSqlBatch() != null) {
                return true;
            }

            EntityDescription.log.warn(
                    "Skip EntityField " + entityField + " looks like physical field, but sqlTableName or sqlFieldName or sqlBatch is null!");

        }
        return false;

    }

    /**
     * The workspace must be present in CacheManager, since its short name is read immediately; the
     * workflow type, delete strategy and id generator fall back to CONSTANT, STRICT and SEQUENCE
     * respectively.
     */
    private void setContents(final EntityType entityType, final Boolean importInactiveFields) {
        this.entityTypeId = entityType.getEntityTypeId();
        this.workspaceId = entityType.getWorkspaceId();
        this.workspaceName = CacheManager.getInstance().getWorkspace(this.workspaceId).getShortName();
        this.tableName = CommonUtils.toSystemCase(entityType.getTableName());
        this.sqlTableMain = entityType.getSqlTableMain();
        this.sqlTableAttr = entityType.getSqlTableAttr();
        this.isAuditOn = entityType.getIsAuditOn();
        this.isActive = entityType.getIsActive();
        this.isAbstract = CommonUtils.emptySub(entityType.getIsAbstract(), false);
        this.displayName = entityType.getDisplayName();
        this.shortName = entityType.getShortName();
        this.baseEntityTypeId = entityType.getBaseEntityTypeId();
        this.isTextSearchOn = entityType.isTextSearchOn();
        this.activeCondition = entityType.getActiveCondition();
        this.dataSourceType = SourceType.fromString(entityType.getDsType());
        this.sqlQuery = entityType.getSqlQuery();
        this.listDisplayCalculation = entityType.getListDisplayCalculation();
        this.detailsDisplayCalculation = entityType.getDetailsDisplayCalculation();

        this.fieldCountInteger = entityType.getFieldCountInteger();
        this.fieldCountDouble = entityType.getFieldCountDouble();
        this.fieldCountBoolean = entityType.getFieldCountBoolean();
        this.fieldCountString = entityType.getFieldCountString();
        this.fieldCountText = entityType.getFieldCountText();
        this.fieldCountDateTime = entityType.getFieldCountDateTime();
        this.fieldCountDate = entityType.getFieldCountDate();
        this.fieldCountTime = entityType.getFieldCountTime();
        this.fieldCountBigint = entityType.getFieldCountBigint();
        this.isWorkflowOn = entityType.getIsWorkflowOn();
        this.workflowCalculationType = WorkflowCalculationType.fromString(entityType.getWorkflowCalculationType()).orElse(
                WorkflowCalculationType.CONSTANT);
        this.defaultWorkflow = entityType.getDefaultWorkflow();
        this.workflowCalculation = entityType.getWorkflowCalculation();
        this.deleteStrategy = DeleteStrategy.fromString(entityType.getDeleteStrategy()).orElse(
                DeleteStrategy.STRICT);
        this.idGeneratorType = IDGeneratorType.fromString(entityType.getIdGenerator());
        this.inheritsParentTable = CommonUtils.nullSub(entityType.getIsInheritsParentTable(), false);
        this.partitionField = entityType.getPartitionField();

        // Binding parameters are extracted from the SQL query only for QUERY sources; the set is
        // wrapped so callers cannot change it.
        if (SourceType.QUERY.equals(this.dataSourceType)) {
            this.queryBindingParameters = Collections.unmodifiableSet(SQLUtils.findBindingParameters(sqlQuery));
        }

        entityType.getFieldList().forEach(eField -> {
            // Inactive fields are skipped unless the caller asked to import them.
            if (importInactiveFields || eField.isActive()) {
                // Names are compared exactly as stored on the field, so two entries differing only
                // in case are both accepted here.
                if (this.fieldList.containsKey(eField.getFieldName())) {
                    throw new ServerException("Duplicate Field Name: " + eField.getFieldName()
                            + "' definition for EntityType: " + this.tableName + " ("
                            + this.entityTypeId + ")");
                }
                this.fieldList.put(eField.getFieldName(), eField);
                if (eField.getFieldName().equals(entityType.getPkFieldName())) {
                    this.keyEntityField = eField;
                }

                // The chain is ordered: a TABLE physical field is batched, and only fields that
                // fail that test are checked for array, calculated and linked in turn, so a field
                // lands in at most one of these groups.
                if (this.dataSourceType == SourceType.TABLE && isPhysicalField(eField)) {

                    final Integer batch = eField.getSqlBatch();
                    List<EntityField> batchFields;

                    if (this.fieldByBatch.containsKey(batch)) {
                        batchFields = this.fieldByBatch.get(batch);
                        batchFields.add(eField);
                    } else {
                        batchFields = new ArrayList<>();
                        batchFields.add(eField);
                        this.fieldByBatch.put(batch, batchFields);
                    }
                } else if (eField.isArray()) {
                    this.arrayFieldList.add(eField);
                } else if (eField.isCalculatedField()) {
                    this.calculatedFieldNames.add(eField.getFieldName());
                } else if (eField.isLinkedField()) {
                    this.linkedFieldNames.add(eField.getFieldName());
                    addLinkedFieldDependency(eField);
                }

            }
        });

        // Runs after all fields are loaded so the companion "_format" field is found regardless of
        // iteration order.
        for (String fieldName : fieldList.keySet()) {
            if (fieldList.containsKey(getComplexFieldName(fieldName))) {
                complexFormatFields.add(fieldName);
            }
        }

        // Checked only after the loop, because the key field may appear anywhere in the list.
        if (this.keyEntityField == null && isKeyFieldRequired()) {
            throw new ServerException("Primary Key was not found in Field List. Check fields for '" + this.tableName + " ("
                    + this.entityTypeId + ")'. EntityField with name '" + entityType.getPkFieldName() + "' expected.");
        }
    }

    /**
     * Method returns view name for current entity
     */
    public String getViewName() {
        return getViewName(tableName);
    }

    public String getViewFullName() {
        return getWorkspaceName() + "." + getViewName();
    }

    /**
     * Prefixes the table name, e.g. "orders" becomes "v_orders"; getViewFullName then adds the
     * workspace short name as schema.
     */
    public static String getViewName(String tableName) {
        return "v_" + tableName;
    }

    /**
     * Only an explicit FALSE from isLinkedField returns early; the root field name is the first
     * element of the join key pair parsed from the link definition.
     */
    private void addLinkedFieldDependency(final EntityField linkedField) {

        if (Boolean.FALSE.equals(linkedField.isLinkedField())) {
            return;
        }
        final Pair<String, String> jPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(linkedField.getLinkDefinition());
        final String rootFieldName = jPair.getKey();

        // Several linked fields can share one root, so each is appended to the root's existing
        // list rather than replacing it.
        List<String> dependFields = this.linkedFieldsRoot.get(rootFieldName);
        if (dependFields == null) {
            dependFields = new ArrayList<>();
            dependFields.add(linkedField.getFieldName());
            this.linkedFieldsRoot.put(rootFieldName, dependFields);
        } else {
            dependFields.add(linkedField.getFieldName());
        }
    }

    public boolean isRootField(String fieldName) {
        return this.linkedFieldsRoot.containsKey(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Returns a read-only list, empty when the name is not a root field.
     */
    public List<String> getDependFields(String fieldName) {
        return Collections.unmodifiableList(
                CommonUtils.nullSub(this.linkedFieldsRoot.get(CommonUtils.toSystemCase(fieldName)), new ArrayList<>()));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("EntityDescription [tableName=").append(this.tableName).append(" (").append(this.entityTypeId).append(
                "), workspaceId=").append(
                this.workspaceId);
        sb.append(", baseEntityTypeId=").append(this.baseEntityTypeId).append(", dataSourceType=").append(this.dataSourceType);
        // Table sources show their main and attribute SQL tables; query sources show the query
        // with line breaks turned into spaces, on its own line.
        if (this.dataSourceType == SourceType.TABLE) {
            sb.append("sqlTableMain=").append(this.sqlTableMain).append(", sqlTableAttr=").append(this.sqlTableAttr);
        } else if (this.dataSourceType == SourceType.QUERY) {
            sb.append("\nsqlQuery=")
                .append(CommonUtils.replaceIfNotNull(this.sqlQuery, "\n", " "))
                .append("\n");
        }
        sb.append(", isWorkflowOn=").append(this.isWorkflowOn).append(", isTextSearchOn=").append(
                this.isTextSearchOn).append(", isAuditOn=").append
                (this.isAuditOn);
        sb.append("]");
        return sb.toString();
    }

    public String getActiveCondition() {
        return this.activeCondition;
    }


    public SourceType getSourceType() {
        return this.dataSourceType;
    }


    public Boolean isTableSourceType() {
        return this.dataSourceType == SourceType.TABLE;
    }

    public Boolean isQuerySourceType() {
        return this.dataSourceType == SourceType.QUERY;
    }

    public Boolean isQuerySourceTypeWithParameters() {

        return this.isQuerySourceType() && this.hasParametersQuery();
    }

    public Boolean hasParametersQuery() {

        // Treats any "@" in the SQL text as a parameter marker, independently of the parsed
        // queryBindingParameters set.
        return Objects.nonNull(this.getSqlQuery()) && this.getSqlQuery().contains("@");
    }

    public String getSqlQuery() {
        return this.sqlQuery;
    }

    public Set<String> getQueryBindingParameters() {

        return this.queryBindingParameters;
    }

    public String getListDisplayCalculation() {
        return this.listDisplayCalculation;
    }

    public String getDetailsDisplayCalculation() {
        return this.detailsDisplayCalculation;
    }

    /**
     * Any source other than TABLE, currently QUERY, is read-only.
     */
    public Boolean isReadOnly() {
        return this.dataSourceType != SourceType.TABLE;
    }

    /**
     * QUERY sources have no sequence; otherwise the name comes from the workspace short name and
     * main SQL table.
     */
    public final String getSequenceName() {
        if (this.dataSourceType == SourceType.QUERY) {
            return null;
        }
        return getFullSequenceName(this.workspaceName, this.sqlTableMain);
    }

    /**
     * Joins schema and sequence name, e.g. "ws" and "t_main" give "ws.t_main__seq", then passes
     * the result through CommonUtils.toLowerCase.
     */
    public static String getFullSequenceName(String schemaName, String sqlTableName) {
        return CommonUtils.toLowerCase(schemaName + "." + getSequenceName(sqlTableName));
    }

    public static String getSequenceName(String sqlTableName) {
        return CommonUtils.toLowerCase(sqlTableName + "__seq");
    }

    /**
     * Name of the companion format field checked when building complexFormatFields.
     */
    public static String getComplexFieldName(final String valueFieldName) {
        return valueFieldName + "_format";
    }

    public List<String> getCalculatedFieldNames() {
        return this.calculatedFieldNames;
    }

    public List<String> getLinkedFieldNames() {
        return this.linkedFieldNames;
    }

    public DeleteStrategy getDeleteStrategy() {

        return this.deleteStrategy;
    }

    public boolean isPartitioned() {

        return this.partitionField != null;
    }

    /**
     * Call only when isPartitioned is true: a null partition field name finds no field and the
     * lookup throws LocalizedValidationException.
     */
    public EntityField getPartitionField() {

        return this.getEntityFieldOrThrowException(this.partitionField);
    }

    /**
     * Computed once from DatabaseInfo on first use and cached until refresh clears it.
     */
    public Map<String, Integer> getStringFieldNameToFieldSizeMap() {

        if (Objects.isNull(this.stringFieldNameToFieldSizeMap)) {
            this.stringFieldNameToFieldSizeMap = DatabaseInfo.getEntityTypeStringFieldsNameToLengthMap(this);
        }

        return this.stringFieldNameToFieldSizeMap;
    }

    /**
     * Holds a localization key constant; the private constructor prevents instances.
     */
    public static final class LocalizationKeys {

        public static final String INVALID_MAP_SIZE = "SQLExceptionUtils.INVALID_MAP_SIZE";

        private LocalizationKeys() {

        }
    }

    public Boolean isAbstract() {
        return isAbstract;
    }

    public Boolean isInheritsParentTable() {

        return this.inheritsParentTable;
    }
}
