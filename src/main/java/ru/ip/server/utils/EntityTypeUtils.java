package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualLinkedHashBidiMap;
import org.apache.commons.collections4.bidimap.UnmodifiableBidiMap;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SQLConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datamodel.datamodelschema.Schema;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.FieldSourceType;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.lowcodetools.querymodel.model.QueryModel;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;

import static ru.ip.server.utils.CommonUtils.emptySub;
import static ru.ip.server.utils.CommonUtils.getRandomUUIDAsString;
import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.nullSub;
import static ru.ip.server.utils.CommonUtils.toSystemCase;
import static ru.ip.server.utils.QueryUtils.selectSql;

/**
 * Static helpers for entity types: activation and DDL, generation of key, SQL and short names,
 * mapping of fields to SQL columns, link format lookup, renaming, and the union view over child
 * types.
 */
public class EntityTypeUtils {
    private static final Log log = Log.getLogger(EntityTypeUtils.class.getName());

    private EntityTypeUtils() {
    }

    /**
     * The prefixes and the "_all" suffix pass through toSystemCase so they match stored names in
     * the same case.
     */
    public static final String SYSTEM_TABLE_NAME_PREFIX = CommonUtils.toSystemCase("sys_");
    public static final String TEMPLATE_TABLE_NAME_PREFIX = CommonUtils.toSystemCase("cmn_");

    public static final String ALL_CHILD_DATA_TABLE_NAME_SUFFIX = CommonUtils.toSystemCase("_all");

    /**
     * Batch 0 tables get "_b0" and all others "_b1". For example, "orders" with batch 0 gives
     * "orders_b0" before normalization.
     */
    private static final String TABLE_MAIN_SUFFIX = "b0";
    private static final String TABLE_ATTR_SUFFIX = "b1";
    private static final String PK_DISPLAY_NAME = "ID";

    public static final Integer BASE_DATA_ET_ID = 26;

    public static final Integer BASE_REFERENCE_ET_ID = 27;

    public static final Integer BASE_SYSTEM_ET_ID = 28;

    /**
     * Maps the count field of an entity type record to its data type. getTypeCount looks the name
     * up by type, and the map cannot be modified.
     */
    public static final BidiMap<String, SystemDataType> TYPE_COUNT_FIELD_NAMES;

    public static final String JSON_QUERY_DEFINITION_FIELD = "jsonquerydefinition";

    static {
        // The linked bidi map keeps insertion order, so counted columns are generated in this type
        // order. BidiMap allows each type only once: putting an existing value drops its earlier
        // key.
        BidiMap<String, SystemDataType> countFieldNames = new DualLinkedHashBidiMap<>();
        countFieldNames.put(toSystemCase("FCOUNTINTEGER"), SystemDataType.INTEGER);
        countFieldNames.put(toSystemCase("FCOUNTDOUBLE"), SystemDataType.DOUBLE);
        countFieldNames.put(toSystemCase("FCOUNTBOOLEAN"), SystemDataType.BOOLEAN);
        countFieldNames.put(toSystemCase("FCOUNTSTRING"), SystemDataType.STRING);
        countFieldNames.put(toSystemCase("FCOUNTTEXT"), SystemDataType.TEXT);
        countFieldNames.put(toSystemCase("FCOUNTDATETIME"), SystemDataType.DATETIME);
        countFieldNames.put(toSystemCase("FCOUNTDATE"), SystemDataType.DATE);
        countFieldNames.put(toSystemCase("FCOUNTTIME"), SystemDataType.TIME);
        countFieldNames.put(toSystemCase("FCOUNTBIGINT"), SystemDataType.BIGINT);
        TYPE_COUNT_FIELD_NAMES = UnmodifiableBidiMap.unmodifiableBidiMap(countFieldNames);
    }

    /**
     * Возвращает настройки отображения экранной формы типа объектов по-умолчанию
     *
     * @param idOrNameEntityType - идентификатор типа объектов или таблицы с данными
     * @param viewType           - тип формы (список, детали, поиск)
     * @return - Optional настроек экрана
     */
    public static Optional<DisplayDescription> getDefaultDisplayDescriptionOfEntityType(Object idOrNameEntityType, ViewType viewType) {
        // Any failure, such as an unknown id or name or no display settings for the view type,
        // yields an empty Optional instead of an exception.
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrNameEntityType);
            return Optional.ofNullable(SystemUtils.getDisplaySettingsIdByEntityTypeId(eDescription.getEntityTypeId(), viewType)).map(id -> CacheManager.getInstance().getDisplayDescription(id));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Выполняет секцию активации таблицы.
     * <p>
     * Создает или обновляет таблицы основную и дополнительную и добавляет необходимые доп параметры.
     *
     * @param entityType таблица (запись)
     */
    public static void activateEntityType(EntityDTO entityType) {
        // An inactive record makes this a no-op, so callers must set isActive before calling.
        if (!entityType.isActive()) {
            return;
        }

        Integer entityTypeId = entityType.getId();
        String tableName = entityType.getAsString("tableName");

        ExecutionTimer et = new ExecutionTimer(EntityTypeUtils.class, "activateEntityType " + tableName + " (" + entityTypeId + ")");

        // An unknown or missing dsType is only logged. The history link, copying, access grants,
        // display settings and session reload still run.
        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

        if (dsType == SourceType.TABLE) {
            activateTableDataSource(entityType);
        } else if (dsType == SourceType.QUERY) {
            activateQueryDataSource(entityType);
        } else {
            log.warn("activateEntityType: Unknown dataSourceType '" + dsType + "'");
        }

        if (entityType.getAsBooleanNullSub("isAuditOn", false)) {
            addHistoryLink(entityTypeId);
        }

        // Buttons, rules and notifications are copied from the parent on every activation of a
        // type that has a base type.
        Integer baseEntityTypeId = entityType.getAsInteger("baseEntityTypeId");
        if (baseEntityTypeId != null) {
            // Копируем кнопки, правила и уведомления из родительской таблицы
            ButtonUtils.copyEntityButtonList(baseEntityTypeId, entityTypeId);
            RuleUtils.copyRuleList(baseEntityTypeId, entityTypeId);
            NotificationUtils.copyNotificationList(baseEntityTypeId, entityTypeId);
        }
        FieldFormatUtils.createLookupFieldFormat(entityType);
        //Grant permissions for new entityType
        AccessUtils.grantFullAccess(entityTypeId, AccessObjectType.ACCESS_GROUP, AccessGroup.ADMINISTRATORS_GROUP_ID);
        AccessUtils.grantFullAccess(entityTypeId, AccessObjectType.ACCESS_GROUP, AccessGroup.ALL_USERS_GROUP_ID);
        DisplayUtils.createDefaultDisplaySettings(entityType);
        // The session factory is reloaded last, after all field, constraint and display records
        // for the type are written, and only for the type's workspace.
        HibernateUtil.reloadSessionFactory(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        et.stop();
    }

    /**
     * Активация типов объектов, подпадающих под фильтр
     *
     * @param query запрос (доп. фильтрация запроса).
     */
    public static void activateEntityTypesByQuery(String query) {
        activateEntityTypesByQuery(query, false);
    }

    /**
     * Активация типов объектов, подпадающих под фильтр с настраиваемым выбросом исключения
     *
     * @param query            запрос (доп. фильтрация запроса).
     * @param skipExceptions - продолжить выполнение операции в случае ошибки.
     */
    public static void activateEntityTypesByQuery(String query, Boolean skipExceptions) {
        // The caller's condition is inserted as raw SQL. It is wrapped in parentheses so that an
        // OR inside it cannot bypass the isActive=0 condition and the exclusion of ids 26, 27 and
        // 28. Those ids are written here as literals and do not follow the BASE_*_ET_ID constants.
        List<EntityDTO> entityTypeList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("(isActive=0 and " +
                "entityTypeId not in (26, 27, 28)) and (" + query + ")").getRecordList();
        for (EntityDTO entityType : entityTypeList) {
            try {
                log.info("----- Активация таблицы: " + entityType.getAsString("tableName") + "(" + entityType.getKeyValue() + ")");
                // isActive is set before doUpdate because activateEntityType returns immediately
                // for inactive records.
                entityType.set("isActive", true);
                // These flags are switched on only around the update of a single record and then
                // switched off again.
                ContextUtils.setEnvironmentVar("__is_workspace_deploying", true);
                ContextUtils.setEnvironmentVar("__skipEntityValidation", true);
                ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
                entityType.doUpdate();
            } catch (Exception e) {
                log.error("Ошибка при активации таблицы " + entityType.getAsString("tableName") + "(" + entityType.getKeyValue() + ")", e);
                // With skipExceptions true, a failure is logged and the loop moves on to the next
                // record. Otherwise the error is rethrown after logging, and the remaining records
                // stay inactive.
                if (!skipExceptions) {
                    throw e;
                }
            } finally {
                ContextUtils.setEnvironmentVar("__is_workspace_deploying", false);
                ContextUtils.setEnvironmentVar("__skipEntityValidation", false);
                ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
            }
        }
    }

    /**
     * Выполняет секцию активации дата-сорс для запроса:
     *  - проверяет, что задан определяющий sql запрос
     * @param entityType - дата-сорс (запись)
     */
    private static void activateQueryDataSource(EntityDTO entityType) {
        // Query types need no DDL. Their only activation check is that the defining SQL is
        // present.
        String sqlQuery = entityType.getAsString("sqlQuery");
        if (CommonUtils.isEmpty(sqlQuery)) {
            throw new IllegalArgumentException("Для таблицы с типом 'query' на задан определяющий SQL запрос.");
        }
    }

    /**
     * Выполняет секцию активации дата-сорс для таблицы:
     * <p>
     * Создает основную и дополнительную таблицы, если их нет, и добавляет необходимые индексы и констрейнты.
     *
     * @param entityType - дата-сорс (запись)
     */
    private static void activateTableDataSource(EntityDTO entityType) {
        Integer entityTypeId = entityType.getId();
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        String sqlTableMain = entityType.getAsString("sqlTableMain");
        String sqlTableAttr = entityType.getAsString("sqlTableAttr");

        // The default indexes and constraints are created only when at least one table was created
        // here. Tables that already existed get no new ones from this method.
        boolean callReconfiguration = false;

        // Проверяем наличие таблиц в БД
        Boolean isMainTableExist = DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableMain);
        Boolean isAttrTableExist = DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableAttr);

        log.info("activateTableDataSource: sqlTableMain=" + sqlTableMain + ", Exist= " + isMainTableExist + "; sqlTableAttr=" + sqlTableAttr + ", Exist=" + isAttrTableExist);

        // Создаем основную таблицу в БД
        if (!isMainTableExist) {
            DDLEngine.createTable(entityTypeId, 0);
            callReconfiguration = true;
        } else {
            log.warn("Table with name '" + sqlTableMain + "' already exist in DB or EntityType '" + entityType.getAsString("tableName") + "' have not EntityFields with batch=0");
        }

        // Создаем дополнительную таблицу в БД
        if (!CommonUtils.isEmpty(sqlTableAttr) && !isAttrTableExist) {
            DDLEngine.createTable(entityTypeId, 1);
            callReconfiguration = true;
        } else {
            log.warn("Table with name '" + sqlTableAttr + "' already exist in DB or EntityType '" + entityType.getAsString("tableName") + "' have not EntityFields with batch=1");
        }

        if (callReconfiguration) {
            // Добавляем индексы и констрейнты
            createConstraintIfNotExists(entityTypeId, ConstraintType.UNIQUE, FieldNameConstants.SHORT_NAME);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.DISPLAY_NAME);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.WORKFLOW_STEP_ID);
            createConstraintIfNotExists(entityTypeId, ConstraintType.INDEX, FieldNameConstants.WORKFLOW_STEP_NAME);
        }
        // Constraints added while the type was inactive were left inactive; now that its tables
        // exist they are switched on, which creates their indexes.
        EntityConstraintUtils.activateEntityConstraintByEntityTypeId(entityTypeId);
    }

    /**
     * Добавить констрейнт или индекс к полю таблицы, если такое поле описано в таблице.
     *
     * @param entityTypeId   ID таблицы.
     * @param constraintType тип констрейнта.
     * @param fieldName      системное имя поля.
     */
    private static void createConstraintIfNotExists(Integer entityTypeId, ConstraintType constraintType, String fieldName) {
        EntityDTO entityFieldDTO = getEntityFieldDTO(entityTypeId, fieldName);
        // A missing field only logs a warning. An inactive field throws instead, which aborts the
        // surrounding activation.
        if (CommonUtils.isEmpty(entityFieldDTO)) {
            log.warn("createConstraintIfNotExists: Field with name " + fieldName + " not found, entityTypeId=" + entityTypeId);
            return;
        }

        if (!entityFieldDTO.isActive()) {
            throw new IllegalArgumentException("Can't create index for inactive field: " + fieldName);
        }

        EntityConstraintUtils.createEntityConstraint(entityTypeId, constraintType, fieldName, false);
    }

    /**
     * Возвращает запись с описанием поля.
     *
     * @param entityTypeId ИД таблицы
     * @param fieldName    Поле, описание которого нужно получить.
     * @return запись с описанием поля
     */
    public static EntityDTO getEntityFieldDTO(Integer entityTypeId, String fieldName) {
        // The name is converted to system case because stored field names are matched in that
        // form.
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName=:_f_name").bind("_et_id", entityTypeId).bind("_f_name", CommonUtils.toSystemCase(fieldName)).getRecord();
    }

    /**
     * Добавляет к таблице заданное поле.
     *
     * @param eField поле
     * @return запись с описанием созданного поля
     */
    public static EntityDTO addEntityField(EntityDTO eField) {
        //TODO: реализовать добавление новых полей в таблицу-справочник для типа объектов
        eField.doInsert();
        return eField;
    }

    /**
     * Добавляет к типу объектов условно обязательные поля.
     *
     * @param eType описание нового типа
     */
    public static void addEntityTypeFieldList(EntityDTO eType) {
        // A null record is logged and ignored.
        if (eType == null) {
            log.warn("EntityType DTO is NULL!");
            return;
        }
        // The primary key is added before the parent fields are copied. copyFieldList skips the
        // parent's key, so the child keeps only its own.
        addPrimaryKeyField(eType);
        Integer baseEntityTypeId = eType.getAsInteger("baseEntityTypeId");
        if (baseEntityTypeId != null) {
            // Копируем поля из родительской таблицы
            copyFieldList(baseEntityTypeId, eType.getId());
        }
    }

    /**
     * Добавляет к таблице поле истории изменений "relatedHistoryList".
     *
     * @param entityTypeId идентификатор таблицы
     */
    private static void addHistoryLink(Integer entityTypeId) {
        // If the field already exists it is left untouched, so repeated activation does not add a
        // second history field.
        EntityDTO entityFieldDTO = getEntityFieldDTO(entityTypeId, "relatedHistoryList");
        if (CommonUtils.isEmpty(entityFieldDTO)) {
            EntityDTO historyField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
            historyField.set("entityTypeId", entityTypeId);
            historyField.set("fieldName", "relatedHistoryList");
            historyField.set(FieldNameConstants.DISPLAY_NAME, LocalizationUtils.getHistoryFieldName());
            historyField.set("defaultGroup", LocalizationUtils.getDetailsHistorySectionName());
            // The history field is virtual, so no column is created for it.
            historyField.set("isVirtual", true);
            historyField.set("isSearchable", false);
            historyField.set("fieldFormatId", FieldFormat.DEFAULT_HISTORY);
            historyField.doInsert();
        } else {
            log.info("relatedHistoryList already exists for " + entityTypeId);
        }
    }

    /**
     * Добавляет к типу объектов поле первичный ключ.
     *
     * @param eType описание нового типа
     */
    public static void addPrimaryKeyField(EntityDTO eType) {
        // Query-based types get no primary key field.
        SourceType dsType = SourceType.fromString(eType.getAsString("dsType"));
        if (dsType == SourceType.QUERY) {
            return; // Для таблиц на основе дата-сорса запроса - в полях не нужно создавть PK
        }

        Integer entityTypeId = eType.getKeyValue();
        String tableName = eType.getAsString("tableName");

        // Добавим поле первичный ключ
        EntityDTO pkField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        // An explicit pkFieldName wins over the generated one. Otherwise the table "Order" gives
        // "OrderId" in system case.
        String keyFieldName = CommonUtils.emptySub(eType.getAsString("pkFieldName"), genKeyFieldName(tableName));

        pkField.set("entityTypeId", entityTypeId);
        pkField.set("fieldName", keyFieldName);
        pkField.set(FieldNameConstants.DISPLAY_NAME, PK_DISPLAY_NAME);
        pkField.set("fieldType", SystemDataType.INTEGER.getDataType());
        pkField.set("fieldFormatId", FieldFormat.INTEGER);
        // The SQL column name is derived separately and can differ from fieldName. "Order" gives
        // "Order_Id", or "ID" when the name is too long.
        pkField.set("sqlFieldName", genKeySqlFieldName(tableName));
        // The key column always lives in the main table, batch 0.
        pkField.set("sqlBatch", 0);
        pkField.set("isIndexed", true);
        pkField.set("isArray", false);
        pkField.set("isVisible", false);
        pkField.set("isVirtual", false);
        pkField.set("isSearchable", true);
        pkField.set("isReadOnly", true);
        pkField.doInsert();
    }

    /**
     * Добавляет к таблице в БД заданное поле.
     *
     * @param entityField поле
     * @param entityType  таблица в которой поле создается
     * @param workspace   рабочее пространство
     */
    public static void alterSystemTableAddField(EntityDTO entityField, EntityDTO entityType, Workspace workspace) {
        // Only active fields that are neither virtual nor arrays get a physical column. Other
        // fields return quietly.
        if (CommonUtils.isEmpty(entityField) || !entityField.isActive() || entityField.getAsBooleanNullSub("isVirtual", false) || entityField.getAsBooleanNullSub("isArray", false)) {
            return;
        }
        // The entity type may be passed as null or empty. In that case it is loaded by the field's
        // entityTypeId.
        if (CommonUtils.isEmpty(entityType)) {
            entityType = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereId(entityField.getAsInteger("entityTypeId")).getRecord();
        }

        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID " + entityField.getAsInteger("entityTypeId") + " not found");
        }

        String sqlTableName = entityField.getAsString("sqlTableName");
        String sqlFieldName = entityField.getAsString("sqlFieldName");
        // A field without an SQL table or column mapping gets no physical column.
        if (sqlTableName == null || sqlFieldName == null) {
            return;
        }

        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));
        String fieldName = entityField.getAsString("fieldName");
        SystemDataType fieldType = SystemDataType.fromString(entityField.getAsString("fieldType"));

        // Here a column is added only for active table-based types, and only when the type derives
        // from the base system type or the field name is reserved.
        if (!entityType.isActive() || dsType != SourceType.TABLE || !isSystemField(entityType.getAsInteger("baseEntityTypeId"), fieldName)) {
            // Поле создается физически только для системных таблиц или системных полей
            return;
        }

        if (workspace == null) {
            workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }

        if (workspace == null) {
            throw new IllegalArgumentException("Workspace with ID " + entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID) + " not found");
        }
        String schemaName = workspace.getShortName();

        // The column is added only if the table exists and the column does not. A missing table
        // means nothing is done, and a repeated call adds nothing.
        if (DatabaseInfo.checkTableExists(schemaName, sqlTableName) && !DatabaseInfo.checkTableFieldExists(schemaName, sqlTableName, sqlFieldName)) {
            DDLEngine.createTableField(workspace, sqlTableName, sqlFieldName, fieldType);
            // A newly added short name column is filled for rows that already exist. The field
            // name is compared ignoring case.
            if (FieldNameConstants.SHORT_NAME.equalsIgnoreCase(fieldName)) {
                DDLEngine.setShortNameValues(workspace, sqlTableName, sqlFieldName);
            }
        }
    }

    /**
     * Копирует описание сущности.
     *
     * @param fromEntityTypeId - идентификатор типа из которого делается копия
     * @param newTableName     - новое имя таблицы создаваемого типа
     * @param newDisplayName   - отображаемое имя таблицы
     */
    public static void copyEntityType(Integer fromEntityTypeId, String newTableName, String newDisplayName) {
        if (fromEntityTypeId == null) {
            throw new IllegalArgumentException("fromEntityTypeId is NULL.");
        }
        // Single quotes in the name are doubled before it is placed in the condition. A null name
        // is checked as the text "null".
        if (QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "TABLENAME='" + String.valueOf(newTableName).replace("'", "''") + "'")) {
            throw new IllegalArgumentException("entityType with tableName='" + newTableName + "' already exists.");
        }
        EntityDTO templateEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, fromEntityTypeId);
        // An unknown source id inserts nothing and raises no error.
        if (!templateEntityType.isEmpty()) {
            if (newDisplayName == null || newDisplayName.isEmpty()) {
                // A missing display name defaults to "<new name> (Копия <source display name>)".
                newDisplayName = newTableName + " (Копия " + templateEntityType.getAsString("DISPLAYNAME") + ")";
            }

            templateEntityType.set("TABLENAME", newTableName);
            templateEntityType.set("DISPLAYNAME", newDisplayName);
            // The copy starts inactive, with its key name and SQL table names cleared, so that
            // later steps derive them again from the new table name.
            templateEntityType.set("ISACTIVE", false);
            templateEntityType.set("PKFIELDNAME", null);
            templateEntityType.set("SQLTABLEMAIN", null);
            templateEntityType.set("SQLTABLEATTR", null);
            // This sets the source as the parent that activateEntityType and
            // addEntityTypeFieldList read.
            templateEntityType.set("baseEntityTypeId", fromEntityTypeId);

            templateEntityType.doInsert();
        }
    }

    /**
     * Копирует описание полей.
     *
     * @param fromEntityTypeId - идентификатор типа из которого нужно скопировать поля
     * @param toEntityTypeId   - идентификатор типа, к которому нужно добавить поля.
     */
    public static void copyFieldList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        EntityDTO fromEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, fromEntityTypeId);
        // Only active fields are copied, and the source key field is excluded. String.valueOf
        // turns a null key name into "null" because a bound SQL NULL in "<>" would exclude every
        // row.
        List<EntityDTO> fromFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + fromEntityTypeId + " and isActive=1" + " and fieldName<>:_pk_name")
                .bind("_pk_name", String.valueOf(fromEntityType.getAsString("pkFieldName"))).getRecordList();
        for (EntityDTO eField : fromFieldList) {
            // Each field is cloned, its section names are localized, and it is reassigned to the
            // target type before insert.
            EntityDTO newField = eField.clone();
            translateSectionNames(newField);
            newField.set("entityTypeId", toEntityTypeId);
            newField.doInsert();
            CopyLogUtils.addCopyLog(eField.getEntityTypeId(), eField.getKeyValue(), newField.getKeyValue(), newField.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
    }

    /**
     * Overview and history group names are replaced by the current localized details section
     * names. Other groups are kept.
     */
    public static void translateSectionNames(EntityDTO entityFieldDTO) {
        if (LocalizationUtils.isOverviewSection(entityFieldDTO.getAsString("defaultGroup"))) {
            entityFieldDTO.set("defaultGroup", LocalizationUtils.getDetailsOverviewSectionName());
        } else if (LocalizationUtils.isHistorySection(entityFieldDTO.getAsString("defaultGroup"))) {
            entityFieldDTO.set("defaultGroup", LocalizationUtils.getDetailsHistorySectionName());
        }
    }

    /**
     * Генерирует имя первичного ключа по имени таблицы, удаляет все недопустимые символы
     * Ключ: <table_name>Id
     *
     * @param tableName - имя таблицы
     * @return системное имя поля первичного ключа
     */
    public static String genKeyFieldName(String tableName) {
        // A null table gives "Id". Characters outside [a-zA-Z0-9_] are dropped, so "my-table"
        // gives "mytableId".
        String fieldName = "Id";
        if (tableName != null) {
            fieldName = tableName + "Id";
        }
        fieldName = normalizeFieldName(fieldName);
        return toSystemCase(fieldName);
    }

    /**
     * The name is "<table>_Id", or "ID" if that exceeds MAX_SQL_NAME_LNG. A null table gives null,
     * and no characters are removed here.
     */
    private static String genKeySqlFieldName(String tableName) {
        if (tableName != null) {
            String pkSqlFieldName = tableName + "_Id";

            if (pkSqlFieldName.length() > SQLConstants.MAX_SQL_NAME_LNG) {
                pkSqlFieldName = "ID";
            }

            return toSystemCase(pkSqlFieldName);
        }
        return null;
    }

    /**
     * Генерирует имя sql поля
     * Имеет вид: <data_type>_<field_number>. Например DOUBLE_1
     *
     * @param sysDataType тип поля
     * @param fieldNumber порядковый номер поля этого типа данных в таблице
     * @return - имя sql поля
     */
    public static String genSqlFieldName(SystemDataType sysDataType, Integer fieldNumber) {
        // For example, DOUBLE and 1 give "DOUBLE_1" in system case. getSqlMapping and the counted
        // columns rely on this exact form.
        return toSystemCase(sysDataType.getDataType() + "_" + fieldNumber);
    }

    /**
     * Создаёт и проверяет на уникальность имя sql таблицы.
     *
     * @param schemaName схема, в которой проверяется уникальность таблицы
     * @param tableName  имя таблицы
     * @param batch      номер пачки (0 - основная таблица, иначе - дополнительная)
     * @return возвращает уникальное имя sql таблицы
     */
    public static String genSqlTableName(String schemaName, String tableName, Integer batch) {
        // The base name is "<table>_b0" or "<table>_b1", normalized. If that name is taken, the
        // suffixes 1 to 20 are tried in turn, for example "orders_b0", then "orders_b01", then
        // "orders_b02". Once all 21 names exist, an exception is thrown.
        if (tableName != null && !tableName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(tableName).append("_");
            // Batch 0 gets the main suffix; any other batch number gets the attribute suffix.
            if (batch == 0) {
                sb.append(TABLE_MAIN_SUFFIX);
            } else {
                sb.append(TABLE_ATTR_SUFFIX);
            }

            int cnt = 0;
            String normalizedSqlTableName = normalizeSqlName(sb.toString());
            String sqlTableNameCandidate = normalizedSqlTableName;
            while (DatabaseInfo.checkTableExists(schemaName, sqlTableNameCandidate)) {
                cnt++;
                sqlTableNameCandidate = normalizedSqlTableName + cnt;
                if (cnt > 20) {
                    throw new IllegalArgumentException("Where are more than " + cnt + " table exists with name " + normalizedSqlTableName + ". Try something new :)");
                }
            }
            // The suffix check runs on the normalized name, and only the final result is converted
            // to system case.
            return toSystemCase(sqlTableNameCandidate);
        } else {
            throw new IllegalArgumentException("tableName is NULL.");
        }
    }

    /**
     * Формирует и возвращает список названий полей по списку имен.
     * Поиск описания поля происходит в объекте описании таблицы {@link EntityDescription}. <br>
     * Если поле не найдено, то в список добавляется исходное название поля, а в лог-файл добавляется предупреждение.
     *
     * @param eDescription описание таблицы
     * @param fieldNames   список имен полей
     * @return список названий полей
     */
    public static List<String> getCaptionList(EntityDescription eDescription, List<String> fieldNames) {
        return getCaptionList(eDescription, fieldNames, false);
    }

    /**
     * Формирует и возвращает список названий полей по списку имен.
     * Поиск описания поля происходит в объекте описании таблицы {@link EntityDescription}. <br>
     * Если поле не найдено, то в список добавляется исходное название поля, а в лог-файл добавляется предупреждение.
     *
     * @param eDescription описание таблицы
     * @param fieldNames   список имен полей
     * @param keepFieldName если {@code true}, то к названию каждого поля добавляется его имя в виде " (имя_поля)"
     * @return список названий полей
     */
    public static List<String> getCaptionList(EntityDescription eDescription, List<String> fieldNames, Boolean keepFieldName) {
        // A null flag counts as false. A field that is not found falls back to its raw name, so
        // the result has the same size and order as fieldNames.
        keepFieldName = nullSub(keepFieldName, false);
        List<String> captionList = new ArrayList<>();
        for (String fieldName : fieldNames) {
            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField != null) {
                if (keepFieldName) {
                    captionList.add(eField.getDisplayName() + " (" + eField.getFieldName() + ")");
                } else {
                    captionList.add(eField.getDisplayName());
                }
            } else {
                log.warn("Field '" + fieldName + "' not found.");
                captionList.add(fieldName);
            }
        }
        return captionList;
    }

    /**
     * Возвращает название поля таблицы по имени поля.
     *
     * @param tableName имя таблицы
     * @param fieldName имя поля
     * @return название поля {@code null} если поле не найдено.
     */
    public static String getFieldCaption(String tableName, String fieldName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityField entityField = entityDescription.getEntityField(fieldName);
        if (entityField != null) {
            return entityField.getDisplayName();
        }
        return null;
    }

    public static Integer getEntityTypeIdByTableName(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        if (eDescription != null) {
            return eDescription.getEntityTypeId();
        }
        return null;
    }

    /**
     * Возвращает список системных имён активных невиртуальных полей таблицы для экспорта,
     * за исключением аудит-полей (создатель, время создания, автор изменения, время изменения).
     *
     * @param entityTypeId ид таблицы
     * @return список полей.
     */
    public static List<String> getExportFieldNames(Integer entityTypeId) {
        // The audit fields are left out. Names are returned in ascending entityFieldId order.
        return QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYFIELD).
                where("isActive=1 and isVirtual=0" +
                                " and entityTypeId=" + entityTypeId +
                                " and not " + SQLUtils.in("fieldName",
                        Arrays.asList(FieldNameConstants.CREATED_BY_ID, FieldNameConstants.CREATED_TIME, FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME), String.class))
                .orderBy("entityFieldId").getStringList();
    }

    /**
     * Получает следующий свободный номер пачки (sql таблицы) для полей таблицы
     *
     * @param entityTypeId ID таблицы
     * @return следующий свободный номер пачки
     */
    public static Integer getNextBatchNumber(Integer entityTypeId) {
        // Returns the first batch from 0 to 9 that has no fields. When all ten are used, it
        // returns 10 without checking it.
        final String baseQuery = "entityTypeId=" + entityTypeId;

        for (int i = 0; i < 10; i++) {
            if (!QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, baseQuery + " and sqlBatch=" + i)) {
                return i;
            }
        }
        return 10;
    }

    /**
     * Возвращает информацию об очередном свободном mapping-е таблицы.
     *
     * @param entityTypeId  таблица, для которой ищется маппинг
     * @param sdp           тип полей, для которых ищется маппинг
     * @param isIndexed     поле должно быть индексируемым?
     * @param maxTypeCount  максимально допустимое кол-во полей данного типа (нужно для контроля)
     * @return описание свободного маппинга: Pair.Left - batch; Pair.Right - number
     */
    public static Pair<Integer, Integer> getSqlMapping(Integer entityTypeId, SystemDataType sdp, Boolean isIndexed, Integer maxTypeCount) {
        // A null or zero maximum means the type does not allow fields of this data type at all.
        if (maxTypeCount == null || maxTypeCount == 0) {
            throw new IllegalArgumentException("Таблица entityTypeId=" + entityTypeId + " не предусматривает полей типа " + sdp.getDataType());
        }

        // Indexed fields are placed starting from batch 0, the main table. Non-indexed fields
        // start at batch 1, so they are never mapped into the main table.
        int startBatchNumber = isIndexed ? 0 : 1;
        for (Integer bNumber = startBatchNumber; bNumber < 10; bNumber++) {
            String sb = "entityTypeId=" + entityTypeId +
                    " and isVirtual=0" +
                    " and sqlFieldName like '" + sdp.getDataType() + "%' and sqlBatch=" + bNumber;

            List<String> sqlFieldNames = QueryUtils.select("sqlFieldName").from(EntityNameConstants.ENTITYFIELD).where(sb).orderBy("sqlBatch").getStringList();
            // Stored names are converted to system case so the contains check matches names built
            // by genSqlFieldName.
            sqlFieldNames = sqlFieldNames.stream().map(CommonUtils::toSystemCase).collect(Collectors.toList());

            // If a batch has no field of this type yet, number 0 in that batch is free.
            if (CommonUtils.isEmpty(sqlFieldNames)) {
                // Кол-во 0 => свободный mapping с номером 0
                return Pair.of(bNumber, 0);
            }
            // This loop takes the first unused number from 0 to maxTypeCount - 1. For example,
            // with INTEGER_0 and INTEGER_2 taken and maxTypeCount 3, it returns (batch, 1). When
            // all numbers are taken, the search moves on to the next batch.
            for (Integer fNumber = 0; fNumber < maxTypeCount; fNumber++) {
                String sqlFieldName = genSqlFieldName(sdp, fNumber);
                if (!sqlFieldNames.contains(sqlFieldName)) {
                    return Pair.of(bNumber, fNumber);
                }
            }
        }

        // This point is reached only after batches up to 9 are full.
        throw new UnsupportedOperationException("Для таблицы entityTypeId=" + entityTypeId + " создано максимальное кол-во полей типа " + sdp.getDataType() + " 10 * maxTypeCount (= " + maxTypeCount + ") = " + maxTypeCount * 10);
    }

    /**
     * Признак, являюется ли тип сущности системным
     *
     * @return TRUE / FALSE
     */
    public static Boolean isSystemEntityType(Integer baseEntityTypeId) {
        // Only the base system type id counts; null gives false.
        return BASE_SYSTEM_ET_ID.equals(baseEntityTypeId);
    }

    /**
     * Признак, является ли поле системным
     *
     * @return TRUE / FALSE
     */
    public static Boolean isSystemField(Integer baseEntityTypeId, String fieldName) {
        return isSystemEntityType(baseEntityTypeId) || isSystemReservedFieldName(fieldName);
    }

    /**
     * Признак, зарезервировано ли использование данного системного имени в наименовании полей
     *
     * @param fieldName название поля
     * @return TRUE / FALSE
     */
    public static Boolean isSystemReservedFieldName(String fieldName) {
        // Both sides are compared in system case, so the check ignores the caller's letter case.
        return getSystemReservedFieldNames().contains(toSystemCase(fieldName));
    }

    /**
     * Возвращает список зарезервированных системных имён полей
     *
     * @return список зарезервированных системных имён полей
     */
    public static List<String> getSystemReservedFieldNames() {
        // A new list is built on every call, so callers may change it.
        List<String> systemFieldNames = new ArrayList<>();

        systemFieldNames.add(toSystemCase(FieldNameConstants.IS_ACTIVE));

        systemFieldNames.add(toSystemCase("isBaseLogic"));
        systemFieldNames.add(toSystemCase(FieldNameConstants.CREATED_BY_ID));
        systemFieldNames.add(toSystemCase(FieldNameConstants.CREATED_TIME));
        systemFieldNames.add(toSystemCase(FieldNameConstants.UPDATED_BY_ID));
        systemFieldNames.add(toSystemCase(FieldNameConstants.UPDATED_TIME));

        systemFieldNames.add(toSystemCase(FieldNameConstants.SHORT_NAME));
        systemFieldNames.add(toSystemCase(FieldNameConstants.DISPLAY_NAME));
        systemFieldNames.add(toSystemCase(FieldNameConstants.WORKSPACE_ID));
        systemFieldNames.add(toSystemCase(FieldNameConstants.WORKFLOW_ID));
        systemFieldNames.add(toSystemCase(FieldNameConstants.WORKFLOW_STEP_ID));
        systemFieldNames.add(toSystemCase(FieldNameConstants.WORKFLOW_STEP_NAME));

        return systemFieldNames;
    }

    /**
     * Берёт кол-во полей для заданного типа данных
     *
     * @param eType запись о таблице
     * @param sdp   тип данных
     * @return Кол-во полей
     */
    public static Integer getTypeCount(EntityDTO eType, SystemDataType sdp) {
        // A data type that has no count field, or a record without a value for it, gives 0.
        String typeFieldName = TYPE_COUNT_FIELD_NAMES.getKey(sdp);
        if (typeFieldName == null) {
            return 0;
        } else {
            return nullSub(eType.getAsInteger(typeFieldName), 0);
        }
    }

    /**
     * Удаляет все недопустимые символы из системного имени поля, разрешены только латинские буквы, цифры и '_'
     *
     * @param fieldName - системное имя поля
     * @return Преобразованное системное имя
     */
    public static String normalizeFieldName(String fieldName) {
        return NamingUtils.removeUnsupportedChars(fieldName, "[^a-zA-Z0-9_]");
    }

    /**
     * Удаляет недопустимые символы из имени таблицы и, если оно выходит за допустимый лимит системных имен в БД,
     * сокращает его удалением гласных
     *
     * @param sqlTableName - имя таблицы
     * @return - нормализованное имя таблицы
     */
    public static String normalizeSqlName(String sqlTableName) {
        // A null name is rejected. Other names lose every character outside [a-zA-Z0-9_].
        if (sqlTableName == null) {
            throw new IllegalArgumentException("Input sqlTableName is NULL");
        }

        sqlTableName = NamingUtils.removeUnsupportedChars(sqlTableName, "[^a-zA-Z0-9_]");

        // Names shorter than the limit are returned unchanged apart from case. At or over the
        // limit, vowels are removed once, for example "customer_orders_b0" becomes
        // "cstmr_rdrs_b0". No further shortening is done, so the result can still exceed the
        // limit.
        if (sqlTableName.length() < SQLConstants.MAX_SQL_NAME_LNG) {
            return toSystemCase(sqlTableName);
        }
        return toSystemCase(removeVowels(sqlTableName));
    }

    /**
     * The first character is always kept, even if it is a vowel. Only the lowercase letters a, e,
     * i, o, u and y are removed, so "Apple" becomes "Appl" and uppercase vowels after the first
     * character stay. A null input gives an empty string.
     */
    public static String removeVowels(String inputWord) {
        StringBuilder sb = new StringBuilder();
        final String vowels = "aeiouy";
        if (inputWord != null) {
            for (int i = 0; i < inputWord.length(); i++) {
                char ci = inputWord.charAt(i);
                if (i == 0) {
                    sb.append(ci);
                } else if (!(vowels.indexOf(ci) >= 0)) {
                    sb.append(ci);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Берёт следующий доступный ID таблицы в репозитории. Может работать в 2 режимах:
     * <p>
     * 1) Для системных таблиц ищет первый свободный ID, начиная с 1 (нет таблицы с таким ID)
     * 2) Иначе ID = max(entityTypeId)+1
     *
     * @param isSystem режим (система / не система)
     * @return Следующий / резервируемый ID
     */
    public static Integer getNextEntityTypeId(Boolean isSystem) {
        // In system mode the ids are read in ascending order, and the first position where the id
        // differs from its index + 1 is returned. For example, [1, 2, 4] gives 3 and [2, 3] gives
        // 1. When there is no gap, execution falls through to max + 1.
        if (isSystem) {
            List<Integer> etIds = QueryUtils.select().
                    from(EntityNameConstants.ENTITYTYPE).
                    where("1=1").
                    orderBy("entityTypeId").
                    getIds();

            for (int i = 0; i < etIds.size(); i++) {
                Integer etId = etIds.get(i);
                if (i + 1 != etId) {
                    return i + 1;
                }
            }
        }

        // Ищем макс id
        Integer maxIdValue = CastUtils.getIntegerValue(selectSql("select max(entitytype_id) from system.ipentitytype").getSingleObject());
        return maxIdValue + 1;
    }

    /**
     * Возвращает короткое имя типа объектов.
     * Короткое имя формируется по системному имени таблицы с учетом системного рабочего простанства.
     *
     * @param workspaceId рабочее пространство, в котором создается тип объектов
     * @param tableName   системное имя таблицы
     * @return короткое имя типа объектов
     */
    public static String makeEntityTypeShortName(Integer workspaceId, String tableName) {
        // In the system workspace the short name is fixed as "<system workspace name>.<table>".
        // Elsewhere every call returns a new random UUID.
        if (Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) {
            return toSystemCase(Constants.SYSTEM_WORKSPACE_NAME + "." + tableName);
        } else {
            // Если не из системного рабочего пространства, то генерируем случайный UUID
            return getRandomUUIDAsString();
        }
    }

    /**
     * Возвращает короткое имя поля типа объектов.
     *
     * @param workspaceId рабочее пространство, в котором создается тип объектов
     * @param tableName   системное имя таблицы
     * @param fieldName   системное имя поля
     * @return короткое имя поля типа объектов
     */
    public static String makeEntityFieldShortName(Integer workspaceId, String tableName, String fieldName) {
        // The core repository tables get a derived field short name only in the system workspace.
        // Elsewhere makeEntityTypeShortName returns a UUID, so this result is random too.
        List<String> coreTableNames = Stream.of("ENTITYTYPE", "ENTITYFIELD", "FIELDFORMAT")
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList());

        // Для основных справочников репозитория формируем короткое имя поля по имени таблицы
        if (coreTableNames.contains(toSystemCase(tableName))) {
            return toSystemCase(makeEntityTypeShortName(workspaceId, tableName) + "." + fieldName);
        } else {
            // Для остальных таблиц генерируем случайный UUID
            return getRandomUUIDAsString();
        }
    }

    /**
     * Проверка созданы ли поля в БД для всех описанных в таблице EntityField
     * Проверка для полей основной и дополнительной таблицы
     * Обрабатываются только активные таблицы с дата-сорсом "таблица"
     * Поля по счётчикам полей каждого типа создаются для всех таблиц, кроме системных.
     * @param entityType - запись типа объектов
     */
    public static void createTableSqlFieldsIfNotExists(EntityDTO entityType) {
        if (CommonUtils.isEmpty(entityType)) {
            return;
        }
        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));

        if (!entityType.isActive() || dsType != SourceType.TABLE) {
            // Поле создается физически только для физических таблиц
            return;
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        String sqlTableMain = entityType.getAsString("sqlTableMain");
        String sqlTableAttr = entityType.getAsString("sqlTableAttr");

        // A table with a null name gives an empty column list. An empty list is then read as
        // "table does not exist".
        List<String> mainSqlFieldNames = Optional.ofNullable(sqlTableMain).map(name -> DatabaseInfo.getTableSqlFieldNames(workspace.getShortName(), name)).orElse(new ArrayList<>());
        List<String> attrSqlFieldNames = Optional.ofNullable(sqlTableAttr).map(name -> DatabaseInfo.getTableSqlFieldNames(workspace.getShortName(), name)).orElse(new ArrayList<>());

        boolean isMainTableExists = !CommonUtils.isEmpty(mainSqlFieldNames);
        boolean isAttrTableExists = !CommonUtils.isEmpty(attrSqlFieldNames);

        // Nothing is done unless at least one of the tables exists. When one does, the view is
        // recreated even if no column was missing.
        if (isMainTableExists || isAttrTableExists) {
            List<String> alterTableCommands = new ArrayList<>();

            List<EntityDTO> physicalEntityFields = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                    .where("entityTypeId=:_et_id and "
                            + "isActive=1 and "
                            + "isVirtual=0 and "
                            + "isArray=0 and "
                            + "sqlFieldName is not NULL")
                    .bind("_et_id", entityType.getId()).getRecordList();

            physicalEntityFields.forEach(entityFieldDTO -> {
                String sqlFieldName = entityFieldDTO.getAsString("sqlFieldName");
                Integer sqlBatch = entityFieldDTO.getAsInteger("sqlBatch");
                SystemDataType fieldType = SystemDataType.fromString(entityFieldDTO.getAsString("fieldType"));

                // A field with batch 0 goes to the main table and a field with a higher batch goes
                // to the attribute table. A field whose target table does not exist is skipped.
                if (sqlBatch == 0 && isMainTableExists && !mainSqlFieldNames.contains(sqlFieldName)) {
                    alterTableCommands.add(DDLEngine.generateAddColumnCommand(workspace.getShortName(), sqlTableMain, sqlFieldName, fieldType));
                } else if (sqlBatch > 0 && isAttrTableExists && !attrSqlFieldNames.contains(sqlFieldName)) {
                    alterTableCommands.add(DDLEngine.generateAddColumnCommand(workspace.getShortName(), sqlTableAttr, sqlFieldName, fieldType));
                }
            });

            // Counted columns are added only for types that do not derive from the base system
            // type. For each count field, columns TYPE_0 to TYPE_(count - 1) go into both the main
            // and the attribute table. For example, FCOUNTINTEGER = 2 adds INTEGER_0 and INTEGER_1
            // to each existing table.
            if (!isSystemEntityType(entityType.getAsInteger("baseEntityTypeId"))) {
                TYPE_COUNT_FIELD_NAMES.forEach((typeFieldName, fieldType) -> {
                    // A missing count is treated as 0, so no columns are added for that type.
                    Integer typeCount = emptySub(entityType.getAsInteger(typeFieldName), 0);

                    for (int i = 0; i < typeCount; i++) {
                        String sqlFieldName = genSqlFieldName(fieldType, i);
                        if (isMainTableExists && !mainSqlFieldNames.contains(sqlFieldName)) {
                            alterTableCommands.add(DDLEngine.generateAddColumnCommand(workspace.getShortName(), sqlTableMain, sqlFieldName, fieldType));
                        }

                        if (isAttrTableExists && !attrSqlFieldNames.contains(sqlFieldName)) {
                            alterTableCommands.add(DDLEngine.generateAddColumnCommand(workspace.getShortName(), sqlTableAttr, sqlFieldName, fieldType));
                        }
                    }
                });
            }

            // All missing columns are added with one executeCommand call.
            if (!alterTableCommands.isEmpty()) {
                DDLEngine.executeCommand(workspace.getWorkspaceId(), alterTableCommands);
            }

            DDLEngine.createOrReplaceView(entityType.getId());
        }
    }

    /**
     * Определена ли ссылка из другой таблицы
     *
     * @param fieldDefinition системное имя поля или ссылка в формате /<Поле таблицы/>[-&gt;/<Поле связанной таблицы/>].
     * @return {@code true, если системное имя поля содержит ссылку на другую таблицу}
     */
    public static boolean isLinkedFieldDefinition(String fieldDefinition) {
        return fieldDefinition != null && fieldDefinition.contains("->");
    }

    /**
     * Функция получения формата поля, в том числе, соединённой цепочки.
     *
     * @param entityTypeId   ID таблицы, для которой производится поиск формата поля.
     * @param linkDefinition Заданное пользователем имя поля или ссылка на поле через '->'.
     * @return идентификатор формата поля
     */
    public static Integer getLinkedFieldFormatId(Integer entityTypeId, String linkDefinition) {
        return getLinkedFieldFormatId(entityTypeId, linkDefinition, false);
    }

    /**
     * Функция получения формата поля, в том числе, соединённой цепочки.
     *
     * @param entityTypeId   ID таблицы, для которой производится поиск формата поля.
     * @param linkDefinition Заданное пользователем имя поля или ссылка на поле через '->'.
     * @param isSearch       Признак того, что будет использоваться ли в поиске,
     *                       позволяющий использовать формат поля для использования в условии where
     *                       вместо настраиваемого в списке.
     * @return идентификатор формата поля
     */
    public static Integer getLinkedFieldFormatId(Integer entityTypeId, String linkDefinition, boolean isSearch) {
        if (linkDefinition == null || linkDefinition.isEmpty()) {
            throw new IllegalArgumentException("linkDefinition is null");
        }

        // Если поле простое, то используем просто его формат.
        if (!linkDefinition.contains("->")) {
            EntityDTO entityField = getEntityFieldDTO(entityTypeId, linkDefinition);
            if (CommonUtils.isEmpty(entityField)) {
                throw new ValidationException("Поле с именем '" + linkDefinition + "' не найдено в описании таблицы " + entityTypeId);
            }
            validateLinkedChainFieldSourceType(entityField);
            // Для поиска берём формат поиска, иначе - основной формат поля.
            String fieldFormatFieldName = isSearch ? "searchFieldFormatId" : "fieldFormatId";
            return entityField.getAsInteger(fieldFormatFieldName);
        }

        // Ключ - имя поля, значение - цепочка.
        Pair<String, String> joinFieldPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(linkDefinition);

        EntityDTO entityField = getEntityFieldDTO(entityTypeId, joinFieldPair.getKey());
        if (CommonUtils.isEmpty(entityField)) {
            throw new ValidationException("Поле с именем '" + joinFieldPair.getKey() + "' не найдено в описании таблицы " + entityTypeId);
        }
        validateLinkedChainFieldSourceType(entityField);

        // Every field except the last in a chain must be a lookup. Each recursive call consumes
        // one segment, and recursion stops when the remainder has no "->".
        FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getAsInteger("fieldFormatId"));
        // Если не справочник, то говорим что не получится.
        if (!fieldFormat.isLookupEntityPattern()) {
            throw new ValidationException("Поле " + joinFieldPair.getKey() + " таблицы " + entityTypeId + " не ссылается на другие таблицы");
        }

        // Пока цепочка не кончится рекурсивно вызываем функцию, уменьшив цепочку соединений.
        return getLinkedFieldFormatId(fieldFormat.getLookupEntityTypeId(), joinFieldPair.getValue(), isSearch);
    }

    /**
     * Валидация типа поля записи, на которое указывает определение поля.
     * @param entityFieldDTO - запись поля
     */
    private static void validateLinkedChainFieldSourceType(EntityDTO entityFieldDTO) {
        String fieldName = entityFieldDTO.getAsString("fieldName");
        String sourceTypeStr = entityFieldDTO.getAsString("sourceType");

        // Only active fields of source type FIELD that are not virtual may appear in a chain,
        // including its last field.
        if (sourceTypeStr == null || !FieldSourceType.FIELD.equals(CommonUtils.searchEnumItemByName(FieldSourceType.class, sourceTypeStr))) {
            throw new ValidationException(String.format("Поле '%s', указанное в определении соединения, не может быть вычисляемым.", fieldName));
        }
        SystemDataType dataType = SystemDataType.fromString(entityFieldDTO.getAsString("fieldType"));

        if (SystemDataType.VIRTUAL.equals(dataType)) {
            throw new ValidationException(String.format("Поле '%s', указанное в определении соединения, не может быть виртуальным.", fieldName));
        }

        if (!entityFieldDTO.isActive()) {
            throw new ValidationException(String.format("Поле '%s', указанное в определении соединения, НЕ активно.", fieldName));
        }
    }

    /**
     * Меняет системное имя таблицы.
     * Если новое имя совпадает с текущим - добавляет предупреждение и не выполняет никаких операций.
     * Если таблица активна - выбрасывает исключение.
     * Переименовывает системное имя первичного ключа таблицы соответственно новому системному имени.
     * Для физической таблицы переименовывает sql-таблицы, колонку первичного ключа, последовательность,
     * констрейнты и представление, а также обновляет записи репозитория, ссылающиеся на старые имена:
     * <ul>
     *     <li>Описание таблицы и её полей</li>
     *     <li>Настройки экранных форм и пользовательские настройки экранных форм</li>
     *     <li>Поисковые поля экранных форм</li>
     *     <li>Форматы полей</li>
     *     <li>Правила переноса данных между полями</li>
     * </ul>
     * После этого синхронизирует DataModel и QueryModel и сбрасывает кэш.
     *
     * @param entityTypeId Id таблицы
     * @param newTableName новое системное имя таблицы
     */
    public static void changeTableNameOfEntityType(Integer entityTypeId, String newTableName) {
        if (isEmpty(entityTypeId) || isEmpty(newTableName)) {
            throw new ServerException(String.format("Переданы пустые параметры для переименования таблицы entityTypeId = '%d', newTableName = '%s'", entityTypeId, newTableName));
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(entityTypeId);
        // The comparison ignores case, so a rename that only changes letter case is treated as no
        // change. It adds a warning message and returns.
        if (entityDescription.getTableName().equalsIgnoreCase(newTableName)) {
            ContextUtils.addMessage(String.format("Новое имя таблицы с id: '%d' совпадает с текущим именем '%s'.", entityTypeId, newTableName), MessageType.WARNING);
            return;
        }
        // Renaming is allowed only for inactive types. An active type raises an exception before
        // any names are computed.
        if (entityDescription.isActive()) {
            throw new ServerException(String.format("Деактивируйте таблицу '%d/%s' перед сменой системного имени.", entityTypeId, entityDescription.getTableName()));
        }
        // The name is converted to system case before it is validated. The same converted form is
        // used in every statement below.
        newTableName = toSystemCase(newTableName);
        ValidationUtils.validateSystemName(newTableName);

        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String oldKeyFieldName = entityDescription.getKeyFieldName();
        // The new names are all computed before any statement runs. genSqlTableName looks for
        // existing tables in the schema, so the new SQL names may get a numeric suffix, for
        // example "orders_b01". The attribute name is computed even when the type has no attribute
        // table.
        String newKeyFieldName = genKeyFieldName(newTableName);
        String newSqlKeyFieldName = genKeySqlFieldName(newTableName);
        String newSqlTableNameMain = genSqlTableName(workspace.getShortName(), newTableName, 0);
        String newSqlTableNameAttr = genSqlTableName(workspace.getShortName(), newTableName, 1);
        List<String> commands = new LinkedList<>();

        // Информация о таблице
        commands.add("update system.ipentitytype set table_name = '" + newTableName + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set sql_table_main = '" + newSqlTableNameMain + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set sql_table_attr = '" + newSqlTableNameAttr + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set pk_field_name = '" + newKeyFieldName + "' where entitytype_id = " + entityTypeId + ";");
        commands.add("update system.ipentitytype set short_name = '" + makeEntityTypeShortName(workspace.getWorkspaceId(), newTableName) + "' where entitytype_id = " + entityTypeId + ";");

        // Информация о полях таблицы
        commands.add("update system.ipentityfield set sql_table_name = '" + newSqlTableNameMain + "' where entitytype_id = " + entityTypeId + " and sql_table_name = '" + entityDescription.getSqlTableMain() + "';");
        commands.add("update system.ipentityfield set sql_table_name = '" + newSqlTableNameAttr + "' where entitytype_id = " + entityTypeId + " and sql_table_name = '" + entityDescription.getSqlTableAttr() + "';");
        // Первичный ключ
        commands.add("update system.ipentityfield set field_name = '" + newKeyFieldName + "' where entityfield_id = " + entityDescription.getKeyEntityField().getEntityFieldId() + ";");
        commands.add("update system.ipentityfield set sql_field_name = '" + newSqlKeyFieldName + "' where entityfield_id = " + entityDescription.getKeyEntityField().getEntityFieldId() + ";");
        // Переименовываем таблицу и главный и дополнительный ключ при наличии таблицы
        if (entityDescription.getSourceType().equals(SourceType.TABLE) && DatabaseInfo.checkTableExists(workspace.getShortName(), entityDescription.getSqlTableName(0))) {
            // Columns and constraints are renamed while both tables still carry their old names.
            // The table renames come after them because these statements address the tables by
            // their old full names.
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME COLUMN " + entityDescription.getKeyEntityField().getSqlFieldName() + " TO " + newSqlKeyFieldName + " ;");
            // This step assumes the attribute table exists whenever the main table does. Its key
            // column and constraint are renamed the same way as those of the main table.
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME COLUMN " + entityDescription.getKeyEntityField().getSqlFieldName() + " TO " + newSqlKeyFieldName + " ;");
            // The sequence is renamed to "<new main table>__seq". The name is derived from the new
            // main table name, not from the old sequence name.
            commands.add("ALTER SEQUENCE " + entityDescription.getSequenceName() + " RENAME TO " + newSqlTableNameMain + "__seq;");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME CONSTRAINT " + entityDescription.getSqlTableMain() + "_pkey TO " + newSqlTableNameMain + "_pkey;");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME CONSTRAINT " + entityDescription.getSqlTableAttr() + "_pkey TO " + newSqlTableNameAttr + "_pkey;");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(0) + " RENAME TO " + newSqlTableNameMain + ";");
            commands.add("ALTER TABLE " + entityDescription.getSqlFullTableName(1) + " RENAME TO " + newSqlTableNameAttr + ";");

            // Обновляем информацию о экранных формах
            commands.add("update system.display_b0 set short_name = replace(short_name, '" + entityDescription.getTableName() + "', '" + newTableName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set view_name = replace(view_name, '" + entityDescription.getTableName() + "', '" + newTableName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set table_name = '" + newTableName + "' where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set key_field = '" + newKeyFieldName + "' where entitytype_id = " + entityTypeId + " and key_field = '" + oldKeyFieldName + "';");
            // The old key is lowercased before it is searched for, and SQL replace is
            // case-sensitive. Stored text that holds the key in another case is therefore not
            // changed.
            commands.add("update system.display_b0 set baseformdefinition_tmp = replace(baseformdefinition_tmp, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.display_b0 set search_form_definition_tmp = replace(search_form_definition_tmp, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where entitytype_id = " + entityTypeId + ";");
            // This statement replaces the key in any letter case and keeps the rest of the stored
            // value as it is.
            commands.add("update system.display_b0 set addl_filter_query = regexp_replace(addl_filter_query, '" + oldKeyFieldName + "', '" + newKeyFieldName + "', 'gi') where entitytype_id = " + entityTypeId + ";");
            commands.add("update system.ipstringarray set field_value = regexp_replace(field_value, '" + oldKeyFieldName + "', '" + newKeyFieldName + "', 'gi') where entitytype_id = 12 and " +
                    "entity_id in (select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set base_form_definition = replace(base_form_definition, lower('" + oldKeyFieldName + "'), '" + newKeyFieldName + "') where display_id in " +
                    "(select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set group_by_field = regexp_replace(group_by_field, '" + oldKeyFieldName + "', '" + newKeyFieldName + "', 'gi') where display_id in " +
                    "(select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set order_by_field = regexp_replace(order_by_field, '" + oldKeyFieldName + "', '" + newKeyFieldName + "', 'gi') where display_id in " +
                    "(select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displayusersettings_b0 set filter_query = regexp_replace(filter_query, '" + oldKeyFieldName + "', '" + newKeyFieldName + "', 'gi') where display_id in " +
                    "(select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");
            commands.add("update system.displaysearchfield_b0  set field_name = '" + newKeyFieldName + "' where field_name = '" + oldKeyFieldName + "' and display_settings_id in " +
                    "(select displaysettings_id from system.display_b0 where entitytype_id = " + entityTypeId + ");");

            // Обновляем информацию о форматах поля
            commands.add("update system.ipfieldformat set lookup_entity = '" + newTableName + "' where lower(lookup_entity) = lower('" + entityDescription.getTableName() + "') and workspace_id = " + workspace.getWorkspaceId() + ";");
            commands.add("update system.ipfieldformat set lookup_field = '" + newKeyFieldName + "' where lower(lookup_field) = lower('" + oldKeyFieldName + "') and " +
                    "lower(lookup_entity) = lower('" + newTableName + "') and workspace_id = " + workspace.getWorkspaceId() + ";");
            commands.add("update system.ipfieldformat set lookup_field_display = '" + newKeyFieldName + "' where lower(lookup_field_display) = lower('" + oldKeyFieldName + "') " +
                    "and lower(lookup_entity) = lower('" + newTableName + "') and workspace_id = " + workspace.getWorkspaceId() + ";");

            // Обновляем информацию о правилах по переносу данных
            commands.add("update system.ipentityfieldmapping set source_field_name = '" + newKeyFieldName + "' where source_entitytype_id = " + entityTypeId + " and source_field_name = '" + oldKeyFieldName + "';");
            commands.add("update system.ipentityfieldmapping set destination_field_name = '" + newKeyFieldName + "' where destination_entitytype_id = " + entityTypeId + " and destination_field_name = '" + oldKeyFieldName + "';");

            // Переименовываем представление и колонку в нём
            commands.add("ALTER TABLE " + workspace.getShortName() + "." + entityDescription.getViewName() + " RENAME COLUMN " + oldKeyFieldName + " TO " + newKeyFieldName + ";");
            commands.add("ALTER VIEW " + workspace.getShortName() + "." + entityDescription.getViewName() + " RENAME TO v_" + newTableName + ";");
        }
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commands);

        // Обновляем таблицы из внешних подсистем
        try {
            syncWithDataModelSchemas(entityDescription, newTableName);
            syncWithQueryModels(entityDescription, newTableName, newKeyFieldName);
        } catch (Exception e) {
            log.error("Failed to synchronize table name with DataModels and QueryModels for EntityType: " + entityTypeId, e);
        }
        // Сбрасываем кэш
        CacheUpdater.invalidateAllCaches();
    }

    /**
     * Проверка на активность таблицы в рабочем пространстве или в системном рабочем пространстве
     * @param tableName - имя таблцы
     * @return - активность таблицы
     */
    public static boolean checkEntityTypeExists(String tableName) {
        return QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("tableName=:_t_name and workspaceId in (:_ws_ids) and isActive=1")
                .bind("_t_name", tableName).bind("_ws_ids", Stream.of(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()).filter(Objects::nonNull).collect(Collectors.toList())).isExist();
    }

    /**
     * Проверка существования поля таблицы
     * @param entityTypeId - ID таблицы
     * @param fieldName - имя поля таблицы
     * @return - существует ли поле
     */
    public static boolean checkEntityFieldExists(Integer entityTypeId, String fieldName) {
        // Unlike getEntityFieldDTO, this method binds the name as given, so callers must pass it
        // already in system case.
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId).bind("_f_name", fieldName).isExist();
    }

    /**
     * Проверка на соответсвие параметризированного запроса
     * @param sourceType - описвние типа дата-сорса
     * @param sqlQuery - собственно запрос
     * @return - запрос является параметризированным
     */
    public static boolean isParametrizedSqlQuery(SourceType sourceType, String sqlQuery) {
        // Any "@" in the text counts as a parameter, and so does a "[name(args)]" call. The SQL
        // text is read only for QUERY types.
        return SourceType.QUERY.equals(sourceType) && (sqlQuery.contains("@") || sqlQuery.matches(".*\\[[!a-zA-Z0-9\\._]+[(]{1}[&a-zA-Zа-яА-Я0-9\\.,;='_! \\-><\"()/]*[)]{1}\\].*"));
    }

    /**
     * Является ли запрос основанным на JAVA-коде
     * @param sourceType - описание типа дата-сорс
     * @param sqlQuery - Java-код
     * @return - код запроса основан на Java-коде
     */
    public static boolean isJavaCodeBasedQuery(SourceType sourceType, String sqlQuery) {
        // This pattern is also part of isParametrizedSqlQuery, so every Java-based query also
        // counts as parametrized. That is why the Java check comes first below.
        return SourceType.QUERY.equals(sourceType) && sqlQuery.matches(".*\\[[!a-zA-Z0-9\\._]+[(]{1}[&a-zA-Zа-яА-Я0-9\\.,;='_! \\-><\"()/]*[)]{1}\\].*");
    }

    /**
     * Проверяет, поменялось ли поле 'pkfieldname' и если поменялось - проверяет нет ли форматов полей указывающих на эту таблицу с другим ключевым полем. Если есть - сообщение об ошибке.
     *
     * @param newEntityType - запись с новыми данными о таблице
     * @param oldEntityType - запись со старыми данными о таблице
     */
    public static void checkQueryEntityTypePKFieldHasChanged(EntityDTO newEntityType, EntityDTO oldEntityType) {
        validateEntityTypeRecord(newEntityType);
        validateEntityTypeRecord(oldEntityType);

        // Only an explicit FALSE from isSame counts as a change of the key field.
        if (Boolean.FALSE.equals(CommonUtils.isSame(newEntityType.getAsString("pkFieldName"), oldEntityType.getAsString("pkFieldName")))) {
            // Any active field format that looks up this table through a different field blocks
            // the change. The ids of those formats are listed in the error.
            List<String> coupledFieldFormats = QueryUtils.select("fieldFormatId").from("FIELDFORMAT")
                    .where("lookupEntity = :_t_name and " + FieldNameConstants.IS_ACTIVE + " = 1 and lookupField <> :_pk_name")
                    .bind("_t_name", String.valueOf(newEntityType.getAsString("tableName")))
                    .bind("_pk_name", String.valueOf(newEntityType.getAsString("pkFieldName"))).getStringList();
            if (Boolean.FALSE.equals(coupledFieldFormats.isEmpty())) {
                throw new LocalizedValidationException("EntityTypeUtils.queryEntityTypePKFieldHasChangedAndThereAreFieldFormatsWithAnotherPKField",
                        newEntityType.getAsString("tableName"), newEntityType.getAsString("pkFieldName"), String.join(", ", coupledFieldFormats));
            }
        }
    }

    /**
     * Проверяет, что первичный ключ таблицы, основанной на sql-запросе, не имеет одинаковых значений.
     *
     * @param entityType - описание таблицы.
     */
    public static void checkQueryEntityTypePrimaryKeyUnique(EntityDTO entityType) {
        validateEntityTypeRecord(entityType);
        SourceType sourceType = SourceType.fromString(entityType.getAsString("dsType"));
        if (entityType.isActive() && SourceType.QUERY.equals(sourceType) && !CommonUtils.isEmpty(entityType.getAsString("pkFieldName"))) {
            String sqlQuery = entityType.getAsString("sqlQuery");
            if (isJavaCodeBasedQuery(sourceType, sqlQuery)) {
                return; // пока нельзя проверить
            } else if (isParametrizedSqlQuery(sourceType, sqlQuery)) {
                // Parameters are filled from the search field defaults of the default list
                // display, plus system parameters. A type without such a display fails validation.
                Map<String, SearchField> searchFieldMap =
                        getDefaultDisplayDescriptionOfEntityType(entityType.getAsString("tableName"), ViewType.LIST).map(DisplayDescription::getSearchFieldMap)
                                .orElseThrow(() -> new LocalizedValidationException("EntityTypeUtils.parametrizedQueryPKFieldValidationMessage", entityType.getAsString(FieldNameConstants.DISPLAY_NAME)));
                HashMap<String, Object> params = new HashMap<>();
                for (Map.Entry<String, SearchField> entry : searchFieldMap.entrySet()) {
                    params.put(entry.getKey(), entry.getValue().getDefaultValue());
                }
                EnrichmentUtils.enrichFilterMapWithSystemParameters(params);
                sqlQuery = SQLUtils.resolveQueryParameters(sqlQuery, params);
            }
            // For key "id" this runs "SELECT qet.id FROM (<query>) as qet GROUP BY qet.id HAVING
            // COUNT(1)>1". Any row returned is a duplicate. SQL groups NULL keys together, so two
            // NULL keys also count as duplicates.
            String validationQuery = "SELECT qet." + entityType.getAsString("pkFieldName") + " FROM (" + sqlQuery + " ) as qet " + "GROUP BY qet." +
                    entityType.getAsString("pkFieldName") + " HAVING COUNT(1)>1";
            List<String> duplicateValues = QueryUtils.selectSql(validationQuery).getStringList();
            if (!duplicateValues.isEmpty()) {
                throw new LocalizedValidationException("EntityTypeUtils.queryPrimaryKeyHasDuplicatedValues",
                        entityType.getAsString("tableName"), entityType.getAsString("pkFieldName"));
            }
        }
    }

    /**
     * Проверяет, что запись относится к таблице типов объектов
     * @param entityType - запись типа объектов
     */
    private static void validateEntityTypeRecord(EntityDTO entityType) {
        // The table name is compared ignoring case.
        if (!entityType.getTableName().equalsIgnoreCase("ENTITYTYPE")) {
            throw new LocalizedValidationException("EntityTypeUtils.notAllowedDataBaseRecord", entityType.getTableName());
        }
    }

    /**
     * Добавление к таблице полей дополнительных аттрибутов
     * @param entityTypeId - ID таблицы к которой нужно добавить поля
     */
    public static void appendAdditionalFields(Integer entityTypeId) {
        appendAdditionalFields(QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereId(entityTypeId).getRecord());
    }

    /**
     * Добавление к таблице полей дополнительных аттрибутов
     * @param entityType - запись таблицы
     */
    public static void appendAdditionalFields(EntityDTO entityType) {
        String additionalAttributesShortName = entityType.getAsString("additionalAttributes");
        // Without additional attributes nothing is added. Attributes whose name already exists as
        // a field are skipped, so repeated calls add only the missing ones.
        if (additionalAttributesShortName != null) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityType.getId());

            QueryUtils.select().from("sys_additional_attributes_field").where("sys_additional_attributes_sn=:_attr_sn")
                    .bind("_attr_sn", additionalAttributesShortName).getRecordList().forEach(attributeField -> {
                String attributeFieldName = attributeField.getAsString("fieldName");
                if (!entityDescription.getFieldList().containsKey(attributeFieldName)) {
                    copyEntityFieldFromAdditionalAttributeField(entityType.getId(), attributeField);
                }
            });
        }
    }

    /**
     * Копирование описания поля из аттрибута в поле
     * @param entityTypeId - ID таблицы к которой нужно добавить поле
     * @param attributeField - запись аттрибута
     */
    public static void copyEntityFieldFromAdditionalAttributeField(Integer entityTypeId, EntityDTO attributeField) {
        // Only the listed properties are copied from the attribute. All others keep the defaults
        // of a new field record.
        EntityDTO entityField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        entityField.set("entityTypeId", entityTypeId);
        entityField.set("fieldName", attributeField.get("fieldName"));
        entityField.set("displayName", attributeField.get("displayName"));
        entityField.set("fieldFormatId", attributeField.get("fieldFormatId"));
        entityField.set("isArray", attributeField.get("isArray"));
        entityField.set("isVisible", attributeField.get("isVisible"));
        entityField.set("isRequired", attributeField.get("isRequired"));
        entityField.set("isReadOnly", attributeField.get("isReadOnly"));
        entityField.set("isInList", attributeField.get("isInList"));
        entityField.set("isWordWrapOn", attributeField.get("isWordWrapOn"));
        entityField.set("searchFieldFormatId", attributeField.get("searchFieldFormatId"));
        entityField.doInsert();
    }

    /**
     * Получить имя запросной таблицы ко всем дочерним типам данных
     * @param abstractTableName - имя таблицы
     * @return - имя запросной таблицы всех дочерних таблиц
     */
    public static String getAllChildDataTableName(String abstractTableName) {
        // For example, "orders" gives "orders_all" in system case.
        return toSystemCase(abstractTableName + ALL_CHILD_DATA_TABLE_NAME_SUFFIX);
    }

    /**
     * Получение списка полей таблицы без первичного ключа
     * @param parentTable - родительская таблица
     * @return - список имен полей
     */
    private static List<String> getParentQueryTableFieldList(EntityDescription parentTable) {
        // The parent's key field is left out because each child row carries its own key as
        // entityid.
        return parentTable.getFieldList().keySet().stream().filter(fieldName -> !fieldName.equalsIgnoreCase(parentTable.getKeyFieldName()))
                .collect(Collectors.toList());
    }

    /**
     * Создание запросной таблицы ко всем дочерним типам данных
     * @param parentTableId - ID родительской таблицы
     */
    public static void createAllChildTablesView(Integer parentTableId) {
        createAllChildTablesView(CacheManager.getInstance().getEntityDescription(parentTableId));
    }

    /**
     * Создание запросной таблицы ко всем дочерним типам данных
     * @param parentTable - описание родительской таблицы
     */
    public static void createAllChildTablesView(EntityDescription parentTable) {
        // The resulting query joins every active child type that inherits the parent table, using
        // UNION ALL. The "_all" type itself is excluded because it also has the parent as its
        // base.
        List<String> fieldList = getParentQueryTableFieldList(parentTable);
        String allDataTableName = getAllChildDataTableName(parentTable.getTableName());
        String query = QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE)
                .where("baseEntityTypeId=" + parentTable.getEntityTypeId() + " and inheritsParentTable=1 and tableName<>:_t_name and isActive=1")
                .bind("_t_name", allDataTableName).getIntegerList().stream()
                .map(EntityDescription::new)
                .map(childTable -> QueryUtils.select(fieldList).from(childTable)
                        .setIgnoreOrderBy(true)
                        .getQuery()
                        .replaceFirst("(?i)SELECT ", "SELECT " + childTable.getKeySqlFieldName() + " AS entityid, '" + childTable.getTableName() + "' AS tablename, ")
                        + "\n")
                .collect(Collectors.joining("UNION ALL\n"));
        // If no child qualifies, the query is empty and the "_all" type is neither created nor
        // changed.
        if (!CommonUtils.isEmpty(query)) {
            refreshParentQueryTable(parentTable, query);
        }
    }

    /**
     * Создание записи запросной таблицы ко всем дочерним типам данных
     * @param parentTable - описание родительской таблицы
     * @param query - sql запрос
     */
    private static void refreshParentQueryTable(EntityDescription parentTable, String query) {
        String allDataTableName = getAllChildDataTableName(parentTable.getTableName());

        // The "_all" type is looked up by name within the parent's workspace. If it is missing, a
        // new unsaved record is built, and doSave below persists it.
        EntityDTO allChildTable = Optional.ofNullable(QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("tableName=:_t_name and workspaceId=" + parentTable.getWorkspaceId())
                .bind("_t_name", allDataTableName)
                .getRecord()).orElseGet(() -> createQueryEntityType(parentTable));

        allChildTable.set("sqlQuery", query);
        allChildTable.doSave();

        // The required fields need the type's id, so they are created only after the save. The
        // type is then set active and updated.
        createReqFields(allChildTable.getId());
        allChildTable.set("isActive", 1);
        allChildTable.doUpdate();

        // Only a newly built display, one with no id yet, is inserted, with entityid as the key
        // and tablename selecting the details display. An existing display is left as it is.
        DisplayUtils.createDisplaySettingsDTO(allChildTable, ViewType.LIST, ViewUsageType.DEFAULT)
                .filter(dto -> dto.getId() == null)
                .ifPresent(displayDto -> {
                    displayDto.set("detailsDisplayIdField", "tablename");
                    displayDto.set("keyField", "entityid");
                    displayDto.doInsert();
                });
    }

    /**
     * Создание записи нового типа для запросной таблицы ко всем дочерним типам данных
     * @param parentTable - описание родительской таблицы
     * @return - запись нового типа объектов
     */
    private static EntityDTO createQueryEntityType(EntityDescription parentTable) {
        String allDataTableName = getAllChildDataTableName(parentTable.getTableName());


        EntityDTO newQueryTable = new EntityDTO(EntityNameConstants.ENTITYTYPE);
        newQueryTable.set("dsType", SourceType.QUERY.getName());
        newQueryTable.set("tableName", allDataTableName);
        newQueryTable.set("baseEntityTypeId", parentTable.getEntityTypeId());
        newQueryTable.set("inheritsParentTable", true);
        newQueryTable.set("isActive", true);
        return newQueryTable;
    }

    /**
     * Создание полей tablename и entityid запросной таблицы, если их нет
     * @param tableId - ID запросной таблицы
     */
    private static void createReqFields(Integer tableId) {
        // Each field is checked separately, so repeated refreshes add only whichever field is
        // missing.
        if (!QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("fieldName='tablename'").andWhere("entityTypeId=" + tableId).isExist()) {
            EntityDTO field = new EntityDTO(EntityNameConstants.ENTITYFIELD);
            field.set("fieldName", "tablename");
            field.set("entityTypeId", tableId);
            field.set("fieldFormatId", FieldFormat.STRING);
            field.set(FieldNameConstants.DISPLAY_NAME, "Название таблицы");
            field.doInsert();
        }
        if (!QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("fieldName='entityid'").andWhere("entityTypeId=" + tableId).isExist()) {
            EntityDTO field = new EntityDTO(EntityNameConstants.ENTITYFIELD);
            field.set("fieldName", "entityid");
            field.set("entityTypeId", tableId);
            field.set("fieldFormatId", FieldFormat.INTEGER);
            field.set(FieldNameConstants.DISPLAY_NAME, "ID");
            field.doInsert();
        }
    }

    /**
     * Разбор jsonquerydefinition запроса из конструктора запросов в QueryModel.
     *
     * @param queryModelRecord - запись типа конструктора запросов
     * @return - QueryModel.
     */
    private static QueryModel parseQueryModel(EntityDTO queryModelRecord) {
        try {
            return new ObjectMapper().readValue(queryModelRecord.getAsString(JSON_QUERY_DEFINITION_FIELD),
                    TypeFactory.defaultInstance().constructType(QueryModel.class));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Синхронизация с конструктором запросов при переименовании таблицы.
     *
     * @param entityDescription - описание таблицы
     * @param newTableName      - новое системное имя таблицы
     * @param keyFieldName      - новое имя ключевого поля
     */
    private static void syncWithQueryModels(EntityDescription entityDescription, String newTableName, String keyFieldName) {
        String oldTableName = entityDescription.getTableName();
        // Records in the type's workspace are synced. When the type is in the system workspace,
        // records of every workspace are synced.
        List<EntityDTO> queryModelsToSync = QueryUtils.select().from("sys_querymodel")
                .where("workspaceid=" + entityDescription.getWorkspaceId() + " OR " + entityDescription.getWorkspaceId() + "=" + Constants.SYSTEM_WORKSPACE_ID).getRecordList();
        // Records with an empty definition are skipped.
        queryModelsToSync.stream().filter(queryModelRecord -> !queryModelRecord.isFieldEmpty(JSON_QUERY_DEFINITION_FIELD)).forEach(queryModelRecord -> {
            QueryModel queryModel = parseQueryModel(queryModelRecord);
            // The key rename matches select fields by name only, ignoring case, whatever table
            // they come from.
            syncKeyFieldWithQueryModel(queryModel, entityDescription.getKeyFieldName(), keyFieldName);
            syncWithQueryModel(queryModelRecord, queryModel, oldTableName, newTableName);
        });

    }

    /**
     * Перезапись jsonquerydefinition.
     *
     * @param queryModelRecord - запись типа конструктора запросов
     * @param queryModel       - QueryModel.
     * @param oldTableName     - старое системное имя таблицы.
     * @param newTableName     - новое системное имя таблицы.
     */
    private static void syncWithQueryModel(EntityDTO queryModelRecord, QueryModel queryModel, String oldTableName, String newTableName) {
        try {
            // Only tables whose name equals the old name exactly are renamed.
            queryModel.getQueryParts().stream().flatMap(queryPart -> queryPart.getTables().stream()).filter(table -> CommonUtils.isSame(oldTableName, table.getName())).forEach(table -> table.setName(newTableName));
            saveQueryModelDefinition(queryModelRecord, queryModel);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Сохранение jsonquerydefinition, если оно изменилось.
     *
     * @param queryModelRecord - запись для сохрнанения.
     * @param queryModel       - модель запроса.
     * @throws JsonProcessingException - ошибка сериализации модели запроса.
     */
    private static void saveQueryModelDefinition(EntityDTO queryModelRecord, QueryModel queryModel) throws JsonProcessingException {
        String queryDefinition = new ObjectMapper().writeValueAsString(queryModel);
        // The record is saved only when the serialized model differs from the stored text.
        if (!CommonUtils.isSame(queryDefinition, queryModelRecord.getAsString(JSON_QUERY_DEFINITION_FIELD))) {
            queryModelRecord.set(JSON_QUERY_DEFINITION_FIELD, queryDefinition);
            queryModelRecord.doSave();
        }
    }

    /**
     * Заменяет ключевое поле в конструкторе запросов в списке select.
     *
     * @param queryModel     - модель запроса.
     * @param oldKeyFieldName - старое имя.
     * @param newKeyFieldName - новое имя.
     */
    private static void syncKeyFieldWithQueryModel(QueryModel queryModel, String oldKeyFieldName, String newKeyFieldName) {
        queryModel.getQueryParts().stream().flatMap(queryPart -> Optional.ofNullable(queryPart.getSelectFields()).map(Collection::stream).orElse(Stream.empty()))
                .filter(field -> CommonUtils.equalsIgnoreCase(oldKeyFieldName, field.getFieldName())).forEach(field -> field.setFieldName(newKeyFieldName));

    }

    /**
     * Управляющий метод для синхронизации таблиц в DataModels при переименовании таблицы.
     *
     * @param entityDescription - описание таблицы.
     * @param newTableName      - новое имя.
     */
    private static void syncWithDataModelSchemas(EntityDescription entityDescription, String newTableName) {
        String oldTableName = entityDescription.getTableName();
        List<EntityDTO> dataModelSchemas = QueryUtils.select().from("datamodelschema")
                .where("workspaceid=" + entityDescription.getWorkspaceId() + " OR " + entityDescription.getWorkspaceId() + "=" + Constants.SYSTEM_WORKSPACE_ID).getRecordList();
        dataModelSchemas.stream().filter(dataModelRecord -> !dataModelRecord.isFieldEmpty("definition")).forEach(dataModelRecord -> {
            syncWithDataModelSchema(dataModelRecord, oldTableName, newTableName);
        });
    }

    /**
     * Управляющий метод для полной синхронизации одного DataModel.
     *
     * @param dataModelRecord - DataModel.
     * @param oldTableName    - старое имя таблицы.
     * @param newTableName    - новое имя таблицы.
     */
    private static void syncWithDataModelSchema(EntityDTO dataModelRecord, String oldTableName, String newTableName) {
        try {
            Schema schema = new ObjectMapper().readValue(dataModelRecord.getAsString("definition"),
                    TypeFactory.defaultInstance().constructType(Schema.class));
            updateSchemaTablesWithTableName(newTableName, oldTableName, schema);
            updateSchemaLinksWithTableName(newTableName, oldTableName, schema);
            saveSchemaDefinition(dataModelRecord, schema);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Завершающий метод для синхронизации записи с DataModel: сохраняет определение, если оно изменилось.
     *
     * @param dataModelRecord - запись DataModel.
     * @param schema          - схема DataModel.
     * @throws JsonProcessingException - ошибка сериализации схемы.
     */
    private static void saveSchemaDefinition(EntityDTO dataModelRecord, Schema schema) throws JsonProcessingException {
        String dataModelSchemaDefinition = new ObjectMapper().writeValueAsString(schema);
        if (!CommonUtils.isSame(dataModelSchemaDefinition, dataModelRecord.getAsString("definition"))) {
            dataModelRecord.set("definition", dataModelSchemaDefinition);
            dataModelRecord.doSave();
        }
    }

    /**
     * Обновляет связи в DataModel.
     *
     * @param newTableName - новое системное имя таблицы.
     * @param oldTableName - старое системное имя таблицы.
     * @param schema       - DataModel.
     */
    private static void updateSchemaLinksWithTableName(String newTableName, String oldTableName, Schema schema) {
        // A link is updated on each end that names the old table.
        schema.getLinks().stream().filter(link -> CommonUtils.isSame(link.getToTable(), oldTableName) || CommonUtils.isSame(link.getFromTable(), oldTableName)).forEach(link -> {
            if (CommonUtils.isSame(link.getToTable(), oldTableName)) {
                link.setToTable(newTableName);
            }
            if (CommonUtils.isSame(link.getFromTable(), oldTableName)) {
                link.setFromTable(newTableName);
            }
        });
    }

    /**
     * Обновляет таблицы в DataModel.
     *
     * @param newTableName - новое системное имя таблицы.
     * @param oldTableName - старое системное имя таблицы.
     * @param schema       - DataModel.
     */
    private static void updateSchemaTablesWithTableName(String newTableName, String oldTableName, Schema schema) {
        schema.getTables().stream().filter(table -> CommonUtils.isSame(table.getName(), oldTableName)).forEach(table -> table.setName(newTableName));
    }

}
