/*
 * A background thread that checks, every 300 seconds, the active daemon records in the database
 * against the daemon threads running on this node and restarts any that are missing or not marked
 * UP. Each pass sets the system session context and ends the thread if the server is stopping. It
 * then loads active deamonInfo records and reduces local thread names to short names by cutting a
 * trailing "_job_" part. Finally it either restarts each daemon through
 * DaemonList.startDaemonThread or writes UP to its status.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.cluster.service.NodeDaemonService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

public class DaemonInfoWatchThread extends Thread {

    private static final Log log = Log.getLogger(DaemonInfoWatchThread.class.getName());

    private static final long WAKEUP_INTERVAL_SECONDS = 300;

    /**
     * 1000 * 300 gives 300000 ms; the boxed Long is unboxed when passed to sleep.
     */
    private static final Long WAKEUP_INTERVAL_MILLS = 1000 * WAKEUP_INTERVAL_SECONDS;

    @Override
    public void run() {
        try {
            log.info("Running daemon thread: 'DaemonInfoWatchThread'" +
                    ", wakeupInterval: " + WAKEUP_INTERVAL_SECONDS + " seconds, thread: " + Thread.currentThread().getId());
            // An exception in a pass is logged and the next pass runs after the pause; an interrupt
            // ends the loop and this thread with it.
            while (!isInterrupted()) {
                try {
                    // Set at the start of every pass, before the queries, so they run in the
                    // system workspace context.
                    SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);

                    if (ServerStatus.STOPPING.equals(ServerContext.getInstance().getServerStatus())) {
                        // Returning here ends the thread at once, without the pause below.
                        return;
                    }

                    List<EntityDTO> daemons = QueryUtils.getRecordList("deamonInfo", "isActive = 1");
                    NodeDaemonService nodeDaemonService = new NodeDaemonService();
                    List<String> localRunningDaemons = nodeDaemonService.getLocalRunningDaemons();
                    // Thread names are cut down so they can be compared with the records' short
                    // names in checkDaemonInfoThread.
                    localRunningDaemons = getDefaultDaemonsNames(localRunningDaemons);
                    for (EntityDTO daemon : daemons) {
                        // A daemon is restarted when its stored status is not UP or no local
                        // thread carries its short name; only when both hold does it get the UP
                        // write below.
                        if (!checkDaemonInfoThread(localRunningDaemons, daemon)) {
                            log.info("Rerunning daemon thread #" + daemon.getShortName());
                            DaemonList.startDaemonThread(daemon);
                        }
                        else {
                            DaemonThread.updateStatus(daemon.getId(), DaemonInfoStatus.UP);
                        }
                    }
                } catch (Exception e) {
                    log.error("FAILED to process systemJob ", e);
                }

                // The pause sits outside the inner try, so an InterruptedException from it reaches
                // the outer catch and stops the loop.
                sleep(WAKEUP_INTERVAL_MILLS);
            }
        }
        catch (Exception e) {
            log.error("FAILED to process systemJob ", e);
            // Sets the interrupt flag again after logging, so the thread's interrupted state is
            // kept when run returns.
            currentThread().interrupt();
        }
    }

    /**
     * True only when the status string equals "UP" and the short name is among the normalized
     * local thread names.
     */
    private boolean checkDaemonInfoThread(List<String> localRunningDaemons, EntityDTO daemon) {
        return DaemonInfoStatus.UP.toString()
                .equals(daemon.getAsString("status"))
                && localRunningDaemons.contains(daemon.getShortName());
    }

    private List<String> getDefaultDaemonsNames(List<String> localRunningDaemons) {
        List<String> defaultDaemonsNames = new ArrayList<>();
        for (String daemonName : localRunningDaemons) {
            // The index must be above 0, so a name that starts with "_job_" is kept whole;
            // "abc_job_7" becomes "abc", and "a_job_x_job_y" becomes "a_job_x" because the last
            // match is cut.
            if (daemonName.lastIndexOf("_job_") > 0) {
                defaultDaemonsNames.add(daemonName.substring(0, daemonName.lastIndexOf("_job_")));
            }
            else {
                defaultDaemonsNames.add(daemonName);
            }
        }

        return defaultDaemonsNames;
    }
}
