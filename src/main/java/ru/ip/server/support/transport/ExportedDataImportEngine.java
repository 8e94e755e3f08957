/*
 * Turns imported rows of field values into EntityDTO records and resolves lookup and attachment
 * references to stored values. rowToEntityDTO passes each non-empty, non-audit field to
 * setEntityFieldValue, then fixes the workspace and remaps the short name. Lookup formats go to
 * getLookupValue, which reads the shared LookupValuesCache and otherwise queries the linked table
 * by its reconciliation key, caching hits. Subclasses run the import, read the merge type and bump
 * the package-visible counters, and every log message goes to both the server log and an in-memory
 * list.
 */
package ru.ip.server.support.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedServerException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.export.ImportLog;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/** Базовый класс движков импорта данных в общем виде. */
class ExportedDataImportEngine {

    private static final Log log = Log.getLogger(ExportedDataImportEngine.class);
    /**
     * Audit fields whose incoming values are never copied; they are kept in system case so
     * isIgnoredField compares like with like.
     */
    private static final List<String> IGNORE_FIELD_NAMES = Stream.of(
            FieldNameConstants.CREATED_BY_ID,
            FieldNameConstants.UPDATED_BY_ID,
            FieldNameConstants.CREATED_TIME,
            FieldNameConstants.UPDATED_TIME
    ).map(CommonUtils::toSystemCase).collect(Collectors.toList());

    /**
     * Part of every lookup cache key, so cached lookups from different workspaces don't collide;
     * row workspace ids come from ContextUtils instead.
     */
    final Integer workspaceId; // Рабочее пространство, в которое будет идти импорт данных.

    /**
     * When true, a linked record that can't be found resolves to null instead of failing the
     * field.
     */
    private boolean ignoreBrokenLinks = false; // Разрешить игнорировать битые ссылки?
    /**
     * Defaults to OVERWRITE; subclasses pass it to the merge of an existing record with the
     * incoming one.
     */
    private MergeType mergeType = MergeType.OVERWRITE;

    // Общая статистика по операциям, проведённым над данными в результате импорта.
    int totalCreatedCnt = 0;
    int totalUpdatedCnt = 0;
    int totalDeletedCnt = 0;
    int totalIgnoredCnt = 0;

    boolean hasErrors = false;

    /**
     * Kept in memory next to the server log; getImportLog renders it as text, while getMessageList
     * hands out this same list.
     */
    private final MessageList importLog = new MessageList();

    public ExportedDataImportEngine(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public boolean isIgnoreBrokenLinks() {
        return ignoreBrokenLinks;
    }

    public void setIgnoreBrokenLinks(boolean ignoreBrokenLinks) {
        this.ignoreBrokenLinks = ignoreBrokenLinks;
    }

    public int getTotalCreatedCnt() {
        return totalCreatedCnt;
    }

    public int getTotalUpdatedCnt() {
        return totalUpdatedCnt;
    }

    public int getTotalDeletedCnt() {
        return totalDeletedCnt;
    }

    public int getTotalIgnoredCnt() {
        return totalIgnoredCnt;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    void addToLog(String logMessage) {
        addToLog(logMessage, MessageType.INFO);
    }

    /**
     * Добавление сообщения в лог импорта.
     *
     * @param logMessage текст сообщения.
     * @param messageType тип сообщения.
     */
    void addToLog(String logMessage, MessageType messageType) {
        log.info(logMessage);
        // Each entry is prefixed with the current time in square brackets; the server log gets the
        // bare text.
        importLog.addMessage("[" + DateTime.now() + "] " + logMessage, messageType);
    }

    public String getImportLog() {
        return importLog.getMessagesAsString();
    }

    public MessageList getMessageList() {
        return importLog;
    }

    /**
     * Строит запрос поиска записи в таблице при импорте по ключу согласования.
     *
     * @param reconciliationQueryService сервис, который формирует запрос.
     * @param entity запись, которую нужно импортировать.
     * @return готовый запрос.
     */
    public static QueryWherePart getReconciliationQuery(
            ReconciliationQueryService reconciliationQueryService, EntityDTO entity) {
        String tableName = entity.getTableName();
        // Field and constraint-entry rows are matched by parent id plus field name, or by short
        // name alone, instead of the generic key; table names compare ignoring case.
        if ("ENTITYFIELD".equalsIgnoreCase(tableName)) {
            Map<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("_et_id", entity.getAsInteger("entityTypeId"));
            bindingMap.put("_f_name", entity.getAsString("fieldName"));
            bindingMap.put("_s_name", entity.getAsString("shortName"));
            return new QueryWherePart(
                    "(entityTypeId=:_et_id and fieldName=:_f_name) or shortName=:_s_name",
                    bindingMap);
        }
        if ("ENTITYCONSTRAINTENTRY".equalsIgnoreCase(tableName)) {
            Map<String, Object> bindingMap = new HashMap<>();
            bindingMap.put("_ec_id", entity.getAsInteger("entityConstraintId"));
            bindingMap.put("_f_name", entity.getAsString("fieldName"));
            bindingMap.put("_s_name", entity.getAsString("shortName"));
            return new QueryWherePart(
                    "(entityConstraintId=:_ec_id and fieldName=:_f_name) or shortName=:_s_name",
                    bindingMap);
        }

        // Other tables are matched by the reconciliation service using the entity's field list.
        return reconciliationQueryService.getReconciliationQueryPart(entity.getFieldList());
    }

    /**
     * Преобразует строку импортируемых данных в запись. Возвращает null, если поля не заполнены.
     */
    EntityDTO rowToEntityDTO(EntityDescription entityDescription, Map<String, Object> fieldValues) {
        // A row with no fields yields null, which callers treat as an empty message.
        if (CommonUtils.isEmpty(fieldValues)) {
            return null;
        }
        EntityDTO entity = new EntityDTO(entityDescription, Collections.emptyMap(), false);
        fieldValues.forEach((fieldName, fieldValue) -> {
            EntityField eField = entityDescription.getEntityField(fieldName);

            // маркер пустого значения
            if ("$>$>$".equals(fieldValue)) {
                // The marker stands for an explicit empty value; as null it is neither set nor
                // taken as a workspace value.
                fieldValue = null;
            }

            // Empty values and audit fields are skipped, so those fields stay unset in the record.
            if (!CommonUtils.isEmpty(fieldValue) && !isIgnoredField(fieldName)) {
                setEntityFieldValue(entity, eField, fieldValue);
            }

            // A non-null workspace value in the row overwrites what the generic set stored. The
            // system workspace name maps to the system id, and any other value maps to
            // ContextUtils.getWorkspaceId(), even when the value names a different workspace.
            if (FieldNameConstants.WORKSPACE_ID.equalsIgnoreCase(fieldName)
                    && fieldValue != null) {
                if (Constants.SYSTEM_WORKSPACE_NAME.equalsIgnoreCase(fieldValue.toString())) {
                    entity.set(FieldNameConstants.WORKSPACE_ID,
                            Constants.SYSTEM_WORKSPACE_ID);
                } else {
                    entity.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
                }
            }
        });

        // Rows whose workspace stayed empty get the context workspace, but only for tables that
        // have that field.
        if (entityDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
            entity.setIfEmpty(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        }

        // The short name goes through ImportLog.getDestShortName with the entity type id and the
        // record's workspace, and it is replaced only when a non-empty, different name comes back.
        String srcShortName = entity.getAsString(FieldNameConstants.SHORT_NAME);
        if (!CommonUtils.isEmpty(srcShortName)) {
            String newShortName = ImportLog.getDestShortName(entityDescription.getEntityTypeId(),
                    srcShortName, entity.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            if (!CommonUtils.isEmpty(newShortName) && !CommonUtils.isSame(srcShortName,
                    newShortName)) {
                log.info("Entity: " + entity.getTag() + ": change shortName '" + srcShortName + "'"
                        + " -> '" + newShortName + "'");
                entity.set(FieldNameConstants.SHORT_NAME, newShortName);
            }
        }

        return entity;
    }

    /**
     * Установка значения поля, приходящее при импорте из источника.
     *
     * @param entityDTO запись, куда устанавливается значение поля.
     * @param eField поле, для которого устанавливается значение.
     * @param rawValue значение поля из источника импорта.
     */
    public void setEntityFieldValue(EntityDTO entityDTO, EntityField eField, Object rawValue) {
        // A null field is skipped without error, leaving the record unchanged.
        if (eField == null) {
            return;
        }

        // Linked and calculated fields are never written from input.
        if (eField.isLinkedField() || eField.isCalculatedField()) {
            return;
        }

        try {
            FieldFormat ff = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());

            // CastUtils.getStringArray splits the raw value into strings, and each item goes
            // through getLookupValue. A lookup array thus becomes a list of resolved values, while
            // any other array stays a list of strings.
            if (eField.isArray()) {
                List<String> rawItems = CastUtils.getStringArray(rawValue);
                List valueList = new ArrayList<>();
                for (String rawItem : rawItems) {
                    valueList.add(getLookupValue(ff, rawItem));
                }
                entityDTO.set(eField, valueList);
            } else if (ff.getSystemDataType() == SystemDataType.INTEGER && (ff.isLookupEntity()
                    || ff.isAttachment())) {
                // Single integer lookups and attachments are resolved from the string form of the
                // raw value; other formats store the raw value unchanged.
                entityDTO.set(eField, getLookupValue(ff, CastUtils.getStringValue(rawValue)));
            } else {
                entityDTO.set(eField, rawValue);
            }
        } catch (Exception e) {
            // Any failure, a missing linked record included, is logged and rethrown as
            // ServerException naming field, table and file value.
            String eMsg = "Ошибка при вычислении хранимого значения поля '"
                    + eField.getFieldName() + "' таблицы '"
                    + entityDTO.getTableName() + "' (значение в файле '" + rawValue + "'): "
                    + ExceptionUtils.getCauseMessage(e);
            log.error(eMsg);
            throw new ServerException(eMsg);
        }
    }

    /**
     * Вычисление значения LookupField записи, найденной по ключу в связанной таблице, с кэшированием.
     *
     * @param ff сведения о поле.
     * @param rawValue значение, пришедшее из источника импорта.
     */
    private Object getLookupValue(FieldFormat ff, String rawValue) {
        // Only unique-field lookups and attachments are resolved; any other format returns the
        // string as it came.
        if ((ff.isLookupEntity() && ff.isUniqueLookupField()) || ff.isAttachment()) {
            // An empty cached value counts as a miss and is looked up again.
            Object cachedValue = getCachedLookupValue(ff.getLookupEntity(), rawValue);
            if (!CommonUtils.isEmpty(cachedValue)) {
                return cachedValue;
            }
            EntityDTO entity = getEntityByUniqueKeyTag(ff.getLookupEntity(), rawValue);
            if (!CommonUtils.isEmpty(entity)) {
                // The stored value is the linked record's lookup field, cached under the table,
                // workspace and raw-value key.
                Object lookupValue = entity.get(ff.getLookupField());
                cacheLookupValue(ff.getLookupEntity(), rawValue, lookupValue);
                return lookupValue;
            } else if (ignoreBrokenLinks) {
                return null;
            }
            throw new LocalizedServerException(
                    "UnloadImportEngine.recordNoFoundByReconciliationKey",
                    ff.getLookupEntity(), rawValue
            );
        } else {
            return rawValue;
        }
    }

    private Object getCachedLookupValue(String lookupTable, String rawValue) {
        return LookupValuesCache.getInstance().get(getCacheKey(lookupTable, rawValue));
    }

    private void cacheLookupValue(String lookupTable, String rawValue, Object value) {
        LookupValuesCache.getInstance().put(getCacheKey(lookupTable, rawValue), value);
    }

    private String getCacheKey(String lookupTable, String rawValue) {
        // Example: table Currency, workspace 5 and raw USD give Currency;5;USD in system case.
        return CommonUtils.toSystemCase(lookupTable + ";" + workspaceId + ";" + rawValue);
    }

    private static Boolean isIgnoredField(String fieldName) {
        fieldName = CommonUtils.toSystemCase(fieldName);
        return IGNORE_FIELD_NAMES.contains(fieldName);
    }

    private EntityDTO getEntityByUniqueKeyTag(String tableName, String tag) {
        QueryWherePart ukQuery = getQueryByUniqueConstraint(tableName, tag);
        EntityDTO entity = QueryUtils.select().from(tableName).where(ukQuery).getRecord();
        // A miss throws with table, query and tag unless broken links are allowed, in which case
        // null is returned.
        if (!CommonUtils.isEmpty(entity)) {
            return entity;
        } else if (ignoreBrokenLinks) {
            return null;
        }
        throw new LocalizedServerException(
                "UnloadImportEngine.recordNoFoundByReconciliationQuery",
                tableName, ukQuery, tag
        );
    }

    /**
     * Создание запроса поиска записи по ключу реконсиляции.
     *
     * @param tableName имя таблицы.
     * @param tag исходное значение тэга (значения полей ключа через разделитель)
     * @return запрос поиска записи по ключу реконсиляции.
     */
    private QueryWherePart getQueryByUniqueConstraint(String tableName, String tag) {
        // An empty tag has no key values to split, so it fails at once even when broken links are
        // allowed.
        if (CommonUtils.isEmpty(tag)) {
            throw new ServerException(
                    "Ключ реконсиляции для поиска связанной записи в таблице '" + tableName
                    + "' пуст.");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(
                tableName);
        ReconciliationQueryService reconciliationService = new ReconciliationQueryService(entityDescription);
        // A table without reconciliation fields offers no key to search by, so lookups into it
        // fail.
        if (CommonUtils.isEmpty(reconciliationService.getReconciliationFields())) {
            throw new ServerException(
                    "Не удалось вычислить запрос реконсиляции для таблицы " + tableName);
        }

        // The tag holds the key values joined by Constants.DISPLAY_SPLIT_CHAR and is split back in
        // order. String.split reads that separator as a regular expression.
        return reconciliationService.getReconciliationQueryPart(
                Arrays.asList(tag.split(Constants.DISPLAY_SPLIT_CHAR)));
    }

}
