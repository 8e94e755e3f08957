/*
 * Periodic system job that deletes deamonjob rows whose status is FAILED or PROCESSING and whose
 * jobExpiration is more than DAYS_AGO days in the past. The filter is built once and reused on
 * every run. The deleted count and any failure are only logged, so errors never reach SystemJob's
 * own catch.
 */
package ru.ip.server.deamon.maintanance;

import java.util.Arrays;
import java.util.HashMap;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class CleanFailedDaemonJobs extends SystemJob {
    private static final Log log = Log.getLogger(CleanFailedDaemonJobs.class.getName());
    // По умолчанию через 3 месяца (90 дней)
    private static final int DAYS_AGO = 90;
    /**
     * Built at class load from the IN clause plus a time bound. With DAYS_AGO at 90 the tail reads
     * "and jobExpiration < (LOCALTIMESTAMP - INTERVAL '90 DAY')".
     */
    private static final String DELETE_QUERY = new StringBuilder(SQLUtils.in("jobStatus", SystemDataType.STRING,
            Arrays.asList(JobStatus.FAILED.getName(), JobStatus.PROCESSING.getName())))
                    .append(" and jobExpiration < (LOCALTIMESTAMP - INTERVAL '")
                    .append(DAYS_AGO)
                    .append(" DAY')")
                    .toString();

    public CleanFailedDaemonJobs(Long wakeUpIntervalSec, Boolean checkHibernate) {
        super(wakeUpIntervalSec, checkHibernate);
    }

    @Override
    public void processCode() {
        try {
            final int deletedCount = DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("deamonjob", DELETE_QUERY, new HashMap<>());
            log.info(deletedCount + " failed DaemonJobs has been deleted by query: " + DELETE_QUERY);
        } catch (Exception ex) {
            log.error("Failed delete failed DaemonJobs: " + ExceptionUtils.getCauseMessage(ex), ex);
        }
    }

}
