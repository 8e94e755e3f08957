/*
 * Runs a watchdog thread that wakes every 300 seconds under the system workspace context, which is
 * set once for the thread's whole life. Each cycle lists active deamonInfo records with status UP
 * and logs each daemon's overdue jobs. It then emails administrators about jobs stuck in
 * PROCESSING for over 6 hours and saves logs for PROCESSING jobs older than 10 minutes. An error
 * inside a cycle is logged and the next cycle still runs. An interrupt during sleep reaches the
 * outer catch and ends the thread.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.deamon.job.DaemonJob;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonsWatchThread extends Thread {
    private static final Log log = Log.getLogger(DaemonsWatchThread.class.getName());

    private static final long WAKEUP_INTERVAL_SECONDS = 300L;
    /**
     * 300 s * 1000 = 300000 ms passed to sleep.
     */
    private static final Long WAKEUP_INTERVAL_MILLS = WAKEUP_INTERVAL_SECONDS * 1000;
    /**
     * A job counts as overdue only when both its expiration and its creation time are more than an
     * hour in the past.
     */
    private static final long EXPIRED_INTERVAL_SECONDS = 3600L;
    private static final Integer HANG_JOB_TIMEOUT = 6;
    private static final Integer LONG_JOB_TIMEOUT_MINUTES = 10;

    public DaemonsWatchThread(){}

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: 'DaemonsWatchThread', wakeupInterval: " + WAKEUP_INTERVAL_SECONDS + " seconds, thread: " + Thread.currentThread().getId());
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // ищем диаемонов на всех воркспейсах
            while (Boolean.FALSE.equals(isInterrupted())) {
                // The sleep comes first, so the first check happens 300 seconds after start.
                sleep(WAKEUP_INTERVAL_MILLS);
                try {
                    // The status is compared with the text of the enum value UP.
                    String whereQuery = "isActive = 1 and status = '" + DaemonInfoStatus.UP + "'";
                    List<EntityDTO> daemons = QueryUtils.getRecordList("deamonInfo", whereQuery);
                    daemons.forEach(DaemonsWatchThread::checkDaemonThread);

                    // The three checks run in this order. An exception from checkDaemonThread for
                    // one daemon skips the remaining daemons and both later checks until the next
                    // cycle.
                    checkHungTasks();

                    saveLogsForLongRunningJobs();
                } catch (Exception e) {
                    log.error("FAILED to process systemJob ", e);
                }
            }
        } catch (Exception e) {
            log.error("FAILED to process systemJob ", e);
            Thread.currentThread().interrupt();
        }
    }


    private static void checkDaemonThread(EntityDTO daemonInfo) {
        // NEW, REPEAT and RETRYING are converted with CommonUtils.toSystemCase so that they match
        // the stored jobStatus values.
        List<String> activeStates = Stream.of(JobStatus.NEW, JobStatus.REPEAT, JobStatus.RETRYING)
                .map(p -> CommonUtils.toSystemCase(p.getName()))
                .collect(Collectors.toList());
        //имя демона в задаче сравнивается и с полным, и с коротким именем
        String unprocessedQuery = "workspaceId = :_ws_id " +
                "and (lower(deamonName) = lower(:_d_name)  " +
                "or lower(deamonName) = lower(:_d_short_name)) " +
                "and jobStatus in (:_active_states) " +
                "and jobExpiration < (LOCALTIMESTAMP - interval '" + EXPIRED_INTERVAL_SECONDS + " second')" +
                "and createdTime < (LOCALTIMESTAMP - interval '" + EXPIRED_INTERVAL_SECONDS + " second')";

        // The job's daemon name is compared case-insensitively with both the full and the short
        // name. Example: a NEW job that expired 2 hours ago and was created 3 hours ago is listed;
        // one created 30 minutes ago is not, even though it has expired.
        List<EntityDTO> unprocessedJobs = QueryUtils.select()
                .from("deamonjob")
                .where(unprocessedQuery)
                .bind("_ws_id", daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID))
                .bind("_d_name", daemonInfo.getAsString("deamonName"))
                .bind("_d_short_name", daemonInfo.getShortName())
                .bind("_active_states", activeStates)
                .orderBy(SimpleOrder.asc("jobExpiration"))
                .getRecordList();

        if (CommonUtils.isEmpty(unprocessedJobs)) return;

        //если есть просроченные задачи, то пишем их в лог
        List<String> jobsInfo = unprocessedJobs
                .stream()
                .map(e -> "id=" + e.getId() + ", expiration=" + e.getAsDateTime("jobExpiration") +
                        ", jobStatus=" + e.getAsString("jobStatus") + ", type=" + e.getAsString("jobRepeatType")
                ).collect(Collectors.toList());
        // The result is one warning per daemon with one line per job, oldest expiration first.
        // This method only logs and changes nothing.
        log.warn("checkDaemonThread: daemon with shortName=" + daemonInfo.getShortName() + ", found unprocessed jobs:\n" + CommonUtils.join(jobsInfo, "\n"));
    }

    /**
     * Посылка уведомления об обнаружении зависшего демона
     */
    private static void sendError(EntityDTO daemonInfo, DateTime minJobsExpiration) {
        EntityDTO notificationData = new EntityDTO();
        // The workspace id is appended to the name, e.g. "mail (workspaceId=3)", so administrators
        // can tell apart same-named daemons in different workspaces.
        notificationData.set("DAEMONNAME", daemonInfo.getAsString("deamonName") + " (workspaceId=" + daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID) + ")");
        notificationData.set("LASTACTIVITYDATE", daemonInfo.getDateTime("lastActivityDate"));
        notificationData.set("MINJOBSEXPIRATION", minJobsExpiration);
        DaemonNotifications.sendToAdministrators("DaemonThreadHealth", notificationData);
    }

    /**
     * Уведомление администраторов о зависших задачах демонов
     */
    public static void checkHungTasks() {
        try {
            EntityDescription jobDescription = CacheManager.getInstance().getEntityDescription("deamonjob");
            List<String> activeStates = Collections.singletonList(CommonUtils.toSystemCase(JobStatus.PROCESSING.getName()));
            // Matches PROCESSING jobs whose expiration is more than 6 hours behind
            // current_timestamp. The email is sent again on every cycle, every 5 minutes, while
            // such jobs remain.
            List<EntityDTO> hungJobs = QueryUtils.select()
                    .from(jobDescription)
                    .where("jobStatus in (:_active_states) and " +
                            "jobExpiration < (current_timestamp - interval '" + HANG_JOB_TIMEOUT + " hours')")
                    .bind("_active_states", activeStates)
                    .getRecordList();
            if (CommonUtils.isEmpty(hungJobs)) {
                return;
            }
            StringBuilder stringBuilder = new StringBuilder("Please check daemon jobs below:<br/><br/>")
                    .append("<table>")
                    .append("<tr>")
                    .append("<th>ID</th>")
                    .append("<th>Name</th>")
                    .append("<th>Last Activity</th>")
                    .append("</tr>");
            // The column headed Last Activity shows each job's jobExpiration value.
            hungJobs.forEach(job ->
                    stringBuilder.append("<tr>")
                            .append("<td>").append(job.getId()).append("</td>")
                            .append("<td>").append(job.getAsString("jobName")).append("</td>")
                            .append("<td>").append(job.getAsString("jobExpiration")).append("</td>")
                            .append("</tr>")
            );
            stringBuilder.append("</table>");
            // Recipients are the user ids of the administrators access group; an empty list and a
            // null are passed for the remaining arguments.
            AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(AccessGroup.ADMINISTRATORS_GROUP_ID);
            NotificationUtils.sendEmail(accessGroup.getUserIds(), new ArrayList<>(), "Hung Daemon Jobs",
                    stringBuilder.toString(), null);
        } catch (Exception e) {
            // Errors are logged here, so the long-running-job check still runs in the same cycle.
            log.error("Failed check checkHungTasks " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Сохранение логов долго выполняющихся задач демонов
     */
    public static void saveLogsForLongRunningJobs() {
        EntityDescription jobDescription = CacheManager.getInstance().getEntityDescription("deamonjob");
        List<String> activeStates = Collections.singletonList(CommonUtils.toSystemCase(JobStatus.PROCESSING.getName()));
        // Matches PROCESSING jobs more than 10 minutes past expiration, so a job hung for 6 hours
        // is also caught here. Its log is saved again on every cycle. Errors are not caught here
        // and go to the loop's catch.
        List<EntityDTO> longRunningJobs = QueryUtils.select()
                .from(jobDescription)
                .where("jobStatus in (:_active_states) " +
                        "and jobExpiration < (current_timestamp - interval '" + LONG_JOB_TIMEOUT_MINUTES + " minutes')")
                .bind("_active_states", activeStates)
                .getRecordList();
        if (CommonUtils.isEmpty(longRunningJobs)) {
            return;
        }
        longRunningJobs.forEach(job -> {
            // The name comes from DaemonThread.generateThreadName, the same per-job naming scheme
            // used for daemon threads.
            String threadName = DaemonThread.generateThreadName(job);
            DaemonJob daemonJob = new DaemonJob(job);
            daemonJob.saveLog(threadName);
        });
    }
}
