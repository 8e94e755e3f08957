/*
 * Runs the insert and update hooks for records of the ENTITYTYPE table, which describe the
 * system's tables. Before a record is saved, the before-hooks check it and change it in place:
 * they fill in defaults, work out the physical table names and the id, revert renames that are not
 * allowed, and restore batch counts that were lowered. After the save, the after-hooks make the
 * changes real. They add the key field and copy fields from the base table, activate the table,
 * add batch columns and rebuild views. They also switch text indexes on or off, create or activate
 * workflow fields and push workflow settings to child tables. Several checks are skipped while the
 * context variable __skipEntityValidation is set.
 */
package ru.ip.server.logic.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.IDGeneratorType;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistoryUtils;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.system.entitytype.EntityTypeValidator;
import ru.ip.server.logic.system.entitytype.EntityTypeValidatorFactory;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.search.text.TextIndexUpdater;
import ru.ip.server.search.text.TextIndexUpdaterFactory;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.support.TableUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Системная логика для таблицы ENTITYTYPE, отвечающей за хранение общей информации о таблицах системы.
 */
@SystemTableName(name = "ENTITYTYPE")
public class EntityTypeSystemLogic implements SystemLogicInterface {

    /** Идентификатор таблицы. */
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    /** Тип источника данных. */
    public static final String DATA_SOURCE_TYPE_FIELD = "dsType";
    /** Системное имя таблицы. */
    public static final String TABLE_NAME_FIELD = "tableName";
    /** Имя основной таблицы */
    public static final String SQL_TABLE_MAIN_FIELD = "sqlTableMain";
    /** Имя таблицы атрибутов */
    public static final String SQL_TABLE_ATTR_FIELD = "sqlTableAttr";
    /** Имя поля-первичного ключа таблицы. */
    public static final String PK_FIELD_NAME_FIELD = "pkFieldName";
    /** Идентификатор базовой таблицы. */
    public static final String BASE_ENTITY_TYPE_ID_FIELD = "baseEntityTypeId";
    /** Признак того, что таблица участвует в процессе Жизненный цикл */
    public static final String IS_WORKFLOW_ON_FIELD = "isWorkflowOn";
    /** Признак наличия индивидуальной таблицы для аудита */
    public static final String IS_INDIVIDUAL_HISTORY_FIELD = "isIndividualHistory";
    /** Признак абстрактной таблицы */
    public static final String IS_ABSTRACT_FIELD = "isAbstract";
    /** Признак того, что таблица участвует в аудите */
    public static final String IS_AUDIT_ON_FIELD = "isAuditOn";
    /** SQL-запрос источника данных типа QUERY */
    public static final String SQL_QUERY = "sqlQuery";
    /** Стратегия удаления записей */
    public static final String DELETE_STRATEGY = "delete_strategy";
    /** Генератор ID записи при вставке. */
    public static final String ID_GENERATOR = "idGenerator";
    public static final String ADDITIONAL_ATTRIBUTES = "additionalAttributes";
    /** Признак того, что таблица наследует поля родительской */
    public static final String INHERITS_PARENT_TABLE = "inheritsParentTable";
    /**
     * In the code shown, this logger is used only by regenerateParentQueryTableIfNeed, to record a
     * failed view rebuild that is then reported only as a warning.
     */
    private static final Log log = Log.getLogger(EntityTypeSystemLogic.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeInsert(EntityDTO entityTypeDTO) {
        // The data source type is checked before it is parsed, so the rest of this method can rely
        // on dsType.
        if (entityTypeDTO.isFieldEmpty(DATA_SOURCE_TYPE_FIELD)) {
            throw new ValidationException("Укажите тип источника данных");
        }
        SourceType dsType = SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD));
        Integer baseEntityTypeId = entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD);
        // Only TABLE sources must name a base table; for QUERY sources baseEntityTypeId may be
        // null, and the base-table block below is then skipped.
        if (dsType == SourceType.TABLE && baseEntityTypeId == null) {
            throw new ValidationException("Укажите базовую таблицу (reference, data, и т.д.)");
        }

        // These two flags are set no matter what the client sent, so every new entity type starts
        // out inactive and without individual history. The setIfEmpty defaults that follow keep
        // any value the client supplied.
        entityTypeDTO.set(FieldNameConstants.IS_ACTIVE, false);
        entityTypeDTO.set(IS_INDIVIDUAL_HISTORY_FIELD, false);
        // The workspace has to be known before the name is checked and before the physical and
        // short names are built from it below.
        entityTypeDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        entityTypeDTO.setIfEmpty(IS_ABSTRACT_FIELD, false);
        entityTypeDTO.setIfEmpty(IS_AUDIT_ON_FIELD, false);

        // The name is put into system case before it is checked, so the uniqueness query and the
        // stored value use the same form.
        String tableName = CommonUtils.toSystemCase(entityTypeDTO.getAsString(TABLE_NAME_FIELD));
        validateEntityName(tableName, entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        entityTypeDTO.set(TABLE_NAME_FIELD, tableName);
        entityTypeDTO.setIfEmpty(FieldNameConstants.DISPLAY_NAME, tableName);

        // The next id depends on whether the base type counts as a system entity type, as decided
        // by EntityTypeUtils.isSystemEntityType for baseEntityTypeId, which may be null.
        entityTypeDTO.set(ENTITY_TYPE_ID_FIELD, EntityTypeUtils.getNextEntityTypeId(EntityTypeUtils.isSystemEntityType(baseEntityTypeId)));

        // The base record must exist, or the insert fails. Any source type or per-type batch count
        // the client left empty is then taken from the base record.
        if (baseEntityTypeId != null) {
            EntityDTO bastEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, baseEntityTypeId);
            if (CommonUtils.isEmpty(bastEntityType)) {
                throw new ValidationException("Base EntityType with id=" + baseEntityTypeId + " not found");
            }
            entityTypeDTO.setIfEmpty(DATA_SOURCE_TYPE_FIELD, bastEntityType.getAsString(DATA_SOURCE_TYPE_FIELD));
            // TYPE_COUNT_FIELD_NAMES maps each batch-count field name to its field type. Only the
            // keys are used here; extendBatchFieldsIfCountChanged also uses the types.
            for (String fieldName : EntityTypeUtils.TYPE_COUNT_FIELD_NAMES.keySet()) {
                entityTypeDTO.setIfEmpty(fieldName, bastEntityType.get(fieldName));
            }
        }

        // For a TABLE source, the key field name is derived from the table name and the id
        // generator defaults to SEQUENCE, unless the client supplied them.
        if (dsType == SourceType.TABLE) {
            Workspace workspace = CacheManager.getInstance().getWorkspace(entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            entityTypeDTO.setIfEmpty(PK_FIELD_NAME_FIELD, EntityTypeUtils.genKeyFieldName(tableName));
            entityTypeDTO.setIfEmpty(ID_GENERATOR, IDGeneratorType.SEQUENCE.toString());
            // A history table uses its own name as the main SQL table and has no attribute table.
            // Any other table gets two generated names from the workspace short name and the table
            // name: index 0 for the main table and index 1 for the attribute table.
            if (HistoryUtils.isHistoryTableName(tableName)) {
                entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, tableName);
                entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, null);
            } else {
                entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, EntityTypeUtils.genSqlTableName(workspace.getShortName(), tableName, 0));
                entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, EntityTypeUtils.genSqlTableName(workspace.getShortName(), tableName, 1));
            }
        } else if (dsType == SourceType.QUERY) {
            entityTypeDTO.set(SQL_TABLE_MAIN_FIELD, null);
            entityTypeDTO.set(SQL_TABLE_ATTR_FIELD, null);
            entityTypeDTO.set(ID_GENERATOR, null);
        }

        // The short name is always overwritten. It is built from the workspace and the normalized
        // table name stored above.
        entityTypeDTO.set(FieldNameConstants.SHORT_NAME, EntityTypeUtils.makeEntityTypeShortName(
                entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                entityTypeDTO.getAsString(TABLE_NAME_FIELD)));

    }

    /**
     * {@inheritDoc}
     * <p>
     * Типовое выполнение:
     * </p><ul>
     * <li>добавление поля-первичного ключа в описание сущности;</li>
     * <li>копирование списка полей базовой таблицы, если она указана;</li>
     * <li>активация таблицы, если она активна.</li>
     * </ul>
     */
    @Override
    public void afterInsert(EntityDTO entityTypeDTO) {
        // The key field is added first and the base table's field list is copied next, so
        // activation, which runs last, works on the complete field list.
        Integer entityTypeId = entityTypeDTO.getId();
        EntityTypeUtils.addPrimaryKeyField(entityTypeDTO);
        Integer baseEntityTypeId = entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD);
        if (baseEntityTypeId != null) {
            EntityTypeUtils.copyFieldList(baseEntityTypeId, entityTypeId);
        }
        if (entityTypeDTO.isActive()) {
            EntityTypeUtils.activateEntityType(entityTypeDTO);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeUpdate(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        // A TABLE source cannot be renamed through a plain update. In the system workspace the
        // update fails, and an active table also makes it fail. Otherwise the old name is put back
        // and a warning points the user to the rename button.
        SourceType dsType = SourceType.fromString(entityTypeDTO.getAsString(EntityTypeSystemLogic.DATA_SOURCE_TYPE_FIELD));
        if (dsType.equals(SourceType.TABLE) &&
                !CommonUtils.isSame(entityTypeDTO.getAsString(TABLE_NAME_FIELD), oldRecord.getAsString(TABLE_NAME_FIELD))) {

            if (entityTypeDTO.getWorkspaceId().equals(Constants.SYSTEM_WORKSPACE_ID)) {
                throw new ServerException("Нельзя переименовать системную таблицу.");
            }

            if (entityTypeDTO.isActive()) {
                throw new ServerException("Нельзя переименовать активную таблицу.");
            }

            if (!entityTypeDTO.isActive()) {
                entityTypeDTO.set(TABLE_NAME_FIELD, oldRecord.getAsString(TABLE_NAME_FIELD));
                ContextUtils.addMessage("Воспользуйтесь кнопкой 'Переименовать таблицу', для смены системного имени таблицы.", MessageType.WARNING);
            }
        }

        // After the block above, a TABLE source always has its old name again, so this name check
        // applies only when a different source type is renamed.
        entityTypeDTO.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        if (!CommonUtils.isSame(entityTypeDTO.getAsString(TABLE_NAME_FIELD), oldRecord.getAsString(TABLE_NAME_FIELD))) {
            validateEntityName(entityTypeDTO.getAsString(TABLE_NAME_FIELD), entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
        // The history table is created only in the last step, so a failure in any earlier check
        // means no history table is created.
        checkBatchFieldsIfCountDecrease(entityTypeDTO, oldRecord);
        validationsOfQueryEntityType(entityTypeDTO, oldRecord);
        validateJavaCodeFields(entityTypeDTO);
        validateParentTableInherit(entityTypeDTO);
        checkForIndividualHistoryTable(entityTypeDTO, oldRecord);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Если таблица сделана активной (т.е. она была неактивной и стала активной), то
     * выполняем действия, описанные в методе {@link EntityTypeUtils#activateEntityType(EntityDTO)}.
     * </p>
     */
    @Override
    public void afterUpdate(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        // Activation runs only when the flag goes from false to true. The view is then rebuilt for
        // the record's key value.
        if (!oldRecord.isActive() && entityTypeDTO.isActive()) {
            EntityTypeUtils.activateEntityType(entityTypeDTO);
            DDLEngine.createOrReplaceView(entityTypeDTO.getKeyValue());
        }

        // The batch counts here are the values left after beforeUpdate restored any that were
        // lowered, so this step can only add columns.
        extendBatchFieldsIfCountChanged(entityTypeDTO, oldRecord);
        updateViewIfQueryHasBeenChanged(entityTypeDTO, oldRecord);

        // A missing flag counts as false. If search goes from on to off, the index is dropped. If
        // it goes from off to on, the index is created and every record is indexed with the
        // condition "1=1" and no parameters. If it stays on, nothing happens here.
        final Boolean isOldTextSearchActive = oldRecord.getAsBooleanNullSub("isTextSearchOn", false);
        final Boolean isNewTextSearchActive = entityTypeDTO.getAsBooleanNullSub("isTextSearchOn", false);
        if (isOldTextSearchActive || isNewTextSearchActive) {
            final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeDTO.getId());
            final TextIndexUpdater indexUpdater = TextIndexUpdaterFactory.getIndexUpdater();
            if (!isNewTextSearchActive) {
                indexUpdater.dropIndex(entityDescription);
            } else if (!isOldTextSearchActive) {
                indexUpdater.createIndex(entityDescription);
                indexUpdater.indexRecordsByQuery(entityDescription, new QueryWherePart("1=1", new HashMap<>()));
            }
        }
        workflowRequiredFieldsLogic(entityTypeDTO, oldRecord);
        DisplayUtils.createDefaultDisplaySettings(entityTypeDTO);
        validateFieldSystemAndSqlTypes(entityTypeDTO);
        syncWithChildTables(oldRecord, entityTypeDTO, entityTypeDTO.getId());
        regenerateParentQueryTableIfNeed(oldRecord, entityTypeDTO);
    }

    /**
     * The view is rebuilt only for QUERY sources, and only when the SQL text differs from the old
     * record. In the same update, activation may already have rebuilt the view.
     */
    private void updateViewIfQueryHasBeenChanged(EntityDTO entityTypeDTO, EntityDTO oldRecord) {

        if (!SourceType.QUERY.equals(SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD)))) {
            return;
        }

        if (!CommonUtils.isSame(entityTypeDTO.getAsString(SQL_QUERY), oldRecord.getAsString(SQL_QUERY))) {
            DDLEngine.createOrReplaceView(entityTypeDTO.getKeyValue());
        }
    }


    /**
     * Once individual history has been switched on, it stays on: an attempt to clear the flag is
     * silently undone.
     */
    private void checkForIndividualHistoryTable(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        // включенную индивидуальную историю выключить нельзя
        if (oldRecord.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)
                && !entityTypeDTO.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)) {
            entityTypeDTO.set(IS_INDIVIDUAL_HISTORY_FIELD, true);
        }
        // The history table is created only when the table is active and the flag has just changed
        // from false to true. The table's workspace must also be the session's workspace, and the
        // name tableName + HISTORY_SUFFIX must still be free.
        if (entityTypeDTO.isActive()
                && entityTypeDTO.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)
                && !oldRecord.getAsBooleanNullSub(IS_INDIVIDUAL_HISTORY_FIELD, false)) {

            if (!entityTypeDTO.getWorkspaceId().equals(SessionContextHolder.getWorkspaceId())) {
                throw new ServerException("Вы не можете создать индивидуальную историю для таблицы не из своего пространства");
            }

            //если имя таблицы занято
            EntityDTO historyTable = QueryUtils.select()
                    .from(EntityNameConstants.ENTITYTYPE)
                    .where("tableName=:_tbl_name")
                    .bind("_tbl_name", entityTypeDTO.getAsString(TABLE_NAME_FIELD) + HistoryUtils.HISTORY_SUFFIX)
                    .getRecord();
            if (!CommonUtils.isEmpty(historyTable)) {
                throw new ServerException("Имя таблицы для индивидуальной истории занято: " + entityTypeDTO.getAsString(TABLE_NAME_FIELD));
            }
            HistoryUtils.createIndividualHistoryTable(entityTypeDTO);
        }
    }

    /**
     * A TABLE source returns at once. Any other source type must keep its key field unchanged and
     * keep that key unique.
     */
    private void validationsOfQueryEntityType(EntityDTO newEntityType, EntityDTO oldEntityType) {
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            return;
        }

        SourceType dsType = SourceType.fromString(newEntityType.getAsString(EntityTypeSystemLogic.DATA_SOURCE_TYPE_FIELD));
        if (dsType.equals(SourceType.TABLE)) {
            return;
        }

        EntityTypeUtils.checkQueryEntityTypePKFieldHasChanged(newEntityType, oldEntityType);
        EntityTypeUtils.checkQueryEntityTypePrimaryKeyUnique(newEntityType);

    }

    /**
     * Валидация java кода, использующегося в таблице
     * @param entityTypeDTO проверяемая таблица
     */
    private void validateJavaCodeFields(EntityDTO entityTypeDTO) {
        // Either context flag skips every Java code check. Otherwise the checks run only for
        // active tables.
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)
                || ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
            return;
        }

        // activeCondition and detailsDisplayCalculation are checked with an "EntityDTO record"
        // parameter. listDisplayCalculation is checked with an empty parameter string.
        if (entityTypeDTO.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, false)) {

            // Условие активности записи
            JavaCodeValidator.validateCondition(
                    entityTypeDTO.getTableName(),
                    entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("activeCondition"),
                    "EntityDTO record"
            );

            // display name из метода
            JavaCodeValidator.validateViewNameCalculation(
                    entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("detailsDisplayCalculation"),
                    "EntityDTO record"
            );

            // display name из метода
            JavaCodeValidator.validateViewNameCalculation(
                    entityTypeDTO.getId(),
                    entityTypeDTO.getAsString("listDisplayCalculation"),
                    ""
            );

            // вычисляемый Жизненный цикл
            if (entityTypeDTO.getAsBooleanNullSub(IS_WORKFLOW_ON_FIELD, false)) {

                // A missing or unrecognized calculation type falls back to CONSTANT, and then no
                // workflow script is checked. Only CALCULATION builds and checks the
                // workflowCalculation script.
                WorkflowCalculationType calculationType = WorkflowCalculationType.fromString(
                        entityTypeDTO.getAsString("workflowCalculationType")
                ).orElse(WorkflowCalculationType.CONSTANT);
                if (calculationType.equals(WorkflowCalculationType.CALCULATION)) {
                    JavaCodeValidator.builtClassAndValidateScript(
                            entityTypeDTO, "workflowCalculation",
                            Object.class.getSimpleName(), CodeExecutorConstants.CALCULATED_WORKFLOW_VAR,
                                "EntityDTO record"
                    );
                }
            }
        }
    }

    private void workflowRequiredFieldsLogic(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        // Проверяем, что поле isWorkflowOn изменилось
        Boolean before = oldRecord.getAsBooleanNullSub(IS_WORKFLOW_ON_FIELD, false);
        Boolean after = entityTypeDTO.getAsBooleanNullSub(IS_WORKFLOW_ON_FIELD, false);
        // The method does nothing unless isWorkflowOn changed, with null counting as false.
        // Cluster cache sync is turned off while fields change and turned back on afterwards. The
        // session factory is then reloaded and the cached description of this entity type is
        // refreshed.
        if (!CommonUtils.isSame(before, after)) {
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true);
            // Если isWorkflowOn изменили с false на true
            if (!before && after) {
                // A new EntityDescription is built here rather than read from the cache. The
                // required names are compared in lower case with the keys of the physical field
                // list.
                EntityDescription entityDescription = new EntityDescription(entityTypeDTO.getKeyValue(), true);
                // Получаем поля, которые отсутствуют в таблице
                List<String> missedWorkflowFieldNames = WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.
                        stream()
                        .filter(fieldName -> !entityDescription.getPhysicalFieldList().containsKey(fieldName.toLowerCase()))
                        .collect(Collectors.toList());
                // Если есть недостающие поля, то создаем их
                if (!missedWorkflowFieldNames.isEmpty()) {
                    // The template fields come from the system workspace's "data" entity type. For
                    // example, if its id is 5 and "a" and "b" are missing, the condition is
                    // "entityTypeId = 5 and fieldName in ('a','b')".
                    String wherePart = String.format(
                            "entityTypeId = %d and fieldName in (%s)",
                            CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "data"),
                            missedWorkflowFieldNames.stream()
                                    .map(name->"'" + name + "'")
                                    .collect(Collectors.joining(","))
                    );
                    // Each template field is created in the SQL table that matches its own
                    // sqlBatch, so fields from different batches land in different tables.
                    QueryUtils.getRecordList("ENTITYFIELD", wherePart)
                            .forEach(field -> TableUtils.createEntityFieldByPatternField(
                                    field,
                                    entityTypeDTO.getKeyValue(),
                                    entityDescription.getSqlFullTableName(field.getAsInteger("sqlBatch")),
                                    entityDescription.getSqlTableName(field.getAsInteger("sqlBatch"))
                            ));
                    ContextUtils.addMessage(String.format(
                            "Созданы обязательные поля для, таблиц использующих Жизненный цикл: [%s]",
                            String.join(", ", missedWorkflowFieldNames)
                    ));
                }
                // Activation runs even when no field was missing, so required fields that already
                // exist are switched on as well.
                changeActivateFlagForWorkflowFields(entityTypeDTO, true);
            }
            // Если isWorkflowOn изменили с true на false
            else if (before && !after) {
                changeActivateFlagForWorkflowFields(entityTypeDTO, false);
            }
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);
            HibernateUtil.reloadSessionFactory(ContextUtils.getWorkspaceId());
            EntityDescriptionCache.getInstance().refreshByEntity(entityTypeDTO);
        }
    }

    /**
     * Выполняет активацию/деактивацию полей, которые являются обязательными для работы с Жизненным циклом
     * в таблице.
     *
     * @param entityTypeDTO данные источника данных, в котором выполняется операция.
     * @param activateFlag флаг активации/деактивации.
     */
    private void changeActivateFlagForWorkflowFields(
            EntityDTO entityTypeDTO,
            boolean activateFlag
    ) {
        (new EntityDescription(entityTypeDTO.getKeyValue(), true))
                .getPhysicalFieldList().entrySet().stream()
                .filter(entry -> WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.stream()
                        .anyMatch(name -> entry.getKey().equalsIgnoreCase(name)))
                .map(entry -> CacheManager.getInstance().getEntityField(entry.getValue().getEntityFieldId()))
                .forEach(field -> {
                    // Field names are matched to the required names ignoring case. The cached
                    // field record has its active flag changed and is written with
                    // DatabaseUtils.directUpdate.
                    field.set(FieldNameConstants.IS_ACTIVE, activateFlag);
                    DatabaseUtils.directUpdate(field);
                });
        // The message lists every required name, including those not found in the table.
        ContextUtils.addMessage(String.format(
                "%s обязательные поля для для работы с Жизненными циклами: [%s]",
                activateFlag ? "Активированы" : "Деактивированы",
                String.join(", ", WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS)
        ));
    }

    private void validateFieldSystemAndSqlTypes(EntityDTO entityTypeDTO) {
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            return;
        }

        // Inactive and abstract tables are not checked. For the others, the validator is chosen by
        // the source type in the cached description.
        if (!entityTypeDTO.isActive() || entityTypeDTO.getAsBooleanNullSub(IS_ABSTRACT_FIELD, false)) {
            return;
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeDTO.getId());
        EntityTypeValidator validator = EntityTypeValidatorFactory.getValidator(entityDescription.getSourceType());
        validator.validateFieldSystemAndSqlTypes(entityDescription);
    }

    /**
     * Выполняет валидацию имени таблицы.
     * <p>Проверка, что соблюден конвенциональный нейминг для рабочих пространств
     * <p>Проверка, что таблица создается не с системным именем таблицы
     * <p>Проверка, что таблица с таким именем ещё не существует в рабочем пространстве
     *
     * @param tableName имя таблицы
     * @param workspaceId рабочее проспранство
     */
    static public void validateEntityName(String tableName, Integer workspaceId) {
        // System-name and workspace-prefix rules run first, before the database lookup.
        ValidationUtils.validateSystemName(tableName);
        ValidationUtils.validateWorkspacePrefix(tableName, workspaceId);

        // The search covers the record's own workspace. It also covers the system and template
        // workspaces, unless the name is a system exceptional table name.
        List<Integer> workspaceIds = Stream.of(workspaceId).collect(Collectors.toList());
        if (!ExceptionalTableUtils.isSystemExceptionalTableName(tableName)) {
            workspaceIds.add(Constants.SYSTEM_WORKSPACE_ID);
            workspaceIds.add(Constants.TEMPLATE_WORKSPACE_ID);
        }

        EntityDTO eType = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("tableName=:_tbl_name and workspaceId in (:_ws_ids)")
                .bind("_tbl_name", tableName)
                .bind("_ws_ids", workspaceIds)
                .getRecord();
        // A match in the same workspace is reported as a duplicate. A match in the system or
        // template workspace means the name is reserved. For example, in workspace 12 a name
        // already used by a system table gives the "reserved" message.
        if (!CommonUtils.isEmpty(eType)) {
            Integer etWsId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            if (CommonUtils.isSame(etWsId, workspaceId)) {
                throw new IllegalArgumentException("Таблица с именем '" + tableName + "' " +
                        "уже существует в рабочем пространстве " + workspaceId);
            }
            throw new IllegalArgumentException("Имя таблицы '" + tableName + "' зарезервировано системой. " +
                    "Пожалуйста, укажите другое имя.");
        }
    }

    /**
     * QUERY sources have no batch columns and are skipped. A null count counts as 0.
     */
    public void checkBatchFieldsIfCountDecrease(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        if (SourceType.QUERY.equals(SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD)))) {
            return;
        }
        for (String typeFieldName: EntityTypeUtils.TYPE_COUNT_FIELD_NAMES.keySet()) {
            Integer newBatchCount = entityTypeDTO.getAsInteger(typeFieldName);
            Integer oldBatchCount = oldRecord.getAsInteger(typeFieldName);
            if (oldBatchCount == null) {
                oldBatchCount = 0;
            }
            if (newBatchCount == null) {
                newBatchCount = 0;
            }
            // Counts may only go up. For example, old 3 and new 1 sets the field back to 3 with a
            // warning. Old 2 and new null (read as 0) also restores 2.
            if (newBatchCount < oldBatchCount) {
                entityTypeDTO.set(typeFieldName, oldBatchCount);
                ContextUtils.addMessage("Field value " + typeFieldName + " can't be changed from "
                                + oldBatchCount + " to " + newBatchCount, MessageType.WARNING);
            }
        }
    }

    /**
     * Only TABLE sources get new columns. The SQL table names come from the updated record.
     */
    public void extendBatchFieldsIfCountChanged(EntityDTO entityTypeDTO, EntityDTO oldRecord) {
        SourceType sourceType = SourceType.fromString(entityTypeDTO.getAsString(DATA_SOURCE_TYPE_FIELD));
        if (!SourceType.TABLE.equals(sourceType)) {
            return;
        }

        List<String> createColumnCommands = new ArrayList<>();
        String sqlTableMain = entityTypeDTO.getAsString(SQL_TABLE_MAIN_FIELD);
        String sqlTableAttr = entityTypeDTO.getAsString(SQL_TABLE_ATTR_FIELD);



        Workspace workspace = CacheManager.getInstance().getWorkspace(entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        // For each type whose count grew, commands are built for the range from the old count to
        // the new one. Going from 2 to 4, for example, adds only the columns for batches 2 to 4,
        // counted from the old count.
        EntityTypeUtils.TYPE_COUNT_FIELD_NAMES.forEach((fieldName, fieldType) -> {
            Integer newBatchCount = entityTypeDTO.getAsInteger(fieldName);
            Integer oldBatchCount = oldRecord.getAsInteger(fieldName);
            if (oldBatchCount == null) {
                oldBatchCount = 0;
            }
            if (newBatchCount == null) {
                newBatchCount = 0;
            }
            if (newBatchCount > oldBatchCount) {
                createColumnCommands.addAll(TableUtils.createTableBatchFieldsCommands(workspace.getShortName(),
                        sqlTableMain, sqlTableAttr, fieldType, oldBatchCount, newBatchCount));
            }
        });

        // All the collected commands run in one call in the system workspace. Nothing runs if no
        // count grew.
        if (!CommonUtils.isEmpty(createColumnCommands)) {
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, createColumnCommands);
        }
    }

    /**
     * Child tables are those that inherit from this table and whose base entity type id is this
     * table's id. The integer id is joined into the condition string.
     */
    private void syncWithChildTables(EntityDTO oldEntityType, EntityDTO entityType, Integer parentTableId) {
        syncWithChildTables(oldEntityType, entityType, QueryUtils.getRecordList("ENTITYTYPE", INHERITS_PARENT_TABLE + "=1 AND " + BASE_ENTITY_TYPE_ID_FIELD + "=" + parentTableId));
    }

    private void syncWithChildTables(EntityDTO oldEntityType, EntityDTO entityType, List<EntityDTO> childTables) {
        childTables.forEach(childTable -> {
            CommonUtils.copyFieldValueIfChanged(oldEntityType, entityType, childTable, IS_WORKFLOW_ON_FIELD);
            CommonUtils.copyFieldValueIfChanged(oldEntityType, entityType, childTable, FieldNameConstants.WORKFLOW_ID);
            // isWorkflowOn and workflowId are copied only when they changed on the parent, but
            // each child is saved with doSave either way.
            childTable.doSave();
        });
    }

    /**
     * A table that inherits must name a base table. That base table must be in the same workspace
     * and must be abstract.
     */
    private void validateParentTableInherit(EntityDTO entityTypeDTO) {
        if (entityTypeDTO.getAsBooleanNullSub(INHERITS_PARENT_TABLE, false)) {
            Integer parentTableId = entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD);
            if (parentTableId == null) {
                throw new ServerException("Не указана базовая таблица для наследования");
            }

            EntityDescription parentTable = CacheManager.getInstance().getEntityDescription(parentTableId);
            if (!Objects.equals(parentTable.getWorkspaceId(), entityTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID))) {
                throw new ServerException("Нельзя наследовать изменения таблицы из другого пространства");
            }

            if (!parentTable.isAbstract()) {
                throw new ServerException("Нельзя наследовать изменения неабстрактной таблицы");
            }
        }
    }

    private void regenerateParentQueryTableIfNeed(EntityDTO oldRecord, EntityDTO entityTypeDTO) {
        boolean isInheritsFromParentTable = entityTypeDTO.getAsBooleanNullSub(INHERITS_PARENT_TABLE, false);
        // A rebuild happens when the inheritance flag changes, or when the active flag changes on
        // an inheriting table. For example, inheritance going from off to on triggers it even if
        // the table stays inactive.
        if ((oldRecord.isActive() != entityTypeDTO.isActive() && isInheritsFromParentTable)
         || oldRecord.getAsBooleanNullSub(INHERITS_PARENT_TABLE, false) != isInheritsFromParentTable) {
            // The views are rebuilt for the base table in the new record. A failure is logged and
            // shown as a warning, so the update still completes.
            try {
                EntityTypeUtils.createAllChildTablesView(entityTypeDTO.getAsInteger(BASE_ENTITY_TYPE_ID_FIELD));
            } catch (Exception e) {
                log.warn("Не удалось обновить query таблицу всех записей родительской таблицы", e);
                ContextUtils.addMessage("Не удалось обновить query таблицу всех записей родительской таблицы", MessageType.WARNING);
            }
        }
    }
}
