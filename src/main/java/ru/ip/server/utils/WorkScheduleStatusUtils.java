/*
 * Keeps one status row per table and record pair in work_schedule_status, inserting it on the
 * first save and updating it afterwards. All three setters go through saveStatus.
 * interruptProgress reads the stored thread id, interrupts the matching thread among this JVM's
 * live threads, and then records INTERRUPTED.
 */
package ru.ip.server.utils;

import ru.ip.server.SystemProperties;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

/**
 * Progress of the long tasks run for a record (a work_schedule_status row per table and record): status,
 * percent done, and the thread and host that run it, so that the task can be followed and stopped.
 */
public class WorkScheduleStatusUtils {

    private static final Log log = Log.getLogger(WorkScheduleStatusUtils.class.getName());
    private static final String TABLE_NAME = "work_schedule_status";

    private WorkScheduleStatusUtils() {
    }

    private static EntityDTO getStatus(String tableName, Integer entityId) {
        return QueryUtils.select().from(TABLE_NAME).where("entitytype=:t_name and entityid=:e_id")
                .bind("t_name", tableName).bind("e_id", entityId).getRecord();
    }

    /**
     * A null progress or threadId leaves the stored value unchanged on update, so setThreadStatus
     * changes only the status.
     */
    private static void saveStatus(String tableName, Integer entityId, String status, Integer progress, Long threadId) {
        EntityDTO statusDTO = getStatus(tableName, entityId);
        boolean isNew = CommonUtils.isEmpty(statusDTO);
        if (isNew) {
            statusDTO = new EntityDTO(TABLE_NAME);
            statusDTO.set("entitytype", tableName);
            statusDTO.set("entityid", entityId);
        }
        statusDTO.set("status", status);
        if (progress != null) {
            statusDTO.set("progress", progress);
        }
        if (threadId != null) {
            statusDTO.set("threadId", threadId);
            // The host is stored with the thread id because interruptProgress can only reach
            // threads of the JVM it runs in.
            statusDTO.set("hostName", SystemProperties.getInstance().getClusterNodeLocalAddress());
        }
        if (isNew) {
            DatabaseUtils.directInsert(statusDTO);
        } else {
            DatabaseUtils.directUpdate(statusDTO);
        }
    }

    /**
     * A new run starts at progress 0, tied to the thread that will run it.
     */
    public static void setNotStartedProgress(String tableName, Integer entityId, Long threadId) {
        saveStatus(tableName, entityId, "NOT_STARTED", 0, threadId);
    }

    public static void setThreadStatus(String tableName, Integer entityId, String status) {
        saveStatus(tableName, entityId, status, null, null);
    }

    public static void setProgress(String tableName, Integer entityId, String status, int progress, Long threadId) {
        saveStatus(tableName, entityId, status, progress, threadId);
    }

    /**
     * Interrupts the thread of this server that runs the task, and marks the task INTERRUPTED.
     */
    public static void interruptProgress(String tableName, Integer entityId) {
        EntityDTO statusDTO = getStatus(tableName, entityId);
        Long threadId = CommonUtils.isEmpty(statusDTO) ? null : statusDTO.getAsLong("threadId");
        // Only threads of this JVM are searched, so a task running on another cluster node is not
        // interrupted here, though its row is still marked INTERRUPTED. With no row at all,
        // threadId is null, no thread is touched, and saveStatus creates a row with status
        // INTERRUPTED.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadId != null && thread.getId() == threadId) {
                log.warn("Interrupt thread " + threadId + " of " + tableName + ":" + entityId);
                thread.interrupt();
            }
        }
        saveStatus(tableName, entityId, "INTERRUPTED", null, null);
    }
}
