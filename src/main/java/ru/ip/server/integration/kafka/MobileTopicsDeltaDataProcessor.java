/*
 * Turns queued change rows of the dataforkafka table into mobile Kafka messages for one workspace,
 * and can also resend, or send deletions for, every record one data setting selects. sendData
 * scrolls the workspace's active queue rows and builds each message from the row's stored fields
 * and action. Deletions go to mandatory subscribers; other actions go to subscribers found by the
 * settings, along with linked data. Each processed row is then deactivated. Pending batches are
 * flushed every commitBatchSize processed rows; after a failed POST, rollbackChanges reactivates
 * the rows processed since the last flush, and otherwise a FINISH_UPDATE_DATA message closes every
 * topic.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.model.MobileKafkaMessage;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class MobileTopicsDeltaDataProcessor extends MobileTopicsDataProducer {

    private static final Log log = Log.getLogger(MobileTopicsDeltaDataProcessor.class);

    /**
     * Arguments: processed count, total, and stage label.
     */
    private static final String RESEND_DATA_STATUS_TEMPLATE = "resendData: %s/%s records processed (%s)";

    public MobileTopicsDeltaDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    /**
     * Uses the cached Kafka settings of the workspace in the current context.
     */
    public MobileTopicsDeltaDataProcessor() {
        this(WorkspaceKafkaSettingsCache.getInstance().get(ContextUtils.getWorkspaceId()));
    }

    /**
     * Returns without reading the queue when integration is off or the service fails its liveness
     * check. The loop also ends once a failed POST sets the interrupted flag.
     */
    @Override
    public void sendData() {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }
        if (Boolean.FALSE.equals(checkLiveness())) {
            log.warn("sendData: service " + kafkaBaseUrl +" is OFFLINE.");
            return;
        }

        logConfig();

        ScrollQuery scrollQuery = QueryUtils.scroll().from("dataforkafka")
                .where("isActive=1 and workspaceId=:_ws_id")
                .bind("_ws_id", workspaceKafkaSettings.getWorkspaceId());

        try {
            scrollQuery.getScroll();
            while (scrollQuery.hasNext() && !isInterrupted()) {
                EntityDTO dataForKafka = scrollQuery.getNext();
                // A row is deactivated and counted only after its messages were queued without an
                // exception. A failing row is logged, stays active, and the loop moves on to the
                // next one.
                try {
                    sendDataForKafka(dataForKafka);
                    disableProcessedRecord(dataForKafka);
                    processedBatchIds.add(dataForKafka.getId());
                    // With commitBatchSize 500, the 500th processed row flushes all pending
                    // batches and starts a new ID list, so a later rollback reactivates only rows
                    // processed after that flush.
                    if (CommonUtils.size(processedBatchIds) % commitBatchSize == 0) {
                        forceSendTopicBatchMessages();
                        processedBatchIds = new ArrayList<>();
                    }
                } catch (Exception e) {
                    log.error("Failed process " + dataForKafka.getTag() + ": " + ExceptionUtils.getCauseMessage(e), e);
                }
            }
        } finally {
            scrollQuery.close();
        }

        // After a failed POST, the rows of the current uncommitted batch are reactivated instead
        // of sending the finish message.
        if (isInterrupted()) {
            rollbackChanges();
        } else {
            sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
        }
    }

    /**
     * Reads the target table and record ID from the queue row, resolves the table's description
     * and user Kafka settings in this workspace, and loads the current record by ID before handing
     * off.
     */
    public void sendDataForKafka(EntityDTO dataForKafka) {
        String tableName = dataForKafka.getAsString("recordTable");
        Integer recordId = dataForKafka.getAsInteger("recordId");
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(workspaceKafkaSettings.getWorkspaceId(), tableName);

        KafkaSettings kafkaSettings = workspaceKafkaSettings.getUserKafkaSettings(tableName);

        EntityDTO baseRecord = QueryUtils.select().from(entityDescription).whereId(recordId).getRecord();

        processDataForKafkaRecord(kafkaSettings, entityDescription, baseRecord, dataForKafka);
    }

    /**
     * The message carries the queue row's stored field data and creation time, not the loaded
     * record's values. DELETE goes only to users with a mandatory subscription to the record.
     * Other actions go to subscribers found by the settings for the loaded record, along with its
     * linked data.
     */
    private void processDataForKafkaRecord(KafkaSettings kafkaSettings, EntityDescription entityDescription,
                                           EntityDTO baseRecord, EntityDTO kafkaData) {
        Integer recordId = kafkaData.getAsInteger("recordId");
        KafkaEntityRecordAction action = KafkaEntityRecordAction.fromString(kafkaData.getAsString("action"));
        MobileKafkaMessage mobileKafkaMessage = new MobileKafkaMessage(entityDescription.getTableName(), recordId,
                kafkaData.getCreatedTime(), readFieldsMap(kafkaData.getAsString("dataField")), action
        );
        if (KafkaEntityRecordAction.DELETE.equals(action)) {
            sendDeletedRecord(entityDescription, recordId, mobileKafkaMessage);
        } else {
            sendRecordWithLinkedData(kafkaSettings, mobileKafkaMessage, baseRecord);
        }
    }

    /**
     * Resends every record the setting selects for users with active topics. Unlike sendData,
     * there is no liveness check and the loop does not read the interrupted flag. A failed POST of
     * a base message therefore throws out of the loop, the scroll is closed and no finish message
     * is sent.
     */
    public void updateDataBySettings(KafkaDataSettings kafkaDataSettings) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }

        logConfig();

        List<Integer> userIds = getActiveTopicsUserIds();
        if (CommonUtils.isEmpty(userIds)) {
            log.info("resendData: no userTopics found. Exit");
            return;
        }

        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(kafkaDataSettings.getWorkspaceId(), kafkaDataSettings.getTableName());

        QueryWherePart wherePart = kafkaSettingsService.getFilterQueryPart(kafkaDataSettings, userIds);
        // A filter that can match nothing ends the run with no messages and no finish message.
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return;
        }

        int total = QueryUtils.select().from(entityDescription).where(wherePart).getCount();
        // Progress is logged every 1000 records when the total is above 10000, and every 100
        // otherwise. A total of 25000 logs at each multiple of 1000; a total of 800 logs at each
        // multiple of 100.
        int progressFactor = total > 10000 ? 1000 : 100;

        ScrollQuery scrollQuery = QueryUtils.scroll().from(entityDescription).where(wherePart);

        try {
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, 0, total, "STARTED"));
            scrollQuery.getScroll();
            while (scrollQuery.hasNext()) {
                EntityDTO entityDTO = scrollQuery.getNext();
                // The message is built from the full current record rather than from queued field
                // data.
                MobileKafkaMessage mobileKafkaMessage = KafkaMessageFactory.getFullMobileKafkaMessage(entityDescription, entityDTO);
                sendRecordWithLinkedData(kafkaDataSettings, mobileKafkaMessage, entityDTO);
                if (scrollQuery.getScrollCounter() % progressFactor == 0) {
                    log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "PROGRESS"));
                }
            }
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "FINISHED"));
            sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
        } finally {
            scrollQuery.close();
        }
    }

    /**
     * Sends a DELETE for every record the setting selects to that record's mandatory subscribers.
     * It follows the same flow and progress logging as updateDataBySettings, but logs nothing when
     * integration is off.
     */
    public void deleteDataBySettings(KafkaDataSettings kafkaDataSettings) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            return;
        }

        logConfig();

        List<Integer> userIds = getActiveTopicsUserIds();
        if (CommonUtils.isEmpty(userIds)) {
            log.info("resendData: no userTopics found. Exit");
            return;
        }

        EntityDescription entityDescription = CacheManager.getInstance()
                .getEntityDescription(kafkaDataSettings.getWorkspaceId(), kafkaDataSettings.getTableName());

        QueryWherePart wherePart = kafkaSettingsService.getFilterQueryPart(kafkaDataSettings, userIds);
        if (QueryWherePart.FALSE_QUERY_PART.equals(wherePart)) {
            return;
        }

        int total = QueryUtils.select().from(entityDescription).where(wherePart).getCount();
        int progressFactor = total > 10000 ? 1000 : 100;

        String keyFieldName = entityDescription.getKeyFieldName();
        // Only the key field is fetched, because the DELETE messages carry no field values.
        ScrollQuery scrollQuery = QueryUtils.scroll(Collections.singletonList(keyFieldName))
                .from(entityDescription).where(wherePart);

        try {
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, 0, total, "STARTED"));
            scrollQuery.getScroll();
            while (scrollQuery.hasNext()) {
                EntityDTO entityDTO = scrollQuery.getNext();
                Integer id = entityDTO.getAsInteger(keyFieldName);
                MobileKafkaMessage deletedKafkaMessage = new MobileKafkaMessage(entityDescription.getTableName(), id,
                        CommonUtils.getCurrentTimestamp(), new HashMap<>(), KafkaEntityRecordAction.DELETE
                );
                sendDeletedRecord(entityDescription, id, deletedKafkaMessage);
                if (scrollQuery.getScrollCounter() % progressFactor == 0) {
                    log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "PROGRESS"));
                }
            }
            log.info(String.format(RESEND_DATA_STATUS_TEMPLATE, scrollQuery.getScrollCounter(), total, "FINISHED"));
            sendFinishMessage(KafkaEntityRecordAction.FINISH_UPDATE_DATA);
        } finally {
            scrollQuery.close();
        }
    }

    /**
     * An empty base record or no subscribed users ends the call without sending, and the
     * missing-users warning appears only in debug mode. Otherwise the users are mapped to topics
     * and the base message is queued with its linked data.
     */
    public void sendRecordWithLinkedData(KafkaSettings kafkaSettings, MobileKafkaMessage kafkaMessage, EntityDTO baseEntityDTO) {
        if (CommonUtils.isEmpty(baseEntityDTO)) {
            return;
        }
        List<Integer> userIds = kafkaSettingsService.getAllSubscribedUserIds(kafkaSettings, baseEntityDTO);
        if (CommonUtils.isEmpty(userIds)) {
            if (isDebugMode()) {
                log.warn("User topics not found for record " + baseEntityDTO.getTag()
                        + " by settings " + kafkaSettings.getSettingsName() + " with id=" + kafkaSettings.getId());
            }
            return;
        }
        List<String> topics = getTopicsByUserIds(userIds);
        processRecordWithLinkedData(userIds, topics, kafkaSettings, kafkaMessage, baseEntityDTO);
    }

    /**
     * Recipients come only from mandatory subscriptions; with no subscribers, the topic list is
     * empty and nothing is queued.
     */
    public void sendDeletedRecord(EntityDescription entityDescription, Integer entityId, MobileKafkaMessage kafkaMessage) {
        List<Integer> subscribedUsers = kafkaSettingsService.getMandatorySubscribedUsersIds(entityDescription,
                Collections.singletonList(entityId)
        );
        List<String> topics = getTopicsByUserIds(subscribedUsers);
        send(topics, kafkaMessage);
    }

    @Override
    Log getLogger() {
        return log;
    }

    /**
     * Reactivates this workspace's dataforkafka rows whose IDs are still in processedBatchIds, so
     * the next sendData selects them again. IDs [5, 7] give "in (5, 7)". An empty list does
     * nothing, and the command runs in the system workspace.
     */
    private void rollbackChanges() {
        if (CommonUtils.isEmpty(processedBatchIds))
            return;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("dataforkafka");

        String sqlUpdateCommand = "update " + entityDescription.getSqlTableMain() + " set " +
                entityDescription.getEntityFieldOrThrowException("isActive").getSqlFieldName() + " = 1 where " +
                entityDescription.getEntityFieldOrThrowException("workspaceId").getSqlFieldName() + "=" + workspaceKafkaSettings.getWorkspaceId()  +
                " and " + entityDescription.getKeyEntityField().getSqlFieldName() + " in (" + CommonUtils.join(processedBatchIds, ", ") + ")";

        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlUpdateCommand);
    }
}
