/*
 * Periodic system job that deletes TextIndexQueue rows created more than DAYS_AGO days ago and
 * logs how many were removed. A failed delete is logged and not rethrown.
 */
package ru.ip.server.deamon.maintanance;

import java.util.HashMap;

import ru.ip.server.database.DBFactory;
import ru.ip.server.deamon.system.SystemJob;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class CleanTextIndexQueueJob extends SystemJob {
    private static final Log log = Log.getLogger(CleanTextIndexQueueJob.class.getName());
    // По умолчанию через 7 дней
    private static final int DAYS_AGO = 7;
    /**
     * With DAYS_AGO at 7 this yields "createdTime < (LOCALTIMESTAMP - INTERVAL '7 DAY')". The
     * value is inlined, so the query needs no parameters.
     */
    private static final String DELETE_QUERY = "createdTime < (LOCALTIMESTAMP - INTERVAL '" + DAYS_AGO + " DAY')";

    public CleanTextIndexQueueJob(Long wakeUpIntervalSec, Boolean checkHibernate) {
        super(wakeUpIntervalSec, checkHibernate);
    }

    @Override
    public void processCode() {
        try {
            final int deletedCount = DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("TextIndexQueue", DELETE_QUERY, new HashMap<>());
            log.info(deletedCount + " failed TextIndexQueue items has been deleted by query: " + DELETE_QUERY);
        } catch (Exception ex) {
            log.error("Failed delete TextIndexQueue items: " + ExceptionUtils.getCauseMessage(ex), ex);
        }
    }

}
