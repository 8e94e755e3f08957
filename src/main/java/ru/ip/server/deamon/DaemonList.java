/*
 * Static entry points that start the server's background threads and manage daemon records. When
 * replication mode is on, start() only logs. Otherwise it starts the system and email threads, and
 * in daemon mode also the maintenance and text index threads, and seeds default daemon records for
 * each active workspace. It then selects the daemon short names meant for this node, rewrites job
 * ownership from daemon names to short names, and starts one thread per selected record through
 * startDaemonThread. In daemon mode the two watcher threads start last. Other methods create or
 * reactivate daemon records, ask the cluster service to start a workspace's daemons, and reset
 * stuck jobs.
 */
package ru.ip.server.deamon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.cluster.service.NodeDaemonService;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.email.IMAPEmailReceiverThread;
import ru.ip.server.integration.email.SendEmailThread;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.WorkspaceIntegrationSystemLogic;
import ru.ip.server.search.text.TextIndexThread;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class DaemonList {
    /**
     * Default daemons are active records not tied to particular nodes, where isParticularAppRun is
     * null or 0.
     */
    public static final String DEFAULT_DAEMONS_QUERY = "isActive=1 and (isParticularAppRun is null or isParticularAppRun = 0)";
    /**
     * Node-specific daemons are active records with isParticularAppRun = 1 whose deamonName is in
     * the list bound to _d_names.
     */
    public static final String NAMED_DAEMONS_QUERY = "isActive=1 and isParticularAppRun = 1 and deamonName in (:_d_names)";
    /**
     * Resets jobs that are RETRYING, or PROCESSING with an expiration more than 10 minutes in the
     * past; REGULARLY jobs go back to REPEAT, ONCE jobs to NEW, and jobs with any other repeat
     * type are left as they are.
     */
    public static final String HANGED_DAEMONS_QUERY = "UPDATE system.ipdeamonjob SET job_status= case when job_repeat_type = 'REGULARLY' THEN 'REPEAT' ELSE 'NEW' END\n" +
                "WHERE\n" +
                "((job_repeat_type = 'REGULARLY') AND (job_status = 'RETRYING' OR (job_status = 'PROCESSING' AND job_expiration +interval '10 minute' < current_timestamp)))\n"+ 
                "OR\n"+
                "((job_repeat_type = 'ONCE') AND (job_status = 'RETRYING' OR (job_status = 'PROCESSING' AND job_expiration +interval '10 minute' < current_timestamp)))";

    private static final Log log = Log.getLogger(DaemonList.class.getName());

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private DaemonList() {
        throw new IllegalStateException("DaemonList");
    }

    public static void start() {
        // In replication mode none of the threads below are started.
        if (!SystemProperties.getInstance().getReplicationMode()) {
            startSystemThread();

            startEmailSendingThead();

            startEmailReceivingThread();

            if (SystemProperties.isDaemonModeOn()) {
                log.INFO("RUNNING SYSTEM DAEMON PROCESSES");
                startMaintenanceThread();

                starTextIndexThead();

                createDefaultDaemonsForAllWorkspacesIfNotExists();
            }
            // Empty when daemon mode is off and no node daemons are configured; then no daemon
            // thread is started and no jobs are reassigned.
            List<String> daemonShortNames = getStartUpDaemonShortNames();
            if (!CommonUtils.isEmpty(daemonShortNames)) {
                // Runs before any daemon thread below starts, rewriting job rows from each
                // record's daemon name to its short name.
                reassignDaemonJobsToDaemonShortNames();
                List<EntityDTO> daemonsToStart = QueryUtils.select()
                        .from(EntityNameConstants.DEAMONINFO)
                        .whereShortNames(daemonShortNames)
                        .getRecordList();
                // Each failing start is caught and logged inside startDaemonThread, so one bad
                // record does not stop the rest.
                daemonsToStart.forEach(DaemonList::startDaemonThread);
            }
            if (SystemProperties.isDaemonModeOn()) {
                startDaemonInfoWatchThread();
                // run this last:
                startDaemonsWatchThread(); // supervisor for other daemon threads
            }
        }
        else {
            log.INFO("DAEMON PROCESSES ARE DISABLED - REPLICATION MODE");
        }
    }

    /**
     * Builds the where clause from up to two parts joined with " or ": both parts when daemon mode
     * is on and node daemons are configured, one part when only one holds, none when neither does.
     * AND binds tighter than OR, so joining without extra parentheses keeps each part whole.
     */
    public static List<String> getStartUpDaemonShortNames() {
        List<String> queryParts = new ArrayList<>();
        Map<String, Object> bindingMap = new HashMap<>();
        if (SystemProperties.isDaemonModeOn()) {
            queryParts.add(DEFAULT_DAEMONS_QUERY);
        }
        if (!CommonUtils.isEmpty(SystemProperties.getNodeDaemons())) {
            queryParts.add(NAMED_DAEMONS_QUERY);
            // The configured names are bound as a typed string array to fill the "in (:_d_names)"
            // list.
            bindingMap.put("_d_names", CastUtils.toTypedBingingArray(SystemProperties.getNodeDaemons(), SystemDataType.STRING));
        }
        if (queryParts.isEmpty()) {
            return new ArrayList<>();
        }
        return QueryUtils.select()
                .from(EntityNameConstants.DEAMONINFO)
                .where(CommonUtils.join(queryParts, " or "))
                .bind(bindingMap)
                .getStringList(FieldNameConstants.SHORT_NAME);
    }

    /**
     * Starts one daemon thread for a record unless one with the same short name already runs on
     * this node. Workspace integration daemon names get a WorkspaceIntegrationDaemon and every
     * other name a DaemonThread. Also called by DaemonInfoWatchThread to restart daemons.
     */
    public static void startDaemonThread(EntityDTO daemonInfoDTO) {
        if (CommonUtils.isEmpty(daemonInfoDTO)) {
            return;
        }
        String daemonShortName = daemonInfoDTO.getShortName();
        String daemonName = daemonInfoDTO.getAsString("deamonName");
        try {
            // Runs before the local check, so it happens even when the start is then skipped.
            UserUtils.createDaemonUser(daemonShortName, daemonInfoDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
            NodeDaemonService nodeDaemonService = new NodeDaemonService();
            if (!nodeDaemonService.hasLocalRunningDaemon(daemonShortName)) {
                if (WorkspaceIntegrationSystemLogic.isWorkspaceIntegrationDaemonName(daemonName)) {
                    WorkspaceIntegrationDaemon workspaceIntegrationDaemon = new WorkspaceIntegrationDaemon(daemonInfoDTO);
                    workspaceIntegrationDaemon.start();
                }
                else {
                    DaemonThread newProcess = new DaemonThread(daemonInfoDTO);
                    newProcess.start();
                }
            }
            else {
                log.warn("Skip start command for daemon user=" + daemonShortName
                        + ": thread has already started");
            }
        }
        catch (Exception e) {
            log.error("Failed start daemonThread for " + daemonShortName, e);
            // Any failure, including user creation, marks the record DOWN and reports the error;
            // DaemonInfoWatchThread will then try again on its next pass, since the status is not
            // UP.
            DaemonThread.updateStatus(daemonInfoDTO.getId(), DaemonInfoStatus.DOWN);
            DaemonThread.sendError(daemonInfoDTO.getId(), e);
        }
    }

    /**
     * Each thread starter catches and logs its own failure, so one thread that fails to start does
     * not keep start() from launching the rest.
     */
    public static void startEmailSendingThead() {
        try {
            SendEmailThread sendEmailThread = new SendEmailThread();
            sendEmailThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start SendEmailThread: " + e.getMessage(), e);
        }
    }

    public static void startEmailReceivingThread() {
        try {
            IMAPEmailReceiverThread emailReceiverThread = new IMAPEmailReceiverThread();
            emailReceiverThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start IMAPEmailReceiverThread: " + e.getMessage(), e);
        }
    }

    public static void starTextIndexThead() {
        try {
            TextIndexThread textIndexThread = new TextIndexThread();
            textIndexThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start TextIndexThread: " + e.getMessage(), e);
        }
    }

    public static void startSystemThread() {
        try {
            SystemThread systemThread = new SystemThread();
            systemThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start SystemThread: " + e.getMessage(), e);
        }
    }

    public static void startMaintenanceThread() {
        try {
            MaintenanceThread maintenanceThread = new MaintenanceThread();
            maintenanceThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start MaintenanceThread: " + e.getMessage(), e);
        }
    }

    public static void startDaemonsWatchThread() {
        try {
            DaemonsWatchThread daemonsWatchThread = new DaemonsWatchThread();
            daemonsWatchThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start DaemonsWatchThread: " + e.getMessage(), e);
        }
    }

    public static void startDaemonInfoWatchThread() {
        try {
            DaemonInfoWatchThread daemonInfoWatchThread = new DaemonInfoWatchThread();
            daemonInfoWatchThread.start();
        }
        catch (Exception e) {
            log.error("FAILED to Start DaemonInfoWatchThread: " + e.getMessage(), e);
        }
    }

    /**
     * Builds one UPDATE per daemon record, active or not, that moves jobs in the record's
     * workspace from its daemon name to its short name. For example, deamonName "default",
     * shortName "abc" and workspace 5 give: update ... set deamon_name='abc' where
     * deamon_name='default' and workspace_id=5. All commands are run together under the system
     * workspace.
     */
    private static void reassignDaemonJobsToDaemonShortNames() {
        String updateTemplate = "update system.ipdeamonjob set deamon_name='%s' where deamon_name='%s' and workspace_id=%s";
        List<String> updateCommands = new ArrayList<>();
        List<EntityDTO> daemonInfoList = QueryUtils.getRecordList("deamonInfo", "1=1");
        for (EntityDTO entityDTO : daemonInfoList) {
            updateCommands.add(String.format(updateTemplate, escapeSqlLiteral(entityDTO.getShortName()),
                    escapeSqlLiteral(entityDTO.getAsString("deamonName")),
                    entityDTO.getAsString(FieldNameConstants.WORKSPACE_ID)));
        }
        log.info("reassignDaemonJobsToDaemonShortNames, updateCommands=\n" + CommonUtils.join(updateCommands, "\n"));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, updateCommands);
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and String.format then writes the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * For "default", "alert" and "workflow", collects the workspaces that already have such a
     * record, active or not, and creates the missing ones with a 30 second wakeup interval. For
     * example, if "alert" exists only for workspace 1 and workspaces 1 and 2 are active, only
     * workspace 2 gets a new "alert" record. An existing inactive record is not reactivated here,
     * because its workspace is already in the list.
     */
    public static void createDefaultDaemonsForAllWorkspacesIfNotExists() {

        List<String> defaultDaemonNames = Arrays.asList("default", "alert", "workflow");

        Map<String, List<Integer>> createdWorkspaceIds = new HashMap<>();

        for (String defaultDaemonName : defaultDaemonNames) {
            List<Integer> wsIds = QueryUtils.select().from(EntityNameConstants.DEAMONINFO)
                    .where("deamonName=:_d_name")
                    .bind("_d_name", defaultDaemonName)
                    .getIntegerList("workspaceId");
            createdWorkspaceIds.put(defaultDaemonName, wsIds);
        }

        List<Integer> workspaceIds = QueryUtils.select()
                .from("Workspace")
                .where("isActive=1")
                .getIds();

        createdWorkspaceIds.forEach((daemonName, existingWsIds) -> {
            for (Integer workspaceId : workspaceIds) {
                // The isEmpty check also covers a null list, treating it as no workspaces yet.
                if (CommonUtils.isEmpty(existingWsIds) || !existingWsIds.contains(workspaceId)) {
                    log.info("Create " + daemonName + " for wsId=" + workspaceId);
                    createDaemonInfoIfNotExists(workspaceId, daemonName, 30);
                }
            }
        });
    }

    /**
     * If a record with this workspace and daemon name exists, it is reactivated when inactive and
     * the method returns. Otherwise a new active, base-logic record is inserted that is not tied
     * to particular nodes.
     */
    public static void createDaemonInfoIfNotExists(Integer workspaceId, String daemonName, Integer wakeupInterval) {
        EntityDTO daemonInfo = QueryUtils.select()
                .from(EntityNameConstants.DEAMONINFO)
                .where("workspaceId=:_ws_id and deamonName=:_d_name")
                .bind("_ws_id", workspaceId)
                .bind("_d_name", CastUtils.toTypedBindingValue(daemonName, SystemDataType.STRING))
                .getRecord();
        if (!CommonUtils.isEmpty(daemonInfo)) {
            log.warn(String.format("Daemon with name %s already registered for workspaceId %s", daemonName, workspaceId));
            if (!daemonInfo.isActive()) {
                // Reactivation stores true while a new record below stores 1.
                daemonInfo.set(FieldNameConstants.IS_ACTIVE, true);
                DatabaseUtils.directUpdate(daemonInfo);
            }
            return;
        }
        daemonInfo = new EntityDTO(EntityNameConstants.DEAMONINFO);
        daemonInfo.set(FieldNameConstants.IS_ACTIVE, 1);
        daemonInfo.set(FieldNameConstants.IS_BASE_LOGIC, 1);
        daemonInfo.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        daemonInfo.set("deamonName", daemonName);
        daemonInfo.set("wakeupInterval", wakeupInterval);
        daemonInfo.set("isParticularAppRun", 0);
        // A fresh random UUID gives each new record its own short name, which thread names and
        // reassigned jobs then use.
        daemonInfo.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        DatabaseUtils.directInsert(daemonInfo);
    }

    /**
     * Each start goes through the cluster service by short name rather than being started directly
     * on this node.
     */
    public static void startWorkspaceDaemons(Integer workspaceId) {
        List<String> shortNames = QueryUtils.select()
                .from("deamonInfo")
                .where("isActive=1 and workspaceId=:_ws_id")
                .bind("_ws_id", workspaceId)
                .getShortNames();
        ClusterService clusterService = new ClusterService();
        for (String shortName : shortNames) {
            clusterService.startClusterDaemon(shortName);
        }
    }

    /**
     * Runs HANGED_DAEMONS_QUERY in its own system-workspace session and transaction. On failure it
     * rolls back, prints the trace and rethrows; the session is closed either way.
     */
    public static void fixHandledJobs() {
        Session systemSession = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID)
                .openSession();
        Transaction tx = systemSession.beginTransaction();
        try {
            systemSession.createNativeQuery(HANGED_DAEMONS_QUERY)
                    .executeUpdate();
            tx.commit();
        }
        catch (Exception e) {
            tx.rollback();
            ExceptionUtils.printStackTrace(e);
            throw e;
        }
        finally {
            HibernateUtil.closeSession(systemSession);
        }
    }
}
