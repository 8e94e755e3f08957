/*
 * Bridges entity changes and settings to a Kafka service reached over HTTP. The batch methods
 * (sendData, sendInitialData) take workspace/table pairs from system views, map each user to their
 * active topic names via getUsersTopics, and hand both to KafkaDataProcessor. The delta methods
 * run the processor twice, once for each version of the settings or group membership. They then
 * send only the records present in one result but not the other, as DELETE or INSERT messages
 * built by generateDataToSend. Every message ends up in sendMessage, which posts a msgId/msg pair
 * to the topic's endpoint and rethrows failures as ServerException.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.DataForKafka;
import ru.ip.server.integration.kafka.DataForKafkaFactory;
import ru.ip.server.integration.kafka.KafkaDTO;
import ru.ip.server.integration.kafka.KafkaDataProcessor;
import ru.ip.server.integration.kafka.KafkaEntityRecordAction;
import ru.ip.server.integration.kafka.MobileTopicsDeltaDataProcessor;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.http.HttpPostRequest;

public class KafkaUtils {

    /**
     * Keys of the JSON object built by generateDataToSend and generateFinishDataMessage; the
     * finish message uses only action and time.
     */
    private static final String DATA_ACTION_FIELD = "action";
    private static final String DATA_TIME_FIELD = "time";
    private static final String DATA_TABLE_FIELD = "table";
    private static final String DATA_ID_FIELD = "id";
    private static final String DATA_FIELDS_FIELD = "fields";

    /**
     * Distinct workspace/table pairs that have active rows in the dataforkafka view, ordered by
     * workspace, so each pair is handed to the processor once per run.
     */
    private static final String SEND_DATA_QUERY = "SELECT DISTINCT workspaceid, recordtable tablename FROM " +
            "SYSTEM.v_dataforkafka WHERE isactive = 1 ORDER BY workspaceid";

    /**
     * Same pair shape, taken from the active Kafka data settings rather than queued data; used for
     * initial loads and for recomputing a group change across all configured tables.
     */
    private static final String SEND_INITIAL_DATA_QUERY = "SELECT DISTINCT kafkasettings.workspaceid, " +
            "kafkasettings.tablename FROM SYSTEM.v_kafkadatasettings AS kafkasettings WHERE kafkasettings" +
            ".isactive = 1 ORDER BY workspaceid";
    private static final Log log = Log.getLogger(KafkaUtils.class);

    private KafkaUtils(){}

    public static boolean isKafkaModeOn() {
        return SystemProperties.isKafkaModeOn();
    }

    /**
     * A failure to register the event is only logged, so the caller's flow is not interrupted by
     * it.
     */
    @Deprecated
    public static void recordCreateDataForKafka(EntityDTO entityDTO) {
        try {
            DataForKafkaFactory.registerCreatedEvent(entityDTO);
        } catch (Exception e) {
            log.error("Failed recordCreateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    @Deprecated
    public static void recordUpdateDataForKafka(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        try {
            DataForKafkaFactory.registerUpdatedEvent(entityDTO, oldEntityDTO);
        } catch (Exception e) {
            log.error("Failed recordUpdateDataForKafka recordTag = " + entityDTO.getTag(), e);
        }
    }

    @Deprecated
    public static void recordDeleteDataForKafka(EntityDTO deletedEntityDTO) {
        try {
            DataForKafkaFactory.registerDeletedEvent(deletedEntityDTO);
        } catch (Exception e) {
            log.error("Failed recordDeleteDataForKafka recordTag = " + deletedEntityDTO.getTag(), e);
        }
    }

    /**
     * Returns quietly when Kafka mode is off or no pairs are found, and any failure is logged
     * rather than thrown.
     */
    public static void sendData() {
        if (!Boolean.TRUE.equals(isKafkaModeOn()))
            return;

        try {
            List<EntityDTO> tables = QueryUtils.getRecordList(SEND_DATA_QUERY);
            if (tables.isEmpty()) {
                log.info("sendData: nothing to send.");
                return;
            }

            // Every active topic is loaded so the processor knows, per user id, which topic names
            // to deliver to.
            Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.getRecordList("kafkatopic",
                    "isActive = 1"));

            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, true, true);
            kafkaDataProcessor.processData(tables);
        } catch (Exception e) {
            log.error("Failed sendData: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    public static void sendDataNew() {
        try {
            // Delegates the whole run to MobileTopicsDeltaDataProcessor; no Kafka mode check is
            // made here, and any failure is logged.
            MobileTopicsDeltaDataProcessor kafkaDeltaDataProcessor = new MobileTopicsDeltaDataProcessor();
            kafkaDeltaDataProcessor.sendData();
        } catch (Exception e) {
            log.error("Failed sendDataNew: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Resolves a topic by short name; an unknown name only logs a warning and sends nothing.
     */
    public static void sendInitialData(String topicName) {
        EntityDTO kafkaTopic = QueryUtils.select().from("kafkatopic").whereShortName(topicName)
                .getRecord();
        if (kafkaTopic == null) {
            log.warn(String.format("sendInitialData: KafkaTopic %s not found", topicName));
            return;
        }
        sendInitialData(Collections.singletonList(kafkaTopic));
    }

    /**
     * Full load limited to the given topics: users absent from the list get nothing, and the
     * processor runs in initial-data mode.
     */
    public static void sendInitialData(List<EntityDTO> kafkaTopicList) {
        // Unlike the other senders, a disabled mode is reported to the user as a warning.
        if (!Boolean.TRUE.equals(isKafkaModeOn())) {
            ContextUtils.addMessage("Kafka integrations disabled", MessageType.WARNING);
            return;
        }

        if (CommonUtils.isEmpty(kafkaTopicList)) {
            return;
        }

        try {
            List<EntityDTO> tables = QueryUtils.selectSql(SEND_INITIAL_DATA_QUERY).getRecordList();
            if (tables.isEmpty()) {
                return;
            }

            Map<Integer, List<String>> usersTopics = getUsersTopics(kafkaTopicList);

            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, true);
            kafkaDataProcessor.setInitialDataMode(true);
            kafkaDataProcessor.processData(tables);

            // Topics are marked as no longer new only after processing succeeded; if the table
            // list is empty or processing throws, isNew keeps its value.
            kafkaTopicList.forEach(kafkaTopic -> kafkaTopic.set("isNew", false));
            BatchWriteUtils.updateRecords("kafkatopic", kafkaTopicList);
        } catch (Exception e) {
            log.error("Failed sendInitialData: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Recomputes what users should receive after a Kafka settings record changes, and sends just
     * the difference between the results under the old and the new settings.
     */
    public static void sendDeltaOfDataBySettings(EntityDTO oldSettings, EntityDTO newSettings) {
        if (!Boolean.TRUE.equals(isKafkaModeOn()))
            return;

        try {
            List<EntityDTO> tables = new ArrayList<>();
            // The old settings are added when they name a table; the new ones only when workspace
            // or table differs, so an unchanged pair is not processed twice.
            if (!oldSettings.isFieldEmpty("tablename")) {
                tables.add(oldSettings);
            }
            if (!newSettings.isFieldEmpty("tablename")) {
                boolean isSameWS = CommonUtils.isSame(oldSettings.get("workspaceid"),
                        newSettings.get("workspaceid"));
                boolean isSameTab = CommonUtils.isSame(oldSettings.get("tablename"),
                        newSettings.get("tablename"));
                if (!isSameWS || !isSameTab) {
                    tables.add(newSettings);
                }
            }

            if (tables.isEmpty()) {
                return;
            }

            Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.getRecordList("kafkatopic",
                    "isActive = 1"));
            KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, false);

            // The same processor and tables are run under each version of the settings; the rule
            // must be set before each processData call because the second call reuses the
            // processor.
            kafkaDataProcessor.setSpecificRule(newSettings);
            Map<String, EntityDTO> newData = kafkaDataProcessor.processData(tables);

            kafkaDataProcessor.setSpecificRule(oldSettings);
            Map<String, EntityDTO> oldData = new HashMap<>();
            // If the old-settings pass throws, the error is logged, a warning is added and nothing
            // is sent.
            try {
                oldData = kafkaDataProcessor.processData(tables);
            } catch (Exception exception) {
                log.error("Failed sendDeltaOfDataBySettings: " + ExceptionUtils.getCauseMessage(exception), exception);
                ContextUtils.addMessage("Т.к. при расчете данных, по версии настройки до записи, произошла ошибка, " +
                        "отправка измененных данных не была произведена", MessageType.WARNING);
                return;
            }

            // Deletes go first, for keys found only in oldData; inserts follow, for keys found
            // only in newData. Keys present in both are not resent.
            int delta = sendDifferenceOfDataSets(oldData, newData, KafkaEntityRecordAction.DELETE, usersTopics);
            if (delta > 0) {
                ContextUtils.addMessage("Отправлено сообщений на удаление - " + delta);
            }
            delta = sendDifferenceOfDataSets(newData, oldData, KafkaEntityRecordAction.INSERT, usersTopics);
            if (delta > 0) {
                ContextUtils.addMessage("Отправлено сообщений на создание - " + delta);
            }
        } catch (Exception e) {
            log.error("Failed sendDeltaOfDataBySettings: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Recomputes data when an access group record changes its user. Returns early when both
     * versions name the same user, since membership did not change.
     */
    public static void sendDeltaOfDataByGroupOfUser(EntityDTO oldGroupOfUser, EntityDTO newGroupOfUser) {
        if (!Boolean.TRUE.equals(isKafkaModeOn()))
            return;

        if (oldGroupOfUser != null && newGroupOfUser != null &&
                CommonUtils.isSame(oldGroupOfUser.get("userid"), newGroupOfUser.get("userid")))
            return;

        List<EntityDTO> tables = QueryUtils.selectSql(SEND_INITIAL_DATA_QUERY).getRecordList();
        if (tables.isEmpty()) {
            return;
        }

        // oldGroupUserIds starts as the group's current members and newGroupUserIds is a copy of
        // it, so the new state is taken as the current one.
        Integer groupId = CommonUtils.nullSub(oldGroupOfUser, newGroupOfUser).getAsInteger("accessgroupid");
        List<Integer> oldGroupUserIds = AccessGroupUtils.getUserIds(groupId);

        List<Integer> newGroupUserIds = new ArrayList<>(oldGroupUserIds);
        List<Integer> userIds = new ArrayList<>();

        // The old state is rebuilt from the current one by re-adding the old user and dropping the
        // new user; remove gets an Integer, so it removes by value, not by index. Example: members
        // [3, 9], old user 5, new user 9 gives new [3, 9] and old [3, 5].
        if (oldGroupOfUser != null) {
            oldGroupUserIds.add(oldGroupOfUser.getAsInteger("userid"));
            userIds.add(oldGroupOfUser.getAsInteger("userid"));
        }
        if (newGroupOfUser != null) {
            oldGroupUserIds.remove(newGroupOfUser.getAsInteger("userid"));
            userIds.add(newGroupOfUser.getAsInteger("userid"));
        }

        // Only the topics of the affected users are loaded, so messages go only to them; if none
        // has an active topic, nothing is computed.
        Map<Integer, List<String>> usersTopics = getUsersTopics(QueryUtils.select()
                .from("kafkatopic")
                .where("isactive = 1 AND userid IN (:userIds)")
                .bind("userIds", userIds)
                .getRecordList());

        if (usersTopics.isEmpty())
            return;

        KafkaDataProcessor kafkaDataProcessor = new KafkaDataProcessor(usersTopics, false, false);

        // Exceptions from the queries above this try reach the caller; only processing and sending
        // failures are logged and shown as an error message.
        try {
            kafkaDataProcessor.setSpecificUserGroups(Collections.singletonMap(groupId, newGroupUserIds));
            Map<String, EntityDTO> newData = kafkaDataProcessor.processData(tables);

            kafkaDataProcessor.setSpecificUserGroups(Collections.singletonMap(groupId, oldGroupUserIds));
            Map<String, EntityDTO> oldData = kafkaDataProcessor.processData(tables);

            sendDifferenceOfDataSets(oldData, newData, KafkaEntityRecordAction.DELETE, usersTopics);
            sendDifferenceOfDataSets(newData, oldData, KafkaEntityRecordAction.INSERT, usersTopics);
        } catch (Exception exception) {
            log.error(exception.getMessage());
            ContextUtils.addMessage(exception.getMessage(), MessageType.ERROR);
        }
    }

    /**
     * Sends one action for every non-null entry of initialData whose key is absent from minusData,
     * and returns how many such entries there were. Keys have the form
     * workspace:table:recordId:userId; the JSON body depends only on the first three parts, so it
     * is built once per record and reused for every user. Example: initial {1:orders:5:7,
     * 1:orders:5:8} with minus {1:orders:5:7} sends the record 5 message to each topic of user 8
     * and returns 1.
     */
    private static int sendDifferenceOfDataSets(Map<String, EntityDTO> initialData, Map<String, EntityDTO> minusData,
                                                 KafkaEntityRecordAction action, Map<Integer,
    List<String>> usersTopics) {
        Map<String, EntityDTO> dataToSend = initialData.entrySet()
                .stream()
                .filter(data -> data.getValue() != null && !minusData.containsKey(data.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<String, String> generatedMessages = new HashMap<>();

        for (Map.Entry<String, EntityDTO> dataRecord : dataToSend.entrySet()) {
            String[] keyParts = dataRecord.getKey().split(":");
            String workSpace = keyParts[0];
            String tableName = keyParts[1];
            String recordId = keyParts[2];
            String userId = keyParts[3];

            String recordKey = workSpace + ":" + tableName + ":" + recordId;
            String messageToSend = generatedMessages.get(recordKey);
            if (messageToSend == null) {
                messageToSend = generateDataToSend(new KafkaDTO(dataRecord.getValue()), action);
                generatedMessages.put(recordKey, messageToSend);
            }

            // The message id is table:recordId, without workspace or user; a failing sendMessage
            // throws and stops the remaining sends.
            for (String topic : usersTopics.get(Integer.parseInt(userId))) {
                sendMessage(topic, tableName + ":" + recordId, messageToSend);
            }
        }
        return dataToSend.size();
    }

    /**
     * Deletes dataforkafka rows older than the configured number of days. Example: 30 builds
     * createdTime < (NOW() - interval '30 day').
     */
    public static void deleteOldSentData() {
        int daysOfWaiting = SystemProperties.daysOfStoringKafkaSentData();

        String whereQuery = "createdTime < (NOW() - interval '" + daysOfWaiting + " day')";
        QueryUtils.deleteRecords("dataforkafka", whereQuery);
    }

    /**
     * Builds the JSON for one record: action, last update time in millis, table, id and fields.
     * DELETE messages carry an empty fields object, so the key is always present.
     */
    public static String generateDataToSend(KafkaDTO kafkaDTO, KafkaEntityRecordAction action) {
        Map<String, Object> data = new HashMap<>();

        data.put(DATA_ACTION_FIELD, action.getString());
        data.put(DATA_TIME_FIELD, kafkaDTO.getLastUpdateMillis());
        data.put(DATA_TABLE_FIELD, kafkaDTO.getTableName());
        data.put(DATA_ID_FIELD, kafkaDTO.getId());
        if (!KafkaEntityRecordAction.DELETE.equals(action)) {
            data.put(DATA_FIELDS_FIELD, kafkaDTO.getFieldList());
        } else {
            data.put(DATA_FIELDS_FIELD, new HashMap<>());
        }

        return JSONUtils.map2json(data);
    }

    /**
     * Marker message with only the action and the current time; the enum itself is put into the
     * map, not its string form.
     */
    public static String generateFinishDataMessage(KafkaEntityRecordAction finishAction) {
        Map<String, Object> data = new HashMap<>();
        data.put(DATA_ACTION_FIELD, finishAction);
        data.put(DATA_TIME_FIELD, System.currentTimeMillis());
        return JSONUtils.map2json(data);
    }

    /**
     * Groups topic short names by the userid of each topic record; a user with several topics gets
     * all of them, in list order.
     */
    private static Map<Integer, List<String>> getUsersTopics(List<EntityDTO> usersTopicsList) {
        Map<Integer, List<String>> usersTopics = new HashMap<>();
        for (EntityDTO userTopic : usersTopicsList) {
            Integer userId = userTopic.getAsInteger("userid");
            List<String> topics = usersTopics.computeIfAbsent(userId, k -> new ArrayList<>());
            topics.add(userTopic.getShortName());
        }
        return usersTopics;
    }

    /**
     * Posts {msgId, msg} to the service URL followed by /kafka/messages/ and the topic. Any
     * failure is logged with the payload and rethrown as ServerException, which ends the caller's
     * loop unless it catches it.
     */
    public static void sendMessage(String topic, String messageId, String message) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("msgId", messageId);
        payload.put("msg", message);

        String topicUrl = SystemProperties.kafkaServiceURL() + "/kafka/messages/" + topic;
        try {
            HttpPostRequest request = new HttpPostRequest(topicUrl);
            request.setPayload(payload);
            request.execute();
        } catch (Exception e) {
            log.error("Failed send message to topic: " + topicUrl + ", payload: " + JSONUtils.toJsonString(payload),
                    e);
            throw new ServerException(e);
        }
    }

    /**
     * Sends a stored dataforkafka record: its display name becomes the message id and its
     * dataField the body.
     */
    public static void sendMessage(String topic, EntityDTO dataForKafkaDTO) {
        sendMessage(
                topic,
                dataForKafkaDTO.getAsString(DataForKafka.DISPLAY_NAME),
                dataForKafkaDTO.getAsString("dataField"));
    }

    /**
     * The finish marker uses the action string as its message id.
     */
    public static void sendFinishDataMessage(String topic, KafkaEntityRecordAction finishAction) {
        sendMessage(topic, finishAction.getString(), generateFinishDataMessage(finishAction));
    }
}
