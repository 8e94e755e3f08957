/*
 * Background thread that drains the text index queue every 30 seconds under the system workspace
 * context, and skips a round whenever Hibernate is not up.
 */
package ru.ip.server.search.text;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;

public class TextIndexThread extends Thread {

    private final static Log log = Log.getLogger(TextIndexThread.class.getName());
    private final static Long WAKEUP_INTERVAL = 30000L;

    @Override
    public void run() {
        log.info("Running daemon process: 'TextIndexThread', wakeupInterval: " + WAKEUP_INTERVAL + ", thread: " + Thread.currentThread().getId());
        // The system context is set once here; processQueue switches context for each task and
        // restores the one it found afterwards.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);

        // An interrupt that arrives during sleep clears the interrupted flag and throws. The catch
        // below sets the flag again on this same thread, which lets this condition end the loop.
        while (!this.isInterrupted()) {
            try {
                if (ServerContext.getInstance().isHibernateUp()) {
                    TextIndexQueue.processQueue();
                } else {
                    log.warn("HibernateUtil is DOWN. Try next time...");
                }
            } catch (Exception e) {
                // Catching every error here keeps one failing round from ending the thread; the
                // next round retries after the sleep.
                log.error("Failed to process queue", e);
            }

            try {
                sleep(WAKEUP_INTERVAL);
            } catch (Exception e) {
                log.error("Failed to reschedule next run.", e);
                Thread.currentThread().interrupt();
            }
        }
    }
}
