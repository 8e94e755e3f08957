/*
 * Builds PostgreSQL DDL for entity tables, views, indexes, sequences and grants, and runs it
 * through Hibernate native queries. Most generate methods only return SQL strings. The create,
 * drop and execute methods look up entity metadata in CacheManager, generate the statements and
 * pass them to executeCommand. That method runs a whole batch in one transaction and rolls it all
 * back on the first failure. Rebuilding a view drops it with CASCADE, then re-adds the dependent
 * views, materialized views and their indexes from definitions read from the catalog before
 * anything runs. VACUUM is the one command run outside a transaction, with autocommit switched on.
 */
package ru.ip.server.database.sql;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.ddl.DDLGenerator;
import ru.ip.server.database.meta.RelationDefinition;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.WorkspaceUtils;

/**
 * Класс для выполнения запросов на создание/удаление/изменение таблиц, представлений.
 * Выполнение запросов осуществляется в рамках транзакции,
 * после чего изменения фиксируются в БД.
 *
 */
public class DDLEngine {
    private static final Log log = Log.getLogger(DDLEngine.class);
    
    /**
     * Suffix for the companion index that keeps raw column values while the main index lowers
     * string columns. generateDropIndexCommands drops both names, and the lower-level index
     * generator refuses multi-field indexes that carry this suffix.
     */
    private static final String CASE_SENSITIVE_INDEX_SUFFIX = "_plain";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DDLEngine() {
    }

    public static void executeCommand(Integer workspaceId, List<String> commands) {
        // A null or empty list returns before any session or transaction is opened. The array
        // overload, given a null array, still opens a session and commits an empty transaction.
        if (CommonUtils.isEmpty(commands)) {
            return;
        }
        executeCommand(workspaceId, commands.toArray(new String[commands.size()]));
    }

    public static void executeCommand(Integer workspaceId, String[] commands) {
        // A fresh session is opened on the workspace's own factory for each call and closed in
        // finally, so the transaction below never outlives this one batch.
        Session dbSession = HibernateUtil.getSessionFactory(workspaceId).openSession();
        try {
            executeCommand(dbSession, commands);
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    /**
     * @param dbSession сессия, в рамках которой будет выполняться транзакция
     */
    public static void executeCommand(Session dbSession, String[] commands) {
        // All commands share this one transaction: either every statement is committed or, on the
        // first failure, the ones already run are rolled back too. A null array just commits the
        // empty transaction.
        final Transaction tx = dbSession.beginTransaction();
        try {
            if (commands != null) {
                for (final String command : commands) {
                    // Each command is rewritten by the two SQLUtils helpers before Hibernate
                    // parses it as a native query.
                    String sql = SQLUtils.escapeDoubleColons(command);
                    sql = SQLUtils.unescapeTimeStampStrictValues(sql);
                    // For most DDL statements the returned count is 0; it is only traced, never
                    // checked.
                    int cnt = dbSession.createNativeQuery(sql).executeUpdate();
                    log.trace(cnt + " records has been affected by query: " + sql);
                }
            }
            tx.commit();
        } catch (Exception e) {
            // Rolling back undoes every statement already run in this batch. The log lists the
            // whole batch because the failing statement is not singled out.
            tx.rollback();
            log.error(
                    "FAILED TO EXECUTE commands:\n" + StringUtils.join(commands, "\n")
                    + "\n: " + ExceptionUtils.getCauseMessage(e)
                    + "\ncurrent workspaceName=" + ContextUtils.getWorkspaceSchemaName());

            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block can only throw unchecked exceptions, so callers get the original exception
            // unwrapped.
            throw e;
        }
    }

    public static void executeCommand(Integer workspaceId, String command) {
        // A single command still gets its own session and transaction through the array overload.
        executeCommand(workspaceId, new String[]{command});
    }

    /**
     * Генерация DDL-SQL команды удаления таблицы
     *
     * @param sqlTableName имя таблицы
     * @return сгенерированная команда удаления таблицы
     */
    public static String generateDropTableCommand(String sqlTableName) {
        // A null name yields null instead of a command, so callers must not add the result to a
        // batch unchecked.
        if (sqlTableName == null) {
            return null;
        }
        // CASCADE also removes views and foreign keys that depend on the table, and IF EXISTS
        // makes a repeated call harmless.
        return "DROP TABLE IF EXISTS " + sqlTableName + " CASCADE";
    }

    /**
     * Выполняется создание таблицы для заданного типа сущности.
     *
     * @param entityTypeId - сигнатура типа сущности
     */
    public static void createTable(Integer entityTypeId) {
        // The description is built with its constructor here, while the batch overload of
        // createTable reads it from CacheManager.
        EntityDescription eDescription = new EntityDescription(entityTypeId, true);
        DDLGenerator ddlGenerator = new DDLGenerator();
        DDLEngine.executeCommand(eDescription.getWorkspaceId(),
                ddlGenerator.createEntityTypeTables(eDescription));
    }

    /**
     * Создание представления.
     *
     * @param tableName - имя таблицы, для которой создается представление.
     */
    public static void createView(Integer workspaceId, String tableName) {
        // The type id is resolved from the table name, then createOrReplaceView does the work, so
        // failures end up as a warning message, not an exception.
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
        createOrReplaceView(entityTypeId);
    }

    public static void createTableField(Workspace workspace, String sqlTableName, String sqlFieldName, SystemDataType systemDataType) {
        // The column is added to the workspace's schema, with the SQL type mapped from the system
        // data type, in a transaction of its own.
        String createFieldCommand = generateAddColumnCommand(workspace.getShortName(), sqlTableName, sqlFieldName, systemDataType);
        executeCommand(workspace.getWorkspaceId(), createFieldCommand);
    }

    /**
     * Метод для создания и замены представления.
     *
     * @param entityTypeId - сигнатура типа сущности
     */
    public static void createOrReplaceView(Integer entityTypeId) {
        createOrReplaceView(entityTypeId, false);
    }

    /**
     * Метод для создания и замены представления.
     *
     * @param entityTypeId               - сигнатура типа сущности
     * @param skipLinkedAndCalculatedFields -  не выводить в представление связные и вычисляемые поля
     */
    public static void createOrReplaceView(Integer entityTypeId, boolean skipLinkedAndCalculatedFields) {
        // Every failure, including database errors, is caught here and turned into a warning
        // message plus a printed stack trace, so the caller is not told that the view was not
        // rebuilt.
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            log.info("createOrReplaceView for " + eDescription.getTableName());
            List<String> commandList = DDLEngine.generateCreateOrReplaceViewCommands(eDescription, skipLinkedAndCalculatedFields);
            // Drops, creates, dependent re-creations and grants all run in one transaction, so a
            // failure leaves the old view and its dependents in place.
            DDLEngine.executeCommand(eDescription.getWorkspaceId(), commandList);
        } catch (Exception e) {
            ContextUtils.addMessage("Не удалось обновить представление для таблицы " + entityTypeId + ": " + ExceptionUtils.getCauseMessage(e),
                    MessageType.WARNING);
            ExceptionUtils.printStackTrace(e);
        }
    }

    public static List<String> generateCreateOrReplaceViewCommands(EntityDescription eDescription) {
        // The default keeps linked and calculated fields in the view.
        return generateCreateOrReplaceViewCommands(eDescription, false);
    }

    public static List<String> generateCreateOrReplaceViewCommands(EntityDescription eDescription, boolean skipLinkedAndCalculatedFields) {
        List<String> commandList = new LinkedList<>();

        // Table-backed entities whose main table name starts with "v_" get no commands at all. The
        // empty list then makes executeCommand return without opening a session.
        if (eDescription.isTableSourceType() && eDescription.getSqlTableMain().startsWith("v_")) {
            return commandList;
        }

        String viewName = eDescription.getViewName();
        Workspace workspace = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());
        // Existence is checked while the list is built, so the list reflects the catalog at this
        // moment rather than when the commands run.
        Boolean isViewExists = DatabaseInfo.checkRelationExists(workspace.getShortName(), viewName, RelationType.VIEW);

        // A parametrized SQL query cannot become a view. Any existing view is dropped with CASCADE
        // and only info messages are produced; nothing is created and no grants are added.
        if (EntityTypeUtils.isParametrizedSqlQuery(eDescription.getSourceType(), eDescription.getSqlQuery())) {
            if (isViewExists) {
                commandList.add(getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), true));

                String localizedSystemMessage = LocalizationService.getInstance().getLocalizedSystemMessage(
                        "EntityTypeUtils.oldViewHasBeenRemoved", eDescription.getTableName());
                log.info(localizedSystemMessage);
                ContextUtils.addMessage(localizedSystemMessage, MessageType.INFO);
            }

            String localizedSystemMessage = LocalizationService.getInstance().getLocalizedSystemMessage(
                    "EntityTypeUtils.parametrizedQueryViewGenerationNotAllowed", eDescription.getDisplayName());
            log.info(localizedSystemMessage);
            ContextUtils.addMessage(localizedSystemMessage, MessageType.INFO);
            return commandList;
        }

        log.info("createOrReplaceView for " + eDescription.getTableName() + " isViewAlreadyExists=" + isViewExists);

        // The create statement is built before the branch because both cases use it.
        String createCommand = DDLEngine.createViewQuery(eDescription, skipLinkedAndCalculatedFields);

        // A missing view needs only its CREATE. An existing one is dropped and created again, so
        // columns can be removed or retyped, which CREATE OR REPLACE VIEW alone does not allow in
        // PostgreSQL.
        if (!isViewExists) {
            commandList.add(createCommand);
        } else {
            // Catalog reads use a separate session from the system workspace factory, closed in
            // finally whatever happens.
            Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory().openSession();
            try {
                // The drop is CASCADE, so every relation that depends on the view disappears with
                // it. The steps below capture their definitions first so they can be re-added
                // after this CREATE.
                commandList.add(getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), true));
                commandList.add(createCommand);

                // Dependents are collected transitively by full name from the catalog at build
                // time, before the drop exists.
                List<String> dependViews = DatabaseInfo.getDependDeepRelationFullNames(session, workspace.getShortName(), viewName);

                if (!CommonUtils.isEmpty(dependViews)) {
                    List<RelationDefinition> dependRelations = dependViews.stream()
                            .map(RelationDefinition::new)
                            .collect(Collectors.toList());

                    // Types and definitions are filled into the same RelationDefinition objects in
                    // place. Both the sorter and generateIndexesForMaterializedViews read these
                    // filled objects.
                    DatabaseInfo.setRelationTypes(session, dependRelations);
                    DatabaseInfo.setRelationDefinitions(session, dependRelations);

                    // The commands for the dependents come after the view's own CREATE, in the
                    // order ViewCommandCascadeSorter produces for them.
                    commandList.addAll(new ViewCommandCascadeSorter(dependRelations).getSortedByCascadeCommands());
                    // Indexes on materialized views are lost with the CASCADE drop, so their
                    // definitions are appended after every dependent has been recreated.
                    commandList.addAll(generateIndexesForMaterializedViews(dependRelations));
                }
            } catch (Exception e) {
                // Logged and rethrown, so no drop runs without the dependents being recreated.
                log.error("Failed to collect depend views for viewName=" + viewName, e);
                throw new IllegalStateException("Failed to collect depend views for viewName=" + viewName, e);
            } finally {
                HibernateUtil.closeSession(session);
            }
        }

        // Grants are added unless the environment variable "__skipSchemaGrantPrivileges" is true.
        // They run last, after every relation exists again.
        if (!ContextUtils.getBooleanEnvVar("__skipSchemaGrantPrivileges", false)) {
            commandList.addAll(generateGrantPrivilegesOnSchemaCommands(workspace));
        }

        return commandList;
    }

    /**
     * Only materialized views carry indexes to restore here; other relation types produce nothing.
     */
    public static List<String> generateIndexesForMaterializedViews(List<RelationDefinition> relationDefinitions) {
        return relationDefinitions.stream()
                .filter(Objects::nonNull)
                .filter(relation -> relation.getRelType() != null && relation.getRelType().equals('m'))
                .flatMap(relation -> DatabaseInfo.getIndexDefinitions(
                        relation.getNamespace(), relation.getRelName()).values().stream())
                .collect(Collectors.toList());
    }

    public static List<String> generateGrantPrivilegesOnSchemaCommands(Workspace workspace) {
        List<String> commandList = new ArrayList<>();

        // A non-system workspace grants its own tables and sequences to the system workspace user.
        if (!CommonUtils.isSame(Constants.SYSTEM_WORKSPACE_ID, workspace.getWorkspaceId())) {
            commandList.add("GRANT ALL PRIVILEGES ON ALL TABLES IN SCHEMA " + workspace.getShortName()
                    + " to " + WorkspaceUtils.getSystemWorkspaceUserName());
            commandList.add("GRANT ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA " + workspace.getShortName()
                    + " to " + WorkspaceUtils.getSystemWorkspaceUserName());
        } else {
            // For the system workspace the grant runs the other way: every active workspace with
            // workspaceId above 1 gets read-only SELECT on the system schema's tables. With no
            // such workspace the list stays empty.
            final List<String> activeSchemas = QueryUtils.select()
                    .from(EntityNameConstants.WORKSPACE_ID)
                    .where("isActive=1 and workspaceId>1")
                    .getStringList("shortName");
            activeSchemas.forEach(schemaName ->
                    commandList.add("GRANT SELECT ON ALL TABLES IN SCHEMA " + Constants.SYSTEM_WORKSPACE_NAME + " TO " + Workspace.getDBUserName(schemaName)));
        }

        return commandList;
    }

    public static String getDropViewCommand(String schemaName, String viewName, Boolean isCascade) {
        // Schema and view name are joined with a dot. For example, "ws1", "v_order" and true give
        // "DROP VIEW IF EXISTS ws1.v_order CASCADE".
        return getDropViewCommand(schemaName + "." + viewName, isCascade);
    }

    public static String getDropRelationCommand(RelationDefinition relationDefinition, Boolean isCascade) {
        final Character relType = relationDefinition.getRelType();
        final String cascade = isCascade ? " CASCADE" : "";

        // Only views and materialized views are handled; any other relation type throws
        // IllegalStateException.
        if (RelationType.VIEW.equals(relType)) {
            return "DROP VIEW IF EXISTS " + relationDefinition.getFullName() + cascade;
        } else if (RelationType.MATERIALIZED_VIEW.equals(relType)) {
            return "DROP MATERIALIZED VIEW IF EXISTS " + relationDefinition.getFullName() + cascade;
        } else {
            throw new IllegalStateException("Write code for dropping relation with type " + relType);
        }
    }

    public static String getDropViewCommand(String viewFullName, Boolean isCascade) {
        // A null isCascade is treated as false, giving a plain drop.
        isCascade = CommonUtils.nullSub(isCascade,false);
        final String cascade = isCascade  ? " CASCADE" : "";
        return "DROP VIEW IF EXISTS " + viewFullName + cascade;
    }

    public static void dropView(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        Workspace workspace = CacheManager.getInstance().getWorkspace(eDescription.getWorkspaceId());
        // The drop is not CASCADE, so PostgreSQL refuses it while other relations depend on the
        // view, and executeCommand rethrows that error.
        DDLEngine.executeCommand(eDescription.getWorkspaceId(),
                getDropViewCommand(workspace.getShortName(), eDescription.getViewName(), false));
    }

    public static void createTable(Integer entityTypeId, Integer batchNumber) {
        // The batch number is passed through to DDLGenerator.createTableByBatch, which decides
        // which statements belong to that batch.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        DDLGenerator ddlGenerator = new DDLGenerator();
        DDLEngine.executeCommand(eDescription.getWorkspaceId(),
                ddlGenerator.createTableByBatch(eDescription, batchNumber));
    }

    /**
     * Добавление внешнего ключа. Если один из аргументов выпадает null возвращаем пустую строку.
     *
     * @param destTableName - таблица в которой стоить добавить ключ
     * @param destFieldName - имя поля которое добавляем
     * @param srcTableName  - таблица на которую ссылаемся(первичны таблица)
     * @param srcFieldName  - имя поля, на которое ссылаемся(первичное поле)
     * @return - sql команда добавления внешнего ключа
     */
    public static String addForeignKey(String destTableName, String destFieldName, String srcTableName, String srcFieldName) {
        // Any null argument gives an empty string, not null. For example, "t_order", "client_id",
        // "t_client" and "id" give "ALTER TABLE t_order ADD FOREIGN KEY (client_id) REFERENCES
        // t_client(id)".
        if (destTableName == null || destFieldName == null || srcTableName == null || srcFieldName == null) {
            return "";
        }
        return "ALTER TABLE " + destTableName + " ADD FOREIGN KEY (" + destFieldName + ")"
                + " REFERENCES " + srcTableName + "(" + srcFieldName + ")";
    }

    /**
     * Создание представления связанных таблиц.
     *
     * @param eDescription description сущности, для которой создается view
     * @return - sql запрос на создание представления
     */
    public static String createViewQuery(EntityDescription eDescription, boolean skipLinkedAndCalculatedFields) {
        // Query-sourced entities wrap their stored SQL unchanged as the view body, and the skip
        // flag has no effect on them.
        if (eDescription.isQuerySourceType()) {
            return new StringBuilder("CREATE OR REPLACE VIEW ").append(eDescription.getViewName())
                    .append(" AS ")
                    .append(eDescription.getSqlQuery()).toString();
        }
        QueryBuilder qb = new QueryBuilder(eDescription);
        qb.setQueryType(QueryType.DEFAULT);
        // Array fields and ORDER BY are always left out of the view definition. Linked and
        // calculated fields are left out only when the flag is set.
        qb.ignoreArrayFields(true);
        qb.setIgnoreOrderBy(true);
        qb.setSkipLinkedFields(skipLinkedAndCalculatedFields);
        qb.setSkipCalculatedFields(skipLinkedAndCalculatedFields);
        String defaultBaseQuery = qb.getQuery();
        // The generated SELECT becomes a view definition by replacing the text "SELECT " with the
        // CREATE OR REPLACE VIEW prefix.
        return defaultBaseQuery.replace("SELECT ", "CREATE OR REPLACE VIEW " + eDescription.getViewName() + " AS SELECT ");
    }

    public static String generateCreateRelationCommand(RelationDefinition relationDefinition) {
        final Character relType = relationDefinition.getRelType();

        // Views go through generateCreateViewCommand with CREATE OR REPLACE. Materialized views
        // use plain CREATE because PostgreSQL has no OR REPLACE form for them.
        if (RelationType.VIEW.equals(relType)) {
            return generateCreateViewCommand(relationDefinition.getFullName(), relationDefinition.getDefinition());
        } else if (RelationType.MATERIALIZED_VIEW.equals(relType)) {
            return "CREATE MATERIALIZED VIEW " + relationDefinition.getFullName() + " AS "
                    + relationDefinition.getDefinition().replace(":", "\\:");
        } else {
            throw new IllegalStateException("Write code for generateCreateRelationCommand for relType=" + relType);
        }
    }

    public static String generateCreateViewCommand(String viewName, String viewDefinition) {
        // Both checks throw IllegalArgumentException, and an empty definition is rejected the same
        // way as a null one.
        if (viewName == null) {
            throw new IllegalArgumentException("viewName can't be null");
        }

        if (CommonUtils.isEmpty(viewDefinition)) {
            throw new IllegalArgumentException("viewDefinition can't be null for viewName=" + viewName);
        }

        // Colons are escaped here for the same reason as in the materialized-view branch.
        return "CREATE OR REPLACE VIEW " + viewName + " AS " + viewDefinition.replace(":", "\\:");
    }

    /**
     * Генерация команд создания индекса.
     *
     * @param entityConstraint - объект констрейнта
     */
    public static List<String> generateCreateIndexCommands(EntityConstraint entityConstraint) {
        List<String> commands = new ArrayList<>();
        
        // A constraint without fields yields an immutable empty list, so no CREATE INDEX is ever
        // built for it.
        if(entityConstraint.getFieldNames().isEmpty()){
            return Collections.emptyList();            
        }
        // Если включен индекс с учетом регистра создаем его дополнительно
        if ((entityConstraint.getFieldCount() == 1)
                && entityConstraint.getAddCaseSensitiveIndex()) {
            commands.addAll(DDLEngine.generateCreateIndexCommands(
                    entityConstraint.getIndexName() + CASE_SENSITIVE_INDEX_SUFFIX,
                    entityConstraint.getEntityTypeId(),
                    entityConstraint.getConstraintType(),
                    entityConstraint.getFieldNames(),
                    entityConstraint.isNotNull(),
                    EntityField::getSqlFieldName));
        }

        // STRING fields are wrapped in lower() in the main index, so a UNIQUE constraint treats
        // values that differ only in case as duplicates. For example, a unique constraint named
        // idx_name on a string column c_name gives "CREATE  UNIQUE INDEX idx_name ON <table>
        // (lower(c_name))". With the companion flag it also gives "... idx_name_plain ON <table>
        // (c_name)". When isNotNull holds, each call appends the same SET NOT NULL, so it appears
        // twice.
        commands.addAll(DDLEngine.generateCreateIndexCommands(
                entityConstraint.getIndexName(),
                entityConstraint.getEntityTypeId(),
                entityConstraint.getConstraintType(),
                entityConstraint.getFieldNames(),
                entityConstraint.isNotNull(),
                field -> field.getSystemDataType() == SystemDataType.STRING ?
                        "lower(" + field.getSqlFieldName() + ")" :
                        field.getSqlFieldName()));

        return commands;
    }

    /**
     * Генерация команд создания индекса.
     *
     * @param fieldNames - названия полей
     */
    public static List<String> generateCreateIndexCommands(String indexName, 
            Integer entityTypeId, 
            ConstraintType constraintType, 
            List<String> fieldNames,
            boolean notNull,
            Function<EntityField, String> fieldNameGetter) {
        // Не создаем множественные индексы с учетом регистра
        if(indexName.endsWith(CASE_SENSITIVE_INDEX_SUFFIX) && fieldNames.size() > 1){
            // A multi-field index name carrying the suffix yields an empty list, so such an index
            // is never built whichever caller asks for it.
            return Collections.emptyList();
        }
        List<String> commands = new ArrayList<>();
        // Fields are resolved against the cached entity description.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        StringBuilder createIndexSb = new StringBuilder();
        // The index goes on the table getSqlFullTableName(0) returns. "CREATE" followed by "
        // UNIQUE" leaves a double space, which SQL ignores.
        createIndexSb.append("CREATE ")
                .append(ConstraintType.UNIQUE == constraintType ? " UNIQUE" : "")
                .append(" INDEX ")
                .append(indexName)
                .append(" ON ")
                .append(eDescription.getSqlFullTableName(0));

        List<String> sqlFieldNames = new ArrayList<>();
        for (String fieldName : fieldNames) {
            // An unknown field name throws here, before any command is returned, so no partial
            // index command leaves the method.
            final EntityField eField = eDescription.getEntityFieldOrThrowException(fieldName);
            sqlFieldNames.add(fieldNameGetter.apply(eField));
        }
        createIndexSb.append(" (")
                .append(StringUtils.join(sqlFieldNames, ", "))
                .append(")");
        commands.add(createIndexSb.toString());
        // NOT NULL is set only for single-field constraints; a multi-field constraint leaves every
        // column's nullability unchanged.
        if (notNull && (fieldNames.size() == 1)) {
            commands.add(generateSetNotNullColumnCommand(eDescription, fieldNames.get(0)));
        }
        return commands;
    }

    public static String generateSetNotNullColumnCommand(EntityDescription entityDescription, String fieldName) {
        final EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        // Validation runs first, so a non-physical or array field throws ValidationException
        // instead of producing a command.
        validateNotNullConstraintAllowed(entityField);
        return "ALTER TABLE " + entityField.getSqlTableName() + " ALTER COLUMN "
                + entityField.getSqlFieldName() + " SET NOT NULL";
    }

    public static String generateDropNotNullColumnCommand(EntityDescription entityDescription, String fieldName) {
        final EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        // The same validation as the SET path, so dropping the constraint for such a field throws
        // too.
        validateNotNullConstraintAllowed(entityField);
        return "ALTER TABLE " + entityField.getSqlTableName() + " ALTER COLUMN "
                + entityField.getSqlFieldName() + " DROP NOT NULL";
    }

    private static void validateNotNullConstraintAllowed(EntityField entityField) {
        final String fieldSignature = entityField.getFieldName() + " (entityTypeId=" + entityField.getEntityTypeId() + ")";
        // Linked, calculated and virtual fields are rejected as non-physical, arrays are rejected
        // next, and last any field lacking an SQL table or column name.
        if (entityField.isLinkedField()
                || entityField.isCalculatedField()
                || entityField.isVirtual()) {
            throw new ValidationException("Can't create/drop not null constraint for non physical field " + fieldSignature);
        }
        if (entityField.isArray()) {
            throw new ValidationException("Can't create/drop not null constraint for array field " + fieldSignature);
        }
        if ((entityField.getSqlTableName() == null) || (entityField.getSqlFieldName() == null)) {
            throw new ValidationException("Can't create/drop not null constraint for field: " + fieldSignature);
        }
    }

    /**
     * Генерация команд создания индексов для таблицы.
     *
     * @param tableName - имя таблицы
     */
    public static List<String> generateCreateIndexCommandsForTable(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return generateCreateIndexCommandsForTable(eDescription.getEntityTypeId());
    }

    public static List<String> generateCreateIndexCommandsForTable(Integer entityTypeId) {
        List<String> commands = new ArrayList<>();

        // Only active constraints of this entity type are read, and each id is loaded into a full
        // EntityConstraint before its commands are generated.
        List<Integer> entityConstraintIds = QueryUtils.select("entityConstraintId")
                .from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("entityTypeId=" + entityTypeId + " and isActive=1")
                .getIntegerList();
        for (Integer entityConstraintId : entityConstraintIds) {
            EntityConstraint ece = new EntityConstraint(entityConstraintId);
            // Commands from all constraints are concatenated in the order the ids came back.
            commands.addAll(generateCreateIndexCommands(ece));
        }
        return commands;
    }

    /**
     * Удаление индекса для поля.
     *
     */
    public static List<String> generateDropIndexCommands(EntityConstraint eConstraint) {
        List<String> commands = new ArrayList<>();
        // Both the main and the "_plain" names are dropped with IF EXISTS, so the same list works
        // whether or not the companion was ever created.
        commands.add("DROP INDEX IF EXISTS " + eConstraint.getIndexName());
        commands.add("DROP INDEX IF EXISTS " + eConstraint.getIndexName() + CASE_SENSITIVE_INDEX_SUFFIX);

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
        if(eConstraint.isNotNull() && (eConstraint.getFieldNames().size() == 1)) {
            // NOT NULL is dropped only when the constraint set it, which happens for a single
            // field only. This can throw for a non-physical field.
            commands.add(generateDropNotNullColumnCommand(eDescription, eConstraint.getFieldNames().get(0)));
        }
        return commands;
    }

    public static void createIndex(EntityConstraint eConstraint) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
        // UNIQUE constraints are checked against existing data first, so duplicates throw before
        // any DDL runs.
        if (eConstraint.getConstraintType() == ConstraintType.UNIQUE) {
            EntityConstraintUtils.checkUniqueOrThrowException(eDescription, eConstraint.getFieldNames());
        }
        // Index and NOT NULL commands commit together or not at all.
        executeCommand(eDescription.getWorkspaceId(), generateCreateIndexCommands(eConstraint));
    }

    public static void dropIndex(EntityConstraint eConstraint) {
        executeCommand(eConstraint.getWorkspaceId(), generateDropIndexCommands(eConstraint));
    }

    public static void reCreateIndex(EntityConstraint eConstraint) {
        // Drop and create run as separate transactions, so a failure in createIndex, such as
        // duplicates found by the uniqueness check, leaves the index dropped.
        dropIndex(eConstraint);
        createIndex(eConstraint);
    }

    /**
     * Переименовывает таблицу
     *
     * @param schemaName   - имя схемы
     * @param oldTableName - старое название таблицы
     * @param newTableName - новое название таблицы
     * @return - запрос для переименовывания
     */
    public static String generateRenameTableNameCommand(String schemaName, String oldTableName, String newTableName) {
        // Only the old name is schema-qualified, because RENAME TO takes a bare name. For example,
        // "ws1", "t_a" and "t_b" give "ALTER TABLE ws1.t_a RENAME TO t_b".
        return "ALTER TABLE " + schemaName + "." + oldTableName + " RENAME TO " + newTableName;
    }

    /**
     * Переименовывает столбец в таблице
     *
     * @param schemaName    - имя схемы
     * @param tableName     - имя таблицы
     * @param oldColumnName - старое название колонки
     * @param newColumnName - новое название колонки
     * @return - запрос для переименовывания
     */
    public static String generateRenameColumnNameCommand(String schemaName, String tableName, String oldColumnName, String newColumnName) {
        // For example, "ws1", "t_a", "c_old" and "c_new" give "ALTER TABLE ws1.t_a RENAME c_old TO
        // c_new".
        return "ALTER TABLE " + schemaName + "." + tableName + " RENAME " + oldColumnName + " TO " + newColumnName;
    }

    /**
     * Добавляет столбец в таблицу
     *
     * @param schemaName - имя схемы
     * @param tableName  - имя таблицы
     * @param columnName - название колонки
     * @param sdt        системный тип добавляемой колонки
     * @return - запрос для добавления колонки
     */
    public static String generateAddColumnCommand(String schemaName, String tableName, String columnName, SystemDataType sdt) {
        // DDLGenerator maps the system type to an SQL type and also builds the ALTER statement
        // itself.
        String sqlColumnType = DDLGenerator.getSqlDataTypeFromSystemDataType(sdt);
        return DDLGenerator.createTableColumn(schemaName, tableName, columnName, sqlColumnType);
    }

    /**
     * Удаляет столбец таблицы
     *
     * @param schemaName - имя схемы
     * @param tableName  - имя таблицы
     * @param columnName - название колонки
     * @return - запрос для удаления колонки
     */
    public static String generateDeleteColumnCommand(String schemaName, String tableName, String columnName) {
        // Both IF EXISTS clauses make the command a no-op when the table or the column is already
        // gone.
        return String.format("ALTER TABLE IF EXISTS %s.%s DROP COLUMN IF EXISTS %s", schemaName, tableName, columnName);
    }

    /*
     * Запрос для создания последовательности
     */
    public static String generateCreateSequenceCommand(String schemaName, String sqlMainTableName, String keyColumnSqlName) {
        String seqName = EntityDescription.getFullSequenceName(schemaName, sqlMainTableName);
        String tableFullName = schemaName + "." + sqlMainTableName;

        // The plpgsql block computes max(key)+1 when it runs and passes it through EXECUTE, since
        // START WITH needs a literal. An empty table gives coalesce(null, 0) + 1 = 1; a largest
        // key of 41 gives 42. IF NOT EXISTS leaves an existing sequence at its current value.
        return
                "do $$\n" +
                "declare start_id int;\n" +
                "begin\n" +
                "   select coalesce(max(" + keyColumnSqlName + "), 0) + 1 from " + tableFullName + " into start_id;\n" +
                "   execute 'CREATE SEQUENCE IF NOT EXISTS " + seqName + "  START WITH '|| start_id;\n" +
                "end;\n" +
                "$$ language plpgsql";
    }

    public static String generateDropSequenceCommand(String sequenceFulName) {
        return "DROP SEQUENCE IF EXISTS " + sequenceFulName;
    }

    public static String generateGrantAllOnTable(String sqlTableName, String sqlUserName) {
        return "grant all on table " + sqlTableName + " to " + sqlUserName;
    }

    public static void createSequence(EntityDescription eDescription) {
        // Only table-backed entities get a sequence. Others return silently, as do entities whose
        // table is not yet in the database.
        if (!eDescription.isTableSourceType()) {
            return;
        }
        if (DatabaseInfo.checkTableExists(eDescription.getWorkspaceName(), eDescription.getSqlTableMain())) {
            String createSeq = DDLEngine.generateCreateSequenceCommand(
                    eDescription.getWorkspaceName(),
                    eDescription.getSqlTableMain(),
                    eDescription.getKeySqlFieldName());
            DDLEngine.executeCommand(eDescription.getWorkspaceId(), createSeq);
        }
    }

    /**
     * Заполнение короткого имени объектов
     *
     * @param workspace    рабочее пространство
     * @param sqlTableName sql-наименование таблицы
     * @param sqlFieldName sql-наименование поля с коротким именем
     */
    public static void setShortNameValues(Workspace workspace, String sqlTableName, String sqlFieldName) {
        // Only rows where the column is null are filled, so existing values are kept and a rerun
        // touches only rows still empty. The md5 of random text has '4' placed at position 13 and
        // a hex digit from floor(random()*4 + 8), that is 8 to b, at position 17. The result is
        // cast to uuid, giving a version-4-shaped UUID computed separately for each row.
        String updateCommand = "update " + workspace.getShortName() + "." + sqlTableName
                + " set " + sqlFieldName + "=uuid_in(overlay(overlay(md5(random()::text || ':' || random()::text) "
                + "placing '4' from 13) placing to_hex(floor(random()*(11-8+1) + 8)::int)::text from 17)::cstring)"
                + " where " + sqlFieldName + " is null";
        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateCommand);
    }

    public static void execVacuumCommand(String vacuumCommand) {
        // Null and empty commands are rejected before any session is opened.
        if ((vacuumCommand == null) || vacuumCommand.isEmpty()) {
            throw new IllegalArgumentException("vacuum command can't be empty");
        }

        // Only text starting with "VACUUM " passes, case-insensitively and with the space.
        // "VACUUM" alone or "ANALYZE t" throws IllegalArgumentException.
        if (!vacuumCommand.toUpperCase().startsWith("VACUUM ")) {
            throw new IllegalArgumentException("Illegal vacuum command: " + vacuumCommand);
        }

        // The workspace comes from the current context, not from a parameter.
        Session dbSession = HibernateUtil.getSessionFactory(ContextUtils.getWorkspaceId()).openSession();
        try {
            dbSession.doWork(connection -> {
                // PostgreSQL refuses VACUUM inside a transaction block, so autocommit is switched
                // on for this statement and switched back off once it has run.
                connection.setAutoCommit(true);
                try (PreparedStatement statement = connection.prepareStatement(vacuumCommand)) {
                    statement.execute();
                }
                connection.setAutoCommit(false);
            });
        } catch (Exception e) {
            log.error(
                    "FAILED TO EXECUTE execWithoutTransaction:\n" + vacuumCommand
                    + "\n: " + ExceptionUtils.getCauseMessage(e)
                    + "\ncurrent workspaceName=" + ContextUtils.getWorkspaceSchemaName());

            // The error is logged with the command and workspace, then rethrown; the session is
            // still closed in finally.
            throw e;
        } finally {
            HibernateUtil.closeSession(dbSession);
        }
    }

    public static void analyzeEntityType(EntityDescription entityDescription) {
        List<String> analyzeCommands = new DDLGenerator().getAnalyzeEntityTypeTables(entityDescription);
        // The ANALYZE commands run together in one transaction, which PostgreSQL allows for
        // ANALYZE, unlike VACUUM. An empty list runs nothing.
        executeCommand(entityDescription.getWorkspaceId(), analyzeCommands);
    }

}
