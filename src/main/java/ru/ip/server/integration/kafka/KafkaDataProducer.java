/*
 * Base for producers that move queued rows of the dataforkafka table to a Kafka service reached
 * over HTTP. Subclasses supply sendData and getLogger. The base reads the active queue rows for
 * one settings record, marks handled rows inactive, parses stored JSON field maps, logs counts and
 * progress, and probes the service's liveness endpoint. Sending is on when debug mode is set or
 * the system Kafka mode property is true. Batch sizes and the debug, linked-settings and interrupt
 * flags are per-instance state that callers set before sendData runs.
 */
package ru.ip.server.integration.kafka;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.http.HttpGetRequest;

/** Предок для классов, отправляющих данные в Кафку */
public abstract class KafkaDataProducer {

    /**
     * Starting value for both batchSize and commitBatchSize.
     */
    public static final Integer DEFAULT_BATCH_SIZE = 100;

    final ObjectMapper objectMapper = new ObjectMapper();


    final String kafkaBaseUrl;
    final WorkspaceKafkaSettings workspaceKafkaSettings;
    /**
     * Each producer creates its own settings service instance.
     */
    final KafkaSettingsService kafkaSettingsService = new KafkaSettingsService();

    List<Integer> processedBatchIds = new ArrayList<>();
    int commitBatchSize = DEFAULT_BATCH_SIZE;

    private boolean isDebugMode = false;

    private boolean isLinkedSettingsEnabled = true;
    private boolean isInterrupted = false;
    private int batchSize = DEFAULT_BATCH_SIZE;


    /**
     * Sends to the given service URL instead of the one from system properties.
     */
    KafkaDataProducer(WorkspaceKafkaSettings workspaceKafkaSettings, String kafkaBaseUrl) {
        this.workspaceKafkaSettings = workspaceKafkaSettings;
        this.kafkaBaseUrl = kafkaBaseUrl;
    }

    /**
     * Takes the service URL from SystemProperties.kafkaServiceURL().
     */
    KafkaDataProducer(WorkspaceKafkaSettings workspaceKafkaSettings) {
        this.workspaceKafkaSettings = workspaceKafkaSettings;
        this.kafkaBaseUrl = SystemProperties.kafkaServiceURL();
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
    }

    public boolean isLinkedSettingsEnabled() {
        return isLinkedSettingsEnabled;
    }

    public void setLinkedSettingsEnabled(boolean linkedSettingsEnabled) {
        isLinkedSettingsEnabled = linkedSettingsEnabled;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public abstract void sendData();

    public boolean isKafkaIntegrationEnabled() {
        // Debug mode forces true, and a null property counts as false because of
        // Boolean.TRUE.equals.
        return isDebugMode || Boolean.TRUE.equals(SystemProperties.isKafkaModeOn());
    }

    Map<String, Object> readFieldsMap(String jsonString) {
        // Null or empty input gives a new empty mutable map rather than a parse error.
        if (jsonString == null || jsonString.isEmpty()) return new HashMap<>();
        try {
            return objectMapper.readValue(jsonString, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            // Any parse failure is rethrown wrapped in ServerException, so callers see one
            // exception type.
            throw new ServerException(e);
        }
    }


    void disableProcessedRecord(EntityDTO dataForKafkaRecord){
        disableProcessedRecords(Collections.singletonList(dataForKafkaRecord));
    }

    void disableProcessedRecords(List<EntityDTO> dataForKafkaRecords){
        // Mutates the passed DTOs in place, then writes all of them back in one batch update.
        dataForKafkaRecords.forEach(data -> data.set(FieldNameConstants.IS_ACTIVE, false));
        BatchWriteUtils.updateRecords("dataforkafka", dataForKafkaRecords);
    }

    List<EntityDTO> getDataToProcess(KafkaSettings kafkaSettings) {
        // Only rows matching both the settings name and the settings id and having isActive = 1
        // are returned, so rows disabled above drop out of later reads.
        return QueryUtils.select().from("dataforkafka")
                .where("settingsName = :_s_name AND settingsId = :_s_id AND isActive = 1")
                .bind("_s_name", kafkaSettings.getSettingsName())
                .bind("_s_id", kafkaSettings.getId())
                .getRecordList();
    }
    abstract Log getLogger();

    void logDataForKafkaCount(Integer totalCount, KafkaSettings kafkaSettings) {
        this.getLogger().info(String.format(
                "%s messages found to process by kafkaSettings for %s (workspaceId %s)",
                totalCount,
                kafkaSettings.getTableName(),
                kafkaSettings.getWorkspaceId()));
    }

    /** Пишет прогресс раз в fraction записей, но всегда напоследок */
    void logProgress(Integer currentCount, Integer totalCount, Integer fraction) {
        // For example, with fraction 10 and total 25 this logs at 10, 20 and 25; a fraction of 0
        // throws ArithmeticException.
        if (currentCount % fraction == 0 ||
                currentCount.equals(totalCount)) {
            this.getLogger().info(String.format("%s of %s has been processed", currentCount, totalCount));
        }
    }

    boolean checkLiveness() {
        try {
            HttpGetRequest healthRequest = new HttpGetRequest(kafkaBaseUrl + "/actuator/health/liveness");
            // Both timeouts are 2000, so a slow service fails the probe quickly instead of
            // stalling the producer.
            healthRequest.setConnectionTimeout(2000);
            healthRequest.setSocketTimeout(2000);
            String resultJson = healthRequest.execute();
            // Any code above 299, redirects included, counts as not alive without reading the
            // body.
            if (healthRequest.getResultHttpCode() > 299) {
                return false;
            }
            Map<String, String> statusMap = JSONUtils.json2Map(resultJson);
            // The body must be a non-empty JSON map whose status is UP, compared
            // case-insensitively.
            return !MapUtils.isEmpty(statusMap) && "UP".equalsIgnoreCase(statusMap.get("status"));
        } catch (Exception e) {
            // Failures are only logged at info level and reported as false, so callers never see
            // the exception.
            this.getLogger().info("FAILED checkLiveness for " + kafkaBaseUrl + ": " + ExceptionUtils.getCauseMessage(e));
        }
        return false;
    }

    boolean isInterrupted() {
        return isInterrupted;
    }

    void setInterrupted(boolean interrupted) {
        isInterrupted = interrupted;
    }

    public Integer getCommitBatchSize() {
        return commitBatchSize;
    }

    public void setCommitBatchSize(int commitBatchSize) {
        // Zero and negative sizes are rejected here, so commitBatchSize is always at least 1.
        if (commitBatchSize < 1) {
            throw new IllegalArgumentException("illegal commitBatchSize value: " + commitBatchSize);
        }
        this.commitBatchSize = commitBatchSize;
    }
}
