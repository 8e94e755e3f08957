/*
 * Turns entity create, update and delete events into rows of the dataforkafka table, which
 * DataForKafka.getRecordsToProcess later reads. The register methods wrap createDataForKafkaRecord
 * and log failures. When Kafka mode is on, it looks up the workspace's user and subsystem settings
 * for the entity's table and handles each one. Settings are dispatched by class, and then by
 * consumer type, to compute a field map. Mobile consumers get full or delta fields; subsystem
 * consumers get fields re-read from the database or computed by a script. createDataForKafka then
 * stores the map as JSON together with the settings' name and id.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

public class DataForKafkaFactory {

    private static final Log log = Log.getLogger(DataForKafkaFactory.class);

    /**
     * Field names in system case that change detection skips in getDeltaFields and that are added
     * to every non-empty delta.
     */
    private static final List<String> MANDATORY_FIELD_NAMES = Collections.unmodifiableList(
        Stream.of(FieldNameConstants.SHORT_NAME, FieldNameConstants.UPDATED_BY_ID, FieldNameConstants.UPDATED_TIME)
            .map(CommonUtils::toSystemCase)
            .collect(Collectors.toList())
    );

    private DataForKafkaFactory() {}

    /**
     * Формирует в таблице DataForKafka запись для распространения в Kafka о создании сущности.
     *
     * @param entityDTO созданная сущность.
     */
    public static void registerCreatedEvent(EntityDTO entityDTO) {
        // Errors are logged, not rethrown, so a failure here does not reach the caller that
        // created the entity.
        try {
            createDataForKafkaRecord(entityDTO, entityDTO, KafkaEntityRecordAction.INSERT);
        } catch (Exception e) {
            log.error("Failed recordCreateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    /**
     * Формирует в таблице DataForKafka запись для распространения в Kafka об обновлении сущности.
     *
     * @param entityDTO сущность с новыми значениями полей.
     * @param oldEntityDTO сущность с значениями полей до обновления.
     */
    public static void registerUpdatedEvent(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        try {
            // The old record is what getDeltaFields and isSubscribersChanged compare against.
            createDataForKafkaRecord(entityDTO, oldEntityDTO, KafkaEntityRecordAction.UPDATE);
        } catch (Exception e) {
            log.error("Failed recordUpdateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    public static void registerDeletedEvent(EntityDTO deletedEntityDTO) {
        try {
            // The deleted record is passed as both new and old values.
            createDataForKafkaRecord(deletedEntityDTO, deletedEntityDTO, KafkaEntityRecordAction.DELETE);
        } catch (Exception e) {
            log.error("Failed recordDeleteDataForKafka recordTag = " + deletedEntityDTO.getTag(), e);
        }
    }

    public static void createDataForKafkaRecord(EntityDTO entityDTO, EntityDTO oldRecord, KafkaEntityRecordAction action) {
        if (!SystemProperties.isKafkaModeOn()) {
            return;
        }

        // Settings are cached per workspace, keyed by the entity's workspace id.
        WorkspaceKafkaSettings workspaceKafkaSettings = WorkspaceKafkaSettingsCache.getInstance().get(entityDTO.getWorkspaceId());

        // User and subsystem settings are handled independently, so one event can insert two rows.
        createDataForKafkaRecord(workspaceKafkaSettings.getUserKafkaSettings(entityDTO.getTableName()), entityDTO, oldRecord, action);
        createDataForKafkaRecord(workspaceKafkaSettings.getSubsystemKafkaSettings(entityDTO.getTableName()), entityDTO, oldRecord, action);
    }

    private static void createDataForKafkaRecord(KafkaSettings kafkaSettings, EntityDTO entityDTO, EntityDTO oldRecord, KafkaEntityRecordAction action) {
        if (kafkaSettings == null || kafkaSettings.isEmpty()) {
            return;
        }

        // Any settings object that is not KafkaDataSettings is cast to KafkaLinkedDataSettings;
        // another subtype would throw ClassCastException.
        if (kafkaSettings instanceof KafkaDataSettings) {
            createDataForKafkaByKafkaDataSettings((KafkaDataSettings) kafkaSettings, entityDTO, oldRecord, action);
        } else {
            createDataForKafkaByKafkaLinkedDataSettings((KafkaLinkedDataSettings) kafkaSettings, entityDTO, oldRecord, action);
        }
    }

    private static void createDataForKafkaByKafkaLinkedDataSettings(KafkaLinkedDataSettings kafkaLinkedDataSettings, EntityDTO entityDTO, EntityDTO oldRecord, KafkaEntityRecordAction action) {
        WorkspaceKafkaSettings workspaceKafkaSettings = WorkspaceKafkaSettingsCache.getInstance().get(kafkaLinkedDataSettings.getWorkspaceId());
        // The base settings are searched among the user base settings by id; if none match,
        // baseConsumerType is null and the mobile path is used.
        Optional<KafkaDataSettings> oBaseKafkaSettings = workspaceKafkaSettings.getUserBaseDataSettings().values().stream()
                .filter(settings -> settings.getId().equals(kafkaLinkedDataSettings.getBaseSettingsId()))
                .findFirst();

        ConsumerType baseConsumerType = oBaseKafkaSettings.map(KafkaDataSettings::getConsumerType).orElse(null);

        Map<String, Object> fields;
        if (ConsumerType.SUBSYSTEM.equals(baseConsumerType)) {
            fields = getSubsystemMessageFields(kafkaLinkedDataSettings, entityDTO, oldRecord);
        } else {
            fields = getMobileMessageFields(kafkaLinkedDataSettings, entityDTO, oldRecord, action);
        }

        // Empty fields stop linked settings for every action; the mobile path returns an empty map
        // for DELETE, so that path writes no delete rows.
        if (!MapUtils.isEmpty(fields)) {
            createDataForKafka(kafkaLinkedDataSettings, entityDTO.getId(), fields, action);
        }
    }

    private static void createDataForKafkaByKafkaDataSettings(KafkaDataSettings kafkaDataSettings, EntityDTO entityDTO, EntityDTO oldRecord, KafkaEntityRecordAction action) {
        Map<String, Object> fields;
        if (ConsumerType.SUBSYSTEM == kafkaDataSettings.getConsumerType()) {
            fields = getSubsystemMessageFields(kafkaDataSettings, entityDTO, oldRecord);
        } else {
            fields = getMobileMessageFields(kafkaDataSettings, entityDTO, oldRecord, action);
        }

        // Unlike linked settings, DELETE is written even when the field map is empty.
        if (MapUtils.isEmpty(fields) && !KafkaEntityRecordAction.DELETE.equals(action)) {
            return;
        }

        createDataForKafka(kafkaDataSettings, entityDTO.getId(), fields, action);
    }

    public static Map<String, Object> getMobileMessageFields(KafkaSettings kafkaSettings, EntityDTO entityDTO, EntityDTO oldRecord, KafkaEntityRecordAction action) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        // Inserts, and updates that change subscriber fields, send every field so new subscribers
        // get the whole record. Other updates send only the delta, and deletes return an empty
        // map.
        if (KafkaEntityRecordAction.INSERT.equals(action) ||
                (KafkaEntityRecordAction.UPDATE.equals(action) && isSubscribersChanged(kafkaSettings, entityDescription, entityDTO, oldRecord))) {
            return getFullFields(entityDescription, entityDTO);
        } else if (KafkaEntityRecordAction.UPDATE.equals(action)) {
            return getDeltaFields(entityDescription, entityDTO, oldRecord);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * With FIELDS, an unchanged message field set yields an empty map. Otherwise the configured
     * fields are re-read with an EXPORT query, falling back to all fields of entityDTO when no
     * record comes back. With CALCULATION, the script's result is cast to a map. Any other type,
     * including null, throws.
     */
    public static Map<String, Object> getSubsystemMessageFields(KafkaSettings kafkaSettings, EntityDTO entityDTO, EntityDTO oldRecord) {
        if (MessageCalculationType.FIELDS == kafkaSettings.getMessageCalculationType()) {
            if (!isMessageFieldsChanged(kafkaSettings, entityDTO, oldRecord)) {
                return new HashMap<>();
            }

            EntityDTO exportEntity = QueryUtils.select(kafkaSettings.getMessageFields())
                    .from(entityDTO.getEntityTypeId())
                    .whereId(entityDTO.getId())
                    .getRecord(QueryType.EXPORT);

            return Optional.ofNullable(exportEntity).map(EntityDTO::getFieldList).orElse(entityDTO.getFieldList());
        } else if (MessageCalculationType.CALCULATION == kafkaSettings.getMessageCalculationType()) {
            return (Map<String, Object>) JavaInterpreter.evalBase(kafkaSettings.getMessageCalculation(), new ServerDTO(entityDTO), CodeExecutorConstants.KAFKA_MESSAGE_FIELDS);
        } else {
            throw new IllegalArgumentException("Unsupported MessageCalculationType: " + kafkaSettings.getMessageCalculationType());
        }
    }

    /**
     * With a null old record, isMessageFieldsChanged reports a change, so FIELDS settings always
     * re-read the record.
     */
    public static Map<String, Object> getSubsystemMessageFields(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        return getSubsystemMessageFields(kafkaSettings, entityDTO, null);
    }

    /**
     * Copies every field through normalizeValue; without an entity description, no field is
     * treated as an array.
     */
    public static Map<String, Object> getFullFields(EntityDescription entityDescription, EntityDTO entityDTO) {
        Map<String, Object> normalizedValues = new HashMap<>();
        entityDTO.getFieldList().forEach((fieldName, fieldValue) -> {
            EntityField entityField = Optional.ofNullable(entityDescription)
                    .map(ed -> ed.getEntityField(fieldName))
                    .orElse(null);
            normalizedValues.put(fieldName, normalizeValue(entityField, fieldValue));
        });
        return normalizedValues;
    }

    private static Map<String, Object> getDeltaFields(EntityDescription entityDescription, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        Map<String, Object> updatedFields = new HashMap<>();
        entityDTO.getFieldList().forEach((fieldName, fieldValue) -> {
            // Only fields that are also present on the old record and are not mandatory are
            // compared. For example, status 1 to 2 with an unchanged title yields just status.
            if (!MANDATORY_FIELD_NAMES.contains(fieldName) && oldEntityDTO.hasField(fieldName)) {
                Object oldValue = oldEntityDTO.get(fieldName);
                if (!CommonUtils.isSame(fieldValue, oldValue)) {
                    updatedFields.put(fieldName, fieldValue);
                }
            }
        });

        // An update touching only mandatory fields, such as the update time, produces nothing.
        if (updatedFields.isEmpty()) {
            return new HashMap<>();
        }

        MANDATORY_FIELD_NAMES.forEach(fieldName -> updatedFields.put(fieldName, entityDTO.get(fieldName)));
        // The key field carries the record id, so the consumer can tell which record the delta
        // applies to.
        updatedFields.put(entityDescription.getKeyFieldName(), entityDTO.getId());

        return updatedFields;
    }

    /**
     * Stores the settings' name and id on each row, so rows from user and subsystem settings for
     * one record can be told apart.
     */
    private static void createDataForKafka(KafkaSettings kafkaSettings, Integer recordId, Map<String, Object> fields, KafkaEntityRecordAction action) {
        EntityDTO dataToSend = new EntityDTO("dataforkafka");
        dataToSend.set(DataForKafka.DISPLAY_NAME, kafkaSettings.getTableName() + ":" + recordId);
        dataToSend.set(DataForKafka.WORKSPACE_ID, kafkaSettings.getWorkspaceId());
        dataToSend.set(DataForKafka.RECORD_TABLE, kafkaSettings.getTableName());
        dataToSend.set(DataForKafka.RECORD_ID, recordId);
        dataToSend.set(DataForKafka.DATA_ACTION_FIELD, action.getString());
        dataToSend.set(DataForKafka.DATA_FIELD, JSONUtils.map2json(fields));
        dataToSend.set("settingsName", kafkaSettings.getSettingsName());
        dataToSend.set("settingsId", kafkaSettings.getId());
        dataToSend.doInsert();
    }

    private static Object normalizeValue(EntityField entityField, Object value) {
        // An empty value becomes an empty list for array fields and null otherwise, so array
        // consumers always receive a list.
        if (CommonUtils.isEmpty(value)) {
            boolean isArray = Optional.ofNullable(entityField).map(EntityField::isArray).orElse(false);
            return isArray ? new ArrayList<>() : null;
        }

        return value;
    }

    public static boolean isSubscribersChanged(KafkaSettings kafkaSettings, EntityDescription entityDescription, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Linked settings always count as changed, so their updates are sent in full.
        if (kafkaSettings instanceof KafkaLinkedDataSettings) {
            return true;
        }

        KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;
        List<String> subscriberFields = new ArrayList<>();
        // Only calculated consumer types have subscriber fields; other types keep an empty list
        // and return false.
        if (ConsumerType.CALCULATED_USER.equals(kafkaDataSettings.getConsumerType())) {
            subscriberFields = kafkaDataSettings.getUserFieldNames();
        } else if (ConsumerType.CALCULATED_ACCESS_GROUP.equals(kafkaDataSettings.getConsumerType())) {
            subscriberFields = kafkaDataSettings.getAccessGroupFieldNames();
        }

        if (CommonUtils.isEmpty(subscriberFields)) {
            return false;
        }

        for (String subscriberField : subscriberFields) {
            // Described fields are compared by type through isFieldValueChanged; undescribed ones
            // are compared as strings.
            EntityField entityField = entityDescription.getEntityField(subscriberField);
            if (entityField != null) {
                if (isFieldValueChanged(entityField, entityDTO, oldEntityDTO)) {
                    return true;
                }
            } else {
                if (!CommonUtils.isSame(entityDTO.getAsString(subscriberField), oldEntityDTO.getAsString(subscriberField))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isFieldValueChanged(EntityField entityField, EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Arrays are compared ignoring order, so [a, b] against [b, a] counts as unchanged.
        if (entityField.isArray()) {
            List<String> newValue = entityDTO.getStringArray(entityField.getFieldName());
            List<String> oldValue = oldEntityDTO.getStringArray(entityField.getFieldName());
            return !CommonUtils.compareCollectionsIgnoreOrder(oldValue, newValue);
        } else {
            return !CommonUtils.isSame(entityDTO.get(entityField.getFieldName()), oldEntityDTO.get(entityField.getFieldName()), entityField.getSystemDataType());
        }
    }

    private static boolean isMessageFieldsChanged(KafkaSettings kafkaSettings, EntityDTO entityDTO, EntityDTO oldRecord) {
        // A missing or empty old record, or a script-computed message, always counts as a change.
        if (oldRecord == null || oldRecord.isEmpty() || MessageCalculationType.CALCULATION.equals(kafkaSettings.getMessageCalculationType())) {
            return true;
        }

        if (MessageCalculationType.FIELDS.equals(kafkaSettings.getMessageCalculationType())) {
            return !CommonUtils.isSameFieldValues(entityDTO, oldRecord, kafkaSettings.getMessageFields());
        }

        // Any other calculation type also counts as a change.
        return true;
    }

}
