/*
 * Runs one daemon, built from a deamonInfo record, as a background thread that polls the deamonjob
 * table. On each cycle it checks the database is up, writes an UP status at most every 30 seconds,
 * and loads this daemon's due jobs for its workspace oldest first. It then processes each job
 * under the daemon user's session and sleeps for the wakeup interval. An exception that escapes a
 * cycle writes DOWN, notifies administrators and ends the thread. The static helpers build and
 * parse the prefixed thread names, and stop the threads listed by NodeDaemonService: they clear
 * the running flag, then join with a timeout.
 */
package ru.ip.server.deamon;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.service.NodeDaemonService;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.deamon.job.DaemonJob;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Базовый class для всех демонов
 *
 */
public class DaemonThread extends Thread {
    private static final Log log = Log.getLogger(DaemonThread.class.getName());
    /**
     * Written by other threads through terminate and read by the loop, so it must be volatile. The
     * loop checks it together with the interrupt flag, before each cycle and before each job.
     */
    private volatile boolean isRunning = true;

    /**
     * Every daemon thread name begins with this prefix, which is how isDaemonThreadName recognises
     * these threads and how getDaemonNameByThreadName recovers the daemon name.
     */
    public static final String THREAD_PREFIX = "_sys_daemon_";

    //статусы задач, которые демон не обрабатывает
    public static final List<String> IGNORED_STATUS_LIST = Collections.unmodifiableList(Arrays.asList(JobStatus.FAILED.getName(), JobStatus.PROCESSING.getName(), JobStatus.INACTIVE.getName()));
    /**
     * Selects jobs for this daemon's short name and workspace whose status is not FAILED,
     * PROCESSING or INACTIVE and whose expiration has already passed. The two named parameters are
     * bound in run.
     */
    private static final String JOB_QUERY = "deamonName=:_d_short_name and "
            + "workspaceId=:_ws_id and not " + SQLUtils.in("jobStatus", IGNORED_STATUS_LIST, String.class)
            + " and jobExpiration<LOCALTIMESTAMP";

    /**
     * run writes UP to deamonInfo at most once per this many seconds, even when there are no jobs,
     * so the status record shows the thread is alive.
     */
    public static final Integer STATUS_UPDATE_INTERVAL = 30; //seconds
    public static final Integer MIN_WAKEUP_INTERVAL = 1; //seconds

    private final Integer daemonId;
    private final String shortName;
    private final Integer workspaceId;
    private final Integer wakeupInterval;
    private final String daemonName;
    private final User daemonUser;
    /**
     * Refreshed after every processed job and read through the getter. Only this thread writes it.
     */
    private DateTime lastActivityTime;
    private DateTime lastStatusChangeTime;

    /**
     * The wakeup interval is clamped to at least one second and converted to milliseconds. For
     * example, 0 becomes max(0,1)*1000 = 1000 ms and 5 becomes 5000 ms.
     */
    public DaemonThread(EntityDTO daemonInfo) {
        this.daemonId = daemonInfo.getId();
        this.shortName = daemonInfo.getShortName();
        this.workspaceId = daemonInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        this.daemonName = daemonInfo.getAsString("deamonName");
        // The daemon user is kept for processJob, which installs it as the session user for every
        // job.
        this.daemonUser = User.getDaemonUser(shortName);
        //интервал в миллисекундах, не меньше минимального
        this.wakeupInterval = Math.max(daemonInfo.getAsInteger("wakeupInterval"), MIN_WAKEUP_INTERVAL) * 1000;
        this.isRunning = true;
        this.lastActivityTime = new DateTime();
        this.lastStatusChangeTime = new DateTime();
        //уникальное имя
        this.setName(getThreadName(shortName));
        // A daemon thread does not keep the JVM alive, so a shutdown does not wait for this loop.
        this.setDaemon(true);
    }

    public DateTime getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime() {
        this.lastActivityTime = new DateTime();
    }

    public static String getThreadName(String daemonName) {
        return THREAD_PREFIX + daemonName;
    }

    /**
     * For null or empty input this returns null. String.replace removes every occurrence of the
     * prefix, not only the leading one. For example, "_sys_daemon_mail" gives "mail".
     */
    public static String getDaemonNameByThreadName(String threadName) {
        return !(threadName == null || threadName.isEmpty()) ? threadName.replace(THREAD_PREFIX, "") : null;
    }

    /**
     * Returns false for null or empty input rather than throwing.
     */
    public static Boolean isDaemonThreadName(String threadName) {
        return !(threadName == null || threadName.isEmpty()) ? threadName.startsWith(THREAD_PREFIX) : false;
    }

    @Override
    public void run() {
        log.info("Running daemon thread: '" + daemonName + "', wakeupInterval: " + wakeupInterval + ", thread: " + Thread.currentThread().getId());
        while (!isInterrupted() && isRunning) {
            try {
                if(ServerContext.getInstance().isHibernateUp()) {
                    //обновляем статусы, что демон работает (даже если задач нет)
                    if (new DateTime().minusSeconds(STATUS_UPDATE_INTERVAL).isAfter(lastStatusChangeTime)) {
                        lastStatusChangeTime = new DateTime();
                        updateStatus(daemonId, DaemonInfoStatus.UP);
                    }

                    //ищем джобы
                    List<Integer> jobIds = QueryUtils
                            .select()
                            .from(EntityNameConstants.DEAMONJOB)
                            .where(JOB_QUERY)
                            .orderBy(FieldNameConstants.CREATED_TIME)
                            .bind("_d_short_name", shortName)
                            .bind("_ws_id", workspaceId)
                            .getIds();
                    if (!CommonUtils.isEmpty(jobIds)) {
                        log.info("Daemon " + shortName + ": found " + jobIds.size() + " to process");
                    }
                    for (Integer jobId : jobIds) {
                        // Each id is loaded again as a full record just before processing. A null
                        // result is skipped, and a cleared flag or an interrupt stops the
                        // remaining ids from being processed in this cycle.
                        EntityDTO jobDTO = QueryUtils.getRecordById(EntityNameConstants.DEAMONJOB, jobId);
                        if (jobDTO != null && !isInterrupted() && isRunning) {
                            processJob(jobDTO);
                            //запоминаем время последней активности
                            setLastActivityTime();
                        }
                    }
                } else{
                    // The sleep below still runs while the database is down, so the check is
                    // retried after one wakeup interval.
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }
                //пауза между опросами, чтоб не забивать БД однообразными запросами
                sleep(wakeupInterval);
                // Если появились ошибки (любые!) - прекращаем работу
            } catch (Exception e) {
                // An interrupt that arrives after terminate, such as the interrupt
                // stopDaemonThread sends during sleep, ends the thread quietly and restores the
                // interrupt flag. Any other exception, or an interrupt while the daemon is still
                // running, takes the failure path below.
                if (e instanceof InterruptedException && !isRunning) {
                    interrupt();
                    return;
                }
                log.error("DaemonThread " + getThreadSignature() + " has been interrupted", e);
                lastStatusChangeTime = new DateTime();
                // updateStatus and sendError each catch their own errors, so the thread still ends
                // even if these writes fail.
                updateStatus(daemonId, DaemonInfoStatus.DOWN);
                sendError(daemonId, e);
                isRunning = false;
                interrupt();
                return;
            }
        }
    }

    /**
     * Errors from one job are logged and swallowed so the loop moves on to the next job. The
     * daemon session is installed for each job and always cleared in finally, so it never carries
     * over into the next job or into updateStatus.
     */
    private void processJob(EntityDTO jobDTO) {
        try {
            //Перед началом процессинга ставим сессию демона
            SessionContextHolder.setDaemonContext(daemonUser, workspaceId);
            DaemonJob daemonJob = new DaemonJob(jobDTO);
            daemonJob.process();
        } catch (Exception e) {
            //тут ошибки лучше тоже ловить (чтобы они не позволили закончить процессинг джобы логикой выше)
            log.error("Failed process daemonJob #" + jobDTO.getId() + ": " + ExceptionUtils.getCauseMessage(e));
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    public String getThreadSignature() {
        return "threadId=" + getId() + ", threadName" + getName() + ", daemonId=" + daemonId + ", shortName=" + shortName + ", daemonName=" + daemonName + "";
    }

    /**
     * Runs under the system workspace context, loads the deamonInfo record by id, sets status and
     * lastActivityDate and writes them directly. A missing record only logs a warning, and any
     * failure is logged and not rethrown. The finally clears the session context of whichever
     * thread calls it.
     */
    public static void updateStatus(Integer daemonId, DaemonInfoStatus status) {
        try {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            EntityDTO daemonInfoDTO = QueryUtils.getRecordById("deamonInfo", daemonId);
            if (CommonUtils.isEmpty(daemonInfoDTO)) {
                log.warn("DaemonInfo with id=" + daemonId + " not found");
                return;
            }
            daemonInfoDTO.set("status", status);
            daemonInfoDTO.set("lastActivityDate", new DateTime());
            DatabaseUtils.directUpdate(daemonInfoDTO);
        } catch (Exception e) {
            log.error(String.format("Failed update daemonInfoId=%s status=%s", daemonId, status), e);
        } finally {
            SessionContextHolder.cleanup();
        }
    }

    /**
     * Fills the DAEMONNAME and ERRORMESSAGE fields for the DaemonThreadError template and sends it
     * to administrators. Any failure, including a missing deamonInfo record, is only logged.
     */
    public static void sendError(Integer daemonInfoId, Exception exception) {
        try {
            EntityDTO daemonInfo = QueryUtils.getRecordById("deamonInfo", daemonInfoId);
            EntityDTO notificationTemplateEntity = new EntityDTO();
            notificationTemplateEntity.set("DAEMONNAME", daemonInfo.getAsString("deamonName"));
            notificationTemplateEntity.set("ERRORMESSAGE", exception.getMessage());
            DaemonNotifications.sendToAdministrators("DaemonThreadError", notificationTemplateEntity);
        } catch (Exception e) {
            log.error("Failed send error notification", e);
        }
    }

    /**
     * Останавливаем демона сбросом флага работы
     */
    public void terminate() {
        isRunning = false;
    }

    /**
     * Прерывание всех демонов на текущем нодусе.
     */
    public static void stopRunningDaemonThreads() {
        // Works in two passes. First every local thread is flagged, so all of them wind down in
        // parallel. Then the list is fetched again and each thread is joined with the shutdown
        // timeout, so the total wait can reach thread count times timeout.
        NodeDaemonService nodeDaemonService = new NodeDaemonService();
        List<DaemonThread> localRunningDaemonsThreads = nodeDaemonService.getLocalRunningDaemonsThreads();
        for (DaemonThread daemonThread : localRunningDaemonsThreads) {
            log.info("Stopping daemon thread #" + daemonThread.getName());
            daemonThread.terminate();
        }
        //Ждём завершения
        localRunningDaemonsThreads = nodeDaemonService.getLocalRunningDaemonsThreads();
        for (DaemonThread daemonThread : localRunningDaemonsThreads) {
            try {
                daemonThread.join(SystemProperties.getDaemonJobShutdownTimeout());
                log.info("Waiting stop of daemon thread #" + daemonThread.getName());
            } catch (InterruptedException e) {
                log.error("Failed to stop daemon thread #" + daemonThread.getName() + ": " + ExceptionUtils.getCauseMessage(e));
                //ничего не можем сделать - интеррапт
                daemonThread.interrupt();
            }
        }
    }

    /**
     * Прерывание демона на текущем нод_усе
     */
    public static void stopDaemonThread(String threadName) {
        //ПРОВЕРКА ИМЕНИ ТРЕДА
        if (CommonUtils.isEmpty(threadName)) return;
        // Matches the argument against each thread's short name, not against the prefixed thread
        // name. After the timed join the thread is interrupted anyway, which wakes it from sleep;
        // because the flag is already cleared, run exits quietly.
        NodeDaemonService nodeDaemonService = new NodeDaemonService();
        List<DaemonThread> localRunningDaemonsThreads = nodeDaemonService.getLocalRunningDaemonsThreads();
        for (DaemonThread daemonThread : localRunningDaemonsThreads) {
            if (threadName.equals(daemonThread.getShortName())) {
                log.info("Stopping daemon thread #" + daemonThread.getName());
                try {
                    daemonThread.terminate();
                    daemonThread.join(SystemProperties.getDaemonJobShutdownTimeout());
                    daemonThread.interrupt();
                } catch (InterruptedException e) {
                    log.error("Failed to stop daemon thread #" + daemonThread.getName() + ": " + ExceptionUtils.getCauseMessage(e));
                    //ничего не можем сделать - инетрапт
                    daemonThread.interrupt();
                }

            }
        }
    }

    //уникальное имя для логера
    public static String generateThreadName(EntityDTO jobDTO) {
        // Builds a per-job name from the daemon name, the job id and a timestamp that
        // CommonUtils.emptySub picks from the updated and created times. For example, daemon
        // "mail", job 42 and time 1000 ms give "_sys_daemon_mail_job_42_1000". A null timestamp
        // leaves a trailing underscore.
        Timestamp timestamp = CommonUtils.emptySub(jobDTO.getUpdatedTime(), jobDTO.getCreatedTime());
        return getThreadName(jobDTO.getAsString("deamonName"))
                + "_job_" + jobDTO.getId() + "_"
                + Optional.ofNullable(timestamp).map(t->t.getTime() + "").orElse("");
    }

    /**
     * stopDaemonThread compares against this value.
     */
    public String getShortName() {
        return shortName;
    }
}
