package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;

public class EntityConstraintUtils {

    private static final Log log = Log.getLogger(EntityConstraintUtils.class.getName());

    /**
     * Field types that cannot take part in a physical index. createEntityConstraint rejects
     * constraints that use them.
     */
    private static final List<SystemDataType> UNSUPPORTED_DATA_TYPES = Stream.of(SystemDataType.VIRTUAL, SystemDataType.TEXT)
            .collect(Collectors.toList());

    private EntityConstraintUtils() {

    }

    /**
     * A null id or a missing record both give null.
     */
    public static EntityConstraint getConstraintIfExists(Integer id) {
        if (id != null) {
            EntityDTO constraintDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYCONSTRAINT, id);
            if (!CommonUtils.isEmpty(constraintDTO)) {
                return new EntityConstraint(constraintDTO);
            }
        }
        return null;
    }

    /**
     * Возвращает описание ограничения на уникальность, если в базе уже существует
     * запись о данном объекте с переданными полями
     *
     * @param entity объект, который будет проверяться
     * @return EntityConstraint, если такой объект уже существует
     */

    public static EntityConstraint checkConstraintViolation(EntityDTO entity) {
        // Any exception is logged together with its cause and rethrown, so it is never taken
        // for the absence of a violation.
        try {
            EntityConstraintDescription ecd = CacheManager.getInstance().getEntityConstraintDescription(entity.getEntityTypeId());
            // The first violated constraint in list order is returned and the remaining ones are
            // not checked.
            for (EntityConstraint ece : ecd.getUniqueConstraintList()) {
                QueryWherePart query = QueryBuilderHelper.getQBEQuery(entity, ece.getFieldNames());
                if (QueryUtils.isExist(entity.getEntityTypeId(), query)) {
                    return ece;
                }
            }
            return null;
        } catch (Exception e) {
            log.error("Unable to checkConstraintViolation for " + entity, e);
            throw new IllegalStateException("Unable to checkConstraintViolation for " + entity, e);
        }
    }

    /**
     * Проверяет, существует ли для entityTypeId констрейнт с определенным типом и
     * заданными полями.
     *
     * @param entityTypeId   ИД описания сущности - объекта в БД
     * @param constraintType Тип констрейнта, может быть NULL, тогда ограничение не
     *                       накладывается
     * @param fieldNames     Поля, которые используются в индексе
     */
    public static Boolean checkExists(Integer entityTypeId, ConstraintType constraintType, List<String> fieldNames) {
        StringBuilder sb = new StringBuilder();
        sb.append("entityTypeId=").append(entityTypeId);
        // With a null type, constraints of every type with the same fields count as existing.
        if (constraintType != null) {
            sb.append(" AND constraintType='").append(constraintType.getName()).append("'");
        }
        List<EntityDTO> entityConstraintList = QueryUtils.select().from(EntityNameConstants.ENTITYCONSTRAINT)
                .where(sb.toString()).getRecordList();

        // The comparison is by field order and ignores case through toSystemCase. So [a, b]
        // matches an existing [A, B] but not [b, a].
        String fieldsToCompare = CommonUtils.toSystemCase(StringUtils.join(fieldNames, ","));
        for (EntityDTO entityConstraintDTO : entityConstraintList) {
            EntityConstraint ec = new EntityConstraint(entityConstraintDTO);
            String constraintFields = CommonUtils.toSystemCase(StringUtils.join(ec.getFieldNames(), ","));
            if (fieldsToCompare.equals(constraintFields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверяет, существует ли для entityTypeId констрейнт с определенным типом и
     * заданным полем
     *
     * @param entityTypeId   ИД описания сущности - объекта в БД
     * @param constraintType Тип констрейнта
     * @param fieldName      Поле, которое используется в индексе
     */
    public static Boolean checkExists(Integer entityTypeId, ConstraintType constraintType, String fieldName) {
        return checkExists(entityTypeId, constraintType, Collections.singletonList(fieldName));
    }

    /**
     * Проверяет, существует ли для entityTypeId констрейнт с заданным полем
     *
     * @param entityTypeId ИД описания сущности - объекта в БД
     * @param fieldName    Поле, которое используется в индексе
     */
    public static Boolean checkExists(Integer entityTypeId, String fieldName) {
        return checkExists(entityTypeId, null, fieldName);
    }

    public static void checkUniqueOrThrowException(EntityDescription eDescription, List<String> fieldNames) {
        // When the environment variable __skipEntityValidation is true, the check is skipped
        // entirely and never throws.
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            return;
        }

        // The query text is passed into the exception so the duplicates can be reproduced by hand.
        // It is built from the same inputs as the list below it.
        String checkDuplicatesQuery = getNonUniqueValuesQuery(eDescription, fieldNames);
        List<String> duplicateValues = getNonUniqueValues(eDescription, fieldNames);

        if (CommonUtils.isEmpty(duplicateValues)) {
            return;
        }

        // Fewer than 20 duplicates are listed, each quoted on its own line. With 20 or more the
        // description is empty and the message carries only the count and the query.
        String duplicateValuesDescription = duplicateValues.size() < 20 ? ":\n'" + StringUtils.join(duplicateValues, "'\n'") + "'" : "";

        throw new LocalizedValidationException("EntityConstraintUtils.fieldWithNonUniqueValues", eDescription.getSqlTableMain(),
                duplicateValues.size(),
                duplicateValuesDescription, checkDuplicatesQuery);
    }

    /**
     * Возвращает SQL запрос для поиска повторяющихся значений (полей <i>fieldNames</i>) в таблице
     */
    public static String getNonUniqueValuesQuery(EntityDescription entityDescription, List<String> fieldNames) {
        String baseQueryAlias = "_base_query";
        // Базовый запрос для поиска всех значений
        String baseSqlQuery = QueryUtils.select(fieldNames).from(entityDescription).getQuery();

        List<String> aliasedFieldNames = fieldNames.stream()
                .map(fieldName -> baseQueryAlias + "." + fieldName)
                .collect(Collectors.toList());
        // Each result row is one duplicated value combination, joined with '-'. For fields [a, b]
        // the query reads "SELECT concat (_base_query.a, '-',_base_query.b) FROM (...) as
        // _base_query GROUP BY _base_query.a, _base_query.b HAVING COUNT(1) > 1", so the values x
        // and y come back as "x-y".
        return "SELECT concat (" + StringUtils.join(aliasedFieldNames, ", '-',") + ") FROM ("
                + baseSqlQuery + ") as " + baseQueryAlias + " GROUP BY "
                + StringUtils.join(aliasedFieldNames, ", ") + " HAVING COUNT(1) > 1";
    }

    /**
     * Wrapping the query in EXISTS lets the database stop at the first duplicate instead of
     * returning them all.
     */
    public static String getNonUniqueValuesExistsQuery(EntityDescription entityDescription, List<String> fieldNames) {
        return "SELECT EXISTS (" + getNonUniqueValuesQuery(entityDescription, fieldNames) + ")";
    }

    public static List<String> getNonUniqueValues(EntityDescription entityDescription, List<String> fieldNames) {
        return QueryUtils.selectSql(getNonUniqueValuesQuery(entityDescription, fieldNames)).getStringList();
    }

    public static boolean checkNonUniqueValues(EntityDescription entityDescription, List<String> fieldNames) {
        return CastUtils.getBooleanValue(
                QueryUtils.selectSql(getNonUniqueValuesExistsQuery(entityDescription, fieldNames)).getSingleObject());
    }

    /**
     * Same as the overload above, but the query is bounded by a timeout in seconds.
     */
    public static boolean checkNonUniqueValues(EntityDescription entityDescription, List<String> fieldNames, int queryTimeoutSeconds) {
        return CastUtils.getBooleanValue(
                QueryUtils.selectSql(getNonUniqueValuesExistsQuery(entityDescription, fieldNames))
                        .timeout(queryTimeoutSeconds).getSingleObject());
    }

    public static Integer createEntityConstraint(Integer entityTypeId, ConstraintType constraintType,
                                                 List<String> fieldNames, Boolean isReconsiliationConstraint) {
        // An empty or null field list is rejected before any query is run.
        if (fieldNames == null || fieldNames.isEmpty()) {
            throw new IllegalArgumentException("Constraint fields is null");
        }

        // An existing constraint of the same type and fields makes this return null without
        // inserting anything. Callers must treat null as "already exists", not as an error.
        if (checkExists(entityTypeId, constraintType, fieldNames)) {
            log.info(constraintType.name() + " constraint for " + entityTypeId + " with fields " + fieldNames
                    + " already exists!");
            return null;
        }

        // This matches any listed field that is not an array and either has no physical column or
        // has a VIRTUAL or TEXT type. A single match rejects the whole call before anything is
        // written.
        String illegalFieldsQuery = "entityTypeId=:_et_id and fieldName in (:_field_names) and isArray=0 and (sqlFieldName is null or fieldType in (:_f_types))";
        if (QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(illegalFieldsQuery)
                .bind("_et_id", entityTypeId).bind("_field_names", fieldNames)
                .bind("_f_types",
                        UNSUPPORTED_DATA_TYPES.stream().map(t -> CommonUtils.toSystemCase(t.getDataType()))
                                .collect(Collectors.toList()))
                .isExist()) {
            throw new IllegalArgumentException(
                    "Все индексируемые поля должны быть физическими. Одно из переданных в индекс полей является вычисляемым или массивом");
        }

        // Признак констрейнта под сверку актуален только для уникальных
        // полей
        if (isReconsiliationConstraint == null || constraintType != ConstraintType.UNIQUE) {
            isReconsiliationConstraint = false;
        }

        // The workspace of the entity type is copied to the constraint and to every entry.
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        Integer workspaceId = eType.getAsInteger(FieldNameConstants.WORKSPACE_ID);

        String constraintName = getConstraintShortName(eType.getAsString(FieldNameConstants.SHORT_NAME),
                constraintType, fieldNames);

        EntityDTO entityConstraint = new EntityDTO(EntityNameConstants.ENTITYCONSTRAINT);
        // The constraint is inserted inactive, so it only becomes active after all its entries
        // exist. If the entity type is inactive it stays inactive until
        // activateEntityConstraintByEntityTypeId is called.
        entityConstraint.set(FieldNameConstants.IS_ACTIVE, false);
        entityConstraint.set("entityTypeId", entityTypeId);
        entityConstraint.set("constraintType", constraintType.name());
        entityConstraint.set(FieldNameConstants.DISPLAY_NAME, constraintName);
        entityConstraint.set(FieldNameConstants.SHORT_NAME, constraintName);
        entityConstraint.set(FieldNameConstants.IS_BASE_LOGIC, true);
        entityConstraint.set("ISRECONSILIATIONUNIQUECONSTRAINT", isReconsiliationConstraint);
        entityConstraint.set(FieldNameConstants.WORKSPACE_ID, workspaceId);

        // Для одиночного поля сверки или регистрозависимого поля
        // добавляется ключ addCaseSensitiveIndex
        List<String> caseSensitiveFields = Arrays.asList(FieldNameConstants.SHORT_NAME,
                FieldNameConstants.WORKFLOW_STEP_NAME);
        // The case-sensitive index key is set only for a single field, and only when the field is
        // a reconciliation field or shortName or the workflow step name. Multi-field constraints
        // never get it.
        if (fieldNames.size() == 1 && (isReconsiliationConstraint || caseSensitiveFields.contains(fieldNames.get(0)))) {
            entityConstraint.set("addCaseSensitiveIndex", true);
        }
        entityConstraint.doInsert();

        // The generated key of the inserted constraint links every entry created below.
        Integer entityConstraintId = entityConstraint.getKeyValue();
        for (int pos = 0; pos < fieldNames.size(); pos++) {
            final String fieldName = CommonUtils.toSystemCase(fieldNames.get(pos));
            // sortOrder is 1-based and follows the order of fieldNames. getFields reads the fields
            // back in this order.
            createEntityConstraintEntry(entityConstraintId, entityTypeId, fieldName, pos + 1, workspaceId);
        }

        // Activation is a second update after the entries are inserted. Switching it on before the
        // loop would activate a constraint that has no fields yet.
        if (eType.isActive()) {
            entityConstraint.set(FieldNameConstants.IS_ACTIVE, true);
            entityConstraint.doUpdate();
        }

        return entityConstraintId;
    }

    private static void createEntityConstraintEntry(Integer entityConstraintId, Integer entityTypeId, String fieldName,
                                                    Integer position, Integer workspaceId) {
        EntityDTO entityConstraintEntry = new EntityDTO(EntityNameConstants.ENTITYCONSTRAINTENTRY);
        entityConstraintEntry.set("entityTypeId", entityTypeId);
        entityConstraintEntry.set("entityConstraintId", entityConstraintId);
        entityConstraintEntry.set("sortOrder", position);
        entityConstraintEntry.set("fieldName", CommonUtils.toSystemCase(fieldName));
        entityConstraintEntry.set("isBaseLogic", false);
        entityConstraintEntry.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        entityConstraintEntry.doInsert();
    }

    public static Integer createEntityConstraint(Integer entityTypeId, ConstraintType constraintType, String fieldName,
                                                 Boolean isReconsiliationConstraint) {
        if (CommonUtils.isEmpty(fieldName)) {
            throw new IllegalArgumentException("fieldName is NULL");
        }
        // The string is split on commas without trimming, so "a,b" gives [a, b] but "a, b" gives
        // [a, " b"].
        return createEntityConstraint(entityTypeId, constraintType, Arrays.asList(fieldName.split(",")),
                isReconsiliationConstraint);
    }

    public static Integer createEntityConstraint(Integer entityTypeId, String fieldName) {
        return createEntityConstraint(entityTypeId, ConstraintType.INDEX, fieldName, false);
    }

    public static String getConstraintShortName(String entityShortName, ConstraintType constraintType,
                                                List<String> fieldNames) {
        return getConstraintShortName(entityShortName, constraintType.name(), fieldNames);
    }

    /**
     * Возвращает сгенерированное короткое имя
     *
     * @param entityShortName короткое имя типа сущности
     * @param constraintType  тип ограничений
     * @param fieldNames      список полей
     */
    public static String getConstraintShortName(String entityShortName, String constraintType,
                                                List<String> fieldNames) {
        // The name joins the parts with '-'. For example, entity "Person", type UNIQUE and fields
        // [a, b] give toSystemCase("Person-UNIQUE-a-b").
        return CommonUtils.toSystemCase(entityShortName + "-" + constraintType + "-" + StringUtils.join(fieldNames, "-"));
    }

    public static List<String> getFields(Integer entityConstraintId) {
        return QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
                .where("isActive=1 and entityConstraintId=:ecid").bind("ecid", entityConstraintId)
                .orderBy("sortOrder").getStringList();
    }

    public static Boolean hasFields(Integer entityConstraintId) {
        return QueryUtils.isExist(EntityNameConstants.ENTITYCONSTRAINTENTRY,
                "isActive=1 and entityConstraintId=" + entityConstraintId);
    }

    /**
     * Активирует все неактивные ограничения, связанные с переданным typeId
     */
    public static void activateEntityConstraintByEntityTypeId(Integer entityTypeId) {
        // Only inactive constraints are fetched, so already active ones are never updated again.
        List<EntityDTO> entityConstraintList = QueryUtils.select().from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("isActive=0 and entityTypeId=:etypeid").bind("etypeid", entityTypeId)
                .getRecordList();
        // Each failure is reported by enableEntityConstraint without stopping the loop, so the
        // other constraints are still activated.
        for (EntityDTO entityConstraint : entityConstraintList) {
            enableEntityConstraint(entityConstraint);
        }
    }

    /**
     * Делает индекс неактивным
     *
     * @param entityConstraintDTO - объект сущности ekey:ipentityconstraint
     */
    public static void disableEntityConstraint(EntityDTO entityConstraintDTO) {
        // This acts only on ENTITYCONSTRAINT records, and a record that is already inactive is
        // left unchanged. Update errors are logged and added as context messages instead of being
        // thrown.
        if (!CommonUtils.isEmpty(entityConstraintDTO)
                && CommonUtils.isSame(EntityNameConstants.ENTITYCONSTRAINT, entityConstraintDTO.getEntityTypeId())) {
            try {
                if (entityConstraintDTO.isActive()) {
                    entityConstraintDTO.set(FieldNameConstants.IS_ACTIVE, false);
                    entityConstraintDTO.doUpdate();
                }
            } catch (Exception e) {
                String message = "Ошибка при деактивации индекса "
                        + entityConstraintDTO.getAsString(FieldNameConstants.DISPLAY_NAME) + ":"
                        + ExceptionUtils.getCauseMessage(e);
                log.error(message, e);
                ContextUtils.addMessage(message, MessageType.ERROR);
            }
        }
    }

    /**
     * Делает индекс активным
     *
     * @param entityConstraintDTO - объект сущности ekey:ipentityconstraint
     */
    public static void enableEntityConstraint(EntityDTO entityConstraintDTO) {
        // This acts only on ENTITYCONSTRAINT records, and a record that is already active is left
        // unchanged. Update errors are logged and added as context messages instead of being
        // thrown.
        if (!CommonUtils.isEmpty(entityConstraintDTO)
                && CommonUtils.isSame(EntityNameConstants.ENTITYCONSTRAINT, entityConstraintDTO.getEntityTypeId())) {
            try {
                if (!entityConstraintDTO.isActive()) {
                    entityConstraintDTO.set(FieldNameConstants.IS_ACTIVE, true);
                    entityConstraintDTO.doUpdate();
                }
            } catch (Exception e) {
                String message = "Ошибка при активации индекса "
                        + entityConstraintDTO.getAsString(FieldNameConstants.DISPLAY_NAME) + ":"
                        + ExceptionUtils.getCauseMessage(e);
                log.error(message, e);
                ContextUtils.addMessage(message, MessageType.ERROR);
            }
        }
    }

    /**
     * Возвращает список полей для поиска записей при сверке.
     * Если ограничение для сверки не найдено, а у сущности есть поле
     * "shortName", возвращается оно, иначе пустой список.
     *
     * @param entityTypeId Идентификатор описания типа сущности
     * @return список полей для поиска записей при сверке
     */
    public static List<String> getReconciliationFields(Integer entityTypeId) {
        EntityConstraintDescription entityConstraintDescription = CacheManager.getInstance()
                .getEntityConstraintDescription(entityTypeId);
        EntityConstraint reconciliationConstraint = entityConstraintDescription.getReconciliationConstraint();
        // A reconciliation constraint takes priority. Without one the method falls back to
        // shortName, and then to an empty, modifiable list.
        if (reconciliationConstraint != null) {
            return reconciliationConstraint.getFieldNames();
        }
        EntityDescription eDescription = CacheManager.getInstance()
                .getEntityDescription(entityTypeId);
        if (eDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            return Collections.singletonList(FieldNameConstants.SHORT_NAME);
        }
        return new ArrayList<>();
    }

    /**
     * Возвращает список полей для поиска записей при сверке.
     * Если ограничение для сверки не найдено, а у сущности есть поле
     * "shortName", возвращается оно, иначе пустой список.
     *
     * @param tableName кодовое имя таблицы
     * @return список полей для поиска записей при сверке
     */
    public static List<String> getReconciliationFields(String tableName) {
        return getReconciliationFields(CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName));
    }

    /**
     * Возвращает список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     *
     * @param entityTypeId - Идентификатор описания сущности
     * @return - список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     */
    public static List<String> getSingleUniqueFields(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance()
                .getEntityDescription(entityTypeId);
        return getSingleUniqueFields(eDescription);
    }

    /**
     * Возвращает список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     *
     * @param tableName Кодовое имя таблицы
     * @return - список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     */
    public static List<String> getSingleUniqueFields(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance()
                .getEntityDescription(tableName);
        return getSingleUniqueFields(eDescription);

    }

    /**
     * Возвращает список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     *
     * @param eDescription - описание сущности
     * @return - список полей, по которым должно быть возможно сделать однозначную идентификацию записи
     */
    public static List<String> getSingleUniqueFields(EntityDescription eDescription) {
        List<String> resList = getBaseSingleUniqueFields(eDescription);

        // These system tables add one more identifying field on top of the key field and the
        // single-unique fields. The table-name comparison ignores case.
        if ("ENTITYTYPE".equalsIgnoreCase(eDescription.getTableName())) {
            resList.add("tableName");
        } else if ("Display".equalsIgnoreCase(eDescription.getTableName())) {
            resList.add("viewName");
        } else if ("DashboardType".equalsIgnoreCase(eDescription.getTableName())) {
            resList.add("dashboardname");
        }

        return resList;
    }

    /**
     * Возвращает список полей, по которым должно быть возможно сделать однозначную идентификацию записи (в рамках одного entityTypeId)
     *
     * @param eDescription - описание сущности
     * @return - список полей, по которым должно быть возможно сделать однозначную идентификацию записи (в рамках одного entityTypeId)
     */
    public static List<String> getBaseSingleUniqueFields(EntityDescription eDescription) {

        // This selects active UNIQUE constraints of the type that have exactly one active entry,
        // that is, single-field unique constraints. Composite unique constraints never contribute
        // fields here.
        String ecIdSql = "select ece.entityconstraint_id" + " from system.ipentityconstraintentry ece"
                + " join system.ipentityconstraint ec on ec.entityconstraint_id = ece.entityconstraint_id" +
                " where lower(ec.constraint_type)=lower('" + ConstraintType.UNIQUE.getName() + "')"
                + " and ec.entitytype_id=:entitytypeid" + " and ec.is_active=1" + " and ece.is_active=1"
                + " group by ece.entityconstraint_id" + " having count(1)=1";

        List<Integer> ecIds = QueryUtils.selectSql(ecIdSql)
                .bind("entitytypeid", eDescription.getEntityTypeId()).getIntegerList();

        List<String> resList = new ArrayList<>();
        // The key field, when the description has one, always comes first. The single-unique
        // fields follow in the order the query returns them.
        if (eDescription.getKeyFieldName() != null) {
            resList.add(CommonUtils.toSystemCase(eDescription.getKeyFieldName()));
        }

        List<String> fList = QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
                .where(SQLUtils.in("entityconstraint_id", ecIds, Integer.class)).getStringList();
        fList.forEach(fName -> resList.add(CommonUtils.toSystemCase(fName)));

        return resList;
    }

    /**
     * Возвращает условие для запроса на выбор записей, по которым должно быть возможно сделать однозначную идентификацию записи
     *
     * @param tableName Кодовое имя таблицы
     * @return Условие для запроса на выбор записей, по которым должно быть возможно сделать однозначную идентификацию записи
     */
    public static String getSingleUniqueFieldsQuery(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance()
                .getEntityDescription(tableName);
        return getSingleUniqueFieldsQuery(eDescription);
    }

    /**
     * Возвращает условие для запроса на выбор записей, по которым должно быть возможно сделать однозначную идентификацию записи
     *
     * @param eDescription Описание сущности
     * @return Условие для запроса на выбор записей, по которым должно быть возможно сделать однозначную идентификацию записи
     */
    public static String getSingleUniqueFieldsQuery(EntityDescription eDescription) {
        List<String> uFields = getSingleUniqueFields(eDescription);

        // The condition selects field records of this entity type whose name is among the
        // identifying fields.
        return "entityTypeId=" + eDescription.getEntityTypeId() + " and "
                + SQLUtils.in("fieldName", uFields, String.class);
    }
    
    public static boolean isIndexExists(EntityConstraint entityConstraint) {
        // try-with-resources closes the system session on every path, including when the query
        // throws.
        try (Session session = HibernateUtil.getSystemSession()) {
            Workspace workspace = CacheManager.getInstance().getWorkspace(entityConstraint.getWorkspaceId());
            // This looks up an index in the PostgreSQL catalog (relkind 'i') by name, within the
            // schema named after the workspace short name.
            String sql = "SELECT COUNT(*) > 0\n" +
                    "FROM pg_class c\n" +
                    "JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
                    "WHERE c.relkind = 'i'\n" +
                    "AND c.relname = :indexName\n" +
                    "AND n.nspname = :schema\n";
            NativeQuery<Boolean> query = session.createNativeQuery(sql);
            query.setParameter("indexName", entityConstraint.getIndexName());
            query.setParameter("schema", CommonUtils.toSystemCase(workspace.getShortName()));
            Boolean result = query.getSingleResult();
            // A null result is treated as "index not found".
            return result != null && result;
        }
    }

}
