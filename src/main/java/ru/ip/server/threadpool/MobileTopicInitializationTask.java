/*
 * Initialises one Kafka topic record by sending its initial data through
 * MobileTopicsInitialDataProcessor. The record's initializationStatus tracks the run: INITIALIZING
 * before the send, then SUCCESS or FAILED. The pool thread is renamed at start and again on
 * success, and setStatus does every status write.
 */
package ru.ip.server.threadpool;

import java.util.Collections;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.MobileTopicsInitialDataProcessor;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class MobileTopicInitializationTask extends RunnableTask {
    private static final Log log = Log.getLogger(MobileTopicInitializationTask.class);
    private final MobileTopicsInitialDataProcessor initialDataProcessor;
    private final EntityDTO kafkaTopic;


    public MobileTopicInitializationTask(MobileTopicsInitialDataProcessor initialDataProcessor, EntityDTO kafkaTopic) {
        this.initialDataProcessor = initialDataProcessor;
        this.kafkaTopic = kafkaTopic;
    }

    @Override
    void runTask() {
        // With no topic or an empty short name, the task returns before renaming the thread or
        // touching any status.
        if (kafkaTopic == null || CommonUtils.isEmpty(kafkaTopic.getShortName())) {
            log.warn("Empty topic. Exit.");
            return;
        }
        // The name stays on the pooled thread after the task ends, and on failure it keeps this
        // START form.
        Thread.currentThread().setName("START topic initialization thread for #" + kafkaTopic.getShortName());

        // A status other than NEW is only warned about, and initialization still goes ahead and
        // overwrites it.
        if (!"NEW".equalsIgnoreCase(kafkaTopic.getAsString("initializationStatus"))) {
            log.warn("Topic " + kafkaTopic.getShortName() + " has already initialized with status: " + kafkaTopic.getAsString("initializationStatus") + ". Reinitializing...");
        }

        try {
            // An exception from this write is caught below too, so the topic then ends up FAILED.
            setStatus("INITIALIZING");
            initialDataProcessor.sendData(Collections.singletonList(kafkaTopic));
            setStatus("SUCCESS");
            Thread.currentThread().setName("FINISH topic initialization thread for #" + kafkaTopic.getShortName());
        } catch (Exception e) {
            log.error("Failed initialize kafkaTopic " + kafkaTopic.getShortName() + ": " + ExceptionUtils.getCauseMessage(e), e);
            // If this write throws as well, the exception leaves runTask and is logged by
            // RunnableTask.run.
            setStatus("FAILED");
        }


    }

    @Override
    void validate() {

    }

    /**
     * Reloads the topic record before each write, then sets only initializationStatus and saves
     * it.
     */
    private void setStatus(String status) {
        kafkaTopic.reload();
        log.info("Set status=" + status + " for kafkaTopic=" + kafkaTopic.getShortName());
        kafkaTopic.set("initializationStatus", status);
        kafkaTopic.doUpdate();
    }

    @Override
    public String toString() {
        return "KafkaTopicInitializationTask{" +
                "kafkaTopic=" + kafkaTopic +
                ", userToken='" + userToken + '\'' +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
