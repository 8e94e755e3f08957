package ru.ip.server.deamon.maintanance;

import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.utils.KafkaUtils;

/**
 * Deletes the dataforkafka rows older than daysOfStoringKafkaSentData while Kafka mode is on.
 */
public class CleanKafkaSentDataJob extends SystemJob {

    public CleanKafkaSentDataJob(Long wakeUpInterval) {
        super(wakeUpInterval, true);
    }

    @Override
    public void processCode() {
        if (KafkaUtils.isKafkaModeOn()) {
            KafkaUtils.deleteOldSentData();
        }
    }
}
