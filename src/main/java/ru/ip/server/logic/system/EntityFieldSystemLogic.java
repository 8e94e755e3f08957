/*
 * Runs the lifecycle hooks for ENTITYFIELD records, the field definitions of entity types. Before
 * an insert or update it fills defaults, derives the source type (plain field, link or
 * calculation), maps the field onto storage (sql table, column and batch, an array table, a query
 * column, or none for virtual and calculated fields) and validates formats, names, default values
 * and column uniqueness. After a save it reloads the Hibernate session factory and views when
 * needed, refreshes forms and display settings, copies the change to child tables that inherit
 * this table, and rebuilds the view of an abstract table. A field can be deleted only once it is
 * inactive and no lookup format or mandatory-field rule uses it; after the delete its column is
 * dropped or emptied and its child copies are removed. No instance state is kept, so each hook
 * works only on the DTOs passed in, and the order of steps inside a hook matters.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SQLConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.FieldSourceType;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.logic.rule.mandatory_fields.MandatoryFieldsRule;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.FormUtils2;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * The annotation ties this logic to the ENTITYFIELD system table; the class implements the before
 * and after hooks of SystemLogicInterface.
 */
@SystemTableName(name = "ENTITYFIELD")
public class EntityFieldSystemLogic implements SystemLogicInterface {

    /**
     * Attribute keys of an ENTITYFIELD record, used to read and write the field DTO and to build
     * query conditions.
     */
    public static final String ENTITY_FIELD_ID_FIELD = "entityFieldId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String FIELD_NAME_FIELD = "fieldName";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String SQL_BATCH_FIELD = "sqlBatch";
    public static final String SQL_TABLE_NAME_FIELD = "sqlTableName";
    public static final String SQL_FIELD_NAME_FIELD = "sqlFieldName";
    public static final String FIELD_FORMAT_ID_FIELD = "fieldFormatId";
    public static final String SEARCH_FIELD_FORMAT_ID_FIELD = "searchFieldFormatId";
    public static final String FIELD_TYPE_FIELD = "fieldType";
    public static final String IS_VISIBLE_FIELD = "isVisible";
    public static final String IS_VIRTUAL_FIELD = "isVirtual";
    public static final String IS_ARRAY_FIELD = "isArray";
    public static final String IS_INDEXED_FIELD = "isIndexed";
    public static final String IS_READ_ONLY_FIELD = "isReadOnly";
    public static final String IS_AUDIT_ON_FIELD = "isAuditOn";
    public static final String IS_SEARCHABLE = "isSearchable";
    public static final String IS_REQUIRED = "isRequired";
    public static final String IS_IN_LIST = "isInList";
    public static final String DEFAULT_VALUE_FIELD = "defaultValue";
    public static final String CALCULATION_DEFINITION_FIELD = "calculationDefinition";
    public static final String LINK_DEFINITION_FIELD = "linkDefinition";
    public static final String DEFAULT_GROUP_FIELD = "defaultGroup";
    /**
     * beforeUpdate copies these attributes back from the stored record, so an update can never
     * move a field to another table, column or batch or change its array or virtual flag.
     */
    public static final List<String> IMMUTABLE_FIELDS = Collections.unmodifiableList(
            Arrays.asList(
                    SQL_BATCH_FIELD, SQL_TABLE_NAME_FIELD, SQL_FIELD_NAME_FIELD,
                    IS_ARRAY_FIELD, IS_VIRTUAL_FIELD
            )
    );
    /**
     * Upper bound on "->" hops in link and calculation definitions: "a->b->c" has 2 and passes,
     * "a->b->c->d" has 3 and is rejected.
     */
    public static final Integer MAX_ALLOWED_LINKS_COUNT = 2;
    /**
     * A saved field whose sqlBatch is above this value gets a warning message, so batch 3 warns
     * and batch 2 does not.
     */
    public static final Integer WARN_BATCH_COUNT = 2;

    private static final Log log = Log.getLogger(EntityFieldSystemLogic.class.getName());

    /**
     * Format arguments, in order: display name, record id (must be an integer for %d), internal
     * field name and the comma-joined ids of the rules using the field.
     */
    private static final String MANDATORY_FIELDS_RULES_VALIDATION_MESSAGE = "Поле '%s' с id '%d' и внутренним именем '%s', " +
            "используется в правилах типа 'Задать обязательность полей', Правила: [%s]. " +
            "Сначала уберите поле из правил в которых оно используется.";

    /**
     * Filled with the search field format id and its display name by validateSearchFieldFormat.
     */
    private static final String SEARCH_FF_CONTAINS_RECORD =
            "Нельзя использовать формат поля как формат поля поиска поиска, " +
                    "если он использует переменную 'record' в поле 'Запрос'. " +
                    "Поменяйте формат поля поиска на другой, или измените запрос в формате поля [%d->%s]";

    /**
     * Completes and validates a new field: formats first, then source type, then data type from
     * the format, then name checks and defaults, then the storage mapping, and validation last so
     * it sees the final values.
     */
    @Override
    public void beforeInsert(EntityDTO fieldDTO) {
        // The owning entity type supplies the data source type, which picks table, query or no
        // mapping below, plus the workspace and table names for the short name.
        EntityDTO entityType = QueryUtils.getRecordById(
                EntityNameConstants.ENTITYTYPE, fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

        // Must run before setDataTypeByFieldFormat so that a forced format also decides fieldType.
        setFieldFormats(fieldDTO);

        setFieldSourceType(fieldDTO);
        FieldSourceType fieldSourceType = getFieldSourceType(fieldDTO);
        // A plain field keeps neither a link nor a calculation definition.
        if (FieldSourceType.FIELD.equals(fieldSourceType)) {
            Arrays.asList(
                    LINK_DEFINITION_FIELD,
                    CALCULATION_DEFINITION_FIELD).forEach(it -> fieldDTO.set(it, null)
            );
        } else if (FieldSourceType.LINK.equals(fieldSourceType)) {
            // A link field needs a definition; setLinkedFieldProperties then replaces both format
            // ids with those of the linked field, which is why it comes before the data type is
            // derived from the format.
            ValidationUtils.validateNotEmptyFields(fieldDTO,
                    Collections.singletonList(LINK_DEFINITION_FIELD));
            setLinkedFieldProperties(fieldDTO);
        }

        // fieldType is always taken from the field format, so any fieldType sent by the caller is
        // overwritten; a missing or unknown format id throws here.
        setDataTypeByFieldFormat(fieldDTO, fieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));

        // Read after setDataTypeByFieldFormat, so this is the format's data type.
        SystemDataType systemDataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));

        // The emptiness check uses the normalized name, so a name that normalizes to nothing is
        // rejected even if the raw input was not empty.
        String fieldName = EntityTypeUtils.normalizeFieldName(fieldDTO.getAsString(FIELD_NAME_FIELD));
        if (fieldName != null && !fieldName.isEmpty()) {
            // The raw name "id", in any letter case, is rejected whatever the field type or source
            // type; the message only names them.
            if ("id".equalsIgnoreCase(fieldDTO.getAsString(FIELD_NAME_FIELD))) {
                throw new ValidationException("Внутренне имя поля не может быть равно 'id' для полей типа " + systemDataType + " или таблиц c типом источника данных отличных от " + SourceType.TABLE);
            }
        } else {
            throw new IllegalArgumentException("Внутреннее имя поля не может быть пустым (допускаются только латинские буквы, цифры и знак подчеркивания).");
        }

        // Display name defaults to a caption built from the camelCase field name; an explicit
        // display name is kept.
        fieldDTO.setIfEmpty(FieldNameConstants.DISPLAY_NAME, CommonUtils.camelCaseToCaption(fieldDTO.getAsString(FIELD_NAME_FIELD)));
        fieldDTO.setIfEmpty(FieldNameConstants.IS_ACTIVE, true);
        fieldDTO.setIfEmpty(IS_VISIBLE_FIELD, true);
        fieldDTO.setIfEmpty(IS_VIRTUAL_FIELD, false);

        fieldDTO.setIfEmpty(IS_READ_ONLY_FIELD, false);
        fieldDTO.setIfEmpty(IS_SEARCHABLE, false);
        fieldDTO.setIfEmpty(IS_REQUIRED, false);
        fieldDTO.setIfEmpty(IS_AUDIT_ON_FIELD, false);
        fieldDTO.setIfEmpty(IS_INDEXED_FIELD, false);
        fieldDTO.setIfEmpty(IS_ARRAY_FIELD, false);
        fieldDTO.setIfEmpty(IS_IN_LIST, true);
        fieldDTO.setIfEmpty(DEFAULT_GROUP_FIELD, LocalizationUtils.getDetailsOverviewSectionName());
        // Search format defaults to the main format; for link fields it is already set from the
        // linked field, so setIfEmpty keeps that value.
        fieldDTO.setIfEmpty(SEARCH_FIELD_FORMAT_ID_FIELD, fieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));


        // Picks exactly one mapping, in this priority: array, then link or calculation, then
        // VIRTUAL data type, then physical storage by data source type. An array field on a query
        // source throws in setArrayFieldProperties.
        if (fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            setArrayFieldProperties(fieldDTO, systemDataType, dsType);
        } else if (FieldSourceType.LINK.equals(fieldSourceType) || FieldSourceType.CALCULATION.equals(fieldSourceType)) {
            setCalculatedFieldProperties(fieldDTO);
        } else if (systemDataType == SystemDataType.VIRTUAL) {

            setVirtualFieldProperties(fieldDTO);
        } else {
            // Cleared explicitly, so a virtual flag sent with a non-VIRTUAL data type does not
            // survive on a physically mapped field.
            fieldDTO.set(IS_VIRTUAL_FIELD, false);
            // Only TABLE and QUERY sources get a mapping here; any other source type leaves
            // sqlTableName, sqlFieldName and sqlBatch as sent.
            if (dsType == SourceType.TABLE) {
                setPhysicalTableFieldProperties(fieldDTO, entityType);
            } else if (dsType == SourceType.QUERY) {
                // For a query source the system-cased name must be in place before
                // setQueryTableFieldProperties copies it into sqlFieldName.
                fieldDTO.set(FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));
                setQueryTableFieldProperties(fieldDTO);
            }
        }

        // The name is system-cased after the mapping step, which works on the normalized name. Only
        // a query source, whose sql field name is the field name, gets it before, as on update. The
        // short name is also built from the normalized name, not the system-cased one.
        fieldDTO.set(FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));
        // Built from the workspace id, the entity type's table name and the normalized field name.
        fieldDTO.set(FieldNameConstants.SHORT_NAME,
                EntityTypeUtils.makeEntityFieldShortName(
                        entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                        entityType.getAsString("tableName"),
                        fieldName));
        fieldDTO.set(FieldNameConstants.WORKSPACE_ID,
                entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));


        // VIRTUAL fields are never shown in lists, even when isInList was sent as true.
        if (forceHideInList(fieldDTO)) {
            fieldDTO.set(IS_IN_LIST, false);
        }

        // validateDefaultValue only adds DANGER messages and its Boolean result is ignored here,
        // so a bad default never stops the insert. validateSearchFieldFormat may swap the search
        // format, which validateEntityField then checks.
        validateDefaultValue(fieldDTO);
        validateSearchFieldFormat(fieldDTO);
        validateEntityField(fieldDTO);
        validateCalculationField(fieldDTO);
        validateLinkedField(fieldDTO);

        EntityTypeUtils.alterSystemTableAddField(fieldDTO, null, null);

    }

    /**
     * Leaves an explicit sourceType untouched. Otherwise a link definition wins over a calculation
     * definition: with both present the field becomes LINK, with neither it becomes FIELD. The
     * enum name is stored as a string.
     */
    private void setFieldSourceType(EntityDTO entityDTO) {
        if (!entityDTO.isFieldEmpty("sourceType")) {
            return;
        }

        if (!entityDTO.isFieldEmpty(LINK_DEFINITION_FIELD)) {

            entityDTO.set("sourceType", FieldSourceType.LINK.name());
        } else if (!entityDTO.isFieldEmpty(CALCULATION_DEFINITION_FIELD)) {

            entityDTO.set("sourceType", FieldSourceType.CALCULATION.name());
        } else {

            entityDTO.set("sourceType", FieldSourceType.FIELD.name());
        }
    }

    /**
     * Database, form, mapping and child-table work runs only when both the field and its entity
     * type are active; the batch warning is given in every case.
     */
    @Override
    public void afterInsert(EntityDTO fieldDTO) {

        EntityDTO entityType = QueryUtils.getRecordById(
                EntityNameConstants.ENTITYTYPE, fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        if (fieldDTO.isActive() && entityType.isActive()) {
            Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

            // Passing no old record makes reloadDataBaseState treat the field as new, which
            // reloads the session factory and recreates the view for a non-virtual field.
            reloadDataBaseState(fieldDTO, null, workspace, entityType, dsType);
            FormUtils.updateDefaultDisplayForms(entityType.getKeyValue());

            createBaseEntityFieldMapping(fieldDTO);

            // With no old record, each child table's copy is looked up by the new field name and
            // created if absent.
            syncWithChildTables(null, fieldDTO, entityType.getId());
            regenerateQueryTableIfNeed(fieldDTO);
        }

        // A missing batch counts as 0 and never warns.
        int batchNumber = CommonUtils.nullSub(fieldDTO.getAsInteger(SQL_BATCH_FIELD), 0);
        if (batchNumber > WARN_BATCH_COUNT) {
            ContextUtils.addMessage("Поле " + fieldDTO.getAsString(FIELD_NAME_FIELD) + " находится в батче " + batchNumber, MessageType.WARNING);
        }

    }

    /**
     * Prepares an edited field. Stored mapping attributes are restored first, the name is
     * system-cased, the key field is protected, source-specific properties are reapplied and the
     * record is validated against parent tables and mandatory-field rules.
     */
    @Override
    public void beforeUpdate(EntityDTO fieldDTO, EntityDTO oldRecord) {

        // Runs before anything else so later steps see the stored mapping; the link, calculation
        // and query branches below still overwrite some of these values.
        IMMUTABLE_FIELDS.forEach(immutableFieldName -> fieldDTO.set(immutableFieldName, oldRecord.get(immutableFieldName)));

        // Checked on the raw name, before system casing.
        ValidationUtils.validateNotEmpty(fieldDTO.getAsString(FIELD_NAME_FIELD), "Системное имя поля не задано.");

        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with id: " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " not found!");
        }

        // Unlike on insert the name is not normalized, only system-cased.
        String fieldName = fieldDTO.getAsString(FIELD_NAME_FIELD);
        fieldDTO.set(FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));

        setFieldFormats(fieldDTO);

        // sourceType is derived only when the record has none, so an existing sourceType is kept.
        setFieldSourceType(fieldDTO);
        FieldSourceType fieldSourceType = getFieldSourceType(fieldDTO);


        SourceType sourceType = SourceType.fromString(entityType.getAsString("dsType"));
        // The key field is recognised by its stored name matching the entity type's pkFieldName,
        // ignoring case.
        boolean isKeyField = oldRecord.getAsString(FIELD_NAME_FIELD).equalsIgnoreCase(entityType.getAsString("pkFieldName"));
        if (isKeyField) {
            if (!fieldDTO.isActive() && oldRecord.isActive())
                throw new ValidationException("Деактивация ключевого поля запрещена");

            // The rename check ignores case, so changing only the letter case of a key field name
            // is allowed.
            if (!fieldDTO.getAsString(FIELD_NAME_FIELD).equalsIgnoreCase(oldRecord.getAsString(FIELD_NAME_FIELD)))
                throw new ValidationException("Переименование ключевого поля запрещено");
        }

        fieldDTO.set(FieldNameConstants.WORKSPACE_ID,
                entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));


        // Unlike insert there is no separate non-empty check for a link definition;
        // setLinkedFieldProperties throws for an empty definition when the field is active.
        if (FieldSourceType.FIELD.equals(fieldSourceType)) {
            Arrays.asList(
                    LINK_DEFINITION_FIELD,
                    CALCULATION_DEFINITION_FIELD).forEach(it -> fieldDTO.set(it, null));
        } else if (FieldSourceType.LINK.equals(fieldSourceType)) {
            setLinkedFieldProperties(fieldDTO);
        } else if (FieldSourceType.CALCULATION.equals(fieldSourceType)) {
            setCalculatedFieldProperties(fieldDTO);
        }

        if (forceHideInList(fieldDTO)) {
            fieldDTO.set(IS_IN_LIST, false);
        }

        // For a query source sqlFieldName follows the current field name, so a rename also renames
        // the query column mapping.
        if (SourceType.QUERY == sourceType) {

            setQueryTableFieldProperties(fieldDTO);
        }

        validateEntityField(fieldDTO);
        validateDefaultValue(fieldDTO);
        validateSearchFieldFormat(fieldDTO);
        // Forbids renaming or deactivating a field that the parent table also defines, when
        // inheritance is on.
        validateChangesWithParentTable(fieldDTO, oldRecord);
        // Blocks deactivation and renaming while a mandatory-fields rule lists the field's old
        // name.
        checkMandatoryFieldsRuleUsages(fieldDTO, oldRecord, false);

        EntityTypeUtils.alterSystemTableAddField(fieldDTO, null, null);
    }

    /**
     * Applies side effects of an edited field after it is saved and reports link and calculation
     * problems only as warnings.
     */
    @Override
    public void afterUpdate(EntityDTO fieldDTO, EntityDTO oldRecord) {
        EntityDTO entityType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereId(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))
                .getRecord();

        // Read before the entity type check; it only inspects the field DTO.
        FieldSourceType fieldSourceType = getFieldSourceType(fieldDTO);

        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with id: " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " not found!");
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        if (entityType.isActive()) {
            // An active link or calculation field has no column of its own, so only the entity
            // type's view is rebuilt for it.
            if (Boolean.TRUE.equals(fieldDTO.isActive())
                    && (FieldSourceType.LINK.equals(fieldSourceType) || FieldSourceType.CALCULATION.equals(fieldSourceType)))
                DDLEngine.createOrReplaceView(entityType.getId());

            SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

            // With an old record the session factory is reloaded on a rename or an active flag
            // change, and the view is recreated only on an active flag change.
            reloadDataBaseState(fieldDTO, oldRecord, workspace, entityType, dsType);

            syncWithChildTables(oldRecord, fieldDTO, entityType.getId());
            regenerateQueryTableIfNeed(fieldDTO);
        }

        // Display settings and forms are updated even when the entity type is inactive.
        checkForDisplaySettings(fieldDTO, oldRecord, entityType.getKeyValue());
        FormUtils2.updateForms(entityType.getKeyValue());
        int batchNumber = CommonUtils.nullSub(fieldDTO.getAsInteger(SQL_BATCH_FIELD), 0);
        if (batchNumber > WARN_BATCH_COUNT) {
            ContextUtils.addMessage("Поле " + fieldDTO.getAsString(FIELD_NAME_FIELD) + " находится в батче " + batchNumber, MessageType.WARNING);
        }

        // The same checks that throw on insert are turned into WARNING messages here, since the
        // record is already saved; any exception from them is caught.
        try {
            validateCalculationField(fieldDTO);
            validateLinkedField(fieldDTO);
        } catch (Exception e) {
            ContextUtils.addMessage(e.getMessage(), MessageType.WARNING);
        }
    }

    /**
     * Removes the old field name from the entity type's display settings when the field was
     * deactivated or renamed; && binds tighter than ||. Example: renaming "price" to "cost"
     * removes "price".
     */
    private void checkForDisplaySettings(EntityDTO fieldDTO, EntityDTO oldRecord, Integer entityTypeId) {
        if (!fieldDTO.isActive() && oldRecord.isActive() ||
                !CommonUtils.isSame(fieldDTO.getAsString(FIELD_NAME_FIELD),
                        oldRecord.getAsString(FIELD_NAME_FIELD))) {
            DisplayUtils.removeFieldFromDisplaySettingsByEntityTypeId(
                    entityTypeId, oldRecord.getAsString(FIELD_NAME_FIELD));
        }
    }

    /**
     * Deletion needs two steps: deactivate the field, then delete it. An inactive field may still
     * be blocked by lookup formats that point at it.
     */
    @Override
    public void beforeDelete(EntityDTO fieldDTO) {
        if (fieldDTO.isActive()) {
            throw new ValidationException("Перед удалением поля необходимо его деактивировать.");
        } else {
            checkFieldLinks(fieldDTO);
        }

        // Passing the same record twice with toDelete set makes the rule check run regardless of
        // name or active changes.
        checkMandatoryFieldsRuleUsages(fieldDTO, fieldDTO, true);

    }

    /**
     * Cleans up after a deleted field: forms, display settings, stored values, array values, child
     * copies and the abstract table view.
     */
    @Override
    public void afterDelete(EntityDTO fieldDTO) {

        EntityDTO entityType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .whereId(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))
                .getRecord();

        // The entity type may be gone already; then only the steps that need nothing from it run.
        if (!CommonUtils.isEmpty(entityType)) {
            FormUtils2.updateForms(entityType.getKeyValue());
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(fieldDTO.getWorkspaceId());
        DisplayUtils.removeFieldFromDisplaySettingsByEntityTypeId(
                fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD), fieldDTO.getAsString(FIELD_NAME_FIELD));
        // Only a physical field stored in the type's own main or attribute table, whose main or
        // attribute table exists, gets its data touched.
        if (!CommonUtils.isEmpty(entityType) && isOwnTablePhysicalField(entityType, fieldDTO)
                && DatabaseInfo.checkTableExists(workspace.getShortName(), fieldDTO.getAsString(SQL_TABLE_NAME_FIELD))) {

            // For a system base type the column is dropped; otherwise the column stays and only
            // this field's values are set to null, limited to its batch by cleanUpFieldSqlData.
            if (EntityTypeUtils.isSystemEntityType(entityType.getAsInteger("baseEntityTypeId"))) {
                String dropFieldCommand = DDLEngine.generateDeleteColumnCommand(
                        workspace.getShortName(),
                        fieldDTO.getAsString(SQL_TABLE_NAME_FIELD),
                        fieldDTO.getAsString(SQL_FIELD_NAME_FIELD));
                DDLEngine.executeCommand(workspace.getWorkspaceId(), dropFieldCommand);
            } else {
                cleanUpFieldSqlData(
                        workspace,
                        fieldDTO.getAsString(SQL_TABLE_NAME_FIELD),
                        fieldDTO.getAsString(SQL_FIELD_NAME_FIELD),
                        fieldDTO.getAsInteger(SQL_BATCH_FIELD)
                );
            }

        }

        // Array values live in a shared array table of the system workspace and are removed by
        // entity type id and field name.
        if (Boolean.TRUE.equals(fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false))) {
            Workspace sysWorkspace = CacheManager.getInstance().getWorkspace(Constants.SYSTEM_WORKSPACE_ID);
            deleteArrayFieldSqlData(
                    sysWorkspace,
                    fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD),
                    fieldDTO.getAsString(SQL_TABLE_NAME_FIELD),
                    fieldDTO.getAsString(FIELD_NAME_FIELD)
            );
        }

        // Deletes the same-named field record in every child table that inherits from this one.
        deleteFieldInChildTables(fieldDTO, fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        regenerateQueryTableIfNeed(fieldDTO);
    }

    /**
     * True only when the field's data type is VIRTUAL.
     */
    private boolean forceHideInList(EntityDTO fieldDTO) {
        return SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD))
                .equals(SystemDataType.VIRTUAL);
    }

    /**
     * A field counts as "own physical" when it is neither virtual nor an array and its sql table
     * equals, ignoring case, the type's main or attribute table; a null sql table gives false.
     */
    private boolean isOwnTablePhysicalField(EntityDTO entityType, EntityDTO fieldDTO) {
        boolean isPhysical = !fieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false) &&
                !fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false);
        String fieldSqlTableName = fieldDTO.getAsString(SQL_TABLE_NAME_FIELD);
        boolean isOwnTable = fieldSqlTableName != null &&
                (fieldSqlTableName.equalsIgnoreCase(entityType.getAsString("sqlTableMain"))
                        || fieldSqlTableName.equalsIgnoreCase(entityType.getAsString("sqlTableAttr")));
        return isOwnTable && isPhysical;
    }

    /**
     * Checks a non-empty default of a non-virtual field. workflowId defaults must name an existing
     * workflow, workflowStepId defaults must be a step of the workflow given as the workflowId
     * default of the same entity type, and other defaults must cast to the field's data type.
     * Problems become DANGER messages and the method returns false; it throws only if a lookup or
     * cast does.
     */
    private Boolean validateDefaultValue(EntityDTO fieldDTO) {
        String fieldName = fieldDTO.getAsString(FIELD_NAME_FIELD);
        SystemDataType fieldType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));
        String defaultValue = fieldDTO.getAsString(DEFAULT_VALUE_FIELD);

        if (!CommonUtils.isEmpty(defaultValue) && fieldType != SystemDataType.VIRTUAL) {
            if (FieldNameConstants.WORKFLOW_ID.equalsIgnoreCase(fieldName)) {
                return validateDefaultWorkflowId(defaultValue);
            } else if (FieldNameConstants.WORKFLOW_STEP_ID.equalsIgnoreCase(fieldName)) {
                // The workflowId field of the same entity type is needed, because its default
                // decides which workflow the step must belong to.
                EntityDTO workflowIdField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                        .where("entityTypeId=" + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) + " and fieldName='" + FieldNameConstants.WORKFLOW_ID + "'")
                        .getRecord();

                if (CommonUtils.isEmpty(workflowIdField)) {
                    ContextUtils.addMessage("В описании таблицы " + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) +
                            " отсутствует поле " + FieldNameConstants.WORKFLOW_ID, MessageType.DANGER);
                    return false;
                } else {
                    String wfDefaultValue = workflowIdField.getAsString(DEFAULT_VALUE_FIELD);

                    // Without a workflowId default the step cannot be checked, so this is reported
                    // rather than accepted silently.
                    if (CommonUtils.isEmpty(wfDefaultValue)) {
                        ContextUtils.addMessage("Невозможно проверить корректность значения по умолчанию для поля " +
                                FieldNameConstants.WORKFLOW_STEP_ID + " т.к. значение по умолчанию для поля " + FieldNameConstants.WORKFLOW_ID +
                                " не задано.", MessageType.DANGER);
                        return false;
                    } else {
                        return validateDefaultWorkflowStepId(wfDefaultValue, defaultValue);
                    }
                }
            } else if (CastUtils.toType(defaultValue, fieldType) == null) {
                ContextUtils.addMessage("Невозможно привести значение по умолчанию '" + defaultValue +
                        "' к типу данных " + fieldType, MessageType.DANGER);
                return false;
            }
        }

        return true;
    }

    /**
     * A numeric value is looked up as a workflowId, anything else as the workflow's shortName:
     * "12" checks workflowId = 12, "main" checks shortName = "main".
     */
    private Boolean validateDefaultWorkflowId(String wfIdDefaultValue) {
        boolean isWorkflowExists = CastUtils.isNumberContent(wfIdDefaultValue) ?
                QueryUtils.select().from(EntityNameConstants.WORKFLOW)
                        .where(FieldNameConstants.WORKFLOW_ID + " = :wid")
                        .bind("wid", CastUtils.getIntegerValue(wfIdDefaultValue))
                        .isExist() :
                QueryUtils.select().from(EntityNameConstants.WORKFLOW)
                        .where(FieldNameConstants.SHORT_NAME + " = :sn")
                        .bind("sn", wfIdDefaultValue)
                        .isExist();

        if (!isWorkflowExists) {
            ContextUtils.addMessage("Жизненный цикл с workflowId/shortName=" + wfIdDefaultValue +
                    " не найден (см. значение по умолчанию для поля " + FieldNameConstants.WORKFLOW_ID + ")", MessageType.DANGER);
            return false;
        }

        return true;
    }

    private Boolean validateDefaultWorkflowStepId(String defaultWorkflowId, String defaultStepId) {
        // The workflow is checked first, so the cache lookup below is made for a workflow known to
        // exist.
        if (!validateDefaultWorkflowId(defaultWorkflowId))
            return false;

        Workflow workflow;
        if (CastUtils.isNumberContent(defaultWorkflowId)) {
            workflow = CacheManager.getInstance().getWorkflow(CastUtils.getIntegerValue(defaultWorkflowId));
        } else {
            workflow = CacheManager.getInstance().getWorkflow(defaultWorkflowId);
        }

        Boolean hasStep;
        // As with the workflow, a numeric step value is matched by step id, anything else by
        // internal name.
        if (CastUtils.isNumberContent(defaultStepId)) {
            hasStep = workflow.hasStep(CastUtils.getIntegerValue(defaultStepId));
        } else {
            hasStep = workflow.hasStep(defaultStepId);
        }

        if (!hasStep) {
            ContextUtils.addMessage("Шаг ЖЦ с workflowStepId/internalName=" + defaultStepId +
                    " не найден или не относится к ЖЦ " + workflow.getWorkflowId() +
                    " (см. значение по умолчанию для поля " + FieldNameConstants.WORKFLOW_STEP_ID + ")", MessageType.DANGER);
            return false;
        }

        return true;
    }


    /**
     * Runs when the field is being deactivated (active flag changed and is now false), renamed, or
     * deleted. It loads every MANDATORY_FIELDS rule of the field's table from the cache and throws
     * if any lists the field's old name.
     */
    private void checkMandatoryFieldsRuleUsages(EntityDTO fieldDTO, EntityDTO oldRecord, boolean toDelete) {
        if (!CommonUtils.isSame(fieldDTO.isActive(), oldRecord.isActive()) && !fieldDTO.isActive() ||
                !CommonUtils.isSame(fieldDTO.getAsString(FIELD_NAME_FIELD), oldRecord.getAsString(FIELD_NAME_FIELD)) ||
                toDelete) {
            // ruleType is compared with the lowercase name of the rule type and tableName with the
            // table of the stored record's entity type; each rule id is then resolved through the
            // cache and cast to MandatoryFieldsRule.
            List<Rule> rules = QueryUtils.select("ruleId")
                    .from("RULE")
                    .where("ruleType = :rt")
                    .andWhere("tableName = :tn")
                    .bind("rt", RuleType.MANDATORY_FIELDS.toString().toLowerCase())
                    .bind("tn", CacheManager.getInstance()
                            .getEntityDescription(oldRecord.getAsInteger(EntityFieldSystemLogic.ENTITY_TYPE_ID_FIELD))
                            .getTableName())
                    .getIntegerList()
                    .stream()
                    .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                    .map(MandatoryFieldsRule.class::cast)
                    .filter(rule -> rule.getMandatoryFields().contains(oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD)))
                    .collect(Collectors.toList());
            // The message names the field and lists every blocking rule id, e.g. "4, 9", so all of
            // them can be fixed at once.
            if (!rules.isEmpty()) {
                throw new ValidationException(
                        String.format(MANDATORY_FIELDS_RULES_VALIDATION_MESSAGE,
                                oldRecord.getAsString(FieldNameConstants.DISPLAY_NAME),
                                oldRecord.getKeyValue(),
                                oldRecord.getAsString(EntityFieldSystemLogic.FIELD_NAME_FIELD),
                                rules.stream()
                                        .map(rule -> String.valueOf(rule.getRuleId()))
                                        .collect(Collectors.joining(", "))
                        )
                );
            }
        }
    }


    /**
     * Stops deletion of a field that lookup formats use. It finds formats whose patternType starts
     * with "lookup", whose lookupEntity is this table and whose lookupField or lookupFieldDisplay
     * is this field name, then the fields that use those formats.
     */
    private void checkFieldLinks(EntityDTO entityFieldDTO) {
        EntityDescription description = CacheManager.getInstance()
                .getEntityDescription(entityFieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        List<Integer> fieldFormatIdList = QueryUtils.select("fieldFormatId")
                .from("FIELDFORMAT")
                .where("patternType like 'lookup%'")
                .andWhere("lookupEntity = :_tn")
                .andWhere("lookupField = :_fn or lookupFieldDisplay = :_fn")
                .bind("_tn", description.getTableName())
                .bind("_fn", entityFieldDTO.getAsString(FIELD_NAME_FIELD))
                .getIntegerList();
        // Formats that point at the field but are used by no field do not block deletion.
        if (!fieldFormatIdList.isEmpty()) {
            // Builds an SQL IN list from the integer ids, e.g. [3, 7] becomes "( 3 ,7 )".
            String fieldFormatArrayString = String.format("( %s )",
                    fieldFormatIdList.stream().map(String::valueOf).collect(Collectors.joining(" ,")));
            List<EntityDTO> fields = QueryUtils.select()
                    .from("ENTITYFIELD")
                    .where("fieldFormatId in " + fieldFormatArrayString)
                    .getRecordList();
            if (!fields.isEmpty()) {
                // Groups the blocking field ids by format display name, so the message has one
                // line per format, e.g. "Формат поля: Customer : Поля->[12,15]".
                Map<String, Set<Integer>> fieldFormatNameToEntityFieldsMap = fields
                        .stream()
                        .collect(Collectors.groupingBy(
                                f -> CacheManager.getInstance().getFieldFormat(f.getAsInteger(FIELD_FORMAT_ID_FIELD)).getDisplayName(),
                                Collectors.mapping(EntityDTO::getKeyValue, Collectors.toSet())
                        ));
                String message = "На поле: " + entityFieldDTO.getKeyValue() + "/" + entityFieldDTO.getAsString(FIELD_NAME_FIELD) + " ссылаются другие lookup поля, " +
                        "сначала разрешите конфликты в связанных полях: \n" +
                        fieldFormatNameToEntityFieldsMap.entrySet().stream().map(entry ->
                                        "Формат поля: " + entry.getKey() + " : " +
                                                String.format("Поля->[%s]", String.join(",", entry.getValue().stream().map(String::valueOf).collect(Collectors.toSet()))))
                                .collect(Collectors.joining("\n"));
                log.warn(message);
                throw new ValidationException(message);
            }
        }
    }

    /**
     * Установка типа данных поля по формату поля
     */
    void setDataTypeByFieldFormat(EntityDTO fieldDTO, Integer fieldFormatId) {
        // Inserts and updates fail here when no field format is chosen.
        if (fieldFormatId == null) {
            throw new ValidationException("Формат поля не определен");
        }

        EntityDTO fFormat = QueryUtils.getRecordById(EntityNameConstants.FIELDFORMAT, fieldFormatId);

        if (CommonUtils.isEmpty(fFormat)) {
            throw new IllegalArgumentException("Формат поля с номером " + fieldFormatId + " не найден");
        }

        // A CHECKBOX_LIST widget holds several values, so it is accepted only for array fields.
        if (WidgetType.CHECKBOX_LIST.equals(WidgetType.fromString(fFormat.getAsString("widgetType")))
                && !fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            throw new IllegalArgumentException("Формат поля " + WidgetType.CHECKBOX_LIST +
                    " совместим только с полями типа 'Массив'. " +
                    "Измените формат поля или установите флаг 'Массив' в свойствах поля.");
        }

        SystemDataType systemDataType = SystemDataType.fromString(fFormat.getAsString(FIELD_TYPE_FIELD));
        // The data type name of the format is stored as fieldType, replacing whatever the record
        // held.
        fieldDTO.set(FIELD_TYPE_FIELD, systemDataType.getDataType());
    }


    /**
     * Maps an array field to the shared array table for its data type. Values go to column
     * FIELD_VALUE in batch 0. Query sources and data types with no entry in ARRAY_TABLE_MAP are
     * rejected; fields without the array flag are left unchanged.
     */
    void setArrayFieldProperties(EntityDTO fieldDTO, SystemDataType systemDataType, SourceType dataSourceType) {
        if (!fieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            return;
        }
        if (dataSourceType == SourceType.QUERY) {
            throw new ValidationException("Поля типа массив не поддерживаются для источников данных типа " + SourceType.QUERY);
        }

        String arraySqlTableName = SQLConstants.ARRAY_TABLE_MAP.get(systemDataType);
        if (CommonUtils.isEmpty(arraySqlTableName)) {
            throw new ValidationException("Поля типа массив не поддерживаются дла типа данных " + systemDataType);
        }

        fieldDTO.set(SQL_TABLE_NAME_FIELD, arraySqlTableName);
        fieldDTO.set(SQL_FIELD_NAME_FIELD, "FIELD_VALUE");

        fieldDTO.set(SQL_BATCH_FIELD, 0);
        fieldDTO.set(IS_VIRTUAL_FIELD, false);
    }

    /**
     * Normalizes and checks an active link field and copies its formats from the linked field. The
     * definition is system-cased and stripped of spaces; an inactive field is left unchanged.
     */
    void setLinkedFieldProperties(EntityDTO fieldDTO) {
        if (Boolean.FALSE.equals(fieldDTO.isActive())) {
            return;
        }

        String fieldName = CommonUtils.toSystemCase(fieldDTO.getAsString(FIELD_NAME_FIELD));

        // An empty or spaces-only definition throws here, so the isEmpty check below is only
        // reached with a non-empty value.
        String linkDefinition = Optional.ofNullable(CommonUtils.toSystemCase(fieldDTO.getAsString(LINK_DEFINITION_FIELD)))
                .map(link -> link.replace(" ", ""))
                .filter(link -> !CommonUtils.isEmpty(link))
                .orElseThrow(() -> new ValidationException("Please provide valid link definition"));

        fieldDTO.set(LINK_DEFINITION_FIELD, linkDefinition);

        if (CommonUtils.isEmpty(linkDefinition)) {
            return;
        }
        if (!linkDefinition.contains("->")) {
            throw new ValidationException("Некорректное определение ссылочного поля: ссылка на связанное поле не задана");
        }

        // Both sides are system-cased, so a field "total" with definition "total->amount" is
        // caught whatever case was typed.
        if (linkDefinition.startsWith(fieldName + "->")) {
            throw new ValidationException("Поле не может ссылаться само на себя");
        }

        // The last flag picks the linked field's search format instead of its main format, so both
        // formats always come from the target.
        Integer linkedFieldFormatId = EntityTypeUtils.getLinkedFieldFormatId(
                fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD), linkDefinition, false);
        fieldDTO.set(FIELD_FORMAT_ID_FIELD, linkedFieldFormatId);

        Integer linkedSearchFieldFormatId = EntityTypeUtils.getLinkedFieldFormatId(
                fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD), linkDefinition, true);
        fieldDTO.set(SEARCH_FIELD_FORMAT_ID_FIELD, linkedSearchFieldFormatId);

        // Link fields are then stripped of storage like calculation fields.
        setCalculatedFieldProperties(fieldDTO);
    }

    /**
     * For LINK and CALCULATION sources the field is derived, not stored: it becomes read-only and
     * loses its sql mapping, index, audit, array and required flags. Other source types are left
     * unchanged, and the source type is read from the DTO, not passed in.
     */
    void setCalculatedFieldProperties(EntityDTO fieldDTO) {

        FieldSourceType fieldSourceType = CommonUtils.searchEnumItemByName(FieldSourceType.class,
                fieldDTO.getAsString(SOURCE_TYPE));
        if (FieldSourceType.LINK.equals(fieldSourceType) ||
                FieldSourceType.CALCULATION.equals(fieldSourceType)) {
            fieldDTO.set(IS_VIRTUAL_FIELD, false);
            fieldDTO.set(IS_INDEXED_FIELD, false);
            fieldDTO.set(IS_AUDIT_ON_FIELD, false);
            fieldDTO.set(IS_ARRAY_FIELD, false);
            fieldDTO.set(IS_READ_ONLY_FIELD, true);
            fieldDTO.set(IS_REQUIRED, false);
            fieldDTO.set(SQL_BATCH_FIELD, null);
            fieldDTO.set(SQL_TABLE_NAME_FIELD, null);
            fieldDTO.set(SQL_FIELD_NAME_FIELD, null);
        }
    }

    /**
     * Applies when either the data type is VIRTUAL or the virtual flag is set. Unlike calculated
     * fields a virtual field stays editable, but it is not searchable, not shown in lists and has
     * no sql mapping.
     */
    void setVirtualFieldProperties(EntityDTO fieldDTO) {
        SystemDataType dataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));
        if (dataType == SystemDataType.VIRTUAL ||
                fieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false)) {
            fieldDTO.set(IS_VIRTUAL_FIELD, true);
            fieldDTO.set(IS_INDEXED_FIELD, false);
            fieldDTO.set(IS_AUDIT_ON_FIELD, false);
            fieldDTO.set(IS_ARRAY_FIELD, false);
            fieldDTO.set(IS_READ_ONLY_FIELD, false);
            fieldDTO.set(IS_REQUIRED, false);
            fieldDTO.set(IS_SEARCHABLE, false);
            fieldDTO.set(IS_IN_LIST, false);
            fieldDTO.set(SQL_BATCH_FIELD, null);
            fieldDTO.set(SQL_TABLE_NAME_FIELD, null);
            fieldDTO.set(SQL_FIELD_NAME_FIELD, null);
        }

    }

    /**
     * Chooses the column for a field of a table-sourced entity type. Key, reserved, system,
     * history and exceptional fields get a column named after the field in batch 0 unless one was
     * given; other fields get a free slot from the type's column pool.
     */
    void setPhysicalTableFieldProperties(EntityDTO fieldDTO, EntityDTO entityType) {
        String tableName = entityType.getAsString("tableName");

        String fieldName = EntityTypeUtils.normalizeFieldName(fieldDTO.getAsString(FIELD_NAME_FIELD));
        Integer baseEntityTypeId = entityType.getAsInteger("baseEntityTypeId");
        SystemDataType systemDataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));

        boolean isBaseField = EntityTypeUtils.isSystemReservedFieldName(fieldName);
        boolean isKeyField = fieldName.equalsIgnoreCase(entityType.getAsString("pkFieldName"));
        boolean isSystemEntityType = EntityTypeUtils.isSystemEntityType(baseEntityTypeId);
        boolean isHistoryEntityType = HistoryUtils.isHistoryEntityTypeId(baseEntityTypeId) ||
                HistoryUtils.isHistoryTableName(tableName);
        boolean isExceptionalEntityType = ExceptionalTableUtils.isSystemExceptionalTableName(tableName);

        if (isKeyField || isSystemEntityType || isHistoryEntityType || isBaseField || isExceptionalEntityType) {
            // The column is the camelCase name converted to underscores and normalized for SQL;
            // setIfEmpty keeps any column and batch already given.
            String sqlFieldName = EntityTypeUtils.normalizeSqlName(CommonUtils.camelCaseToUnderScore(fieldName));
            fieldDTO.setIfEmpty(SQL_FIELD_NAME_FIELD, sqlFieldName);
            fieldDTO.setIfEmpty(SQL_BATCH_FIELD, 0);

        } else {
            // typeCount is the number of columns of this data type the entity type has; zero means
            // the type cannot hold such fields at all.
            Integer typeCount = EntityTypeUtils.getTypeCount(entityType, systemDataType);
            if (typeCount == 0) {
                throw new IllegalArgumentException("Fields with type '" + systemDataType.getDataType() +
                        "' are not allowed for table " + entityType.getAsString("tableName"));
            }

            // getSqlMapping returns a pair (batch, slot); the column name is generated from the
            // data type and the slot, and uniqueness is checked later by validateEntityField.
            Pair<Integer, Integer> sqlMapping = EntityTypeUtils.getSqlMapping(entityType.getId(), systemDataType,
                    fieldDTO.getAsBoolean(IS_INDEXED_FIELD), typeCount);
            fieldDTO.set(SQL_BATCH_FIELD, sqlMapping.getLeft());
            fieldDTO.set(SQL_FIELD_NAME_FIELD, EntityTypeUtils.genSqlFieldName(systemDataType, sqlMapping.getRight()));
        }

        // Batch 0 lives in the main table, every other batch in the attribute table.
        if (fieldDTO.getAsInteger(SQL_BATCH_FIELD) == 0) {
            fieldDTO.set(SQL_TABLE_NAME_FIELD, entityType.getAsString("sqlTableMain"));
        } else {
            fieldDTO.set(SQL_TABLE_NAME_FIELD, entityType.getAsString("sqlTableAttr"));
        }
    }

    /**
     * A query column is addressed by the field name itself in batch 0 with no table name; callers
     * set the final field name first.
     */
    void setQueryTableFieldProperties(EntityDTO fieldDTO) {
        fieldDTO.set(SQL_FIELD_NAME_FIELD, fieldDTO.getAsString(FIELD_NAME_FIELD));
        fieldDTO.set(SQL_BATCH_FIELD, 0);
        fieldDTO.set(SQL_TABLE_NAME_FIELD, null);
    }

    /**
     * Empties a deleted field's column instead of dropping it. Nothing runs if table, column or
     * batch is missing. A positive batch limits the update to that batch's rows; batch 0 clears
     * the column in every row of the table.
     */
    private void cleanUpFieldSqlData(Workspace workspace, String sqlTableName, String sqlFieldName, Integer sqlBatch) {
        if (sqlTableName == null || sqlFieldName == null || sqlBatch == null) {
            return;
        }

        // E.g. workspace "ws", table "T_ATTR", column "INT_5", batch 2 gives "update ws.T_ATTR set
        // INT_5 = null where batch=2".
        String updateDataSql = "update " + workspace.getShortName() + "." + sqlTableName +
                " set " + sqlFieldName + " = null";
        if (sqlBatch > 0) {
            updateDataSql += " where batch=" + sqlBatch;
        }
        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateDataSql);
    }

    /**
     * Removes all stored values of an array field; nothing runs if any argument is missing. The
     * table name is not prefixed with a schema, so it runs against the workspace passed in.
     */
    private void deleteArrayFieldSqlData(Workspace workspace, Integer entityTypeId, String sqlTableName, String fieldName) {
        if (entityTypeId == null || sqlTableName == null || fieldName == null) {
            return;
        }
        String deleteDataSql = "DELETE FROM " + sqlTableName +
                " WHERE ENTITYTYPE_ID=" + entityTypeId + " and FIELD_NAME='" + fieldName + "'";
        DDLEngine.executeCommand(workspace.getWorkspaceId(), deleteDataSql);
    }

    /**
     * A search format whose query uses the 'record' variable cannot serve for searching. INTEGER
     * and STRING fields silently fall back to the simple format of their type with a warning;
     * other types make the save fail. The whole check is skipped when __skipEntityValidation is
     * set.
     */
    private void validateSearchFieldFormat(EntityDTO fieldDTO) {

        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false))
            return;

        EntityDTO fieldFormat = QueryUtils.getRecordById("FIELDFORMAT", fieldDTO.getAsInteger(SEARCH_FIELD_FORMAT_ID_FIELD));
        if (FieldFormatSystemLogic.checkForRecordInQuery(fieldFormat)) {
            String errorMessage = String.format(SEARCH_FF_CONTAINS_RECORD, fieldFormat.getKeyValue(), fieldFormat.getAsString(FieldNameConstants.DISPLAY_NAME));
            SystemDataType dataType = SystemDataType.fromString(fieldDTO.getAsString(FIELD_TYPE_FIELD));
            if (dataType == SystemDataType.INTEGER || dataType == SystemDataType.STRING) {
                fieldDTO.set(SEARCH_FIELD_FORMAT_ID_FIELD, FieldFormatUtils.getSimpleFieldFormatIdByDataType(dataType));
                ContextUtils.addMessage(errorMessage, MessageType.WARNING);
            } else {
                throw new ValidationException(errorMessage);
            }
        }
    }

    /**
     * Only for table-sourced entity types whose main table exists. A non-virtual field that is
     * new, renamed or whose active flag changed reloads the workspace's session factory; the view
     * is recreated only for new fields and active flag changes, so a rename of an active field
     * reloads the session but keeps the view.
     */
    private void reloadDataBaseState(EntityDTO fieldDTO, EntityDTO oldRecord, Workspace workspace, EntityDTO entityType, SourceType dsType) {
        if (dsType == SourceType.TABLE && DatabaseInfo.checkTableExists(workspace.getShortName(), entityType.getAsString("sqlTableMain"))) {
            boolean isVirtual = fieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false);
            boolean isNewField = CommonUtils.isEmpty(oldRecord);
            boolean isNameChanged = !isNewField &&
                   !CommonUtils.isSame(fieldDTO.getAsString(FIELD_NAME_FIELD), oldRecord.getAsString(FIELD_NAME_FIELD));
            boolean isActiveFlagChanged = !isNewField &&
                    !CommonUtils.isSame(fieldDTO.isActive(), oldRecord.isActive());

            if (!isVirtual && (isNewField || isActiveFlagChanged || isNameChanged)) {

                HibernateUtil.reloadSessionFactory(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            }

            if (!isVirtual && (isNewField || isActiveFlagChanged)) {
                DDLEngine.createOrReplaceView(entityType.getAsInteger(ENTITY_TYPE_ID_FIELD));
            }
        }
    }

    private void validateEntityFieldName(String fieldName) {
        ValidationUtils.validateSystemName(fieldName);
    }

    /**
     * Checks name, format presence, data type compatibility, lookup self-reference, lookup mapping
     * fields and column uniqueness; skipped entirely when __skipEntityValidation is set.
     */
    private void validateEntityField(EntityDTO entityFieldDTO) {
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            log.trace(() -> "EntityField validation skipped");
            return;
        }
        Integer entityTypeId = entityFieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);

        String fieldName = entityFieldDTO.getAsString(FIELD_NAME_FIELD);
        validateEntityFieldName(fieldName);

        Integer bFieldFormatId = entityFieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD);
        Integer sFieldFormatId = entityFieldDTO.getAsInteger(SEARCH_FIELD_FORMAT_ID_FIELD);
        if (bFieldFormatId == null) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.fieldFormatRequired");
        }
        if (sFieldFormatId == null) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.searchFieldFormatRequired");
        }

        // Formats are read from the cache, so the ids must refer to formats known there.
        FieldFormat bFieldFormat = CacheManager.getInstance().getFieldFormat(bFieldFormatId);
        FieldFormat sFieldFormat = CacheManager.getInstance().getFieldFormat(sFieldFormatId);


        String tableName = Optional.ofNullable(
                        QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId))
                .map(e -> e.getAsString("tableName"))
                .orElseThrow(() -> new NotFoundException("EntityType with id=" + entityTypeId + " not found"));

        SystemDataType eFieldDataType = SystemDataType
                .fromString(entityFieldDTO.getAsString(FIELD_TYPE_FIELD));

        // Both formats must be compatible with the field's data type, e.g. an INTEGER field cannot
        // use a format of a different type unless isCompatibleDataTypes allows it.
        if (!ValidationUtils.isCompatibleDataTypes(eFieldDataType, bFieldFormat.getSystemDataType())) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.fieldFormatTypeMismatch",
                    eFieldDataType.getDataType(), fieldName, tableName,
                    bFieldFormat.getSystemDataType().getDataType(), bFieldFormat.getDisplayName());
        }
        if (!ValidationUtils.isCompatibleDataTypes(eFieldDataType, sFieldFormat.getSystemDataType())) {
            throw new LocalizedValidationException("ValidationUtils.validateEntityField.searchFieldFormatTypeMismatch",
                    eFieldDataType.getDataType(), fieldName, tableName,
                    sFieldFormat.getSystemDataType().getDataType(), sFieldFormat.getDisplayName());
        }

        // The search format's self-reference check is only reached when the main format is a
        // lookup.
        if (bFieldFormat.isLookupEntity()) {
            if (tableName.equalsIgnoreCase(bFieldFormat.getLookupEntity()) &&
                    fieldName.equalsIgnoreCase(bFieldFormat.getLookupField())) {
                throw new LocalizedValidationException("ValidationUtils.validateEntityField.field_self_reference",
                        fieldName, tableName);
            }
            if (tableName.equalsIgnoreCase(sFieldFormat.getLookupEntity()) &&
                    fieldName.equalsIgnoreCase(sFieldFormat.getLookupField())) {
                throw new LocalizedValidationException("ValidationUtils.validateEntityField.field_self_reference_search_ff",
                        fieldName, tableName);
            }

            // Each key of the lookup field mapping must be a field of this entity type.
            if (bFieldFormat.getUseLookupFieldMapping()) {
                for (String mappingFieldName : bFieldFormat.getLookupFieldMapping().keySet()) {
                    EntityDTO mappingFieldDTO =
                            EntityTypeUtils.getEntityFieldDTO(entityTypeId, mappingFieldName);
                    if (CommonUtils.isEmpty(mappingFieldDTO)) {
                        throw new ValidationException(
                                String.format("Поле %s меппинга, указанное в формате поля %s, не найдено в описании таблицы %s",
                                        mappingFieldName, bFieldFormatId, tableName));
                    }
                }
            }
        }

        // Virtual and array fields have no pool column of their own, so the column uniqueness
        // check does not apply.
        if (entityFieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false) ||
                entityFieldDTO.getAsBooleanNullSub(IS_ARRAY_FIELD, false)) {
            return;
        }

        // Finds another field of the same entity type in the same batch with the same sql column;
        // e.g. two fields both mapped to a column of batch 1 would share one column, so the second
        // is rejected.
        StringBuilder sb = new StringBuilder();
        sb.append("entityTypeId=").append(entityFieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        sb.append(" and ").append(SQL_BATCH_FIELD).append("=").append(entityFieldDTO.getAsInteger(SQL_BATCH_FIELD));
        sb.append(" and ").append(SQL_FIELD_NAME_FIELD).append(" = :sfn");

        // On update the record's own id is excluded so it does not collide with itself.
        if (entityFieldDTO.getKeyValue() != null) {
            sb.append(" and ").append(ENTITY_FIELD_ID_FIELD).append("<>").append(entityFieldDTO.getKeyValue());
        }

        if (QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where(sb.toString())
                .bind("sfn", entityFieldDTO.getAsString(SQL_FIELD_NAME_FIELD))
                .isExist()) {
            throw new ValidationException("SQL имя '" + entityFieldDTO.getAsString(SQL_FIELD_NAME_FIELD) + "' в пуле полей "
                    + entityFieldDTO.getAsInteger(SQL_BATCH_FIELD) + " для таблицы " + entityFieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD)
                    + " уже зарезервировано за другим полем.");
        }
    }

    /**
     * Runs for a virtual field whose format looks up another entity type. It looks for a physical
     * field in that type whose format looks back to this field's entity type, and if one is found
     * creates an entityfieldmapping from this type's key field to it.
     */
    private void createBaseEntityFieldMapping(EntityDTO fieldDTO) {
        if (fieldDTO.getAsBooleanNullSub(IS_VIRTUAL_FIELD, false)) {

            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(fieldDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));

            if (Boolean.TRUE.equals(CommonUtils.isEmpty(fieldFormat.getLookupEntityTypeId()))) {
                return;
            }

            EntityDescription ffEntityDescription = CacheManager.getInstance().getEntityDescription(fieldFormat.getLookupEntityTypeId());

            // Query-sourced lookup targets and SUBVIEW widgets get no mapping.
            if (ffEntityDescription.getSourceType().equals(SourceType.QUERY)
                    || fieldFormat.getWidgetType().equals(WidgetType.SUBVIEW)) {
                return;
            }

            EntityDescription fieldEntityDescription = CacheManager.getInstance().getEntityDescription(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

            // Takes the first back-referencing field in map order; any others are ignored.
            Optional<EntityField> mappingField = ffEntityDescription.getPhysicalFieldList().values()
                    .stream()
                    .filter(field -> CommonUtils.isSame(fieldEntityDescription.getEntityTypeId(), field.getFieldFormat().getLookupEntityTypeId()))
                    .findFirst();

            if (mappingField.isPresent()) {

                // Any existing mapping with this destination entity type, from whatever source,
                // stops a new one from being created.
                Boolean isMappingExists = QueryUtils.isExist("entityfieldmapping",
                        "destinationEntityTypeId=" + ffEntityDescription.getEntityTypeId());

                if (Boolean.FALSE.equals(isMappingExists)) {

                    EntityDTO fieldMappingDTO = new EntityDTO("entityfieldmapping");
                    fieldMappingDTO.set("sourceEntityTypeId", fieldEntityDescription.getEntityTypeId());
                    fieldMappingDTO.set("sourceFieldName", fieldEntityDescription.getKeyFieldName());
                    fieldMappingDTO.set("destinationEntityTypeId", ffEntityDescription.getEntityTypeId());
                    fieldMappingDTO.set("destinationFieldName", mappingField.get().getFieldName());
                    fieldMappingDTO.set("isActive", true);
                    fieldMappingDTO.doSave();

                    String localizedSystemMessage = LocalizationService.getInstance()
                            .getLocalizedSystemMessage("EntityFieldSystemLogic.createdBaseEntityFieldMapping",
                                    fieldDTO.getAsString(FIELD_NAME_FIELD));
                    ContextUtils.addMessage(localizedSystemMessage, MessageType.INFO);
                }
            }
        }
    }

    /**
     * The workflow step name field always gets the STRING format for both display and search,
     * whatever was sent.
     */
    private void setFieldFormats(EntityDTO fieldDTO) {
        if (FieldNameConstants.WORKFLOW_STEP_NAME.equalsIgnoreCase(
                fieldDTO.getAsString(FIELD_NAME_FIELD))) {

            fieldDTO.set(FIELD_FORMAT_ID_FIELD, FieldFormat.STRING);
            fieldDTO.set(SEARCH_FIELD_FORMAT_ID_FIELD, FieldFormat.STRING);
        }
    }

    /**
     * Returns the FieldSourceType constant whose name equals the stored sourceType.
     */
    private FieldSourceType getFieldSourceType(EntityDTO entityFieldDTO) {
        return CommonUtils.searchEnumItemByName(FieldSourceType.class,
                entityFieldDTO.getAsString(SOURCE_TYPE));
    }

    /**
     * Same precedence as setFieldSourceType, but stores the enum constant itself rather than its
     * name.
     */
    private void setFieldSourceTypeIfEmpty(EntityDTO entityFieldDTO) {
        if (entityFieldDTO.isFieldEmpty(SOURCE_TYPE)) {
            entityFieldDTO.set(SOURCE_TYPE,
                    getDefaultFieldSourceTypeByField(entityFieldDTO));
        }
    }

    /**
     * A link definition wins over a calculation definition; with neither, the field is a plain
     * FIELD.
     */
    private FieldSourceType getDefaultFieldSourceTypeByField(EntityDTO entityFieldDTO) {
        if (!entityFieldDTO.isFieldEmpty(LINK_DEFINITION_FIELD)) {
            return FieldSourceType.LINK;
        } else if (!entityFieldDTO.isFieldEmpty(CALCULATION_DEFINITION_FIELD)) {
            return FieldSourceType.CALCULATION;
        }
        return FieldSourceType.FIELD;
    }

    /**
     * Attributes never copied to child copies, since each child keeps its own entity type, table,
     * storage mapping, short name and record id. Keys are compared in lowercase, and a new set is
     * built on each call.
     */
    private Collection<String> getIgnoreFields() {
        HashSet<String> ignoreFields = new HashSet<>();

        ignoreFields.add(ENTITY_TYPE_ID_FIELD.toLowerCase());
        ignoreFields.add(SQL_FIELD_NAME_FIELD.toLowerCase());
        ignoreFields.add(SQL_BATCH_FIELD.toLowerCase());
        ignoreFields.add(SQL_TABLE_NAME_FIELD.toLowerCase());
        ignoreFields.add(FieldNameConstants.SHORT_NAME);
        ignoreFields.add("tablename");
        ignoreFields.add(ENTITY_FIELD_ID_FIELD.toLowerCase());

        return ignoreFields;
    }

    /**
     * Child tables are entity types with inheritsParentTable=1 whose baseEntityTypeId is the
     * parent.
     */
    private void deleteFieldInChildTables(EntityDTO field, Integer parentTableId) {
        deleteFieldInChildTables(field, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    /**
     * Each child's copy is found by the child's table name and the deleted field's name; children
     * without a copy are skipped.
     */
    private void deleteFieldInChildTables(EntityDTO field, List<EntityDTO> childTables) {
        childTables.forEach(childTable ->
                Optional.ofNullable(QueryUtils.select()
                                .from(EntityNameConstants.ENTITYFIELD)
                                .where("tableName = :tn")
                                .andWhere("fieldName = :fn")
                                .bind("tn", childTable.getAsString("tableName"))
                                .bind("fn", field.getAsString(FIELD_NAME_FIELD))
                                .getRecord())
                        .ifPresent(EntityDTO::doDelete)
        );
    }

    /**
     * Child tables are entity types with inheritsParentTable=1 whose baseEntityTypeId is the
     * parent.
     */
    private void syncWithChildTables(EntityDTO oldField, EntityDTO newField, Integer parentTableId) {
        syncWithChildTables(oldField, newField, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    /**
     * A child copy is matched by table name and the old field name (the new one on insert). If none
     * matches, a new ENTITYFIELD record is created for the child.
     */
    private void syncWithChildTables(EntityDTO oldField, EntityDTO newField, List<EntityDTO> childTables) {
        childTables.forEach(childTable -> {
            EntityDTO targetField = Optional.ofNullable(QueryUtils.select()
                            .from(EntityNameConstants.ENTITYFIELD)
                            .where("tableName = :tn")
                            .andWhere("fieldName = :fn")
                            .bind("tn", childTable.getAsString("tableName"))
                            .bind("fn", (oldField != null ? oldField : newField).getAsString(FIELD_NAME_FIELD))
                            .getRecord())
                    .orElseGet(() -> new EntityDTO("ENTITYFIELD"));
            // Only attributes outside the ignore list are copied, and
            // CommonUtils.copyFieldValueIfChanged decides per attribute from the old and new
            // values.
            newField.getFieldList().entrySet().stream()
                    .filter(entry -> !getIgnoreFields().contains(entry.getKey().toLowerCase()))
                    .forEach(entry ->
                            CommonUtils.copyFieldValueIfChanged(oldField, newField, targetField, entry.getKey())

                    );

            // Set after copying so a new copy belongs to the child entity type and table before it
            // is saved.
            targetField.set(ENTITY_TYPE_ID_FIELD, childTable.getId());
            targetField.set("tableName", childTable.getAsString("tableName"));
            targetField.doSave();
        });
    }

    private void validateChangesWithParentTable(EntityDTO fieldDTO, EntityDTO oldRecord) {

        EntityDescription table = CacheManager.getInstance().getEntityDescription(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        // Applies only to tables that inherit a parent; the parent's field list is looked up by
        // the field's stored name.
        if (table.isInheritsParentTable()) {

            EntityDescription parentTable = CacheManager.getInstance().getEntityDescription(table.getBaseEntityTypeId());

            if (parentTable.getFieldList().containsKey(oldRecord.getAsString(FIELD_NAME_FIELD)) &&
                    !oldRecord.getAsString(FIELD_NAME_FIELD).equalsIgnoreCase(fieldDTO.getAsString(FIELD_NAME_FIELD))) {
                throw new ServerException("Нельзя переименовывать поля родительской таблицы при включенном наследовании");
            }

            // Deactivation is blocked only while the parent's own field is still active.
            if (parentTable.getFieldList().containsKey(oldRecord.getAsString(FIELD_NAME_FIELD)) &&
                    parentTable.getEntityField(oldRecord.getAsString(FIELD_NAME_FIELD)).isActive() &&
                    !fieldDTO.isActive() && oldRecord.isActive()) {
                throw new ServerException("Нельзя деактивировать поля родительской таблицы при включенном наследовании");
            }
        }

    }

    /**
     * An abstract table's view over all its child tables is rebuilt so it follows the field
     * change.
     */
    private void regenerateQueryTableIfNeed(EntityDTO fieldDTO) {
        EntityDescription table = CacheManager.getInstance().getEntityDescription(fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        if (table.isAbstract()) {
            EntityTypeUtils.createAllChildTablesView(table.getEntityTypeId());
        }
    }

    /**
     * Skipped during unload imports. Rejects a link with more than MAX_ALLOWED_LINKS_COUNT hops
     * and warns when the first local field of the chain has no active ENTITYCONSTRAINTENTRY in
     * this entity type.
     */
    private void validateLinkedField(EntityDTO fieldDTO) {
        if (ContextUtils.getBooleanEnvVar("__isUnloadImporting", false)) {
            return;
        }
        if (FieldSourceType.LINK.equals(getFieldSourceType(fieldDTO))) {
            String linkDefinition = fieldDTO.getAsString(LINK_DEFINITION_FIELD);
            int arrowsCount = CommonUtils.countOccurrences(fieldDTO.getAsString(LINK_DEFINITION_FIELD), "->");
            if (arrowsCount > MAX_ALLOWED_LINKS_COUNT) {
                throw new ValidationException("В стрелочном поле " + fieldDTO.getAsString(FIELD_NAME_FIELD) + " более " + MAX_ALLOWED_LINKS_COUNT + " соединений");
            }

            // The first segment is the local field the link starts from: for "customerId->name"
            // the entry checked is "customerId".
            String[] linkedFields = linkDefinition.split("->");
            if (linkedFields.length > 0) {
                if (!QueryUtils.select().from("ENTITYCONSTRAINTENTRY")
                        .where("entitytypeid=" + fieldDTO.getAsInteger(ENTITY_TYPE_ID_FIELD))
                        .andWhere("fieldname = :fn")
                        .andWhere("isActive=1")
                        .bind("fn", linkedFields[0])
                        .isExist()
                ) {
                    ContextUtils.addMessage("Для поля " + linkedFields[0] +
                            " нет индекса в таблице " + "ENTITYCONSTRAINTENTRY", MessageType.WARNING);
                }
            }
        }
    }

    /**
     * Skipped during unload imports. Rejects a calculation with more than MAX_ALLOWED_LINKS_COUNT
     * arrows or with more than one "SELECT " in any letter case; e.g. "select a from (select b
     * from t)" contains two and counts as a nested subquery.
     */
    private void validateCalculationField(EntityDTO fieldDTO) {
        if (ContextUtils.getBooleanEnvVar("__isUnloadImporting", false)) {
            return;
        }
        if (FieldSourceType.CALCULATION.equals(getFieldSourceType(fieldDTO))) {
            String calculationDefinition = fieldDTO.getAsString(CALCULATION_DEFINITION_FIELD);
            int arrowsCount = CommonUtils.countOccurrences(calculationDefinition, "->");
            if (arrowsCount > MAX_ALLOWED_LINKS_COUNT) {
                throw new ValidationException("В вычисляемом поле " + fieldDTO.getAsString(FIELD_NAME_FIELD) + " более " + MAX_ALLOWED_LINKS_COUNT +" соединений стрелочных полей");
            }

            if (CommonUtils.countOccurrences(calculationDefinition == null ? null : calculationDefinition.toUpperCase(), "SELECT ") > 1) {
                throw new ValidationException("В вычисляемом поле " + fieldDTO.getAsString(FIELD_NAME_FIELD) + " присутствует вложенный подзапрос");
            }
        }
    }

    /**
     * True when the text has the word "select" followed later by the word "from", in any letter
     * case; e.g. "x SELECT a FROM t" matches. Without the DOTALL flag "." does not cross line
     * breaks, so select and from on different lines do not match.
     */
    private boolean containsSelectFrom(String input) {
        if(CommonUtils.isEmpty(input)) {
            return false;
        }

        String regex = "(?i)\\bselect\\b.*\\bfrom\\b";
        return input.matches(".*" + regex + ".*");
    }
}
