/*
 * Executes one record of the daemon job queue. process() first checks the workspace's session
 * factory and names the thread after the job. It marks the record PROCESSING and runs the rule,
 * alert or transition named on the record against an optional target entity. A successful ONCE job
 * is then deleted and a REGULARLY job is rescheduled. On failure, log lines grepped by the thread
 * name go to sys_logic_log, the record is reloaded and it is either marked FAILED or rescheduled
 * as RETRYING until the retry limit, when administrators are notified. startTimestamp, captured at
 * construction, anchors fixed-rate rescheduling.
 */
package ru.ip.server.deamon.job;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.deamon.DaemonNotifications;
import ru.ip.server.deamon.DaemonThread;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;

/**
 * Сервис со стандартной логикой обработки записи очереди заданий Демонов
 */
public class DaemonJob {

    /**
     * The limit is compared after incrementing. A stored retryCount of null becomes 1 and is
     * retried, while a stored 4 becomes 5, which is not below 5, so the job is marked FAILED.
     */
    private static final int MAX_RETRY_COUNT = 5;

    private static final Log log = Log.getLogger(DaemonJob.class.getName());

    private final EntityDTO jobDTO;
    private final Timestamp startTimestamp;

    public DaemonJob(EntityDTO jobDTO) {
        this.jobDTO = jobDTO;
        // The job's planned jobExpiration is used, with the current time substituted when it is
        // empty; FIXED_RATE rescheduling counts from this value rather than from when the run
        // ends.
        this.startTimestamp = CommonUtils.emptySub(jobDTO.getAsTimestamp("jobExpiration"), CommonUtils.getCurrentTimestamp());
    }

    /**
     * Основной метод обработки записи очереди заданий. Выполняет логику задания, затем удаляет или перепланирует его;
     * при ошибке сохраняет лог и обрабатывает ошибку
     */
    public void process() {
        // An empty record is ignored without any status change.
        if (CommonUtils.isEmpty(jobDTO)) return;

        //Проверим что SessionFactory поднята, то есть у нас есть доступ к основной бд
        Integer workspaceId = jobDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // When the factory is down, the record is left exactly as it was and nothing is written.
        if (HibernateUtil.isSessionFactoryUp(workspaceId)) {
            try {
                // The thread is renamed first so that log lines written during the job carry the
                // job's thread name, which saveErrorLog later greps for.
                setThreadNameByJob();
                // The status is written straight to the database before the logic runs, so
                // PROCESSING is visible for the whole run.
                setStatus(JobStatus.PROCESSING);
                processLogic();
                deleteOrReschedule();
            } catch (Exception e) {
                log.error("Failed to process job #" + jobDTO.getKeyValue() + ": " + ExceptionUtils.getCauseMessage(e), e);
                // This runs inside the try, before finally restores the default name, so the grep
                // still matches this job's lines. If it throws, processError is skipped, although
                // the thread name is still restored.
                saveErrorLog();
                processError(e);
            } finally {
                setThreadNameByDefault();
            }
        } else {
            log.warn("Hibernate SessionFactory is down for workspaceId: " + workspaceId + ". Try again later...");
        }
    }

    private List<String> getJobLogs(String threadName) {
        // At most 10000 matching lines are returned, and the thread name is passed to grep inside
        // double quotes as the pattern.
        String grepExpPattern = "grep -m %d \"%s\"";
        return SystemUtils.grepLogFile(String.format(grepExpPattern, 10000, threadName));
    }

    /**
     * A new error record is inserted on every failure; earlier records for the same job are not
     * reused.
     */
    private void saveErrorLog() {
        List<String> jobLogs = getJobLogs(Thread.currentThread().getName());
        EntityDTO logRecord = new EntityDTO("sys_logic_log");
        logRecord.set("displayName", "Failed process daemonJob #" + jobDTO.getId());
        logRecord.set("eventtype", "deamonjob");
        logRecord.set("recordid", jobDTO.getId());
        logRecord.set("threadname", Thread.currentThread().getName());
        logRecord.set("logtype", "error");
        StringBuilder sb = new StringBuilder();
        for (String logLine : jobLogs) {
            sb.append(logLine).append("\n");
        }
        logRecord.set("description", sb.toString());
        logRecord.doInsert();
    }

    @SuppressWarnings("unused")
    public void saveLog(String threadName) {
        List<String> jobLogs = getJobLogs(threadName);
        EntityDTO logRecord = QueryUtils.select()
                .from("sys_logic_log")
                .where("threadname = :_thread_name")
                .bind("_thread_name", CastUtils.toTypedBindingValue(threadName, SystemDataType.STRING))
                .getRecord();
        if (logRecord == null) {
            logRecord = new EntityDTO("sys_logic_log");
        }
        logRecord.set("displayName", "Current log for daemonJob #" + jobDTO.getId());
        logRecord.set("eventtype", "deamonjob");
        logRecord.set("recordid", jobDTO.getId());
        logRecord.set("threadname", threadName);
        logRecord.set("logtype", "current");
        StringBuilder sb = new StringBuilder();
        for (String logLine : jobLogs) {
            sb.append(logLine).append("\n");
        }
        logRecord.set("description", sb.toString());
        logRecord.doSave();
    }

    private void processLogic() {
        Object logicObjectId = getLogicObjectIdOrName();
        // With neither a short name nor an id nothing runs, yet process still goes on to
        // deleteOrReschedule as if the job had succeeded.
        if (logicObjectId == null) return;

        // Unrecognised logicObject text throws IllegalArgumentException, which process handles as
        // a job failure.
        LogicObjectType logicObjectType = LogicObjectType.fromString(jobDTO.getAsString("logicObject"));
        Integer entityTypeId = jobDTO.getAsInteger("entityTypeId");
        Integer entityId = jobDTO.getAsInteger("entityId");

        // The target entity is optional, but when both ids are set and no record is found a
        // ServerException fails the job.
        EntityDTO entityDTO = getEntityDTO(entityTypeId, entityId);

        String jobDescription = "daemonJob #" + jobDTO.getId() + " " + logicObjectType + " with id=" + logicObjectId +
                Optional.ofNullable(entityDTO).map(e -> " for " + e.getTag()).orElse("");
        log.info("Start processing " + jobDescription);

        logicObjectType.processLogic(logicObjectId, entityDTO);

        log.info("Stop processing " + jobDescription);
    }

    private Object getLogicObjectIdOrName() {
        // The short name takes priority, and the numeric id is used only when the short name is
        // null.
        return Optional.ofNullable(jobDTO.get("logicObjectShortName")).orElse(jobDTO.get("logicObjectId"));
    }

    private EntityDTO getEntityDTO(Integer entityTypeId, Integer entityId) {
        if (entityTypeId == null || entityId == null) {
            return null;
        }
        return Optional.ofNullable(QueryUtils.select().from(entityTypeId).whereId(entityId).getRecord())
                .orElseThrow(() -> new ServerException("Record with id=" + entityId + " not found in entityTypeId=" + entityTypeId));
    }

    private void setThreadNameByJob() {
        // Only daemon threads whose current name is recognised as a daemon-thread name are
        // renamed; other threads that call process keep their names.
        if (Thread.currentThread().isDaemon() && Boolean.TRUE.equals(DaemonThread.isDaemonThreadName(Thread.currentThread().getName()))) {
            Thread.currentThread().setName(DaemonThread.generateThreadName(jobDTO));
        }
    }

    private void setThreadNameByDefault() {
        if (Thread.currentThread().isDaemon() && Boolean.TRUE.equals(DaemonThread.isDaemonThreadName(Thread.currentThread().getName()))) {
            // The default name is rebuilt from the record's deamonName with the same getThreadName
            // that WorkspaceIntegrationDaemon uses.
            Thread.currentThread().setName(DaemonThread.getThreadName(jobDTO.getAsString("deamonName")));
        }
    }

    private void setStatus(JobStatus jStatus) {
        jobDTO.set("jobStatus", jStatus.getName());
        DatabaseUtils.directUpdate(jobDTO);
    }

    private void deleteOrReschedule() {
        // A null jobRepeatType yields null and ends up in the INACTIVE branch, while unknown text
        // throws and goes through process's error path.
        JobType jobType = JobType.fromString(jobDTO.getAsString("jobRepeatType"));
        if (jobType == JobType.ONCE) {
            log.trace(() -> "Removing Job #" + jobDTO.getKeyValue());
            DatabaseUtils.directDelete(jobDTO);
        } else if (jobType == JobType.REGULARLY) {
            // A successful run resets retryCount to 0 and stores the REPEAT status.
            rescheduleJob(JobStatus.REPEAT, 0);
        } else {
            log.warn("Unknown repeatType '" + jobType + "' for Job #" + jobDTO.getKeyValue());
            jobDTO.set("jobStatus", JobStatus.INACTIVE.getName());
            DatabaseUtils.directUpdate(jobDTO);
        }
    }

    private void rescheduleJob(JobStatus status, int retryCount) {
        Long jobRepeatInterval = jobDTO.getAsLong("jobRepeatInterval");
        Timestamp jobRepeatExpiration = jobDTO.getAsTimestamp("jobRepeatExpiration");
        ScheduleType scheduleType = ScheduleType.fromString(jobDTO.getAsString("schedule_type"));

        // Suppose the job was planned for T and ends at T+d. FIXED_RATE then gives T+interval,
        // while FIXED_DELAY gives T+d+interval.
        Timestamp nextTimeStartTimestamp = ScheduleType.FIXED_RATE.equals(scheduleType) ? startTimestamp : CommonUtils.getCurrentTimestamp();

        // The expiration check compares the base time, not base plus interval. With no interval,
        // or a base past jobRepeatExpiration, only the status changes, to INACTIVE, and retryCount
        // and jobExpiration are left untouched.
        if (jobRepeatInterval == null ||
                (jobRepeatExpiration != null && nextTimeStartTimestamp.getTime() > jobRepeatExpiration.getTime())) {
            jobDTO.set("jobStatus", JobStatus.INACTIVE.getName()); // окончание перепланирования
        } else {
            jobDTO.set("retryCount", retryCount);
            jobDTO.set("jobStatus", status.getName());
            jobDTO.set("jobExpiration", CommonUtils.addTime(nextTimeStartTimestamp, jobRepeatInterval));
            log.info("Rescheduled job " + jobDTO.getId() + " at " + jobDTO.getAsDateTime("jobExpiration"));
        }

        DatabaseUtils.directUpdate(jobDTO);
    }

    private void processError(Exception exception) {
        //перечитываем запись из БД
        jobDTO.reload();

        // задание уже деактивировано
        if (JobStatus.INACTIVE.getName().equals(jobDTO.getAsString("jobStatus"))) {
            return;
        }

        // Failed ONCE jobs, and jobs with no repeat type, are kept as FAILED rather than deleted,
        // and no notification is sent.
        if (JobType.fromString(jobDTO.getAsString("jobRepeatType")) != JobType.REGULARLY) {
            // не повторяющаяся задача
            setStatus(JobStatus.FAILED);

        } else if (!CacheManager.getInstance().getEntityDescription(EntityNameConstants.DEAMONJOB).hasField("retryCount")) {
            // у сущности заданий нет поля retryCount
            setStatus(JobStatus.FAILED);

        } else { // планируем заново

            // Without a retryCount field attempts cannot be counted, so the job fails at once;
            // otherwise a null count is taken as 0.
            int retryCount = CommonUtils.nullSub(jobDTO.getAsInteger("retryCount"), 0) + 1;

            if (retryCount < MAX_RETRY_COUNT) {
                // пробуем сделать это позже
                rescheduleJob(JobStatus.RETRYING, retryCount);

            } else {
                // если превысился лимит ретраев
                jobDTO.set("retryCount", 0);
                // Administrators are notified only on this path, when a REGULARLY job has used up
                // its retries.
                jobDTO.set("jobStatus", JobStatus.FAILED.getName());
                DatabaseUtils.directUpdate(jobDTO);
                sendError(exception);
            }
        }
    }

    private void sendError(Exception exception) {
        // The payload is a plain EntityDTO that carries the daemon name, job name, job key and
        // exception message for the DaemonJobError notification.
        EntityDTO entityDTO = new EntityDTO();
        entityDTO.set("deamonName", jobDTO.getAsString("deamonName"));
        entityDTO.set("jobName", jobDTO.getAsString("jobName"));
        entityDTO.set("JOBID", jobDTO.getKeyValue());
        entityDTO.set("ERRORMESSAGE", exception.getMessage());
        DaemonNotifications.sendToAdministrators("DaemonJobError", entityDTO);
    }

}
