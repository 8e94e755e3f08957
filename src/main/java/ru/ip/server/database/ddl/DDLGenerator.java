package ru.ip.server.database.ddl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;

/**
 * Snippet Generator.
 */
public class DDLGenerator {

    /**
     * Function is intended for creating EntityType/EntityQuery
     * entity extension tables using 'CREATE TABLE' structures.
     *
     * @param entityDescription EntityDescription of Entity Object.
     * @return Returns a list of strings for creating tables 'CREATE TABLE'.
     * These strings can be combined and used in groups in a query
     * to the database to create tables in the database.
     */
    public List<String> createEntityTypeTables(EntityDescription entityDescription) {
        // Main-table commands (the table, then its sequence) come before the attr table, so
        // executing the list in order creates them in that order.
        List<String> commands = new ArrayList<>();
        commands.addAll(createMainTable(entityDescription));
        commands.addAll(createAttrTable(entityDescription));
        return commands;
    }

    /**
     * Create sql-script for entityType by batch
     *
     * @param entityDescription entityTypeDescription
     * @param batch             batch=0 - create main table
     *                          batch>0 - create attr table for batch
     * @return Returns a list of strings for creating tables 'CREATE TABLE'.
     * These strings can be combined and used in groups in a query
     * to the database to create tables in the database.
     */
    public List<String> createTableByBatch(EntityDescription entityDescription, Integer batch) {
        // Unboxing a null batch throws NullPointerException. Any positive batch gives the same
        // attr table; the number only picks main or attr.
        if (batch == 0) {
            return createMainTable(entityDescription);
        } else if (batch > 0) {
            return createAttrTable(entityDescription);
        } else {
            throw new IllegalArgumentException("Illegal batch=" + batch);
        }
    }

    /**
     * Create sql-script main table of entity
     *
     * @param entityDescription entityTypeDescription
     * @return Returns a list of strings for creating tables 'CREATE TABLE'.
     * These strings can be combined and used in groups in a query
     * to the database to create tables in the database.
     */
    public List<String> createMainTable(EntityDescription entityDescription) {
        // The workspace is used only for the sequence's schema name.
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());

        // LinkedHashMap keeps registration order, which becomes column order: key, batch-0 fields,
        // then pool columns. The first registration of a name wins, so the key column keeps NOT
        // NULL.
        Map<String, TableColumn> registeredFields = new LinkedHashMap<>();
        EntityField keyField = entityDescription.getKeyEntityField();
        registerEntityField(registeredFields, keyField, true);
        // Only batch-0 fields become named columns of the main table; other batches go to the attr
        // table's pool columns.
        entityDescription.getFieldByBatch().get(0)
                .forEach(entityField -> registerEntityField(registeredFields, entityField, false));
        registerPoolFields(registeredFields, entityDescription);

        List<String> commands = new ArrayList<>();
        // The main table's primary key is the key field alone.
        commands.add(generateCreateTableCommand(
                entityDescription.getSqlTableMain(),
                registeredFields,
                Collections.singletonList(keyField.getSqlFieldName())));
        // IF NOT EXISTS lets this command run again without failing once the sequence exists.
        commands.add(generateCreateSequence(
                workspace.getShortName(),
                entityDescription.getSqlTableMain()));

        return commands;
    }

    /**
     * Create sql-script attribute table for main entity table
     *
     * @param entityDescription entityTypeDescription
     * @return Returns a list of strings for creating tables 'CREATE TABLE'.
     * These strings can be combined and used in groups in a query
     * to the database to create tables in the database.
     */
    public List<String> createAttrTable(EntityDescription entityDescription) {
        // The attr table has no per-field columns: key plus batch, both NOT NULL, then the same
        // pool columns as the main table.
        Map<String, TableColumn> registeredFields = new LinkedHashMap<>();
        EntityField keyField = entityDescription.getKeyEntityField();
        registerEntityField(registeredFields, keyField, true);
        registerColumn(registeredFields, new TableColumn("batch", SystemDataType.INTEGER, true));
        registerPoolFields(registeredFields, entityDescription);

        // The composite key (key, batch) allows one attr row per entity per batch.
        return Collections.singletonList(generateCreateTableCommand(
                entityDescription.getSqlTableAttr(),
                registeredFields,
                Arrays.asList(keyField.getSqlFieldName(), "batch")));
    }

    /**
     * Generate sql "CREATE TABLE" command
     *
     * @param sqlTableName         name of the table to be created
     * @param registeredFields     registered table fields
     * @param uniqueConstraintFields unique field (pk)
     * @return sql "CREATE TABLE" command
     */
    private String generateCreateTableCommand(String sqlTableName,
                                           Map<String, TableColumn> registeredFields,
                                           List<String> uniqueConstraintFields) {
        List<String> columnCommands = registeredFields.values().stream()
                .map(this::toTableColumnCommand)
                .collect(Collectors.toList());
        // The ", \n" before the constraint needs at least one column; the key field is always
        // registered first. For table t with key id and one pool column, the result is "CREATE
        // TABLE t (\nid <type> NOT NULL, \n<pool> <type>, \nCONSTRAINT t_pkey PRIMARY KEY
        // (id)\n)".
        return "CREATE TABLE " + sqlTableName + " (\n" +
                CommonUtils.join(columnCommands, ", \n") + ", \n" +
                createConstraintSentence(sqlTableName, uniqueConstraintFields) + "\n" +
                ")";
    }

    /**
     * Register pool fields
     *
     * @param registeredFields
     * @param entityDescription
     */
    private void registerPoolFields(Map<String, TableColumn> registeredFields, EntityDescription entityDescription) {
        // Call order sets the order of pool columns in the table. A null count adds no columns for
        // that type.
        registerPoolFields(registeredFields, SystemDataType.INTEGER, entityDescription.getTypeCountInteger());
        registerPoolFields(registeredFields, SystemDataType.DOUBLE, entityDescription.getTypeCountDouble());
        registerPoolFields(registeredFields, SystemDataType.BOOLEAN, entityDescription.getTypeCountBoolean());
        registerPoolFields(registeredFields, SystemDataType.STRING, entityDescription.getTypeCountString());
        registerPoolFields(registeredFields, SystemDataType.TEXT, entityDescription.getTypeCountText());
        registerPoolFields(registeredFields, SystemDataType.DATETIME, entityDescription.getTypeCountDateTime());
        registerPoolFields(registeredFields, SystemDataType.DATE, entityDescription.getTypeCountDate());
        registerPoolFields(registeredFields, SystemDataType.TIME, entityDescription.getTypeCountTime());
        registerPoolFields(registeredFields, SystemDataType.BIGINT, entityDescription.getTypeCountBigint());
    }

    /**
     * Generate sql "ALTER TABLE" command
     *
     * @param schemaName  name of workspace
     * @param sqlTableName     name of table
     * @param sqlFieldName     name of table field
     * @param sqlType          name of field type
     * @return sql "ALTER TABLE" command
     */
    public static String createTableColumn(
            String schemaName,
            String sqlTableName,
            String sqlFieldName,
            String sqlType) {
        // Unlike CREATE TABLE, this qualifies the table with the schema. With IF NOT EXISTS,
        // repeating it for an existing column does nothing. Names and type are concatenated
        // unquoted.
        return "ALTER TABLE " +
                schemaName + "." +
                sqlTableName +
                " ADD COLUMN IF NOT EXISTS " +
                sqlFieldName + " " +
                sqlType;
    }

    /**
     * Create constraint definition
     *
     * @param sqlTableName      name of table
     * @param keyFieldSqlNames  list of name of field keys
     * @return sql part constraint definition
     */
    private String createConstraintSentence(String sqlTableName, List<String> keyFieldSqlNames) {
        // The constraint name is the table name plus "_pkey", e.g. "t_main" gives "t_main_pkey".
        return "CONSTRAINT " + sqlTableName + "_pkey" + " PRIMARY KEY (" +
                CommonUtils.join(keyFieldSqlNames, ", ") +
                ")";
    }

    /**
     * Generate sql command "CREATE SEQUENCE"
     *
     * @param schemaName Name of schema (workspace's shortName in lowercase)
     * @param sqlMainTableName main table for which the sequence is created
     * @return sql command "CREATE SEQUENCE"
     */
    public String generateCreateSequence(String schemaName, String sqlMainTableName) {
        String seqName = EntityDescription.getFullSequenceName(schemaName, sqlMainTableName);
        return "CREATE SEQUENCE IF NOT EXISTS " + seqName;
    }

    /**
     * Method for adding columns to registeredFields map
     *
     * @param registeredFields map for registering columns
     * @param dataType         column type
     * @param fieldCount       number of columns for registration
     */
    private void registerPoolFields(Map<String, TableColumn> registeredFields, SystemDataType dataType, Integer fieldCount) {
        // Columns are named by genSqlFieldName(type, i) for i from 0 to fieldCount-1. A zero or
        // negative count adds nothing.
        if (fieldCount == null) return;
        for (int i = 0; i < fieldCount; i++) {
            String sqlFieldName = EntityTypeUtils.genSqlFieldName(dataType, i);
            registerColumn(registeredFields, new TableColumn(sqlFieldName, dataType, false));
        }
    }

    /**
     * Method for adding columns to registeredFields map
     * (if there is no column with the same name)
     *
     * @param registeredFields map for registering columns
     * @param tableColumn      column for registration
     */
    private void registerColumn(Map<String, TableColumn> registeredFields, TableColumn tableColumn) {
        // An existing name is kept, so its earlier type and NOT NULL flag win over this column.
        if (!registeredFields.containsKey(tableColumn.getSqlFieldName())) {
            registeredFields.put(tableColumn.getSqlFieldName(), tableColumn);
        }
    }

    /**
     * Method for adding columns to registeredFields map
     * (if there is no column with the same name)
     *
     * @param registeredFields map for registering columns
     * @param entityField         ER to create table column
     * @param isNotNull        flag specifying whether a column is not null
     */
    private void registerEntityField(Map<String, TableColumn> registeredFields, EntityField entityField, boolean isNotNull) {
        // Same first-wins rule as registerColumn, keyed by the field's SQL name.
        if (!registeredFields.containsKey(entityField.getSqlFieldName())) {
            registeredFields.put(
                    entityField.getSqlFieldName(),
                    new TableColumn(entityField.getSqlFieldName(), entityField.getSystemDataType(), isNotNull));
        }
    }

    /**
     * Generate create table command for specific column
     *
     * @param tableColumn class object column for creating a table
     * @return sql script to create table column
     */
    private String toTableColumnCommand(TableColumn tableColumn) {
        // name + SystemDataType + isNotNull
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tableColumn.getSqlFieldName())
                .append(" ")
                .append(getSqlDataTypeFromSystemDataType(tableColumn.getDataType()));
        if (tableColumn.isNotNull()) {
            stringBuilder.append(" NOT NULL");
        }
        return stringBuilder.toString();
    }

    /**
     * By default this is the lowercased SystemDataType name. STRING gets a fixed-length varchar,
     * BOOLEAN is stored as integer, DATE and DATETIME both map to timestamp without time zone.
     * INTEGER, TEXT and BIGINT keep the default.
     */
    public static String getSqlDataTypeFromSystemDataType(SystemDataType sdt) {
        String sqlColumnType = CommonUtils.toLowerCase(sdt.getDataType());
        if (sdt == SystemDataType.STRING) {
            sqlColumnType = "character varying(" + Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")";
        } else if (sdt == SystemDataType.BOOLEAN) {
            sqlColumnType = "integer";
        } else if (sdt == SystemDataType.DATETIME || sdt == SystemDataType.DATE) {
            sqlColumnType = "timestamp without time zone";
        } else if (sdt == SystemDataType.TIME) {
            sqlColumnType = "time without time zone";
        } else if (sdt == SystemDataType.DOUBLE) {
            sqlColumnType = "double precision";
        }

        return sqlColumnType;
    }

    /**
     * Get sql script for analyze tables in DB
     *
     * @param entityDescription        entity types description object.
     * @return list of "ANALYZE" commands for specified tables
     */
    public List<String> getAnalyzeEntityTypeTables(EntityDescription entityDescription) {
        // Null names and tables missing in the workspace schema are skipped, so this can return an
        // empty list. distinct stops a duplicate ANALYZE when main and attr names match.
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        List<String> tableNames = Stream.of(
                        entityDescription.getSqlTableMain(),
                        entityDescription.getSqlTableAttr())
                .filter(Objects::nonNull)
                .filter(tableName -> DatabaseInfo.checkTableExists(workspace.getShortName(), tableName))
                .distinct()
                .collect(Collectors.toList());
        return tableNames.stream()
                .map(tableName -> "analyze " + tableName)
                .collect(Collectors.toList());
    }
}
