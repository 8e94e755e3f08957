/*
 * Periodic system job that, on each run, calls CleanupUtils.cleanupEmailOut and asks for the
 * database check first.
 */
package ru.ip.server.deamon.maintanance;

import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.maintenance.CleanupUtils;

public class CleanEmailOutJob extends SystemJob {

    public CleanEmailOutJob(Long wakeUpInterval) {
        super(wakeUpInterval, true);
    }

    @Override
    public void processCode() {
        CleanupUtils.cleanupEmailOut();
    }

}
