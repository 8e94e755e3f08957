/*
 * Posts queued subsystem change records to a Kafka exchange service in batches. sendData() gathers
 * the workspace's base and linked subsystem settings and passes them, in the order from
 * getOrderedKafkaSettings, to sendData(KafkaSettings). That method reads the records queued for
 * one setting and turns each into a message; for base settings it also adds messages for the
 * linked entities. Messages pile up in currentMessages and are posted with currentTopics once the
 * batch grows past the batch size, and once more for the remainder. A failed post sets the
 * interrupted flag, which keeps that setting's records queued.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.model.KafkaBaseMessage;
import ru.ip.server.integration.kafka.model.MultiTopicsMessage;
import ru.ip.server.integration.kafka.model.SubsystemKafkaMessage;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaLinkedDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpPostRequest;

public class SubsystemTopicsDataProcessor extends KafkaDataProducer {

    private static final Log log = Log.getLogger(SubsystemTopicsDataProcessor.class.getName());
    /**
     * Both fields hold the state of the setting being sent, its topics and the unsent batch, and
     * are reset by each sendData(KafkaSettings) call.
     */
    private List<String> currentTopics = new ArrayList<>();
    private List<KafkaBaseMessage> currentMessages = new ArrayList<>();

    public SubsystemTopicsDataProcessor() {
        this(WorkspaceKafkaSettingsCache.getInstance().get(ContextUtils.getWorkspaceId()));
    }

    public SubsystemTopicsDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    public SubsystemTopicsDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings, String kafkaBaseUrl) {
        super(workspaceKafkaSettings, kafkaBaseUrl);
    }

    @Override
    public void sendData() {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.info("Kafka integration disabled");
            return;
        }

        List<KafkaSettings> allSubsystemsSettings = new ArrayList<>();
        allSubsystemsSettings.addAll(workspaceKafkaSettings.getSubsystemBaseDataSettings().values());
        allSubsystemsSettings.addAll(workspaceKafkaSettings.getSubsystemLinkedDataSettings().values());

        // Each setting is read, batched and posted on its own, in the order this call returns.
        for (KafkaSettings kafkaSettings : kafkaSettingsService.getOrderedKafkaSettings(allSubsystemsSettings)) {
            sendData(kafkaSettings);
        }
    }

    @Override
    Log getLogger() {
        return log;
    }

    public void sendData(KafkaSettings kafkaSettings) {
        List<EntityDTO> dataForKafkaList = getDataToProcess(kafkaSettings);
        if (CommonUtils.isEmpty(dataForKafkaList)) {
            return;
        }
        logDataForKafkaCount(dataForKafkaList.size(), kafkaSettings);
        currentTopics = getTopics(kafkaSettings);
        currentMessages = new ArrayList<>();
        // The flag is cleared per setting, so a failed post for an earlier setting does not keep
        // this setting's records queued.
        setInterrupted(false);
        // With no topics the records are disabled without sending, so they don't stay queued.
        if (CommonUtils.isEmpty(currentTopics)) {
            log.warn("Topic list is empty for " + kafkaSettings);
            disableProcessedRecords(dataForKafkaList);
            return;
        }
        for (int i = 0; i < dataForKafkaList.size(); i++) {
            EntityDTO dataForKafka = dataForKafkaList.get(i);
            processRecord(kafkaSettings, dataForKafka);
            logProgress(i, dataForKafkaList.size(), 100);
        }
        // Posts whatever is left after the last full batch.
        sendCurrentMessages();
        // The records are disabled only when every batch was posted; after a failed POST they all
        // stay queued and are sent again by the next run.
        if (!isInterrupted()) {
            disableProcessedRecords(dataForKafkaList);
        }
    }

    private void processRecord(KafkaSettings kafkaSettings, EntityDTO dataForKafka) {
        // The root message is built from the queued record itself: its table, id, created time and
        // the fields read from its dataField text.
        SubsystemKafkaMessage rootMessage = new SubsystemKafkaMessage(
                dataForKafka.getAsString("recordTable"), dataForKafka.getAsInteger("recordId"), dataForKafka.getCreatedTime(),
                readFieldsMap(dataForKafka.getAsString("dataField")));
        // A linked-data record is sent alone; for a base record the entity is loaded by recordId
        // so messages for its linked entities are queued ahead of its own.
        if (kafkaSettings instanceof KafkaLinkedDataSettings) {
            send(rootMessage);
        } else {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaSettings.getEntityTypeId());
            EntityDTO baseEntityDTO = QueryUtils.select()
                    .from(entityDescription)
                    .whereId(dataForKafka.getAsInteger("recordId"))
                    .getRecord();

            KafkaDataSettings kafkaDataSettings = (KafkaDataSettings) kafkaSettings;

            processLinkedData(kafkaDataSettings, baseEntityDTO);
            send(rootMessage);
        }
    }

    private void processLinkedData(KafkaDataSettings kafkaDataSettings, EntityDTO baseEntityDTO) {
        // With linked settings off, a base record sends only its root message.
        if (!isLinkedSettingsEnabled())
            return;

        kafkaDataSettings.getLinkedDataSettings().forEach(linkedSettings -> {
            List<EntityDTO> relatedEntityList = kafkaSettingsService.getLinkedData(linkedSettings, baseEntityDTO);
            relatedEntityList.forEach(relatedEntity -> {
                Map<String, Object> fields = DataForKafkaFactory.getSubsystemMessageFields(linkedSettings, relatedEntity);
                // Linked entities that yield no fields get no message.
                if (!MapUtils.isEmpty(fields)) {
                    // These messages carry the current time rather than the entity's created time.
                    send(new SubsystemKafkaMessage(relatedEntity.getTableName(), relatedEntity.getId(), CommonUtils.getCurrentTimestamp(), fields));
                }
            });
        });
    }

    List<String> getTopics(KafkaSettings kafkaSettings) {
        if (kafkaSettings instanceof KafkaDataSettings) {
            return ((KafkaDataSettings) kafkaSettings).getTopics();
        } else {
            // Any setting that is not KafkaDataSettings is cast to KafkaLinkedDataSettings; it
            // uses its base setting's topics, or an empty list when that base is not found, which
            // leads to its records being disabled unsent.
            KafkaLinkedDataSettings linkedDataSettings = (KafkaLinkedDataSettings) kafkaSettings;
            return workspaceKafkaSettings.getBaseDataSettingsById(linkedDataSettings.getBaseSettingsId()).map(KafkaDataSettings::getTopics).orElse(new ArrayList<>());
        }
    }

    void send(MultiTopicsMessage multiTopicsMessage) {
        if (isDebugMode()) {
            log.info("Send message to " + multiTopicsMessage.getTopics());
        }
        try {
            HttpPostRequest postRequest = new HttpPostRequest(kafkaBaseUrl + "/kafka/v1/subsystem/send/topics");
            postRequest.setPayload(multiTopicsMessage);
            postRequest.execute();
        } catch (Exception e) {
            log.error("Failed send message to topic: " + multiTopicsMessage.getTopics());
            setInterrupted(true);
        }
    }

    private void sendCurrentMessages() {
        MultiTopicsMessage multiTopicsMessage = new MultiTopicsMessage(currentTopics, currentMessages);
        send(multiTopicsMessage);
    }

    private void send(SubsystemKafkaMessage subsystemKafkaMessage) {
        currentMessages.add(subsystemKafkaMessage);
        // The check is strictly greater, so a batch holds one more message than getBatchSize():
        // with a size of 100 the 101st message triggers the post.
        if (currentMessages.size() > getBatchSize()) {
            sendCurrentMessages();
            currentMessages = new ArrayList<>();
        }
    }
}
