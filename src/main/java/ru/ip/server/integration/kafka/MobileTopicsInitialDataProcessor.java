/*
 * Sends the initial data set of a workspace to new mobile Kafka topics. sendData() loads the
 * kafkatopic rows still flagged isNew for the workspace and passes them to sendData(List). That
 * method maps each topic to its userId and sums each user's record count over all base tables. It
 * then streams every base table to every topic through a scroll query. Each record sent raises a
 * per-user counter, and a progress message goes out whenever that user's whole-number percent
 * rises; after all tables a finish message follows and the topics lose their isNew flag.
 */
package ru.ip.server.integration.kafka;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.model.MobileKafkaMessage;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class MobileTopicsInitialDataProcessor extends MobileTopicsDataProducer {
    private static final Log log = Log.getLogger(MobileTopicsInitialDataProcessor.class);

    /**
     * Per-user record totals over all base tables, rebuilt by each sendData(List) call and used by
     * sendProgressData as the divisor.
     */
    private Map<Integer, Integer> userToTotalCount;
    /**
     * Records sent so far and the last percent reported, both keyed by userId and shared across
     * tables and topics, so one user's progress spans the whole load.
     */
    private Map<Integer, Integer> userToCurrentCount = new HashMap<>();
    private Map<Integer, Integer> userToPercent = new HashMap<>();

    public MobileTopicsInitialDataProcessor() {
        this(WorkspaceKafkaSettingsCache.getInstance().get(ContextUtils.getWorkspaceId()));
    }

    public MobileTopicsInitialDataProcessor(WorkspaceKafkaSettings workspaceKafkaSettings) {
        super(workspaceKafkaSettings);
    }

    @Override
    public void sendData() {
        // Only Boolean.FALSE stops the run, so a null result counts as enabled; the liveness check
        // below follows the same rule.
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }

        if (Boolean.FALSE.equals(checkLiveness())) {
            log.warn("sendData: service " + kafkaBaseUrl + " is OFFLINE. Try next time...");
            return;
        }

        // Only topics still flagged isNew in this settings' workspace are picked up, and
        // sendData(List) clears that flag at its end.
        List<EntityDTO> kafkaTopics = QueryUtils.select()
                .from("kafkatopic")
                .where("isNew=1 and workspaceId=:_ws_id")
                .bind("_ws_id", workspaceKafkaSettings.getWorkspaceId())
                .getRecordList();
        sendData(kafkaTopics);
    }

    public void sendData(List<EntityDTO> kafkaTopics) {
        if (Boolean.FALSE.equals(isKafkaIntegrationEnabled())) {
            log.warn("sendData: Kafka Integration Disabled");
            return;
        }
        if (CommonUtils.isEmpty(kafkaTopics)) {
            log.warn("sendData: kafkaTopics are empty, nothing to send");
            return;
        }

        // Short names are the map keys, so two topics with the same short name make toMap throw
        // IllegalStateException before anything is sent.
        Map<String, Integer> topicUserIdMap = kafkaTopics.stream().collect(Collectors.toMap(EntityDTO::getShortName, entry -> entry.getAsInteger("userId")));

        log.info("Found " + kafkaTopics.size() + " topics to initialize: " + topicUserIdMap);

        // The total is summed over all base tables, so the percent covers the user's whole load;
        // tables of 300 and 100 rows give 400. A userId on two topics has its total counted once
        // per topic, as its data is sent to each of them.
        userToTotalCount = topicUserIdMap.values().stream().collect(Collectors.toMap(userId -> userId, userId -> workspaceKafkaSettings.getUserBaseDataSettings().values().stream()
                .mapToInt(kafkaDataSettings -> kafkaSettingsService.getInitialDataCount(kafkaDataSettings, userId))
                .sum(), Integer::sum));

        // Tables run in the outer loop and topics in the inner one, so one table goes to every
        // topic before the next table starts.
        workspaceKafkaSettings.getUserBaseDataSettings().values().forEach(kafkaSettings -> sendData(kafkaSettings, topicUserIdMap));

        // The finish message goes out before the flags change, so a run that throws earlier leaves
        // the topics flagged isNew for the next sendData().
        sendFinishMessage(KafkaEntityRecordAction.FINISH_INITIAL_DATA);

        // Переключаем признак "Новый", чтобы в следующий раз данный топик не попадал в очередь для инициализации
        kafkaTopics.forEach(kafkaTopic -> {
            kafkaTopic.reload();
            kafkaTopic.set("isNew", 0);
            kafkaTopic.doUpdate();
        });
    }

    public void sendData(KafkaDataSettings kafkaDataSettings, Map<String, Integer> topicUserIdMap) {
        ExecutionTimer executionTimer = new ExecutionTimer(getClass(), "sendData by settings: " + kafkaDataSettings.getTableName(), 500L);
        executionTimer.start();
        // The entity description is looked up once per table and reused for every topic.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kafkaDataSettings.getEntityTypeId());
        topicUserIdMap.forEach((topic, userId) -> sendData(kafkaDataSettings, entityDescription, topic, userId));
        executionTimer.stop();
    }

    private void sendData(KafkaDataSettings kafkaDataSettings, EntityDescription entityDescription, String topic, Integer userId) {
        // Counted again per table, so a table with no rows for this user returns before any query
        // is opened.
        Integer totalCount = kafkaSettingsService.getInitialDataCount(kafkaDataSettings, userId);
        log.info(String.format("START sendData by kafkaSettings %s: %s records found for userId=%s", kafkaDataSettings.getTableName(), totalCount, userId));
        if (totalCount.intValue() == 0) {
            return;
        }
        ExecutionTimer executionTimer = new ExecutionTimer(getClass(), "sendData by kafkaDataSettings=" + kafkaDataSettings.getTableName() + " to userId=" + userId);
        int cnt = 0;

        // An empty Optional sends nothing for this table and topic and logs no FINISH line.
        Optional<ScrollQuery> oScrollQuery = kafkaSettingsService.getInitialDataQuery(kafkaDataSettings, userId);
        if (oScrollQuery.isPresent()) {
            ScrollQuery scrollQuery = oScrollQuery.get();
            try {
                scrollQuery.getScroll();
                while (scrollQuery.hasNext()) {
                    EntityDTO baseEntityDTO = scrollQuery.getNext();
                    MobileKafkaMessage kafkaMessage = KafkaMessageFactory.getFullMobileKafkaMessage(entityDescription, baseEntityDTO);
                    // Singleton lists confine the record and its linked data to this user's one
                    // topic.
                    processRecordWithLinkedData(Collections.singletonList(userId), Collections.singletonList(topic), kafkaDataSettings, kafkaMessage, baseEntityDTO);

                    sendProgressData(topic, userId);

                    cnt++;
                    if (cnt % 100 == 0) {
                        executionTimer.stop("PROGRESS: " + cnt + "/" + totalCount + " records has been sent");
                    }
                }
            } finally {
                // The scroll is closed and the FINISH count logged even when sending a record
                // throws.
                scrollQuery.close();
                executionTimer.stop("FINISH: " + cnt + "/" + totalCount + " records has been sent");
            }
        }
    }

    private void sendProgressData(String topic, Integer userId) {
        userToCurrentCount.put(userId, userToCurrentCount.getOrDefault(userId, 0) + 1);
        // Integer division makes the percent step in whole numbers: with a total of 400 the fourth
        // record gives 100*4/400 = 1, which beats the stored 0 and sends 1%, while records five to
        // seven also give 1 and send nothing.
        int potentialNewPercent = 100 * userToCurrentCount.get(userId) / userToTotalCount.get(userId);

        // отправляем прогресс когда меняется процент его завершения
        if (potentialNewPercent > userToPercent.getOrDefault(userId, 0)) {
            // Progress goes only to the topic being filled, though the percent counts the user's
            // records for every topic.
            send(Collections.singletonList(topic), KafkaMessageFactory.getProgressKafkaMessage(potentialNewPercent));
            userToPercent.put(userId, potentialNewPercent);
        }
    }

    @Override
    Log getLogger() {
        return log;
    }
}
