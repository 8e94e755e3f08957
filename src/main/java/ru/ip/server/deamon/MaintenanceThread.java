package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.deamon.maintanance.CleanEmailOutJob;
import ru.ip.server.deamon.maintanance.CleanFailedDaemonJobs;
import ru.ip.server.deamon.maintanance.CleanKafkaSentDataJob;
import ru.ip.server.deamon.maintanance.CleanTextIndexQueueJob;
import ru.ip.server.deamon.maintanance.SendKafkaDataJob;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

/**
 * Демон обслуживающих работ для сервера
 */
public class MaintenanceThread extends Thread {
    private static final Log log = Log.getLogger(MaintenanceThread.class.getName());
    /**
     * 86400 seconds, passed to each maintenance job.
     */
    public static final long SECONDS_IN_DAY = 24 * 60 * 60;
    private static final Long WAKEUP_INTERVAL = 20L;

    //набор обслуживающих задач, которые не относятся к конкретному workspace
    private final List<SystemJob> jobList = new ArrayList<>();

    public MaintenanceThread() {
        jobList.add(new CleanEmailOutJob(SECONDS_IN_DAY));
        jobList.add(new CleanFailedDaemonJobs(SECONDS_IN_DAY, true));
        jobList.add(new CleanTextIndexQueueJob(SECONDS_IN_DAY, true));
        jobList.add(new CleanKafkaSentDataJob(SECONDS_IN_DAY));
        jobList.add(new SendKafkaDataJob(10L));
    }

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: 'MaintenanceThread', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + Thread.currentThread().getId());
            //Всё обслуживание - системой
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // Any exception from a job leaves the loop, ends this thread and stops all maintenance
            // jobs. The thread also ends when the server stops, as DaemonInfoWatchThread does.
            while (!isInterrupted() && !ServerStatus.STOPPING.equals(ServerContext.getInstance().getServerStatus())) {
                //запускаем задачи, у которых наступило время
                for (SystemJob job : jobList) {
                    if (job.isExpired()){
                        // The next wakeup is set before the job runs, so the schedule counts from
                        // the start of a run rather than its end.
                        job.setNextWakeup();
                        job.processJob();
                    }
                }
                // sleep takes milliseconds, so passes are 20 ms apart. Each job's own expiry
                // decides how often it actually runs.
                sleep(WAKEUP_INTERVAL);
            }
        } catch (Exception e) {
            log.error("FAILED to process systemJob ", e);
            Thread.currentThread().interrupt();
        }
    }
}
