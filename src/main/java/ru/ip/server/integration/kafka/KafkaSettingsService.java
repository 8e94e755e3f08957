package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.reconciliation.ReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

/**
 * Класс для получения данных по Kafka-настройкам
 */
public class KafkaSettingsService {

    /**
     * Format arguments in order: operation name, record tag, settings table name, workspace id,
     * cause message.
     */
    private static final String KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE = "Failed %s for record %s by kafkaSettings for tableName=%s (wsId=%s): %s";

    private static final Log log = Log.getLogger(KafkaSettingsService.class);

    /**
     * Получить список ид пользователей, которые подписаны на запись по настройке kafkaSettings
     */
    public List<Integer> getAllSubscribedUserIds(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        // Combines users derived from the settings with users forced onto the record through the
        // mandatory-sending table.
        List<Integer> userIds = new ArrayList<>();
        // A missing settings object or record gives an empty list instead of an error.
        if (entityDTO == null || kafkaSettings == null) {
            return userIds;
        }
        // Any failure is logged and does not reach the caller. Ids gathered before the failure are
        // still returned, so a failure in the first step also skips the mandatory users.
        try {
            userIds.addAll(getEntitySubscribedUserIds(kafkaSettings, entityDTO));
            userIds.addAll(getMandatorySubscribedUsersIds(kafkaSettings.getWorkspaceId(), entityDTO.getTableName(), entityDTO.getId()));
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE, "getAllSubscribedUserIds",
                entityDTO.getTag(), kafkaSettings.getTableName(), kafkaSettings.getWorkspaceId(), ExceptionUtils.getCauseMessage(e)), e);
        }
        // The two sources can name the same user, so duplicates and nulls are removed once here.
        return CommonUtils.removeNullsAndDuplicates(userIds);
    }

    /**
     * Получить список ид пользователей, которые подписаны на запись
     *
     * @param kafkaSettings настройки kafkaSettingsList
     * @param entityDTO     entityDTO, данные которой читаются и записываются в kafka
     * @return список ид пользователей, которые подписаны на запись
     */
    public List<Integer> getEntitySubscribedUserIds(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        // Linked-data settings only add records to another setting's message and have no consumers
        // of their own.
        if (kafkaSettings instanceof KafkaLinkedDataSettings) {
            return Collections.emptyList();
        }
        // Every setting that is not linked-data is handled as data settings from here on.
        KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;
        if (ConsumerType.USER.equals(kafkaDataSettings.getConsumerType())) {
            return Optional.ofNullable(kafkaDataSettings.getUserId()).map(Collections::singletonList).orElse(Collections.emptyList());
        } else if (ConsumerType.ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            // A null group name, or a name the cache maps to null, ends the chain with an empty
            // list.
            return Optional.ofNullable(kafkaDataSettings.getAccessGroupName())
                .map(id -> CacheManager.getInstance().getAccessGroup(id))
                .map(AccessGroup::getUserIds)
                .orElse(Collections.emptyList());
        } else {
            Set<Integer> userIds = new HashSet<>();
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
            // Here users come from the record's own fields. Each value is a row id in the table
            // the field references, and it is translated to a user id within the setting's
            // workspace.
            if (ConsumerType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
                kafkaDataSettings.getUserFieldNames().stream().map(entityDescription::getEntityField).filter(Objects::nonNull)
                    .forEach(entityField -> {
                        String refTableName = AccessCalculationUtils.getFieldNameReferenceTableName(entityField);
                        List<Integer> userOrUserIds = new ArrayList<>();
                        // Array fields add every element, and scalar fields add their single
                        // value.
                        if (entityField.isArray()) {
                            userOrUserIds = entityDTO.getIntegerArray(entityField.getFieldName());
                        } else {
                            userOrUserIds.add(entityDTO.getAsInteger(entityField.getFieldName()));
                        }
                        userIds.addAll(userOrUserIds.stream()
                            .map(uId -> UserUtils.getUserIdByUserTableId(kafkaDataSettings.getWorkspaceId(), refTableName, uId))
                            .collect(Collectors.toList()));
                    });
                // Values that resolve to null, and users found through several fields, are
                // dropped.
                return CommonUtils.removeNullsAndDuplicates(userIds);
            } else if (ConsumerType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
                // Values are held as Object because a group field may hold numeric ids or short
                // names. Casting to the field's type lets equal values collapse in the set.
                Set<Object> accessGroupIdsOrNames = new HashSet<>();
                kafkaDataSettings.getAccessGroupFieldNames().stream().map(entityDescription::getEntityField).filter(Objects::nonNull)
                    .forEach(entityField -> {
                        if (entityField.isArray()) {
                            accessGroupIdsOrNames.addAll(CastUtils.toTypedArray(CastUtils.getObjectCollection(entityDTO.get(entityField.getFieldName())),
                                entityField.getSystemDataType()));
                        } else {
                            accessGroupIdsOrNames.add(CastUtils.toType(entityDTO.get(entityField.getFieldName()), entityField.getSystemDataType()));
                        }
                    });
                accessGroupIdsOrNames.stream()
                    .filter(Objects::nonNull)
                    .map(idOrName -> CacheManager.getInstance().getAccessGroup(idOrName))
                    .filter(Objects::nonNull)
                    .forEach(ag -> userIds.addAll(ag.getUserIds()));
                return CommonUtils.removeNullsAndDuplicates(userIds);
            }
            // Any other consumer type has no subscribers.
            return Collections.emptyList();
        }
    }

    /**
     * Получить список данных, которые будут записаться в ту же очередь, что и entityDTO
     *
     * @param linkedDataSettings настройки получения данных, которые будут записаны одним сообщением с entityDTO
     * @param parentEntity       entityDTO, на которую подписаны настройки
     * @return список записей, которые могут быть записаны вместе с entityDTO
     */
    public List<EntityDTO> getLinkedData(KafkaLinkedDataSettings linkedDataSettings, EntityDTO parentEntity) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(linkedDataSettings.getWorkspaceId(), linkedDataSettings.getTableName());
        // FIELD needs a field name and QUERY needs a query text. Any other combination is logged
        // and yields no linked records.
        if (ReconciliationType.FIELD.equals(linkedDataSettings.getLinkType()) && linkedDataSettings.getFieldName() != null) {
            return getLinkedDataByFieldLinkType(linkedDataSettings, entityDescription, parentEntity);
        } else if (ReconciliationType.QUERY.equals(linkedDataSettings.getLinkType()) && linkedDataSettings.getLinkedDataQuery() != null) {
            return getLinkedDataByQueryLinkType(linkedDataSettings, entityDescription, parentEntity);
        }
        log.warn("getLinkedData: linkedDataSettings " + linkedDataSettings.getId() + " (tableName=" + linkedDataSettings.getTableName()
            + ") is not configured properly. Returns empty list.");
        return Collections.emptyList();
    }

    /**
     * Получение данных при LinkType = FIELD
     *
     * @param linkedDataSettings настройки kafkaSettingsList
     * @param entityDescription  описание сущности, данные которой будут записаны одним сообщением с записью entityDTO
     * @param parentEntity       entityDTO, на которую подписаны настройки
     * @return список записей, которые могут быть записаны вместе с записью entityDTO
     */
    private List<EntityDTO> getLinkedDataByFieldLinkType(KafkaLinkedDataSettings linkedDataSettings, EntityDescription entityDescription, EntityDTO parentEntity) {
        List<EntityDTO> linkedRecords = new ArrayList<>();
        try {
            Object parentValue = parentEntity.get(linkedDataSettings.getFieldName());
            // An empty link value means the parent points to nothing, so no query is run.
            if (CommonUtils.isEmpty(parentValue)) {
                return Collections.emptyList();
            }
            // The parent's value may be either an id or a short name, and at most one record is
            // returned.
            EntityDTO linkedRecord = QueryUtils.select()
                .from(entityDescription)
                .whereIdOrShortName(parentValue).getRecord();
            if (linkedRecord != null) {
                linkedRecords.add(linkedRecord);
            }
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE, "getLinkedDataByFieldLinkType",
                parentEntity.getTag(), linkedDataSettings.getTableName(), linkedDataSettings.getWorkspaceId(), ExceptionUtils.getCauseMessage(e)), e);
            // On failure the parent is still sent, only without linked records.
            return Collections.emptyList();
        }
        return linkedRecords;
    }

    /**
     * Получение данных при LinkType = QUERY
     *
     * @param linkedDataSettings настройки kafkaSettingsList
     * @param entityDescription  описание сущности, данные которой будут записаны одним сообщением с записью entityDTO
     * @param parentEntity       entityDTO, на которую подписаны настройки
     * @return список записей, которые могут быть записаны вместе с записью entityDTO
     */
    private List<EntityDTO> getLinkedDataByQueryLinkType(KafkaLinkedDataSettings linkedDataSettings, EntityDescription entityDescription, EntityDTO parentEntity) {
        try {
            // Variables in the stored condition are filled from the parent record before the query
            // runs.
            String whereQuery = JavaInterpreter.resolveQueryVars(linkedDataSettings.getLinkedDataQuery(), new ServerDTO(parentEntity));
            return QueryUtils.select().from(entityDescription).where(whereQuery).getRecordList();
        } catch (Exception e) {
            log.error(String.format(KAFKA_SETTINGS_CALCULATION_ERROR_MESSAGE, "getLinkedDataByQueryLinkType",
                parentEntity.getTag(), linkedDataSettings.getTableName(), linkedDataSettings.getWorkspaceId(), ExceptionUtils.getCauseMessage(e)), e);
            return Collections.emptyList();
        }
    }

    /**
     * Получить запрос, по которому получить начальный срез данных
     *
     * @param kafkaDataSettings настройки kafkaSettingsList
     * @param userId            id пользователя, для которого считаются начальные данные
     * @return запрос, по которому получить записи для создания начального среза данных
     */
    public Optional<ScrollQuery> getInitialDataQuery(KafkaDataSettings kafkaDataSettings, Integer userId) {
        // A FALSE condition means the user can receive nothing, so no scroll query is built.
        QueryWherePart wherePart = getFilterQueryPart(kafkaDataSettings, Collections.singletonList(userId));
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return Optional.empty();
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        return Optional.of(QueryUtils.scroll().from(entityDescription).where(wherePart));
    }

    /**
     * Получить количество записей в начальном срезе
     *
     * @param kafkaDataSettings настройки kafkaSettingsList
     * @param userId            id пользователя, для которого считается начальный срез
     * @return количество записей, попадающих под фильтр настройки kafkaSettingsList
     */
    public Integer getInitialDataCount(KafkaDataSettings kafkaDataSettings, Integer userId) {
        QueryWherePart wherePart = getFilterQueryPart(kafkaDataSettings, Collections.singletonList(userId));
        // Returns 0 without querying when the user can receive nothing.
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return 0;
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        return QueryUtils.select().from(entityDescription).where(wherePart).getCount();
    }

    /**
     * Получить wherePart по фильтру из настроек kafkaSettingsList
     *
     * @param kafkaDataSettings настройки kafkaSettingsList
     * @param toUserIds         ид пользователей, для которых будет применён фильтр
     * @return wherePart запроса
     */
    public QueryWherePart getFilterQueryPart(KafkaDataSettings kafkaDataSettings, List<Integer> toUserIds) {
        // The setting's own data filter is always ANDed with the consumer-specific condition.
        QueryWherePart baseFilterQuery = new QueryWherePart(kafkaDataSettings.getDataFilter());
        // A single-user consumer needs no lookup: either the whole filter applies or nothing
        // matches.
        if (ConsumerType.USER.equals(kafkaDataSettings.getConsumerType())) {
            if (toUserIds.contains(kafkaDataSettings.getUserId())) {
                return baseFilterQuery;
            }
            return QueryWherePart.FALSE_QUERY_PART;
        }
        // Target ids are re-read from the user table, so ids without a user row drop out.
        List<Integer> userIds = QueryUtils.select().from(EntityNameConstants.USER).whereIds(toUserIds).getIds();
        if (ConsumerType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
            // Fields that reference workspace_user store workspace-level ids, so the targets are
            // translated once for the setting's workspace.
            List<Integer> wsUserIds = userIds.stream()
                .map(uId -> UserUtils.getWorkspaceUserIdByUserId(uId, kafkaDataSettings.getWorkspaceId()))
                .collect(Collectors.toList());
            List<QueryWherePart> whereParts = new ArrayList<>();
            kafkaDataSettings.getUserFieldNames().stream().map(entityDescription::getEntityField).filter(Objects::nonNull)
                .forEach(entityField -> {
                    String refTableName = AccessCalculationUtils.getFieldNameReferenceTableName(entityField);
                    // The table name is compared case-insensitively. Any other referenced table is
                    // matched against plain user ids.
                    if ("workspace_user".equalsIgnoreCase(refTableName)) {
                        whereParts.add(getCalculatedFieldConditionQuery(entityField, "_ws_u_ids", wsUserIds));
                    } else {
                        whereParts.add(getCalculatedFieldConditionQuery(entityField, "_u_ids", userIds));
                    }
                });
            // A record qualifies if any of the configured user fields holds one of the targets.
            QueryWherePart wherePart = QueryWherePart.joinByOr(whereParts);
            return QueryWherePart.joinByAnd(Arrays.asList(baseFilterQuery, wherePart));
        }
        List<Integer> accessGroupIds = new ArrayList<>();
        List<String> accessGroupNames = new ArrayList<>();
        // Groups of all target users are pooled into one set of ids and one set of short names.
        userIds.forEach(uId -> {
            List<AccessGroup> userAccessGroups = AccessGroupUtils.getUserAccessGroups(uId);
            accessGroupIds.addAll(userAccessGroups.stream().map(AccessGroup::getAccessGroupId).collect(Collectors.toList()));
            accessGroupNames.addAll(userAccessGroups.stream().map(AccessGroup::getShortName).collect(Collectors.toList()));
        });
        if (ConsumerType.ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            // A fixed group consumer is matched by the group's short name, not its id.
            if (accessGroupNames.contains(kafkaDataSettings.getAccessGroupName())) {
                return baseFilterQuery;
            }
            return QueryWherePart.FALSE_QUERY_PART;
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        if (ConsumerType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            List<QueryWherePart> parts = new ArrayList<>();
            kafkaDataSettings.getAccessGroupFieldNames().stream().map(entityDescription::getEntityField).filter(Objects::nonNull)
                .forEach(entityField -> {
                    // Integer fields are matched against group ids and string fields against short
                    // names. Fields of any other type add no condition.
                    if (SystemDataType.INTEGER.equals(entityField.getSystemDataType())) {
                        parts.add(getCalculatedFieldConditionQuery(entityField, "_ag_ids", accessGroupIds));
                    } else if (SystemDataType.STRING.equals(entityField.getSystemDataType())) {
                        parts.add(getCalculatedFieldConditionQuery(entityField, "_ag_names", accessGroupNames));
                    }
                });
            // When no field gives a condition, nothing can match.
            if (CommonUtils.isEmpty(parts)) {
                return QueryWherePart.FALSE_QUERY_PART;
            }
            QueryWherePart wherePart = QueryWherePart.joinByOr(parts);
            return QueryWherePart.joinByAnd(Arrays.asList(baseFilterQuery, wherePart));
        }
        return QueryWherePart.FALSE_QUERY_PART;
    }

    /**
     * Преобразовать entityField и id-шники в wherePart
     *
     * @param entityField описание поля, по которому будут фильтроваться значения
     * @param binding     имя подставляемой переменной
     * @param ids         коллекция значений, которые будут биндиться в запрос
     * @return часть условия по переданным параметрам
     */
    private QueryWherePart getCalculatedFieldConditionQuery(EntityField entityField, String binding, List<?> ids) {
        // An empty or all-null value list yields FALSE, so an empty "in ()" list is never
        // produced.
        if (entityField == null || CommonUtils.isEmpty(ids)) {
            return QueryWherePart.FALSE_QUERY_PART;
        }
        List<?> filteredIds = ids.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (CommonUtils.isEmpty(filteredIds)) {
            return QueryWherePart.FALSE_QUERY_PART;
        }
        // A null array flag takes the array branch.
        if (Boolean.FALSE.equals(entityField.isArray())) {
            // Example: field owner, binding _u_ids, values [5, 7] give "owner in (:_u_ids)" with
            // both values bound as one typed array.
            return new QueryWherePart(entityField.getFieldName() + " in (:" + binding + ")", binding, new TypedValueArray(entityField.getSystemDataType(), filteredIds));
        } else {
            // Array fields get one equality per value, joined by or. Example: field tags, binding
            // _ag_names, values ["a", "b"] give "tags=:_ag_names_a_0 or tags=:_ag_names_a_1".
            List<String> arrayParts = new ArrayList<>();
            Map<String, Object> bindings = new HashMap<>();
            filteredIds.forEach(id -> {
                // имя переменной строится по порядковому номеру, значение передаётся только через биндинг
                String bindingName = binding + "_a_" + arrayParts.size();
                arrayParts.add(entityField.getFieldName() + "=:" + bindingName);
                bindings.put(bindingName, new TypedValue(entityField.getSystemDataType(), id));
            });
            return new QueryWherePart(CommonUtils.join(arrayParts, " or "), bindings);
        }
    }

    /**
     * Получить список обязательных к отправке пользователей для данных записей
     *
     * @param entityDescription описание сущности, на которую подписываются пользователи
     * @param recordIds         список id записей для которых получаются обязательные к отправке пользователи
     * @return список пользователей, которые обязательно должны быть добавлены к записям
     */
    public List<Integer> getMandatorySubscribedUsersIds(EntityDescription entityDescription, List<Integer> recordIds) {
        // No record ids means no query.
        if (CommonUtils.isEmpty(recordIds)) {
            return Collections.emptyList();
        }
        // Only active rows of this table count.
        EntityDescription mandatoryEntityDescription = CacheManager.getInstance().getEntityDescription("sys_mandatorysentdataforkafka");
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_ids", recordIds);
        String wherePart;
        // The table's columns are checked at run time. Records are keyed by entity type when that
        // column exists, and otherwise by workspace and table name.
        if (mandatoryEntityDescription.hasField("entityTypeId")) {
            wherePart = "entityTypeId=:_et_id and recordId in (:_ids) and isActive=1";
            bindings.put("_et_id", entityDescription.getEntityTypeId());
        } else {
            wherePart = "workspaceId=:_ws_id and recordTable=:_tbl_name and recordId in (:_ids) and isActive=1";
            bindings.put("_ws_id", entityDescription.getWorkspaceId());
            bindings.put("_tbl_name", entityDescription.getTableName());
        }
        // Returns the userid column of every matching row, with no deduplication.
        return QueryUtils.select().from(mandatoryEntityDescription).where(wherePart).bind(bindings).getIntegerList("userid");
    }

    /**
     * Получить список обязательных к отправке пользователей для данной записи
     *
     * @param workspaceId id рабочей области, к которой относится entityDTO
     * @param tableName   имя таблицы, к которой относится entityDTO
     * @param recordId    id записи, для которой получаются обязательные к отправке пользователи
     * @return список пользователей, для которых обязательно должна быть записана запись
     */
    public List<Integer> getMandatorySubscribedUsersIds(Integer workspaceId, String tableName, Integer recordId) {
        // Single-record form of the list lookup above.
        return getMandatorySubscribedUsersIds(CacheManager.getInstance().getEntityDescription(workspaceId, tableName), Collections.singletonList(recordId));
    }

    /**
     * Вернуть список Kafka-настроек, отсортированный по возрастанию order
     *
     * @param kafkaSettingsList список настроек, подходящий под entityDTO
     * @return отсортированный список настроек по order
     */
    public List<KafkaSettings> getOrderedKafkaSettings(List<KafkaSettings> kafkaSettingsList) {
        // Sorts by ascending absolute order into a new list and leaves the input untouched. Equal
        // orders keep their input order because the stream is ordered.
        return kafkaSettingsList.stream().sorted(Comparator.comparing(KafkaSettings::getAbsoluteOrder)).collect(Collectors.toList());
    }
}
