/*
 * Pulls subsystem messages for one topic from a Kafka exchange service over HTTP and imports them
 * into the workspace. readData() keeps calling getMessageList() and importing each page until the
 * service reports no more data. Every imported page writes an integration_log row with the import
 * engine's times, log and status. Any failure ends the loop, and the error is logged and stored as
 * an ERROR row instead of being thrown. The no-argument constructor takes the current workspace
 * and the configured service URL, and uses the cluster name as the topic.
 */
package ru.ip.server.integration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.kafka.model.SubsystemKafkaMessage;
import ru.ip.server.integration.kafka.model.SubsystemMessageListResponse;
import ru.ip.server.integration.v2.IntegrationStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.support.transport.SubsystemMessageImportEngine;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class SubsystemTopicsConsumer {
    public static final String KAFKA_EXCHANGE_APP = "ip-app-kafka-exchange";
    private static final Log log = Log.getLogger(SubsystemTopicsConsumer.class);
    /**
     * Reused for every page parsed by getMessageList().
     */
    final ObjectMapper objectMapper = new ObjectMapper();
    final Integer workspaceId;
    final String kafkaBaseUrl;
    final String topic;

    public SubsystemTopicsConsumer() {
        this(ContextUtils.getWorkspaceId(), SystemProperties.kafkaServiceURL(), SystemProperties.getInstance().getClusterName());
    }

    public SubsystemTopicsConsumer(Integer workspaceId, String url, String topic) {
        this.workspaceId = workspaceId;
        this.kafkaBaseUrl = url;
        this.topic = topic;
    }

    public void readData() {
        boolean hasMessages = true;
        try {
            // Pages already imported stay imported when a later page fails, since the exception
            // only ends the loop.
            while (hasMessages) {
                SubsystemMessageListResponse messageListResponse = getMessageList();
                importMessages(messageListResponse.getMessages());
                hasMessages = messageListResponse.isHasMore();
                if (hasMessages) {
                    log.info("read more data from kafka");
                }
            }
        } catch (Exception e) {
            String errorText = String.format("Failed read subsystem data from kafka: %s", ExceptionUtils.getCauseMessage(e));
            log.error(errorText, e);
            createErrorLogEvent(errorText);
        }
    }

    SubsystemMessageListResponse getMessageList() throws IOException, URISyntaxException {
        URIBuilder builder = new URIBuilder(kafkaBaseUrl + "/kafka/v1/subsystem/read/topic/" + topic);
        Request request = Request.Get(builder.build());
        HttpResponse response = request.execute().returnResponse();
        // The body is read before the status check so an error response's text can go into the
        // exception message.
        String responseString = EntityUtils.toString(response.getEntity());
        int code = response.getStatusLine().getStatusCode();
        // Codes up to 299 are parsed as a message list; higher codes throw and end readData().
        if (code > 299) {
            throw new ServerException("Failed read topic " + topic + " (url=" + builder + "): httpCode=" + code + ", errorMessage=" + responseString);
        }
        return objectMapper.readValue(responseString, SubsystemMessageListResponse.class);
    }

    void importMessages(List<SubsystemKafkaMessage> kafkaMessages) {
        // An empty page imports nothing and writes no log row, but readData() still asks for more
        // if hasMore was set.
        if (CommonUtils.isEmpty(kafkaMessages)) {
            return;
        }
        // A new engine is made per page, so each integration_log row covers exactly one page.
        SubsystemMessageImportEngine importEngine = new SubsystemMessageImportEngine(workspaceId);
        importEngine.setIgnoreBrokenLinks(true);
        importEngine.importData(kafkaMessages);
        createIntegrationLog(importEngine);
    }

    void createIntegrationLog(SubsystemMessageImportEngine importEngine) {
        try {
            EntityDTO logEntity = new EntityDTO("integration_log");
            logEntity.set("start_date", importEngine.getStartTime());
            // PARTIAL marks a page whose import had errors; ERROR is written only by
            // createErrorLogEvent.
            logEntity.set("status", importEngine.isHasErrors() ? IntegrationStatus.PARTIAL : IntegrationStatus.SUCCESS);
            logEntity.set("integration_type", "kafka_exchange_consumer");
            logEntity.set("error_message", null);
            logEntity.set("external_system", KAFKA_EXCHANGE_APP);
            logEntity.set("execution_log", importEngine.getImportLog());
            logEntity.set("finish_date", importEngine.getFinishTime());
            logEntity.doInsert();
        } catch (Exception e) {
            log.error("Failed create integration_log record: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    void createErrorLogEvent(String errorMessage) {
        try {
            EntityDTO logEntity = new EntityDTO("integration_log");
            // With no engine to time, start and finish both take the current timestamp.
            logEntity.set("start_date", CommonUtils.getCurrentTimestamp());
            logEntity.set("status", IntegrationStatus.ERROR);
            logEntity.set("integration_type", "kafka_exchange_consumer");
            logEntity.set("error_message", null);
            logEntity.set("external_system", KAFKA_EXCHANGE_APP);
            logEntity.set("execution_log", errorMessage);
            logEntity.set("finish_date", CommonUtils.getCurrentTimestamp());
            logEntity.doInsert();
        } catch (Exception e) {
            log.error("Failed create integration_log record: " + ExceptionUtils.getCauseMessage(e));
        }
    }
}
