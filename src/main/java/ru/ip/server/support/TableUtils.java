/*
 * Changes entity metadata in the system tables (ipentitytype, ipentityfield, ipfieldformat, ipform
 * and related) together with the physical PostgreSQL tables and columns those records describe.
 * Most public methods read records through QueryUtils or descriptions through CacheManager, check
 * preconditions and throw ValidationException or IllegalArgumentException, then gather SQL strings
 * and hand them to one DDLEngine.executeCommand call, or update EntityDTO records one by one. A
 * field lives either in the main table as batch 0 or in the attribute table, where a batch column
 * separates the rows of batches 1 and up; several methods build commands that move a field's data
 * between batches and repoint its metadata. Methods that touch columns a view reads drop the
 * entity view first and, in some cases, recreate it afterwards. The generate* methods only return
 * command lists, and the caller decides when to run them.
 */
package ru.ip.server.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.ddl.DDLGenerator;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.forms.FormType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Набор методов, предназначенных для упрощения модификации таблиц и полей.
 */
public class TableUtils {

    private static final Log log = Log.getLogger(TableUtils.class.getName());
    /**
     * Amount by which addField raises the entity type's fcountbigint when its existing BIGINT
     * fields have used up the current capacity.
     */
    private static final Integer ADD_COUNT_BIGINT_BATCH = 5;

    /**
     * Not instantiable; every member is static.
     */
    private TableUtils() {
    }

    /**
     * Adds a shortName field to the entity type given by id or table name. It copies the shortName
     * metadata of the system "data" type, fills existing rows with random UUIDs and finishes with
     * a UNIQUE constraint on the column. If the type already has the field, it throws before
     * changing anything.
     */
    public static void createShortNameFieldInEntityType(Object idOrTableName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrTableName);
        if (entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            throw new ValidationException(String.format("\u041d\u0435\u043b\u044c\u0437\u044f \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043d\u043e\u0432\u043e\u0435 \u043f\u043e\u043b\u0435 shortName \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0435 " +
                    "'%s' \u0442\u0430\u043a \u043a\u0430\u043a \u043e\u043d\u043e \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442.", entityDescription.getTableName()));
        }
        // The "data" entity type of the system workspace provides the pattern record. Its
        // sqlFieldName and fieldType decide the column that is added.
        Integer dataId = CacheManager.getInstance().getEntityTypeId(Constants.SYSTEM_WORKSPACE_ID, "data");
        EntityDTO shortNamePattern = QueryUtils.getRecord("ENTITYFIELD", "entityTypeId = " + dataId + " and fieldName = lower('shortName')");
        // The column goes into the batch-0 (main) table, addressed by full name for the DDL and by
        // simple name for the metadata record.
        createEntityFieldByPatternField(shortNamePattern, entityDescription.getEntityTypeId(),
                entityDescription.getSqlFullTableName(0), entityDescription.getSqlTableName(0));
        // Reads the field back from the database to confirm that the insert took place before the
        // cache and data steps depend on it.
        EntityDTO newField = QueryUtils.getRecord("ENTITYFIELD", "entityTypeId = " + entityDescription.getEntityTypeId() + " and fieldName = lower('shortName')");
        if (CommonUtils.isEmpty(newField)) {
            throw new ValidationException(String.format("\u041f\u043e\u043b\u0435 shortName \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0435 '%s' \u043d\u0435 \u0431\u044b\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043e", entityDescription.getTableName()));
        }
        // The description is re-read only when the cache reports an update, so the steps below see
        // the new field in the refreshed description.
        if (CacheUpdater.updateCache(newField)) {
            entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrTableName);
        }
        // The fill is skipped for an empty table. md5 of a random number concatenated with the
        // clock timestamp gives 32 hex digits, which PostgreSQL casts to a uuid. Each row gets its
        // own value before the unique constraint below is created.
        if (QueryUtils.getCount(entityDescription.getTableName(), "1 = 1") > 0) {
            DDLEngine.executeCommand(entityDescription.getWorkspaceId(), "update " + entityDescription.getSqlFullTableName(0) + " set short_name = md5(random()::text || clock_timestamp()::text)::uuid");
        }
        EntityConstraintUtils.createEntityConstraint(entityDescription.getEntityTypeId(), ConstraintType.UNIQUE, FieldNameConstants.SHORT_NAME, false);
    }

    /**
     * Adds one column to fullSqlTableName with the pattern's sqlFieldName and its SQL type,
     * derived from fieldType, then registers a copy of the pattern's metadata. Only entityTypeId
     * and sqlTableName differ from the pattern. ADD COLUMN IF NOT EXISTS lets the DDL succeed when
     * the column is already there, but the metadata insert still runs.
     */
    public static void createEntityFieldByPatternField(EntityDTO patternField, Integer entityTypeId, String fullSqlTableName,
                                                       String simpleSqlTableName) {
        String sqlCommand = String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s", fullSqlTableName,
                patternField.getAsString("sqlFieldName"), DDLGenerator.getSqlDataTypeFromSystemDataType(SystemDataType.fromString(patternField.getAsString("fieldType"))));
        // The DDL runs in the system workspace context. The target schema comes only from the name
        // passed in fullSqlTableName.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommand);
        // A clone is changed so that the pattern record itself keeps its own entityTypeId and
        // table name.
        EntityDTO newField = patternField.clone();
        newField.set("entityTypeId", entityTypeId);
        newField.set("sqlTableName", simpleSqlTableName);
        DatabaseUtils.directInsert(newField);
    }

    /**
     * Adds a physical column of the given SQL type to sqlTableName and inserts a matching
     * ENTITYFIELD record in batch 0. The field is read-only, searchable, indexed, required=false
     * and non-virtual, and its search format is the same as its display format. Plain ADD COLUMN
     * has no IF NOT EXISTS, so the DDL fails if the column already exists.
     */
    public static void createEntityField(Integer entityTypeId, String sqlTableName, String displayName, String fieldName,
                                         String sqlFieldName, Integer fieldFormatId, String sqlFieldType) {
        // The cached field format supplies the FIELDTYPE stored in the metadata. The SQL column
        // type is taken from the sqlFieldType argument rather than from this format.
        FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, "ALTER TABLE " + sqlTableName + " ADD COLUMN " + sqlFieldName + " " + sqlFieldType);

        EntityDTO eField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        eField.set("entityTypeId", entityTypeId);
        eField.set("fieldName", fieldName);
        eField.set("sqlTableName", sqlTableName);
        eField.set("sqlFieldName", sqlFieldName);
        eField.set("fieldFormatId", fieldFormatId);
        eField.set("searchFieldFormatId", fieldFormatId);
        eField.set("sqlBatch", 0);
        eField.set("FIELDTYPE", fFormat.getFieldType());
        eField.set("DISPLAYNAME", displayName);
        eField.set("ISREADONLY", true);
        eField.set("ISSEARCHABLE", true);
        eField.set("ISREQUIRED", false);
        eField.set("ISACTIVE", true);
        eField.set("ISINDEXED", true);
        eField.set("ISVIRTUAL", false);
        eField.set("DEFAULTGROUP", LocalizationUtils.getDetailsOverviewSectionName());
        DatabaseUtils.directInsert(eField);
    }

    /**
     * Renumbers an entity type from oldEntityTypeId to newEntityTypeId. It rewrites the id in the
     * type row, the array tables, history and the standard forms, and in every data column whose
     * field format is a lookup of entitytype by entitytypeid. It rejects a target id that is
     * already used and a source type that does not exist. All updates go to DDLEngine in one call.
     */
    public static void changeEntityTypeId(Integer oldEntityTypeId, Integer newEntityTypeId) {
        if (QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "entityTypeId=" + newEntityTypeId)) {
            throw new IllegalArgumentException("New EntityTypeId is in use.");
        }
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, oldEntityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID=" + oldEntityTypeId + " not found.");
        }

        // get List of lookupFields with typeId=oldEntityTypeId
        List<Integer> ffIds = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT)
                .where("lookupEntity='entitytype' and LOOKUPFIELD='entitytypeid'").getIds();
        // These fields store entity type ids as values, so every column they map to must be
        // rewritten too.
        List<EntityDTO> entityFields = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where(SQLUtils.in("fieldFormatId", ffIds, Integer.class)).getRecordList();

        List<String> renameCommandList = new ArrayList<>();
        // replace typeId in FK-fields
        renameCommandList.add("update system.ipentitytype set entitytype_id=" + newEntityTypeId
                + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.ipstringarray set entitytype_id=" + newEntityTypeId
                + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.ipintegerarray set entitytype_id=" + newEntityTypeId
                + " where entitytype_id=" + oldEntityTypeId);
        renameCommandList.add("update system.history set entitytype_id=" + newEntityTypeId
                + " where entitytype_id=" + oldEntityTypeId);
        // Only DETAILS, LIST, SEARCH and CREATE forms have entity_id rewritten. Forms of other
        // types keep the old id.
        renameCommandList.add("update system.ipform set entity_id=" + newEntityTypeId
                + " where entity_id=" + oldEntityTypeId + " and " +
                SQLUtils.in("form_type",
                        Arrays.asList(FormType.DETAILS.getName(),
                                FormType.LIST.getName(),
                                FormType.SEARCH.getName(),
                                FormType.CREATE.getName())
                        , String.class));
        // replace typeId in Entity-tables
        for (EntityDTO ef : entityFields) {
            // Each field is addressed through its own workspace, whose short name is the schema of
            // its table.
            Workspace ws = CacheManager.getInstance().getWorkspace(ef.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            String sqlTableName = ef.getAsString("sqlTableName");
            String sqlFieldName = ef.getAsString("sqlFieldName");
            // A field without table or column name, or whose table is absent from the schema, is
            // only logged. This keeps the batch free of updates against tables that do not exist.
            if (!CommonUtils.isEmpty(sqlTableName) && !CommonUtils.isEmpty(sqlFieldName)
                    && DatabaseInfo.checkTableExists(ws.getShortName(), sqlTableName)) {
                renameCommandList.add("update " + ws.getShortName() + "." + sqlTableName
                        + " set " + sqlFieldName + "=" + newEntityTypeId
                        + " where " + sqlFieldName + " = " + oldEntityTypeId);
            } else {
                log.info("changeEntityTypeId ignore field: " + ef);
            }
        }

        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, renameCommandList);
    }

    /**
     * Renames an entity type's logical table name and the physical main and attribute tables that
     * go with it, and updates every metadata record that refers to the old names. The new name
     * must be unused both in the type's own workspace and in the system workspace. New SQL table
     * names come from genSqlTableName with batch index 0 for the main table and 1 for the
     * attribute table.
     */
    public static void changeEntityTypeName(Integer entityTypeId, String newTableName) {
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            throw new IllegalArgumentException("EntityType with ID=" + entityTypeId + " not found.");
        }
        Integer workspaceId = entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        if (QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId=:_ws_id and tableName=:_t_name")
                .bind("_ws_id", workspaceId)
                .bind("_t_name", newTableName)
                .getCount() > 0) {
            throw new IllegalArgumentException("TableName '" + newTableName + "' already used in workspace with ID=" + workspaceId);
        }
        if (QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId=:_ws_id and tableName=:_t_name")
                .bind("_ws_id", Constants.SYSTEM_WORKSPACE_ID)
                .bind("_t_name", newTableName)
                .getCount() > 0) {
            throw new IllegalArgumentException("TableName '" + newTableName + "' already used in SYSTEM workspace");
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        String schemaName = workspace.getShortName();

        String oldTableName = entityType.getAsString("tableName");
        String oldSqlTableNameB0 = entityType.getAsString("sqlTableMain");
        String oldSqlTableNameB1 = entityType.getAsString("sqlTableAttr");
        String newSqlTableNameB0 = EntityTypeUtils.genSqlTableName(workspace.getShortName(), newTableName, 0);
        String newSqlTableNameB1 = EntityTypeUtils.genSqlTableName(workspace.getShortName(), newTableName, 1);

        List<String> renameCommandList = new ArrayList<>();
        // The view is dropped first because its name is derived from the old table name. It also
        // reads the tables that are renamed below.
        renameCommandList.add(DDLEngine.getDropViewCommand(schemaName + "."
                + EntityDescription.getViewName(oldTableName), false));
        renameCommandList.add("update system.ipentitytype set table_name=" + quoteLiteral(newTableName) + " where entitytype_id=" + entityTypeId);
        // A type without a main or attribute table has null in the corresponding column. In that
        // case neither a rename nor a metadata update is produced for that table.
        if (oldSqlTableNameB0 != null) {
            renameCommandList.add(DDLEngine.generateRenameTableNameCommand(schemaName, oldSqlTableNameB0, newSqlTableNameB0));
            renameCommandList.add("update system.ipentitytype set sql_table_main=" + quoteLiteral(newSqlTableNameB0) + " where entitytype_id=" + entityTypeId);
            // Only field rows that pointed at the old main table are repointed, so fields in the
            // attribute table keep their own table name.
            renameCommandList.add("update system.ipentityfield set sql_table_name=" + quoteLiteral(newSqlTableNameB0) + " where entitytype_id="
                    + entityTypeId + " and sql_table_name=" + quoteLiteral(oldSqlTableNameB0));
        }
        if (oldSqlTableNameB1 != null) {
            renameCommandList.add(DDLEngine.generateRenameTableNameCommand(schemaName, oldSqlTableNameB1, newSqlTableNameB1));
            renameCommandList.add("update system.ipentitytype set sql_table_attr=" + quoteLiteral(newSqlTableNameB1) + " where entitytype_id=" + entityTypeId);
            renameCommandList.add("update system.ipentityfield set sql_table_name=" + quoteLiteral(newSqlTableNameB1) + " where entitytype_id="
                    + entityTypeId + " and sql_table_name=" + quoteLiteral(oldSqlTableNameB1));
        }
        // Lookup formats are renamed only within the type's own workspace, matching the workspace
        // the uniqueness check used.
        renameCommandList.add("update system.ipfieldformat set lookup_entity=" + quoteLiteral(newTableName) + " where lookup_entity="
                + quoteLiteral(oldTableName) + " and workspace_id=" + workspaceId);
        renameCommandList.add("update system.ipform set entity_name=" + quoteLiteral(newTableName) + " where entity_id="
                + entityTypeId + " and entity_name=" + quoteLiteral(oldTableName));

        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, renameCommandList);
    }

    /**
     * Builds a SQL string literal by doubling every single quote; for example O'Brien becomes
     * 'O''Brien'. For a null value StringUtils.replace returns null and the result is the text
     * 'null'.
     */
    private static String quoteLiteral(String value) {
        return "'" + StringUtils.replace(value, "'", "''") + "'";
    }

    /**
     * Renames a field's logical name and, when newSqlFieldName is given, its SQL column. Both
     * names are first converted with toSystemCase. The method rejects a logical name already used
     * in the type, and a SQL name already used in the same batch. Besides the field row, it
     * rewrites the type's pk_field_name when the field is the key, lookup_field in formats that
     * point at this table, and display_b0 key_field entries.
     */
    public static void changeEntityFieldName(Integer entityFieldId, String newFieldName, String newSqlFieldName) {
        EntityDTO eField = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldId);
        if (CommonUtils.isEmpty(eField)) {
            throw new IllegalArgumentException("EntityField with entityFieldId=" + entityFieldId + " not found");
        }
        newFieldName = CommonUtils.toSystemCase(newFieldName);
        newSqlFieldName = CommonUtils.toSystemCase(newSqlFieldName);
        Integer entityTypeId = eField.getAsInteger("entityTypeId");
        String oldFieldName = eField.getAsString("fieldName");
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        String tableName = eDescription.getTableName();
        Workspace ws = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());

        if (QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", newFieldName)
                .getCount() > 0) {
            throw new IllegalArgumentException("EntityField with fieldName='" + newFieldName + "' already exists");
        }
        // A null newSqlFieldName skips the SQL-name check. Uniqueness is checked only against
        // fields in the field's own sqlBatch, since columns in other batches may share names.
        if (newSqlFieldName != null && QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=:_et_id and sqlBatch=:_batch and sql_field_name=:_sql_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_batch", eField.getAsInteger("sqlBatch"))
                .bind("_sql_f_name", newSqlFieldName)
                .getCount() > 0) {
            throw new IllegalArgumentException("EntityField with sqlFieldName='" + newSqlFieldName
                    + "' already exists in batch=" + eField.getAsInteger("sqlBatch"));
        }
        List<String> renameCommandList = new ArrayList<>();
        renameCommandList.add("update system.ipentityfield set field_name=" + quoteLiteral(newFieldName) + " where entityfield_id=" + entityFieldId);
        // The physical column is renamed only when a SQL name is given and the base type counts as
        // a system type. Otherwise only the logical name and the references below change.
        if (!CommonUtils.isEmpty(newSqlFieldName) && EntityTypeUtils.isSystemEntityType(eDescription.getBaseEntityTypeId())) {
            renameCommandList.add(DDLEngine.generateRenameColumnNameCommand(ws.getShortName(),
                    eField.getAsString("sqlTableName"), eField.getAsString("sqlFieldName"), newSqlFieldName));
            renameCommandList.add("update system.ipentityfield set sql_field_name=" + quoteLiteral(newSqlFieldName) + " where entityfield_id=" + entityFieldId);
        }
        // update other fields in system tables
        if (CommonUtils.isSame(eDescription.getKeyFieldName(), oldFieldName)) {
            renameCommandList.add("update system.ipentitytype set pk_field_name=" + quoteLiteral(newFieldName) + " where entitytype_id=" + entityTypeId);
        }
        // lookup_field and lookup_entity are compared case-insensitively, so references stored in
        // any letter case are renamed.
        renameCommandList.add("update system.ipfieldformat set lookup_field=" + quoteLiteral(newFieldName) + " where lower(lookup_field)=lower("
                + quoteLiteral(oldFieldName) + ") and lower(lookup_entity)=lower(" + quoteLiteral(tableName) + ")");
        renameCommandList.add("update system.display_b0 set key_field=" + quoteLiteral(newFieldName) + " where lower(key_field)=lower("
                + quoteLiteral(oldFieldName) + ") and entitytype_id=" + entityTypeId);
        // log and execute commands
        log.info("renameCommandList:\n" + StringUtils.join(renameCommandList, "\n"));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, renameCommandList);
    }

    /**
     * Moves an entity type to another workspace. It updates workspaceId on the type and on its
     * dependent metadata (fields, rules, buttons, access maps, notifications, alerts, calendar
     * mappings, constraints), then moves the physical tables into the new schema and recreates the
     * view. A missing workspace or type, or a type already in the target, produces only a warning
     * and no change.
     */
    public static void moveEntityTypeToWorkspace(Integer entityTypeId, Integer newWorkspaceId) {
        EntityDTO newWorkspace = QueryUtils.getRecordById("Workspace", newWorkspaceId);
        if (CommonUtils.isEmpty(newWorkspace)) {
            log.warn("Workspace with id " + newWorkspaceId + " not found!");
            return;
        }
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(entityType)) {
            log.warn("EntityType with id " + entityTypeId + " not found!");
            return;
        }
        if (CommonUtils.isSame(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID), newWorkspaceId)) {
            log.warn("EntityType with id " + entityTypeId + " has already attached to Workspace " + newWorkspaceId);
            return;
        }
        // The view is dropped before the tables change schema. createOrReplaceView at the end
        // builds it against the tables in the new schema.
        DDLEngine.dropView(entityTypeId);
        Integer oldWorkspaceId = entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // The old workspace is read before the type record is updated, because its short name is
        // needed as the source schema for SET SCHEMA.
        EntityDTO oldWorkspace = QueryUtils.getRecordById("Workspace", oldWorkspaceId);

        entityType.set(FieldNameConstants.WORKSPACE_ID, newWorkspaceId);
        entityType.doUpdate();
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYRULE, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYACCESSMAP, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ALERT, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.CALENDAREVENTMAPPING, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYCONSTRAINT, "entityTypeId=" + entityTypeId, newWorkspaceId);
        moveToWorkspaceByQuery(EntityNameConstants.ENTITYCONSTRAINTENTRY, "entityTypeId=" + entityTypeId, newWorkspaceId);
        List<String> sqlCommands = new ArrayList<>();
        // The main table is always moved. The attribute table is moved only when the type has one.
        sqlCommands.add("ALTER TABLE " + oldWorkspace.getShortName() + "." + entityType.getAsString("sqlTableMain") + " SET SCHEMA " + newWorkspace.getShortName());
        if (!CommonUtils.isEmpty(entityType.getAsString("sqlTableAttr"))) {
            sqlCommands.add("ALTER TABLE " + oldWorkspace.getShortName() + "." + entityType.getAsString("sqlTableAttr") + " SET SCHEMA " + newWorkspace.getShortName());
        }
        DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
        DDLEngine.createOrReplaceView(entityTypeId);
    }

    /**
     * Loads all records of the given entity type that match whereQuery and saves each with the new
     * workspaceId, one doUpdate per record. Only the count is logged.
     */
    private static void moveToWorkspaceByQuery(Integer entityTypeId, String whereQuery, Integer dstWorkspaceId) {
        List<EntityDTO> entityList = QueryUtils.select().from(entityTypeId).where(whereQuery).getRecordList();
        log.info("moveToWorkspaceByQuery: for EntityTypeId " + entityTypeId + " " + CommonUtils.size(entityList) + " records to move");
        for (EntityDTO entity : entityList) {
            entity.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
            entity.doUpdate();
        }
    }

    public static void deleteEntityField(Integer entityFieldId) {
        // Resolves the record by id and delegates to the record overload.
        deleteEntityField(QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldId));
    }

    public static void deleteEntityField(Integer entityTypeId, String fieldName) {
        // When no field has this name, the lookup yields no record; if that is null, the record
        // overload rejects it with IllegalArgumentException.
        EntityDTO eField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", fieldName)
                .getRecord();
        deleteEntityField(eField);
    }

    /**
     * Removes a field. It first saves the record as inactive and drops the entity view, then
     * deletes the metadata row and the physical column, and finally recreates the view without the
     * field. Virtual and array fields lose only their metadata row; no column is dropped for them.
     */
    public static void deleteEntityField(EntityDTO eField) {
        if (eField == null) {
            throw new IllegalArgumentException("EntityField is NULL");
        }
        // Guards against being handed a record of another entity. The table name is compared
        // case-insensitively.
        if (!"ENTITYFIELD".equalsIgnoreCase(eField.getTableName())) {
            throw new IllegalArgumentException("passed EntityDTO is not a EntityField");
        }
        Integer entityTypeId = eField.getAsInteger("entityTypeId");
        Integer workspaceId = eField.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // A missing isVirtual or isArray value counts as false, so such a field is treated as
        // having a physical column.
        Boolean isVirtual = eField.getAsBooleanNullSub("isVirtual", false);
        Boolean isArray = eField.getAsBooleanNullSub("isArray", false);
        Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);

        eField.set("isActive", false);
        eField.doUpdate();
        // The view is dropped before the column, because PostgreSQL refuses to drop a column that
        // a view still selects.
        DDLEngine.dropView(entityTypeId);
        List<String> commandList = new ArrayList<>();
        commandList.add("delete from system.ipentityfield where entityfield_id=" + eField.getKeyValue());
        if (!isVirtual && !isArray) {
            commandList.add(DDLEngine.generateDeleteColumnCommand(ws.getShortName(), eField.getAsString("sqlTableName"),
                    eField.getAsString("sqlFieldName")));
        }
        log.info("commandList:\n" + CommonUtils.join(commandList, "\n"));
        // Both commands run in the field's own workspace, and the view is rebuilt only after they
        // have run.
        DDLEngine.executeCommand(workspaceId, commandList);
        DDLEngine.createOrReplaceView(entityTypeId);
    }

    /**
     * Registers a new field through doInsert with a display section, display name, format, the
     * type's workspace and a generated shortName. No DDL is issued here. The insert itself decides
     * where the field is stored. A name already registered for the type raises
     * IllegalArgumentException.
     */
    public static void addSystemEntityField(Integer entityTypeId, String fieldName, Integer fieldFormatId,
                                            String sectionName, String displayName) {
        if (QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entitytypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", fieldName)
                .getCount() > 0) {
            throw new IllegalArgumentException("\u041f\u043e\u043b\u0435 " + fieldName + " \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0435 " + entityTypeId);
        }
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (CommonUtils.isEmpty(eType)) {
            throw new IllegalArgumentException("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0442\u0430\u0431\u043b\u0438\u0446\u044b \u0441 \u043d\u043e\u043c\u0435\u0440\u043e\u043c " + entityTypeId + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e.");
        }
        Integer workspaceId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);

        EntityDTO eField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        eField.set("entityTypeId", entityTypeId);
        eField.set("fieldName", fieldName);
        eField.set("defaultgroup", sectionName);
        eField.set("displayName", displayName);
        eField.set("fieldFormatId", fieldFormatId);
        eField.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        // shortName is built from the workspace, the type's table name and the field name through
        // makeEntityFieldShortName.
        eField.set(FieldNameConstants.SHORT_NAME, EntityTypeUtils.makeEntityFieldShortName(workspaceId,
                eType.getAsString("tableName"), fieldName));
        eField.doInsert();
    }

    /**
     * Returns, without running them, three commands that move a field from an attribute batch into
     * a free column of the main table (batch 0). Rejected cases are virtual, linked or calculated
     * fields, fields already in batch 0, and a target column name that another batch-0 field
     * already uses.
     */
    public static List<String> generateMoveFieldToMainBatch0SqlCommands(Integer entityTypeId, String fieldName,
                                                                        String mainTableSqlFieldName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0430 \u043a \u0432\u0438\u0440\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0438\u043b\u0438 \u0432\u044b\u0447\u0438\u0441\u043b\u044f\u0435\u043c\u043e\u043c\u0443 \u043f\u043e\u043b\u044e");
        }
        if (entityField.getSqlBatch() == 0) {
            throw new ValidationException("\u041f\u043e\u043b\u0435 " + fieldName + " \u0443\u0436\u0435 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0442\u0430\u0431\u043b\u0438\u0446\u0435");
        }
        // mainTableSqlFieldName is placed into the condition as typed, so it must match the stored
        // sqlFieldName exactly.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId + " and sqlBatch=0"
                + " and sqlFieldName='" + mainTableSqlFieldName + "'")) {
            throw new ValidationException("SQL \u0438\u043c\u044f \u043f\u043e\u043b\u044f " + mainTableSqlFieldName + " \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0437\u0430 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u043e\u043b\u0435\u043c \u0442\u0430\u0431\u043b\u0438\u0446\u044b "
                    + entityDescription.getSqlTableMain());
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String keyFieldSqlName = entityDescription.getKeySqlFieldName();
        // update basic table
        String moveDataCommand = "update " + workspace.getShortName() + "." + entityDescription.getSqlTableMain() + " b0 set "
                + mainTableSqlFieldName + " = (select b1." + entityField.getSqlFieldName() + " from " + workspace.getShortName()
                + "." + entityField.getSqlTableName() + " b1 where b1." + keyFieldSqlName + "=b0." + keyFieldSqlName
                + " and b1.batch=" + entityField.getSqlBatch() + ")";
        // update object in system tables
        String updateMetadataCommand = "update system.ipentityfield set sql_batch=0, sql_table_name='" + entityDescription.getSqlTableMain()
                + "', sql_field_name='" + mainTableSqlFieldName + "' where lower(sql_table_name)='" + entityDescription.getSqlTableAttr().toLowerCase()
                + "' and lower(field_name)='" + fieldName.toLowerCase() + "'";
        // cleanup deprecated column
        String cleanupAttrColumnData = "update " + workspace.getShortName() + "." + entityField.getSqlTableName()
                + " set " + entityField.getSqlFieldName() + " = null where batch=" + entityField.getSqlBatch();
        // The copy must run before the cleanup, which nulls the source values. The returned order
        // keeps that.
        return Arrays.asList(moveDataCommand, updateMetadataCommand, cleanupAttrColumnData);
    }

    /**
     * Same as the batch-0 move, but the target is a column of batch 1 in the attribute table. The
     * field must currently sit in batch 2 or higher, and the batch-1 column name must be unused by
     * another field.
     */
    public static List<String> generateMoveFieldToAttrBatch1SqlCommands(Integer entityTypeId, String fieldName, String batch1SqlFieldName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0430 \u043a \u0432\u0438\u0440\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0438\u043b\u0438 \u0432\u044b\u0447\u0438\u0441\u043b\u044f\u0435\u043c\u043e\u043c\u0443 \u043f\u043e\u043b\u044e");
        }
        if (entityField.getSqlBatch() < 2) {
            throw new ValidationException("\u041f\u043e\u043b\u0435 " + fieldName + " \u0443\u0436\u0435 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u0446\u0435\u043b\u0435\u0432\u043e\u0439 \u0442\u0430\u0431\u043b\u0438\u0446\u0435");
        }
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId
                + " and sqlBatch=1 and sqlFieldName='" + batch1SqlFieldName + "'")) {
            throw new ValidationException("SQL \u0438\u043c\u044f \u043f\u043e\u043b\u044f " + batch1SqlFieldName + " \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0437\u0430 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u043e\u043b\u0435\u043c \u0442\u0430\u0431\u043b\u0438\u0446\u044b "
                    + entityDescription.getSqlTableMain());
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String keyFieldSqlName = entityDescription.getKeySqlFieldName();
        // update attribute table (batch 1)
        String moveDataCommand = "update " + workspace.getShortName() + "." + entityDescription.getSqlTableAttr() + " b1 set "
                + batch1SqlFieldName + " = (select b2." + entityField.getSqlFieldName() + " from " + workspace.getShortName()
                + "." + entityField.getSqlTableName() + " b2 where b2." + keyFieldSqlName + "=b1." + keyFieldSqlName
                + " and b2.batch=" + entityField.getSqlBatch() + ") where b1.batch=1";
        // update object in system tables
        String updateMetadataCommand = "update system.ipentityfield set sql_batch=1, sql_table_name='" + entityDescription.getSqlTableAttr()
                + "', sql_field_name='" + batch1SqlFieldName + "' where lower(sql_table_name)='" + entityDescription.getSqlTableAttr().toLowerCase()
                + "' and lower(field_name)='" + fieldName.toLowerCase() + "'";
        // cleanup deprecated column
        String cleanupAttrColumnData = "update " + workspace.getShortName() + "." + entityField.getSqlTableName()
                + " set " + entityField.getSqlFieldName() + " = null where batch=" + entityField.getSqlBatch();
        return Arrays.asList(moveDataCommand, updateMetadataCommand, cleanupAttrColumnData);
    }

    /**
     * Generalized form of the two moves above for any target batch. Target 0 delegates to the
     * main-table version. For any other target, the field must be in batch 2 or higher and the
     * target column must be unused in that batch. Data, metadata and cleanup commands are built as
     * in the batch-1 version, with the batch number substituted.
     */
    public static List<String> generateMoveFieldToAttrBatchSqlCommands(Integer entityTypeId, String fieldName, String batchSqlFieldName, Integer batch) {
        if (batch == 0) {
            return generateMoveFieldToMainBatch0SqlCommands(entityTypeId, fieldName, batchSqlFieldName);
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0430 \u043a \u0432\u0438\u0440\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0438\u043b\u0438 \u0432\u044b\u0447\u0438\u0441\u043b\u044f\u0435\u043c\u043e\u043c\u0443 \u043f\u043e\u043b\u044e");
        }
        // This check does not compare with the target batch. shiftFieldsToUnusedBatches only asks
        // for targets below the current batch, so any target of 1 or more there implies a current
        // batch of at least 2.
        if (entityField.getSqlBatch() < 2) {
            throw new ValidationException("\u041f\u043e\u043b\u0435 " + fieldName + " \u0443\u0436\u0435 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u0432 \u0446\u0435\u043b\u0435\u0432\u043e\u0439 \u0442\u0430\u0431\u043b\u0438\u0446\u0435");
        }
        if (QueryUtils.isExist(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId
                + " and sqlBatch=" + batch + " and sqlFieldName='" + batchSqlFieldName + "'")) {
            throw new ValidationException("SQL \u0438\u043c\u044f \u043f\u043e\u043b\u044f " + batchSqlFieldName + " \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0437\u0430 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u043e\u043b\u0435\u043c \u0442\u0430\u0431\u043b\u0438\u0446\u044b "
                    + entityDescription.getSqlTableMain());
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        String keyFieldSqlName = entityDescription.getKeySqlFieldName();
        // update attribute table (target batch)
        String moveDataCommand = "update " + workspace.getShortName() + "." + entityDescription.getSqlTableAttr() + " b1 set "
                + batchSqlFieldName + " = (select b2." + entityField.getSqlFieldName() + " from " + workspace.getShortName()
                + "." + entityField.getSqlTableName() + " b2 where b2." + keyFieldSqlName + "=b1." + keyFieldSqlName
                + " and b2.batch=" + entityField.getSqlBatch() + ") where b1.batch=" + batch;
        // update object in system tables
        String updateMetadataCommand = "update system.ipentityfield set sql_batch=" + batch + ", sql_table_name='" + entityDescription.getSqlTableAttr()
                + "', sql_field_name='" + batchSqlFieldName + "' where lower(sql_table_name)='" + entityDescription.getSqlTableAttr().toLowerCase()
                + "' and lower(field_name)='" + fieldName.toLowerCase() + "'";
        // cleanup deprecated column
        String cleanupAttrColumnData = "update " + workspace.getShortName() + "." + entityField.getSqlTableName()
                + " set " + entityField.getSqlFieldName() + " = null where batch=" + entityField.getSqlBatch();
        return Arrays.asList(moveDataCommand, updateMetadataCommand, cleanupAttrColumnData);
    }

    /**
     * Deletes the metadata of inactive, non-virtual fields of the given type, together with the
     * constraint entries that name them. Each entry is deleted before its field. No physical
     * column is dropped here.
     */
    public static void clearInactiveFields(EntityDescription entityDescription) {
        QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where("isActive=0")
                .andWhere("isVirtual=0")
                .andWhere("entityTypeId=" + entityDescription.getEntityTypeId())
                .getRecordList().forEach(field -> {
            QueryUtils.select()
                    .from("ENTITYCONSTRAINTENTRY")
                    .where("fieldName='" + field.getAsString("fieldName") + "'")
                    .andWhere("entityTypeId=" + field.getAsInteger("entityTypeId"))
                    .getRecordList()
                    .forEach(EntityDTO::doDelete);
            field.doDelete();
        });
    }

    /**
     * The nine data types that have numbered physical column slots. shiftFieldsToUnusedBatches
     * keeps a free-slot queue for each of them. VIRTUAL and any other type are absent.
     */
    public static List<SystemDataType> physicalSystemDataTypes() {
        return Arrays.asList(SystemDataType.STRING, SystemDataType.DOUBLE, SystemDataType.INTEGER, SystemDataType.DATE,
                SystemDataType.DATETIME, SystemDataType.BOOLEAN, SystemDataType.TIME, SystemDataType.BIGINT,
                SystemDataType.TEXT);
    }

    /**
     * Returns how many column slots of the given type each batch has, read from the entity
     * description. Any type not listed, such as VIRTUAL, gets 0, so no slots are reported for it.
     */
    public static int getFieldSlotsCount(EntityDescription entityDescription, SystemDataType systemDataType) {
        if (SystemDataType.STRING.equals(systemDataType)) {
            return entityDescription.getTypeCountString();
        } else if (SystemDataType.TEXT.equals(systemDataType)) {
            return entityDescription.getTypeCountText();
        } else if (SystemDataType.INTEGER.equals(systemDataType)) {
            return entityDescription.getTypeCountInteger();
        } else if (SystemDataType.BIGINT.equals(systemDataType)) {
            return entityDescription.getTypeCountBigint();
        } else if (SystemDataType.DATETIME.equals(systemDataType)) {
            return entityDescription.getTypeCountDateTime();
        } else if (SystemDataType.TIME.equals(systemDataType)) {
            return entityDescription.getTypeCountTime();
        } else if (SystemDataType.DATE.equals(systemDataType)) {
            return entityDescription.getTypeCountDate();
        } else if (SystemDataType.BOOLEAN.equals(systemDataType)) {
            return entityDescription.getTypeCountBoolean();
        } else if (SystemDataType.DOUBLE.equals(systemDataType)) {
            return entityDescription.getTypeCountDouble();
        }
        return 0;
    }

    /**
     * Lists the unused column slots of one type across all batches as (batch, column name) pairs,
     * ordered by batch ascending. Slot names are the lower-case data type, an underscore and the
     * slot index. Only batches present in getFieldByBatch are scanned.
     */
    public static Deque<Pair<Integer, String>> getEmptyFieldSlots(SystemDataType systemDataType, EntityDescription entityDescription) {
        int allSlots = getFieldSlotsCount(entityDescription, systemDataType);
        LinkedList<Pair<Integer, String>> result = new LinkedList<>();

        entityDescription.getFieldByBatch().forEach((batch, fields) -> {
            Set<String> fieldNames = fields.stream().map(EntityField::getSqlFieldName).collect(Collectors.toSet());

            // Example: with 3 STRING slots, batch 0 using string_0 and string_2, and batch 1 using
            // none, the result is (0,string_1), (1,string_0), (1,string_1), (1,string_2).
            for (int i = 0; i < allSlots; i++) {
                if (!fieldNames.contains(systemDataType.getDataType().toLowerCase() + "_" + i)) {
                    result.add(Pair.of(batch, systemDataType.getDataType().toLowerCase() + "_" + i));
                }
            }
        });
        // List.sort is stable, so within one batch the slots stay in ascending index order. The
        // head of the deque is always the lowest free batch.
        result.sort(Comparator.comparingInt(Pair::getLeft));
        return result;
    }

    /**
     * Moves physical fields into free slots of lower batches, after removing inactive fields.
     *
     * @param entityTypeId
     */
    public static void shiftFieldsToUnusedBatches(Integer entityTypeId) {
        // The description is read once, before inactive field records are deleted, and all slot
        // and field calculations below use it.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

        clearInactiveFields(entityDescription);
        Map<SystemDataType, Deque<Pair<Integer, String>>> emptyFieldSlotsByDataType = new HashMap<>();

        // One free-slot queue per physical type, each headed by its lowest free batch.
        for (SystemDataType systemDataType : physicalSystemDataTypes()) {
            emptyFieldSlotsByDataType.put(systemDataType, getEmptyFieldSlots(systemDataType, entityDescription));
        }

        // Only physical, non-linked, non-calculated, non-array fields are candidates.
        String[] commands =
            entityDescription
                .getFieldList()
                .values()
                .stream()
                .filter(field -> !field.isVirtual()
                        && !field.isLinkedField()
                        && !field.isCalculatedField()
                        && !field.isArray())
                .sorted(Comparator.comparing((EntityField field) -> WidgetType.AUTOCOMPLETE.equals(field.getFieldFormat().getWidgetType())).thenComparingInt(EntityField::getSqlBatch).reversed())
                .flatMap(field -> {
                    // Each field takes the head slot of its type's queue only when that slot is in
                    // a lower batch than the field. For example, a STRING field in batch 3 with
                    // head (1,string_2) yields the commands moving it to string_2 of batch 1. A
                    // field in batch 0 never moves.
                    Deque<Pair<Integer, String>> freeSlotsQueue = emptyFieldSlotsByDataType.get(field.getSystemDataType());

                    if (!freeSlotsQueue.isEmpty() && freeSlotsQueue.getFirst().getLeft() < field.getSqlBatch()) {
                        // The taken slot is removed so that no two fields get the same target.
                        // Slots vacated by moved fields are not added back, so each field moves at
                        // most once per run.
                        Pair<Integer, String> batchAndSqlFieldName = freeSlotsQueue.removeFirst();
                        return generateMoveFieldToAttrBatchSqlCommands(field.getEntityTypeId(), field.getFieldName(), batchAndSqlFieldName.getRight(), batchAndSqlFieldName.getLeft()).stream();
                    } else {
                        return Stream.empty();
                    }
                }).toArray(String[]::new);
        // All move commands of all fields run in one call. If no field qualifies, the array is
        // empty.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commands);
    }

    /**
     * Returns three commands that switch a batch-0 physical field between STRING and TEXT. The
     * commands update the metadata type and column, copy the values into a free column of the new
     * type, and null the old column. Attribute-table fields, any other pair of types, and a target
     * equal to the current type raise ValidationException.
     */
    public static List<String> generateChangeFieldSystemDataTypeCommandsText2String(String tableName, String fieldName, String newFieldSystemDataType) {
        if (Objects.isNull(tableName)) {
            throw new ValidationException("\u041d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d\u043e \u0438\u043c\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b.");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        if (entityField.isVirtual() || entityField.isLinkedField() || entityField.isCalculatedField()) {
            throw new ValidationException("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0430 \u043a \u0432\u0438\u0440\u0442\u0443\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u0438\u043b\u0438 \u0432\u044b\u0447\u0438\u0441\u043b\u044f\u0435\u043c\u043e\u043c\u0443 \u043f\u043e\u043b\u044e.");
        }
        if (entityField.getSqlBatch() > 0) {
            throw new ValidationException("\u0421\u043c\u0435\u043d\u0430 \u0442\u0438\u043f\u0430 \u0434\u043b\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b \u0430\u0442\u0440\u0438\u0431\u0443\u0442\u043e\u0432 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d");
        }
        SystemDataType systemDataType = SystemDataType.fromString(newFieldSystemDataType);
        if ((entityField.getSystemDataType().equals(SystemDataType.TEXT) || entityField.getSystemDataType().equals(SystemDataType.STRING))
                && (systemDataType.equals(SystemDataType.TEXT) || systemDataType.equals(SystemDataType.STRING))) {
            if (entityField.getSystemDataType().equals(systemDataType)) {
                throw new ValidationException("\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0442\u0438\u043f \u043f\u043e\u043b\u044f \u0440\u0430\u0432\u0435\u043d \u0438\u0437\u043c\u0435\u043d\u044f\u0435\u043c\u043e\u043c\u0443, \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u043d\u0435\u0446\u0435\u043b\u0435\u0441\u043e\u043e\u0431\u0440\u0430\u0437\u043d\u0430.");
            } else {
                // The new column comes from getNewSqlFieldName, which accepts only a slot in the
                // main table.
                String newSqlFieldName = getNewSqlFieldName(entityDescription.getEntityTypeId(), systemDataType, entityField.isIndexed());
                // field_type and sql_field_name are changed in one update. The field keeps its
                // entityfield_id, and field_format_id is left as it is.
                String updateFieldCommand = "update system.ipentityfield set field_type = '" + systemDataType.getDataType() + "' , " +
                        "sql_field_name = '" + newSqlFieldName + "' where entityfield_id = " + entityField.getEntityFieldId() + ";";
                // Copies every row from the old column into the new one. Then the old column is
                // nulled, which frees the slot for other fields.
                String moveDataCommand = "update " + entityDescription.getSqlFullTableName(0) + " set " + newSqlFieldName + " = " + entityField.getSqlFieldName() + ";";
                String cleanOldFieldDataCommand = "update " + entityDescription.getSqlFullTableName(0) + " set " + entityField.getSqlFieldName() + " = null;";
                return Arrays.asList(updateFieldCommand, moveDataCommand, cleanOldFieldDataCommand);
            }
        } else {
            throw new ValidationException(String.format("\u041c\u0435\u0442\u043e\u0434 \u043f\u0440\u0435\u0434\u0443\u0441\u043c\u0430\u0442\u0440\u0438\u0432\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0435\u0440\u0435\u0445\u043e\u0434 \u043c\u0435\u0436\u0434\u0443 \u043f\u043e\u043b\u044f\u043c\u0438 \u0442\u0438\u043f\u0430 TEXT \u0438 STRING. \u0422\u0438\u043f \u043f\u043e\u043b\u044f %s," +
                    " \u041d\u043e\u0432\u044b\u0439 \u0442\u0438\u043f %s", entityField.getSystemDataType().getDataType(), systemDataType.getDataType()));
        }
    }

    /**
     * Convenience overload that takes the schema, main table and attribute table from the entity
     * description.
     */
    public static List<String> createTableBatchFieldsCommands(EntityDescription entityDescription, SystemDataType fieldType, int currentCount, int targetCount) {
        String schemaName = entityDescription.getWorkspaceName();
        return createTableBatchFieldsCommands(schemaName, entityDescription.getSqlTableMain(), entityDescription.getSqlTableAttr(), fieldType, currentCount, targetCount);
    }

    /**
     * Builds ADD COLUMN commands for slot indexes currentCount up to targetCount-1 of one type, in
     * the main table and, when one exists, the attribute table. For example, INTEGER with
     * currentCount 3 and targetCount 5 gives slots 3 and 4, which is four commands with an
     * attribute table. A targetCount no greater than currentCount gives an empty list.
     */
    public static List<String> createTableBatchFieldsCommands(String schemaName, String sqlTableMain, String sqlTableAttr, SystemDataType fieldType, int currentCount, int targetCount) {
        List<String> createColumnFields = new ArrayList<>();
        for (int i = currentCount; i < targetCount; i++) {
            String sqlFieldName = EntityTypeUtils.genSqlFieldName(fieldType, i);
            createColumnFields.add(DDLGenerator.createTableColumn(schemaName, sqlTableMain, sqlFieldName, DDLGenerator.getSqlDataTypeFromSystemDataType(fieldType)));
            if (sqlTableAttr != null) {
                createColumnFields.add(DDLGenerator.createTableColumn(schemaName, sqlTableAttr, sqlFieldName, DDLGenerator.getSqlDataTypeFromSystemDataType(fieldType)));
            }
        }
        return createColumnFields;
    }

    /**
     * Picks a free column name of the given type for the entity type. A type count of 0 means the
     * type has no slots and is rejected. getSqlMapping returns a pair: only a left value of 0 is
     * accepted, and the right value is the slot index turned into the column name by
     * genSqlFieldName.
     */
    private static String getNewSqlFieldName(Integer entityTypeId, SystemDataType systemDataType, Boolean isIndexed) {
        EntityDTO entityType = QueryUtils.getRecordById("ENTITYTYPE", entityTypeId);
        Integer typeCount = EntityTypeUtils.getTypeCount(entityType, systemDataType);
        if (typeCount == 0) {
            throw new IllegalArgumentException("Fields with type '" + systemDataType.getDataType() + "' are not allowed for table ");
        }
        Pair<Integer, Integer> sqlMapping = EntityTypeUtils.getSqlMapping(entityType.getId(), systemDataType, isIndexed, typeCount);
        if (sqlMapping.getLeft() > 0) {
            throw new ValidationException("\u0412 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0442\u0430\u0431\u043b\u0438\u0446\u0435 \u043d\u0435\u0442 \u043c\u0435\u0441\u0442\u0430 \u0434\u043b\u044f \u043d\u043e\u0432\u043e\u0433\u043e \u0442\u0438\u043f\u0430 \u043f\u043e\u043b\u044f. \u041f\u0435\u0440\u0435\u0445\u043e\u0434 \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0443 \u0430\u0442\u0440\u0438\u0431\u0443\u0442\u043e\u0432 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d.");
        }
        return EntityTypeUtils.genSqlFieldName(systemDataType, sqlMapping.getRight());
    }

    /**
     * Finds active fields whose field format looks up an entity type that is inactive in the
     * format's workspace. It resets their format to the plain INTEGER, STRING or DEFAULT_HISTORY
     * format, chosen by field_type. Fields of other types are left alone. The filter on
     * ffet.is_active in the WHERE clause drops rows without a match, so the left joins behave as
     * inner joins.
     */
    public static void changeEntityFieldFormatWithInactiveEntitytype() {

        // The raw query returns database column names, so the DTO values are read by their
        // snake_case names.
        String fieldtypeFieldName = "field_type";
        String query = "select distinct\n" +
                "ef.entitytype_id, ef.entityfield_id, ef.field_format_id, ef.field_type,\n" +
                "ff.lookup_entity, ffet.is_active, ef.workspace_id\n" +
                "from system.ipentityfield ef\n" +
                "left join system.ipfieldformat ff on ef.field_format_id = ff.field_format_id\n" +
                "left join system.ipentitytype ffet on ff.lookup_entity = ffet.table_name and ff.workspace_id = ffet.workspace_id\n" +
                "where ffet.is_active = 0 and ef.is_active = 1";
        List<EntityDTO> efList = QueryUtils.getRecordList(query);
        List<String> sqlCommands = new ArrayList<>();
        for (EntityDTO ef : efList) {
            if (SystemDataType.INTEGER.getDataType().equals(ef.getAsString(fieldtypeFieldName))) {
                sqlCommands.add("update system.ipentityfield set field_format_id = " + FieldFormat.INTEGER + " where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            } else if (SystemDataType.STRING.getDataType().equals(ef.getAsString(fieldtypeFieldName))) {
                sqlCommands.add("update system.ipentityfield set field_format_id = " + FieldFormat.STRING + " where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            } else if (SystemDataType.VIRTUAL.getDataType().equals(ef.getAsString(fieldtypeFieldName))) {
                sqlCommands.add("update system.ipentityfield set field_format_id = " + FieldFormat.DEFAULT_HISTORY + " where entityfield_id = " + ef.getAsInteger("entityfield_id"));
            }
        }

        DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
    }

    /**
     * Sets is_active = 0 on every active field format whose lookup entity is an inactive entity
     * type in the same workspace, using one UPDATE with an IN list. When nothing matches, no
     * command is run.
     */
    public static void deactivateFieldFormatsWithInactiveEntitytype() {
        String query = "select distinct\n" +
                "ff.field_format_id,\n" +
                "ff.lookup_entity, ffet.is_active\n" +
                "from system.ipfieldformat ff\n" +
                "left join system.ipentitytype ffet on ff.lookup_entity = ffet.table_name and ff.workspace_id = ffet.workspace_id\n" +
                "where ffet.is_active = 0 and ff.is_active = 1";
        List<EntityDTO> ffList = QueryUtils.getRecordList(query);
        List<String> sqlCommands = new ArrayList<>();
        StringBuilder sbFFIds = new StringBuilder();
        for (EntityDTO ff : ffList) {
            sbFFIds.append(ff.getAsInteger("field_format_id")).append(",");
        }
        if (sbFFIds.length() > 0) {
            // Removes the trailing comma, so ids 4 and 7 become "4,7" inside the IN list.
            sbFFIds.deleteCharAt(sbFFIds.length() - 1);
            sqlCommands.add("update system.ipfieldformat set is_active = 0 where field_format_id in ( " + sbFFIds.toString() + ")");
            DDLEngine.executeCommand(HibernateUtil.getSystemSession(), sqlCommands.toArray(new String[sqlCommands.size()]));
        }
    }

    public static void changeFieldType(String tableName, String fieldName, String toTypeName, boolean moveData) {
        // Resolves the description by table name and the target type by its name, then delegates.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);

        SystemDataType toDataType = SystemDataType.fromString(toTypeName);
        changeFieldType(entityDescription, fieldName, toDataType, moveData);
    }

    /**
     * Changes a field's data type by replacing the field rather than altering the column. The old
     * field is deactivated and renamed to <name>_disabledN. A new field with the original name,
     * display name and group and a simple format for the new type is inserted. Optionally, old
     * values are cast into the new field. The field must belong to the current context workspace
     * and a table-backed type, must not be the key or a system field name, and VIRTUAL is not an
     * allowed target.
     */
    public static void changeFieldType(EntityDescription entityDescription, String fieldName, SystemDataType toDataType, boolean moveData) {
        if (!CommonUtils.isSame(entityDescription.getWorkspaceId(), ContextUtils.getWorkspaceId())) {
            throw new AccessException("You can't change not your schema tables");
        }
        ValidationUtils.validateNotEmpty(fieldName, "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u0438\u043c\u044f \u043f\u043e\u043b\u044f \u0434\u043b\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430 \u0434\u0430\u043d\u043d\u044b\u0445");
        ValidationUtils.validateNotEmpty(toDataType, "\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u0442\u0438\u043f \u0434\u0430\u043d\u043d\u044b\u0445");
        ValidationUtils.validateTrue(entityDescription.isTableSourceType(), "\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0442\u0438\u043f\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0434\u043b\u044f \u043f\u043e\u043b\u0435\u0439 \u0442\u0430\u0431\u043b\u0438\u0446 \u0442\u0438\u043f\u0430 "
                + entityDescription.getSourceType() + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
        if (fieldName.equalsIgnoreCase(entityDescription.getKeyFieldName())) {
            throw new ValidationException("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0442\u0438\u043f\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0434\u043b\u044f \u043a\u043b\u044e\u0447\u0435\u0432\u043e\u0433\u043e \u043f\u043e\u043b\u044f \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
        }
        if (FieldNameConstants.getAllFieldNames().contains(CommonUtils.toSystemCase(fieldName))) {
            throw new ValidationException("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0442\u0438\u043f\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u043e\u0433\u043e \u043f\u043e\u043b\u044f " + fieldName + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
        }
        if (SystemDataType.VIRTUAL.equals(toDataType)) {
            throw new ValidationException("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0442\u0438\u043f\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432 \u0442\u0438\u043f " + toDataType + " \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
        }
        EntityDTO entityField = getEntityFieldDTO(entityDescription.getEntityTypeId(), fieldName);
        SystemDataType fieldType = SystemDataType.fromString(entityField.getAsString("fieldType"));
        // Asking for the current type is a no-op and changes nothing.
        if (toDataType.equals(fieldType)) {
            return;
        }
        // Without moveData the type pair is not checked, because no values are cast.
        if (moveData && !isConvertableFieldTypes(fieldType, toDataType)) {
            throw new ValidationException("Unsupported type cast: " + fieldType + " -> " + toDataType);
        }

        // N is one more than the number of this type's fields whose name starts with
        // <name>_disabled. For example, for price with price_disabled1 already present, the count
        // is 1 and the new name is price_disabled2.
        String disabledName = fieldName + "_disabled";
        Integer disabledIndex = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName like :_name_like")
                .bind("_et_id", entityDescription.getEntityTypeId())
                .bind("_name_like", disabledName + "%")
                .getCount();
        disabledName = disabledName + (disabledIndex + 1);
        String displayName = entityField.getAsString(FieldNameConstants.DISPLAY_NAME);
        // rename OldField
        entityField.set(FieldNameConstants.IS_ACTIVE, false);
        // The deactivation is saved in its own update before the rename is saved in a second one.
        entityField.doUpdate();
        entityField.set("fieldName", disabledName);
        entityField.set(FieldNameConstants.DISPLAY_NAME, entityField.getAsString(FieldNameConstants.DISPLAY_NAME) + "_disabled");
        entityField.doUpdate();
        // create NewField with needed type
        EntityDTO newEntityField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        newEntityField.set("entityTypeId", entityDescription.getEntityTypeId());
        newEntityField.set("fieldName", fieldName);
        newEntityField.set(FieldNameConstants.DISPLAY_NAME, displayName);
        newEntityField.set("defaultGroup", entityField.getAsString("defaultGroup"));
        // The new field is inserted inactive and activated by a separate update right after.
        newEntityField.set(FieldNameConstants.IS_ACTIVE, false);
        // The format is the simple format registered for the target data type, so lookup or widget
        // settings of the old format are not carried over.
        newEntityField.set("fieldFormatId", FieldFormatUtils.getSimpleFieldFormatIdByDataType(toDataType));
        newEntityField.doInsert();
        // activate newEntityField
        newEntityField.set(FieldNameConstants.IS_ACTIVE, true);
        newEntityField.doUpdate();
        if (moveData) {
            // move data from oldField to newField
            String moveSqlCommand = moveSqlFieldData(entityDescription, entityField, newEntityField);
            try {
                DDLEngine.executeCommand(entityDescription.getWorkspaceId(), Arrays.asList(moveSqlCommand));
            } catch (Exception e) {
                log.error("Failed move data with sqlCommand:\n" + moveSqlCommand + "\nCause: " + ExceptionUtils.getCauseMessage(e), e);
                ContextUtils.addMessage("\u041f\u0440\u0438 \u043f\u0435\u0440\u0435\u043d\u043e\u0441\u0435 \u0434\u0430\u043d\u043d\u044b\u0445 \u0432\u043e\u0437\u043d\u0438\u043a\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438\u0432\u0435\u0434\u0435\u043d\u0438\u044f \u0442\u0438\u043f\u0430: "
                        + ExceptionUtils.getCauseMessage(e)
                        + "\n\u0421\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043a\u043e\u043d\u0432\u0435\u0440\u0442\u0430\u0446\u0438\u0438: " + moveSqlCommand);
            }

        }
    }

    /**
     * Fetches the ENTITYFIELD record with exactly this entity type and field name. It throws
     * ValidationException when there is none, so callers never receive null.
     */
    private static EntityDTO getEntityFieldDTO(Integer entityTypeId, String fieldName) {
        EntityDTO entityField = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id and fieldName=:_f_name")
                .bind("_et_id", entityTypeId)
                .bind("_f_name", fieldName)
                .getRecord();
        if (entityField == null) {
            throw new ValidationException("EntityField with name " + fieldName + " not found in entityTypeId=" + entityTypeId);
        }
        return entityField;
    }

    /**
     * Tells whether values of fromType may be cast into toType when a field's type is changed. The
     * table is one-way: BOOLEAN→STRING is allowed but STRING→BOOLEAN is not, while DATE and
     * DATETIME convert both ways. A fromType that is not in the map, such as TIME, gives false.
     */
    public static boolean isConvertableFieldTypes(SystemDataType fromType, SystemDataType toType) {
        Map<SystemDataType, List<SystemDataType>> compatibleTypes = new HashMap<>();
        compatibleTypes.put(SystemDataType.INTEGER, Arrays.asList(SystemDataType.STRING, SystemDataType.DOUBLE, SystemDataType.BOOLEAN));
        compatibleTypes.put(SystemDataType.DOUBLE, Arrays.asList(SystemDataType.STRING, SystemDataType.INTEGER));
        compatibleTypes.put(SystemDataType.BOOLEAN, Arrays.asList(SystemDataType.INTEGER, SystemDataType.STRING));
        compatibleTypes.put(SystemDataType.STRING, Arrays.asList(SystemDataType.TEXT, SystemDataType.INTEGER, SystemDataType.DOUBLE));
        compatibleTypes.put(SystemDataType.DATETIME, Arrays.asList(SystemDataType.DATE));
        compatibleTypes.put(SystemDataType.DATE, Arrays.asList(SystemDataType.DATETIME));
        compatibleTypes.put(SystemDataType.TEXT, Arrays.asList(SystemDataType.STRING));
        compatibleTypes.put(SystemDataType.BIGINT, Arrays.asList(SystemDataType.STRING, SystemDataType.INTEGER));

        return Optional.ofNullable(compatibleTypes.get(fromType))
                .map(list -> list.contains(toType))
                .orElse(false);
    }

    /**
     * Looks up both fields by name within the entity type and builds the copy command. A missing
     * field raises ValidationException.
     */
    public static String moveSqlFieldData(EntityDescription entityDescription, String fromFieldName, String toFieldName) {
        EntityDTO fromEntityField = getEntityFieldDTO(entityDescription.getEntityTypeId(), fromFieldName);
        EntityDTO toEntityField = getEntityFieldDTO(entityDescription.getEntityTypeId(), toFieldName);
        return moveSqlFieldData(entityDescription, fromEntityField, toEntityField);
    }

    /**
     * Builds one UPDATE that copies and casts values from one field's column into another's. Batch
     * 0 lives in the main table and higher batches in the attribute table, so equal batches mean
     * the same table and the same row. Different batches need a correlated subquery matched on the
     * key column.
     */
    public static String moveSqlFieldData(EntityDescription entityDescription, EntityDTO fromEntityField, EntityDTO toEntityField) {
        if (fromEntityField == null) {
            throw new IllegalArgumentException("moveSqlFieldData: fromEntityField can't be null");
        }
        if (toEntityField == null) {
            throw new IllegalArgumentException("moveSqlFieldData: toEntityField can't be null");
        }
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        SystemDataType toDataType = SystemDataType.fromString(toEntityField.getAsString("fieldType"));

        Integer fromSqlBatch = fromEntityField.getAsInteger("sqlBatch");
        Integer toSqlBatch = toEntityField.getAsInteger("sqlBatch");
        String fromSqlTable = fromEntityField.getAsString("sqlTableName");
        String fromSqlField = fromEntityField.getAsString("sqlFieldName");
        String toSqlTable = toEntityField.getAsString("sqlTableName");
        String toSqlField = toEntityField.getAsString("sqlFieldName");
        String toSqlType = DDLGenerator.getSqlDataTypeFromSystemDataType(toDataType);
        // Same batch: the value is cast in place on each row, skipping null sources. For a batch
        // above 0, the update is also restricted to that batch's rows.
        if (fromSqlBatch.equals(toSqlBatch)) {
            String moveDataCommand = "update " + workspace.getShortName() + "." + toSqlTable + " set "
                    + toSqlField + " = CAST(" + fromSqlField + " AS " + toSqlType + ")"
                    + " where " + fromSqlField + " is not null";
            if (toSqlBatch > 0) {
                moveDataCommand += " and batch = " + toSqlBatch;
            }
            return moveDataCommand;
        } else {
            String fromBatchAlias = "b" + fromSqlBatch;
            String toBatchAlias = "b" + toSqlBatch;
            // Tables are aliased b<batch>. Batch 0 in the main table has no batch column, so "1=1"
            // takes the place of the batch filter.
            String fromBatchCondition = (fromSqlBatch > 0) ? fromBatchAlias + "." + "batch" + "=" + fromSqlBatch : "1=1";
            // Example: from batch 0 column string_1 to batch 2 column integer_0 gives update
            // ws.attr b2 set integer_0 = (select cast(b0.string_1 AS <type>) from ws.main b0 where
            // b0.key = b2.key and 1=1 ) where b2.batch = 2. Target rows without a source match get
            // null.
            String moveDataCommand = "update " + workspace.getShortName() + "." + toSqlTable + " " + toBatchAlias + " set "
                    + toSqlField + " = " + "(select cast(" + fromBatchAlias + "." + fromSqlField + " AS " + toSqlType + ") from " + workspace.getShortName()
                    + "." + fromSqlTable + " " + fromBatchAlias
                    + " where " + fromBatchAlias + "." + entityDescription.getKeySqlFieldName() + " = " + toBatchAlias + "." + entityDescription.getKeySqlFieldName()
                    + " and " + fromBatchCondition + " "
                    + ")";
            // When the target is in batch 0, no outer WHERE is added and every main-table row is
            // updated.
            if (toSqlBatch > 0) {
                moveDataCommand += " where " + toBatchAlias + "." + "batch" + " = " + toSqlBatch;
            }
            return moveDataCommand;
        }
    }

    public static void addBigintField(Integer entityTypeId, String fieldName) {
        // Shortcut for addField with the BIGINT field format.
        addField(entityTypeId, fieldName, FieldFormat.BIGINT);
    }

    /**
     * Registers a new field through doInsert after a case-insensitive duplicate-name check. The
     * BIGINT slot count may be raised first. No DDL is issued here.
     */
    public static void addField(Integer entityTypeId, String fieldName, Integer fieldFormatId) {
        List<EntityDTO> entityFields = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=:_et_id")
                .bind("_et_id", entityTypeId)
                .getRecordList();
        // Names are compared case-insensitively, so adding "Amount" fails when "amount" exists.
        List<EntityDTO> entityFieldWithFieldName = entityFields.stream()
                .filter(eF -> eF.getAsString("fieldName").equalsIgnoreCase(fieldName))
                .collect(Collectors.toList());
        List<EntityDTO> bigintFields = entityFields.stream()
                .filter(eF -> eF.getAsString("fieldType").equalsIgnoreCase(SystemDataType.BIGINT.getDataType()))
                .collect(Collectors.toList());

        if (!entityFieldWithFieldName.isEmpty()) {
            throw new IllegalArgumentException("\u041f\u043e\u043b\u0435 " + fieldName + " \u0443\u0436\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0432 \u0442\u0430\u0431\u043b\u0438\u0446\u0435 " + entityTypeId);
        }

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityDTO entityType = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("entityTypeId=:_et_id")
                .bind("_et_id", entityTypeId)
                .getRecord();

        Integer baseEntityTypeId = entityType.getAsInteger("baseEntityTypeId");
        // For a system base type the BIGINT capacity counts as the slot count itself; for any
        // other type it counts as twice the slot count.
        boolean isSystemEntityType = EntityTypeUtils.isSystemEntityType(baseEntityTypeId);

        Integer typeCountBigint = entityDescription.getTypeCountBigint();
        // Example: a non-system type with 3 BIGINT slots and 6 BIGINT fields gives 6 ≥ 6, so
        // fcountbigint rises to 8. The check counts only existing BIGINT fields, whatever format
        // is being added, and raises the count at most once per call.
        if (bigintFields.size() >= typeCountBigint * (isSystemEntityType ? 1 : 2)) {
            entityType.set("fcountbigint", entityType.getAsInteger("fcountbigint") + ADD_COUNT_BIGINT_BATCH);
            entityType.doUpdate();
        }

        EntityDTO entityField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        entityField.set("entityTypeId", entityTypeId);
        entityField.set("fieldName", fieldName);
        entityField.set("fieldFormatId", fieldFormatId);
        entityField.set(FieldNameConstants.WORKSPACE_ID, entityDescription.getWorkspaceId());
        // The insert carries only the type, name, format and workspace. Everything else about the
        // new field is left to doInsert.
        entityField.doInsert();
    }
}
