/*
 * Collects mobile Kafka messages per topic and posts them in batches to the Kafka service over
 * HTTP. Callers resolve user IDs to topics with getTopicsByUserIds, then pass messages to send or
 * processRecordWithLinkedData. Each message is appended to its topic's pending list, and the list
 * is posted once it reaches getBatchSize(). Linked records found through the settings service are
 * queued as INSERT messages, sent to each topic once by their table:id tag, and written as
 * mandatory subscriptions for the users. A failed POST sets the interrupted flag, which turns
 * sendFinishMessage into a no-op; forceSendTopicBatchMessages flushes partial batches during a
 * run.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.model.KafkaBaseMessage;
import ru.ip.server.integration.kafka.model.MobileBatchMessage;
import ru.ip.server.integration.kafka.model.MobileKafkaMessage;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpPostRequest;

public abstract class MobileTopicsDataProducer extends KafkaDataProducer {

    /**
     * Used as both the connection timeout and the socket timeout of every batch POST in
     * send(String, MobileBatchMessage).
     */
    private static final Integer CONNECTION_TIMEOUT = 10 * 1000;
    private static final Integer SOCKET_TIMEOUT = 10 * 1000;

    /**
     * Every topic that received a message through registerTopicMessage. It is package-visible so
     * subclasses can read it, and it is never cleared here.
     */
    final Set<String> affectedTopics = new HashSet<>();
    /**
     * Pending messages per topic that have not been posted yet. An entry is created on a topic's
     * first message and is kept for the life of the producer, which is how sendFinishMessage
     * reaches every topic used so far.
     */
    private final Map<String, List<KafkaBaseMessage>> topicBatchMessages = new HashMap<>();
    /**
     * Tags of linked records already queued, kept per topic, so processLinkedData sends a linked
     * record to a topic once per producer instance. The lists are searched linearly and are never
     * cleared.
     */
    private final Map<String, List<String>> topicLinkedDataSentTags = new HashMap<>();

    MobileTopicsDataProducer(WorkspaceKafkaSettings workspaceKafkaSettings, String baseServiceUrl) {
        super(workspaceKafkaSettings, baseServiceUrl);
    }

    MobileTopicsDataProducer(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    /**
     * Null IDs are skipped, the topics of all users are flattened, null topics are dropped and
     * duplicates are removed. Two users sharing a topic therefore yield it once, and an empty
     * input gives an empty list.
     */
    List<String> getTopicsByUserIds(List<Integer> userIds) {
        return userIds.stream()
                .filter(Objects::nonNull)
                .map(uId -> UserTopicCache.getInstance().get(uId))
                .flatMap(ut -> ut.getTopics().stream())
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Queues the same message instance on each topic; an empty list queues nothing.
     */
    void send(List<String> topics, MobileKafkaMessage kafkaMessage) {
        for (String topic : topics) {
            registerTopicMessage(topic, kafkaMessage);
        }
    }

    @Override
    public abstract void sendData();

    @Override
    abstract Log getLogger();

    /**
     * The topic is recorded as affected before queuing, so it counts as affected even if the batch
     * POST then fails.
     */
    void registerTopicMessage(String topic, MobileKafkaMessage kafkaMessage) {
        affectedTopics.add(topic);
        registerOrSendTopicBatch(topic, kafkaMessage);
    }

    /**
     * Appends to the topic's pending list and posts the list once its size reaches getBatchSize();
     * with a batch size of 3, the third message posts all three. The full list is then replaced by
     * a new one rather than cleared, so this class does not change the list handed to
     * MobileBatchMessage afterwards.
     */
    private void registerOrSendTopicBatch(String topic, MobileKafkaMessage kafkaMessage) {
        topicBatchMessages.computeIfAbsent(topic, (t) -> new ArrayList<>());
        List<KafkaBaseMessage> messages = topicBatchMessages.get(topic);
        messages.add(kafkaMessage);
        if (messages.size() >= getBatchSize()) {
            send(topic, new MobileBatchMessage(messages));
            topicBatchMessages.put(topic, new ArrayList<>());
        }
    }

    private void send(String topic, List<KafkaBaseMessage> messages) {
        send(topic, new MobileBatchMessage(messages));
    }

    /**
     * A null topic, a null batch or an empty message list returns without a request. Otherwise the
     * batch is POSTed to the topic's batch endpoint under kafkaBaseUrl.
     */
    private void send(String topic, MobileBatchMessage mobileBatchMessage) {
        if (topic == null || mobileBatchMessage == null || CommonUtils.isEmpty(mobileBatchMessage.getMessages())) {
            return;
        }
        if (isDebugMode()) {
            getLogger().info(String.format("send to topic %s %s messages",
                    topic,
                    CommonUtils.size(mobileBatchMessage.getMessages())));
        }
        try {
            HttpPostRequest postRequest = new HttpPostRequest(kafkaBaseUrl + "/kafka/v1/mobile/send/topic/" + topic + "/batch");
            postRequest.setConnectionTimeout(CONNECTION_TIMEOUT);
            postRequest.setSocketTimeout(SOCKET_TIMEOUT);
            postRequest.setPayload(mobileBatchMessage);
            postRequest.execute();
        } catch (Exception e) {
            // Any failure marks the producer interrupted before rethrowing, so sendFinishMessage
            // skips the finish message and loops that check isInterrupted() stop.
            getLogger().error("Failed send message to topic: " + topic + ", cause: " + ExceptionUtils.getCauseMessage(e));
            setInterrupted(true);
            throw new ServerException(e);
        }
    }

    /**
     * The entity is passed as both entity arguments of getMobileMessageFields, and the message is
     * stamped with the current time rather than a stored one.
     */
    MobileKafkaMessage entity2KafkaMessage(KafkaSettings kafkaSettings, EntityDTO entityDTO,
                                           KafkaEntityRecordAction action) {
        Map<String, Object> fields = DataForKafkaFactory.getMobileMessageFields(kafkaSettings, entityDTO, entityDTO, action);
        return new MobileKafkaMessage(entityDTO.getTableName(), entityDTO.getId(),
                CommonUtils.getCurrentTimestamp(), fields, action);
    }

    /**
     * With no topics, nothing is sent and no linked data is fetched. The base message goes to all
     * topics first. Linked data follows only when linked settings are enabled and the settings are
     * KafkaDataSettings, the type that supplies getLinkedDataSettings.
     */
    void processRecordWithLinkedData(List<Integer> userIds, List<String> topics, KafkaSettings kafkaSettings,
                                     MobileKafkaMessage kafkaMessage, EntityDTO baseEntityDTO) {
        if (CommonUtils.isEmpty(topics)) {
            return;
        }
        send(topics, kafkaMessage);
        if (isLinkedSettingsEnabled() && (kafkaSettings instanceof KafkaDataSettings)) {
            ((KafkaDataSettings) kafkaSettings).getLinkedDataSettings().forEach(linkedDataSettings ->
                    processLinkedData(userIds, topics, linkedDataSettings, baseEntityDTO)
            );
        }
    }

    void processLinkedData(List<Integer> userIds, List<String> topics,
                           KafkaLinkedDataSettings linkedDataSettings, EntityDTO baseEntityDTO) {
        if (Boolean.FALSE.equals(isLinkedSettingsEnabled())) {
            return;
        }
        // The timer covers the whole lookup and queuing. Each exit path stops it once: the empty
        // result stops it at its early return, the others after the catch.
        ExecutionTimer executionTimer = new ExecutionTimer(getClass(),
                "processLinkedData by settings: " + linkedDataSettings.getTableName(), 250L);
        executionTimer.start();
        try {
            List<EntityDTO> relatedEntityList = kafkaSettingsService.getLinkedData(linkedDataSettings, baseEntityDTO);
            if (CommonUtils.isEmpty(relatedEntityList)) {
                executionTimer.stop();
                return;
            }

            List<Integer> recordIds = new ArrayList<>();
            List<MobileKafkaMessage> kafkaMessages = new ArrayList<>();
            // Related records are always queued as INSERT messages, whatever the base record's
            // action was; their IDs feed the mandatory subscriptions below.
            relatedEntityList.forEach(relatedEntity -> {
                recordIds.add(relatedEntity.getId());
                kafkaMessages.add(entity2KafkaMessage(linkedDataSettings, relatedEntity, KafkaEntityRecordAction.INSERT));
            });
            // each linked record goes to a topic only once
            topics.forEach(topic ->
                    kafkaMessages.forEach(km -> {
                        // The tag is registered only after the message is queued, so if
                        // registerTopicMessage throws, the record is not marked as sent for that
                        // topic.
                        if (!checkSentLinkedTag(topic, getRecordTag(km))) {
                            registerTopicMessage(topic, km);
                            registerSentLinkedTag(topic, getRecordTag(km));
                        }
                    })
            );

            // Reached only when every linked message was queued without an exception.
            addMandatorySubscriptions(userIds, linkedDataSettings.getEntityTypeId(), recordIds);
        } catch (Exception e) {
            // Errors are logged and not rethrown, including a ServerException from a failed batch
            // POST, so the caller goes on with the other linked settings. The interrupted flag set
            // by the failed POST still stands.
            getLogger().error("Failed to sendLinkedData for record " + baseEntityDTO.getTag()
                    + " with config " + linkedDataSettings.getTableName() + " (" + linkedDataSettings.getWorkspaceId() + ")"
                    + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
        executionTimer.stop();
    }

    /**
     * Key used to send a linked record once per topic; table task with id 42 gives task:42.
     */
    String getRecordTag(MobileKafkaMessage mobileKafkaMessage) {
        return mobileKafkaMessage.getTable() + ":" + mobileKafkaMessage.getId();
    }

    /**
     * Returns false when the topic has no tags yet.
     */
    boolean checkSentLinkedTag(String topic, String recordTag) {
        return Optional.ofNullable(topicLinkedDataSentTags.get(topic))
                .map(tags -> tags.contains(recordTag)).orElse(false);
    }

    void registerSentLinkedTag(String topic, String recordTag) {
        topicLinkedDataSentTags.computeIfAbsent(topic, (t) -> new ArrayList<>()).add(recordTag);
    }

    /**
     * Writes one sys_mandatorysentdataforkafka row per user and record, for users that
     * getMandatorySubscribedUsersIds does not return for these records. A user returned for any of
     * the records is skipped for all of them. Users [1, 2, 3] with 1 already subscribed and
     * records [10, 20] give four rows. An empty user or record list writes nothing.
     */
    void addMandatorySubscriptions(List<Integer> userIds, Integer entityTypeId, List<Integer> recordIds) {
        if (CommonUtils.isEmpty(userIds) || CommonUtils.isEmpty(recordIds)) {
            return;
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        EntityDescription mandatoryKafkaSubscription = CacheManager.getInstance().getEntityDescription("sys_mandatorysentdataforkafka");

        List<Integer> alreadySubscribedUserIds = kafkaSettingsService.getMandatorySubscribedUsersIds(entityDescription, recordIds);

        List<EntityDTO> mandatoryRecords = new ArrayList<>();
        userIds.stream()
                .filter(uId -> !alreadySubscribedUserIds.contains(uId))
                .forEach(uId -> recordIds.forEach(recordId -> {
                    EntityDTO mustSentRecord = new EntityDTO(mandatoryKafkaSubscription);
                    mustSentRecord.set("entityTypeId", entityDescription.getEntityTypeId());
                    mustSentRecord.set("workspaceId", entityDescription.getWorkspaceId());
                    mustSentRecord.set("recordTable", entityDescription.getTableName());
                    mustSentRecord.set("recordId", recordId);
                    mustSentRecord.set("userId", uId);
                    mandatoryRecords.add(mustSentRecord);
                }));

        BatchWriteUtils.insertRecords(mandatoryKafkaSubscription.getTableName(), mandatoryRecords);
    }

    /**
     * Does nothing after a failed POST. Otherwise the finish message is appended to each topic's
     * pending list and the list is posted, so a topic whose list is empty still gets a batch
     * holding only the finish message. The lists are not cleared afterwards.
     */
    void sendFinishMessage(KafkaEntityRecordAction finishAction) {
        if (isInterrupted()) {
            return;
        }
        MobileKafkaMessage finishMessage = KafkaMessageFactory.getFinishMessage(finishAction);
        topicBatchMessages.forEach((topic, messages) -> {
            getLogger().info("Finalize topic " + topic);
            messages.add(finishMessage);
            send(topic, messages);
        });
    }

    /**
     * Posts every topic's partial batch and empties each list in place; empty lists are skipped by
     * the send guard. A failed POST throws, which leaves that list and any later topics unsent.
     */
    void forceSendTopicBatchMessages() {
        topicBatchMessages.forEach((topic, messages) -> {
            send(topic, messages);
            messages.clear();
        });
    }

    /**
     * Distinct user IDs that own at least one active row in kafkatopic.
     */
    List<Integer> getActiveTopicsUserIds() {
        return QueryUtils.select()
                .distinct("userId")
                .from("kafkatopic")
                .where("isActive=1")
                .getIntegerList("userId");
    }

    void logConfig() {
        getLogger().info("workspaceId=" + workspaceKafkaSettings.getWorkspaceId()
                + ", isDebugMode=" + isDebugMode() + ", maxBatchSize=" + getBatchSize()
                + ", isLinkedSettingsEnabled=" + isLinkedSettingsEnabled());
    }

    void logDebugMessage(String message) {
        if (isDebugMode()) {
            getLogger().info(message);
        }
    }

}
