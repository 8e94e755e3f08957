/*
 * Runs a fixed list of system-wide SystemJob tasks in a single thread under the system workspace
 * context. Each pass asks every job, in list order, whether it is due, and for each due job calls
 * setNextWakeup and then processJob before sleeping. Any exception, including an interrupt during
 * sleep, leaves the loop, is logged and ends the thread for all of its jobs.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.deamon.system.InvalidateExpiredSessionsJob;
import ru.ip.server.deamon.system.StopIdleSchemaConnectionsJob;
import ru.ip.server.deamon.system.SyncSessionCacheJob;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.deamon.system.ValidateSessionsJob;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

/**
 * Демон системных работ для сервера
 */
public class SystemThread extends Thread {
    private static final Log log = Log.getLogger(SystemThread.class.getName());
    /**
     * Thread.sleep takes milliseconds, so passes are 2 ms apart; each job's own schedule decides
     * how often it actually runs.
     */
    private static final Long WAKEUP_INTERVAL = 2L;

    //набор системных задач, которые не относятся к конкретному workspace
    private final List<SystemJob> jobList = new ArrayList<>();

    public SystemThread(){

        jobList.add(new SyncSessionCacheJob(50L));
        jobList.add(new InvalidateExpiredSessionsJob(60L));
        jobList.add(new ValidateSessionsJob(60L));
        jobList.add(new StopIdleSchemaConnectionsJob(60L));
    }

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: 'SystemThread', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + Thread.currentThread().getId());
            //Всё обслуживание - для всей системы.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            while (!isInterrupted()) {
                //запускаем задачи, у которых наступило время
                for (SystemJob job : jobList) {
                    if (job.isExpired()){
                        // The next wakeup is scheduled before processing, so the schedule still
                        // moves forward when processJob runs long.
                        job.setNextWakeup();
                        job.processJob();
                    }
                }
                sleep(WAKEUP_INTERVAL);
            }
        } catch (Exception e) {
            //если что поломалось - ошибки в логе
            log.error("FAILED to process systemJob", e);
        }
    }


}
