/*
 * Static validation helpers for server entities: most check a value or an entity and signal
 * failure by throwing ValidationException, while a few return a Boolean or add a context message
 * instead. Entity-aware checks first fetch EntityDescription metadata from the CacheManager
 * singleton. They then either inspect an EntityDTO in memory or run a query and fail when rows
 * come back. Queries are either SQL text run through DBFactory's composite DAO or QueryUtils'
 * fluent select with named bindings. Empty-field messages go through LocalizationService, while
 * other messages are fixed text. The class holds no state beyond constant regex strings, so its
 * methods have no required call order.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;

public class ValidationUtils {
    private static final String EMAIL_ADDRESS_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * One or more ASCII letters or digits with nothing else; "ab12" passes, while "ab-12" and the
     * empty string fail.
     */
    private static final String CONFIRMATION_CODE_REGEX = "[a-zA-Z0-9]+";
    /**
     * Must begin with a letter or underscore, then letters, digits or underscores; "_tmp1" passes
     * and "1tmp" fails.
     */
    private static final String SQL_RELATION_NAME_REGEX = "[a-zA-Z_]+[a-zA-Z0-9_]*";

    /**
     * Private constructor: the class is only a holder for static methods.
     */
    private ValidationUtils(){}

    public static void validateNotNull(Object value, String exceptionMessage){
        if(value == null) throw new ValidationException(exceptionMessage);
    }

    /**
     * Unlike validateNotNull, emptiness is decided by CommonUtils.isEmpty rather than by a plain
     * null test.
     */
    public static void validateNotEmpty(Object value, String exceptionMessage){
        if(CommonUtils.isEmpty(value)) throw new ValidationException(exceptionMessage);
    }

    /**
     * Collects every empty field before failing, so one exception reports all missing fields at
     * once, one message per line.
     */
    public static void validateNotEmptyFields(EntityDTO entityDTO, List<String> fieldNames) {
        List<String> emptyFieldNames = fieldNames.stream().filter(entityDTO::isFieldEmpty).collect(Collectors.toList());
        // Nothing empty means no cache lookup and no exception.
        if(CommonUtils.isEmpty(emptyFieldNames)) return;
        // A null entity type id leaves the description null, and each message then falls back to
        // the raw field name.
        EntityDescription entityDescription = Optional.ofNullable(entityDTO.getEntityTypeId())
                .map(CacheManager.getInstance()::getEntityDescription)
                .orElse(null);
        List<String> messages = emptyFieldNames.stream()
                .map(fieldName -> getEmptyFieldExceptionMessageText(entityDescription, fieldName))
                .collect(Collectors.toList());
        throw new ValidationException(CommonUtils.join(messages, "\n"));
    }

    /**
     * Same test as validateNotEmpty but throws IllegalArgumentException, so handlers that catch
     * only ValidationException will not see it.
     */
    public static void throwIllegalArgumentExceptionIfEmpty(Object value, String exceptionMessage){
        if(CommonUtils.isEmpty(value)) throw new IllegalArgumentException(exceptionMessage);
    }

    /**
     * Only Boolean.TRUE passes; both FALSE and null throw.
     */
    public static void validateTrue(Boolean val, String exceptionMessage){
        if(!Boolean.TRUE.equals(val)) throw new ValidationException(exceptionMessage);
    }

    /**
     * Null yields false instead of throwing; the pattern is compiled again on every call.
     */
    public static Boolean validateEmailAddress(String emailAddress){
        if(emailAddress == null) {
            return false;
        }
        Pattern emailPattern = Pattern.compile(EMAIL_ADDRESS_REGEX);
        Matcher matcher = emailPattern.matcher(emailAddress);
        // matches() requires the whole string to fit the pattern, not just a substring.
        return matcher.matches();
    }

    /**
     * String.matches anchors the pattern to the entire code.
     */
    public static Boolean validateConfirmationCode(String code) {
        return code.matches(CONFIRMATION_CODE_REGEX);
    }

    /**
     * Returns false only for an empty entity; otherwise it either throws on the first required
     * physical field whose value is empty or returns true.
     */
    public static Boolean validateEntityRequiredFields(EntityDTO entity){
        if(CommonUtils.isEmpty(entity)) return false;
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entity.getEntityTypeId());
        // Only physical fields are checked, and iteration stops at the first missing one.
        for(EntityField eField : eDescription.getPhysicalFieldList().values()){
            if(eField.isRequired()){
                if(CommonUtils.isEmpty(entity.get(eField.getFieldName()))){
                    throw new ValidationException("Поле '"+eField.getDisplayName()+"' является обязательным для заполнения.");
                }
            }
        }
        return true;
    }

    /**
     * Finds fields of the given entity type whose field format lives in a workspace other than the
     * type's own and the system workspace, and throws listing them all.
     */
    public static void validateWorkspaceEntityType(Integer entityTypeId){
        EntityDescription eTypeDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
        EntityDescription eFieldDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYFIELD);
        EntityDescription fFormatDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.FIELDFORMAT);
        StringBuilder sb = new StringBuilder("select ef.field_name as fieldname, et.table_name as tablename, ff.workspace_id as workspaceid , ff.display_name as formatname ");
        sb.append("from ").append(fFormatDesc.getSqlFullTableName(0)).append(" ff");
        sb.append(" join ").append(eFieldDesc.getSqlFullTableName(0)).append(" ef").append(" on ef.field_format_id = ff.field_format_id");
        sb.append(" join ").append(eTypeDesc.getSqlFullTableName(0)).append(" et").append(" on ef.entitytype_id = et.entitytype_id");
        // The not(...) keeps only foreign, non-system formats: for a type in workspace 5, a format
        // from workspace 7 yields a row, but one from workspace 5 or the system workspace does
        // not.
        sb.append(" where et.entitytype_id=").append(entityTypeId).append(" and not (ff.workspace_id = et.workspace_id or ff.workspace_id = ").append(Constants.SYSTEM_WORKSPACE_ID).append(")");
        // The query has no named parameters because the id is appended into the text; it runs in
        // the system workspace context.
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(Constants.SYSTEM_WORKSPACE_ID, sb.toString(), new HashMap<>());
        List<Map<String, Object>> rawResultList = DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);

        if(CommonUtils.isEmpty(rawResultList)) return;
        List<String> errorList = new ArrayList<>();
        // Each offending row becomes one line of the combined exception message.
        for(Map<String, Object> wrongField : rawResultList){
            errorList.add("Поле '"+wrongField.get("fieldname")+"' таблицы '"+wrongField.get("tablename")+"' ссылается на формат поля '"+wrongField.get("formatname")+"' из скрытого рабочего пространства " + wrongField.get("workspaceid"));
        }
        throw new ValidationException(StringUtils.join(errorList, "\n"));
    }

    /**
     * Reports lookup fields of the module's tables that point at tables outside the module, as a
     * warning rather than an error.
     */
    public static void validateModuleConsistency(Integer moduleId){
        EntityDTO module = QueryUtils.getRecordById(EntityNameConstants.MODULE, moduleId);
        List<Integer> entityTypeIds = module.getIntegerArray("ENTITYTYPES");
        EntityDescription eTypeDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
        EntityDescription eFieldDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYFIELD);
        EntityDescription fFormatDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.FIELDFORMAT);
        StringBuilder sb = new StringBuilder("select ");
        sb.append("distinct(et.entitytype_id)");
        sb.append(" from ").append(eFieldDesc.getSqlFullTableName(0)).append(" ef");
        sb.append(" join ").append(fFormatDesc.getSqlFullTableName(0)).append(" ff on ef.field_format_id  = ff.field_format_id");
        // A lookup target is matched by comparing table names case-insensitively, within the same
        // workspace as the field format.
        sb.append(" join ").append(eTypeDesc.getSqlFullTableName(0)).append(" et on et.workspace_id=ff.workspace_id and upper(et.table_name) = upper(ff.lookup_entity)");
        sb.append(" where ");
        // Targets in the system workspace are excluded, so references to system tables are never
        // reported.
        sb.append("ff.lookup_entity is not null ").append(" and et.workspace_id<>").append(Constants.SYSTEM_WORKSPACE_ID).append(" and ");
        // The source field belongs to a module table while the target table is not one of them.
        sb.append(SQLUtils.in("ef.entitytype_id", entityTypeIds, Integer.class)).append(" and not ").append(SQLUtils.in("et.entitytype_id", entityTypeIds, Integer.class));
        String sqlQuery = sb.toString();
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(Constants.SYSTEM_WORKSPACE_ID, sqlQuery, new HashMap<>());
        // The raw cast treats the DAO's untyped result as the list of distinct target entity type
        // ids.
        List<Integer> notIncludedEntityTypeIds = (List) DBFactory.getInstance().getCompositeTableDAO().getListBySQLQuery(queryDefinition);
        if(CommonUtils.isEmpty(notIncludedEntityTypeIds)) return;
        String message = "Модуль '" + module.getAsString("displayName") + "' не является целостным: таблицы, перечисленные в модуле, ссылаются на таблицы вне модуля: " + notIncludedEntityTypeIds;
        // Only a warning message is added, so the caller's operation is not interrupted.
        ContextUtils.addMessage(message, MessageType.WARNING);
    }

    public static void validateWorkspacePrefix(String settingsName, Integer workspaceId){
        // The whole check is skipped while the __isUnloadImporting context variable is true.
        if(ContextUtils.getBooleanEnvVar("__isUnloadImporting", false)) return;
        String sysCaseName = CommonUtils.toSystemCase(settingsName);
        // Rules are tested in order on the system-cased name, and the first violation throws. The
        // system workspace requires the system prefix and other workspaces forbid it. The template
        // workspace requires the template prefix and others forbid it.
        if(Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId) && !sysCaseName.startsWith(EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX))
            throw new ValidationException(String.format("System object name should starts with '%s' prefix", EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX));
        if(!Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId) && sysCaseName.startsWith(EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX))
            throw new ValidationException(String.format("Object name should not starts with '%s' prefix", EntityTypeUtils.SYSTEM_TABLE_NAME_PREFIX));
        if(Constants.TEMPLATE_WORKSPACE_ID.equals(workspaceId) && !sysCaseName.startsWith(EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX))
            throw new ValidationException(String.format("Common object name should starts with '%s' prefix", EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX));
        if(!Constants.TEMPLATE_WORKSPACE_ID.equals(workspaceId) && sysCaseName.startsWith(EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX))
            throw new ValidationException(String.format("Object name should not starts with '%s' prefix", EntityTypeUtils.TEMPLATE_TABLE_NAME_PREFIX));
    }

    /**
     * Identical types are compatible, and so are any two types whose data-type strings both
     * contain DATE's data-type string. STRING and TEXT are interchangeable: containsAll on
     * (STRING, TEXT) is true, but a pair with any third type is false.
     */
    public static Boolean isCompatibleDataTypes(SystemDataType sdt1, SystemDataType sdt2){
        if(sdt1 == null || sdt2 == null) return false;
        if(sdt1 == sdt2) return true;
        if(sdt1.getDataType().contains(SystemDataType.DATE.getDataType()) && sdt2.getDataType().contains(SystemDataType.DATE.getDataType())){
            return true;
        }
        return Arrays.asList(SystemDataType.STRING, SystemDataType.TEXT).containsAll(Arrays.asList(sdt1, sdt2));
    }

    /**
     * Single-field form of validateNotEmptyFields, with the same localized message.
     */
    public static void checkFieldNotEmptyOrThrowException(EntityDTO entityDTO, String fieldName) {
        validateNotEmptyFields(entityDTO, Collections.singletonList(fieldName));
    }

    /**
     * Defaults to ERROR, so an empty field always throws here.
     */
    public static void checkFieldEmpty(EntityDTO entityDTO, EntityDescription eDescription, String fieldName){
        checkFieldEmpty(entityDTO, eDescription, fieldName, MessageType.ERROR);
    }

    public static void checkFieldEmpty(EntityDTO entityDTO, EntityDescription eDescription, String fieldName, MessageType mType){
        // A field the description does not know is silently ignored.
        if(eDescription.hasField(fieldName) && entityDTO.isFieldEmpty(fieldName)){
            String localizedMessage = getEmptyFieldExceptionMessageText(eDescription, fieldName);
            // The message is always added to the context; only ERROR also throws, so WARNING or
            // other types let the caller continue.
            ContextUtils.addMessage(localizedMessage, mType);
            if(mType == MessageType.ERROR) throw new ValidationException(localizedMessage);
        }
    }

    public static String getEmptyFieldExceptionMessageText(EntityDescription entityDescription, String fieldName) {
        // Uses the localized field name when the description and field are both found, otherwise
        // the raw fieldName.
        String localizedFieldName = Optional.ofNullable(entityDescription)
                .map(ed -> ed.getEntityField(fieldName))
                .map(ef -> LocalizationService.getInstance().getLocalizedName(ef))
                .orElse(fieldName);
        return LocalizationService.getInstance().getLocalizedSystemMessage("ValidationUtils.checkFieldEmpty", localizedFieldName);
    }

    /**
     * Counts rows whose field equals the value, excluding the row whose key is skipId so that an
     * updated record is not counted as its own duplicate.
     */
    public static void checkUniqueFieldValue(String tableName, String fieldName, Object fieldValue, Integer skipId){
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // An unknown field name throws here, before any query runs.
        EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
        Map<String, Object> bindings = new HashMap<>();
        String checkQuery = entityField.getFieldName() + "=:check_value";
        bindings.put("check_value", fieldValue);
        if(skipId != null){
            checkQuery += " and " + entityDescription.getKeyFieldName() + "<>:key_value";
            bindings.put("key_value", skipId);
        }
        Integer count = QueryUtils.select().from(entityDescription).where(checkQuery).bind(bindings).getCount();
        // Any matching row fails, and the message includes the duplicate count.
        if(count > 0){
            throw new ValidationException("Значение '" + fieldValue + "' поля '"+ entityField.getDisplayName() + "' должно быть уникальным для таблицы '" +
                    entityDescription.getDisplayName() + "'. Найдено дублей: " + count);
        }
    }

    /**
     * Checks that the combination of values is unique: every field is ANDed into one condition,
     * and an optional key is excluded.
     */
    public static void checkUniqueFieldsValues(String tableName, Map<String, Object> fieldValues, Object skipId) {
        LocalizationService localizationService = LocalizationService.getInstance();
        List<String> whereParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        Map<String, Object> captionValues = new LinkedHashMap<>();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        for(Map.Entry<String, Object> fieldValue: fieldValues.entrySet()) {
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldValue.getKey());
            Object value = fieldValue.getValue();
            // A null value becomes an "is null" test, since an equality against a null binding
            // would never match in SQL.
            if(value == null){
                whereParts.add(entityField.getFieldName() + " is null");
            } else {
                // For TEXT or STRING fields the bound value is passed through lower() before
                // comparison.
                if(Arrays.asList(SystemDataType.TEXT, SystemDataType.STRING).contains(entityField.getSystemDataType())) {
                    whereParts.add(entityField.getFieldName() + "=lower(:_" + entityField.getFieldName() + ")");
                } else {
                    whereParts.add(entityField.getFieldName() + "=:_" + entityField.getFieldName());
                }
                // Binding names are the field name prefixed with an underscore, and the value is
                // wrapped with its field's data type.
                bindings.put("_" + entityField.getFieldName(), new TypedValue(entityField.getSystemDataType(), value));
            }
            // LinkedHashMap keeps the input order of the quoted localized names and values for the
            // error message.
            captionValues.put( "'" + localizationService.getLocalizedName(entityField) + "'", value);
        }
        if(skipId != null){
            EntityField keyField = entityDescription.getKeyEntityField();
            whereParts.add(keyField.getFieldName() + "<>:_" + keyField.getFieldName());
            // skipId arrives as Object and is converted to the key field's data type before
            // binding.
            bindings.put("_" + keyField.getFieldName(), CastUtils.toType(skipId, keyField.getSystemDataType()));
        }
        // For example {code:"A", parent:null} with skipId 5, where code is a STRING field, gives
        // "code=lower(:_code) AND parent is null AND key<>:_key".
        Integer count = QueryUtils.select().from(entityDescription).where(CommonUtils.join(whereParts, " AND ")).bind(bindings).getCount();
        if(count > 0){
            throw new ValidationException("Комбинация значений полей ["+ CommonUtils.join(captionValues.entrySet(), " + ")+ "] должна быть уникальной для таблицы '" +
                    entityDescription.getDisplayName() + "'. Найдено дублей: " + count);
        }
    }

    public static void validateSqlRelationSimpleName(String sqlRelationName) {
        Pattern p = Pattern.compile(SQL_RELATION_NAME_REGEX);
        Matcher m = p.matcher(sqlRelationName);
        // The whole identifier must match; partial matches are rejected.
        if(!m.matches()) throw new ValidationException("SQL идентификатор '"+ sqlRelationName + "' не прошел проверку.");
    }

    public static void validateSystemName(String systemName){
        // Stricter than the SQL name pattern: the first character must be a letter, not an
        // underscore.
        Pattern p = Pattern.compile("[a-zA-Z]+[a-zA-Z0-9\\_]*");
        Matcher m = p.matcher(systemName);
        if(!m.matches())
            throw new ValidationException("Внутреннее имя '" + systemName + "' не прошло проверку. Внутреннее имя должно начинаться с буквы и может содержать только латинские буквы, цифры и знак подчеркивания.");
        // The reserved-word check uses the system-cased name, which is also the form shown in its
        // error message.
        systemName = CommonUtils.toSystemCase(systemName);
        if(QueryBuilderHelper.isReservedWord(systemName))
            throw new ValidationException("Внутреннее имя '" + systemName + "' совпадает с зарезервированным словом. Пожалуйста, выберите другое имя.");
    }

    /**
     * Returns the attachment when another icon's attachment already has the same display name, and
     * null when its name is unique. Throws ServerException when no attachment with that id exists.
     */
    public static EntityDTO checkIsUniqueIconFileName(Integer attachmentId){
        List<Integer> integerList = QueryUtils.select("icon_file").from("icons").getIntegerList();
        // The requested attachment is fetched in the same query as the icon attachments.
        integerList.add(attachmentId);

        List<EntityDTO> recordListByIds = QueryUtils.getRecordListByIds("attachment", integerList);

        Set<String> displays = new HashSet<>();
        EntityDTO attachment = null;

        for (EntityDTO recordListById : recordListByIds) {
            // The record with the given id is set aside, even if an icon already uses it. Every
            // other record contributes its display name to the comparison set.
            if(recordListById.getKeyValue().equals(attachmentId)){
                attachment = recordListById;
            } else {
                displays.add(recordListById.getAsString(FieldNameConstants.DISPLAY_NAME));
            }
        }

        if(Objects.nonNull(attachment)) {
            return displays.contains(attachment.getAsString(FieldNameConstants.DISPLAY_NAME)) ? attachment : null;
        } else {
            throw new ServerException("Проблема с загрузкой приложения "+attachmentId+", выберите другой файл.");
        }
    }

    /**
     * Returns the key values of rows in the table that satisfy the given where clause.
     */
    public static List<Integer> getReferencedIds(String refTableName, String refQuery){
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(refTableName);
        return QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).where(refQuery).getIntegerList();
    }

    /**
     * Same lookup, but with a single field equality whose value is bound as a parameter.
     */
    public static List<Integer> getReferencedIds(String refTableName, String refFieldName, Object refValue){
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(refTableName);
        return QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).where(refFieldName + "=:_ref_val").bind("_ref_val", refValue).getIntegerList();
    }
}
