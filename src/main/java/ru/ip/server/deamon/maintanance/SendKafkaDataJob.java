package ru.ip.server.deamon.maintanance;

import ru.ip.server.Constants;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Sends the queued dataforkafka changes of each workspace to the Kafka service while Kafka mode is
 * on: KafkaUtils.sendDataNew in the system context of that workspace.
 */
public class SendKafkaDataJob extends SystemJob {

    public SendKafkaDataJob(Long wakeUpIntervalSec) {
        super(wakeUpIntervalSec, true);
    }

    @Override
    public void processCode() {
        if (!KafkaUtils.isKafkaModeOn()) {
            return;
        }
        try {
            for (Integer workspaceId : QueryUtils.select().distinct("workspaceId").from("dataforkafka")
                    .where("isActive=1").getIntegerList("workspaceId")) {
                SessionContextHolder.setSystemContext(workspaceId);
                KafkaUtils.sendDataNew();
            }
        } finally {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        }
    }
}
