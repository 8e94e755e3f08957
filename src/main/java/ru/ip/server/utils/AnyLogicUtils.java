package ru.ip.server.utils;

import ru.ip.server.logging.Log;

/**
 * Control of AnyLogic simulation models started for a record (request, working_period).
 */
public class AnyLogicUtils {

    private static final Log log = Log.getLogger(AnyLogicUtils.class.getName());

    /**
     * The model runs as an external process inside the record's progress thread; interrupting that
     * thread (WorkScheduleStatusUtils.interruptProgress) destroys the process. Here the stop
     * request is only recorded in the log.
     */
    public static void stopModel(String tableName, Integer entityId) {
        log.warn("Stop AnyLogic model requested for " + tableName + ":" + entityId);
    }
}
