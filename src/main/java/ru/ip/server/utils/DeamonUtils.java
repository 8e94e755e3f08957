/*
 * Creates, finds and deletes daemon job records of the DEAMONJOB entity. Every scheduling variant
 * calls scheduleJob with a fixed job type and, for alerts and rules, a fixed logic object type.
 * scheduleJob takes the workspace from the current context and the daemon short name from the
 * cache. It skips one-off jobs that already have an identical NEW job and inserts a new record
 * otherwise. The logic object is stored by id when its value has numeric content and by short name
 * otherwise, and the duplicate check picks its query the same way. deleteJob and getJob share the
 * literal condition built by getJobQuery.
 */
package ru.ip.server.utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.job.JobType;
import ru.ip.server.deamon.job.LogicObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class DeamonUtils {
    private static final Log log = Log.getLogger(DeamonUtils.class);
    /**
     * Daemon names callers can pass as daemonName; scheduleJob stores the workspace-specific short
     * name looked up from the cache.
     */
    public static final String DEFAULT_DAEMON_NAME = "default";
    public static final String ALERT_DAEMON_NAME = "alert";
    public static final String WORKFLOW_DAEMON_NAME = "workflow";
    /**
     * Duplicate check for a logic object given by numeric id. The CASE expressions make a null
     * entity type or entity id match only jobs where that column is null, since a plain equality
     * with null never matches. The daemon is compared through deamonName->deamonname, and the
     * status is compared with the lowercased bound status name.
     */
    private static final String CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_ID = "jobRepeatType=:_j_type and (case when :_et_id is null then entityTypeId is null else entityTypeId = :_et_id end) and " +
                                                                                "(case when :_e_id is null then entityId is null else entityId = :_e_id end) and " +
                                                                                "deamonName->deamonname =:_d_name and " +
                                                                                "logicObject=:_l_obj and logicObjectId=:_l_obj_id_or_name and " +
                                                                                "jobStatus=lower(:_j_status)";
    /**
     * Same check as the id query, but compares logicObjectShortName with the bound value instead
     * of logicObjectId.
     */
    private static final String CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_NAME = "jobRepeatType=:_j_type and (case when :_et_id is null then entityTypeId is null else entityTypeId = :_et_id end) and " +
                                                                                "(case when :_e_id is null then entityId is null else entityId = :_e_id end) and " +
                                                                                "deamonName->deamonname = :_d_name and " +
                                                                                "logicObject=:_l_obj and logicObjectShortName=:_l_obj_id_or_name and " +
                                                                                "jobStatus=lower(:_j_status)";

    private DeamonUtils() {}

    /**
     * Throws IllegalArgumentException for any name CommonUtils.isEmpty reports as empty.
     */
    private static void validateDaemonName(String daemonName) {
        if (CommonUtils.isEmpty(daemonName)) {
            throw new IllegalArgumentException("daemonName couldn't be NULL");
        }
    }

    // ================================================
    // Single Job
    // ================================================

    public static void scheduleSingleJob(final Integer entityTypeId, final Integer entityId, final String daemonName, final Timestamp expirationTime, final LogicObjectType logicObject, final Object logicObjectIdOrName) {
        // One-off job with no repeat interval; scheduleJob skips it if a matching NEW job already
        // exists.
        scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, logicObject, logicObjectIdOrName, null);
    }

    public static void scheduleSingleAlert(final Integer entityTypeId, final Integer entityId, final String daemonName, final Timestamp expirationTime, final Object alertIdOrName) {
        scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, LogicObjectType.ALERT, alertIdOrName, null);
    }

    public static void scheduleSingleRule(final Integer entityTypeId, final Integer entityId, final String daemonName, final Timestamp expirationTime, final Object ruleIdOrName) {
        scheduleJob(entityTypeId, entityId, JobType.ONCE, daemonName, expirationTime, LogicObjectType.RULE, ruleIdOrName, null);
    }

    // ================================================
    // Repeatable Job
    // ================================================

    public static void scheduleRepeatableJob(final Integer entityTypeId, final Integer entityId, final String daemonName, final Timestamp expirationTime, final LogicObjectType logicObject, final Object logicObjectIdOrName, final Integer repeatInterval) {
        // Repeatable jobs carry an interval and are not checked for duplicates, so each call
        // inserts a new record.
        scheduleJob(entityTypeId, entityId, JobType.REGULARLY, daemonName, expirationTime, logicObject, logicObjectIdOrName, repeatInterval);
    }

    public static void scheduleRepeatableAlert(final Integer entityTypeId, final Integer entityId, final String daemonName, final Timestamp expirationTime, final Object logicObjectIdOrName, final Integer repeatInterval) {
        scheduleJob(entityTypeId, entityId, JobType.REGULARLY, daemonName, expirationTime, LogicObjectType.ALERT, logicObjectIdOrName, repeatInterval);
    }

    // ================================================
    // Common Job
    // ================================================

    public static void scheduleJob(final Integer entityTypeId, final Integer entityId, final JobType jobType, final String daemonName, final Timestamp expirationTime, final LogicObjectType logicObject, final Object logicObjectIdOrName, final Integer repeatInterval) {
        // The workspace id comes from the current context and is stored on the job. The daemon
        // name is translated to that workspace's short name, which is what the record keeps.
        final Integer workspaceId = ContextUtils.getWorkspaceId();
        final String daemonShortName = CacheManager.getInstance().getDaemonShortName(workspaceId, daemonName);
        validateDaemonName(daemonName);
        // Only one-off jobs are deduplicated. A NEW job with the same type, entity, daemon and
        // logic object makes this call log and return without inserting.
        if (jobType == JobType.ONCE) {
            Boolean hasDuplicates = hasDuplicates(entityTypeId, entityId, jobType, daemonName, logicObject, logicObjectIdOrName);
            if (hasDuplicates) {
                log.info("Skip duplicated DaemonJob for entityTypeId=" + entityTypeId + ", entityId=" + entityId + ", daemonName=" + daemonName + ", logicObject=" + logicObject + ", logicObjectIdOrName=" + logicObjectIdOrName);
                return;
            }
        }
        final EntityDTO job = new EntityDTO(EntityNameConstants.DEAMONJOB);
        job.set("entityTypeId", entityTypeId);
        job.set("entityId", entityId);
        job.set("jobRepeatType", jobType.getName());
        job.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        job.set("deamonName", daemonShortName);
        job.set("jobRepeatInterval", repeatInterval);
        job.set("jobExpiration", expirationTime);
        job.set("logicObject", logicObject.getName());
        // A value that CastUtils.isNumberContent accepts is stored as logicObjectId, and anything
        // else as logicObjectShortName. hasDuplicates branches on the same test, so a job and its
        // duplicate check use the same column.
        if (CastUtils.isNumberContent(logicObjectIdOrName)) {
            job.set("logicObjectId", logicObjectIdOrName);
        } else {
            job.set("logicObjectShortName", logicObjectIdOrName);
        }
        job.doInsert();
    }

    /**
     * Reports whether a NEW job already matches every key field. Entity type and entity id are
     * bound with an explicit INTEGER type, so a null can still be bound for the CASE tests. The
     * daemon name is bound as given, not as the short name.
     */
    private static Boolean hasDuplicates(Integer entityTypeId, Integer entityId, JobType jobType, String daemonName, LogicObjectType logicObject, Object logicObjectIdOrName) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_j_type", jobType.getName());
        bindings.put("_d_name", daemonName);
        bindings.put("_l_obj", logicObject.getName());
        bindings.put("_j_status", JobStatus.NEW.getName());
        String checkQuery = CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_NAME;
        // Numeric content selects the id query and binds an Integer; otherwise the short-name
        // query is used with a String.
        if (CastUtils.isNumberContent(logicObjectIdOrName)) {
            checkQuery = CHECK_DUPLICATES_QUERY_BY_LOGIC_OBJECT_ID;
            bindings.put("_l_obj_id_or_name", CastUtils.getIntegerValue(logicObjectIdOrName));
        } else {
            bindings.put("_l_obj_id_or_name", CastUtils.getStringValue(logicObjectIdOrName));
        }
        return QueryUtils.select().from(EntityNameConstants.DEAMONJOB)
            .where(checkQuery)
            .bind("_et_id", entityTypeId, SystemDataType.INTEGER)
            .bind("_e_id", entityId, SystemDataType.INTEGER)
            .bind(bindings)
            .isExist();
    }

    /**
     * Builds a literal SQL condition by concatenation, turning a null entity type or entity id
     * into IS NULL. For example, (5, null, <type>, 7) gives ENTITYTYPEID=5 AND ENTITYID IS NULL
     * AND LOGICOBJECTID=7 AND LOGICOBJECT='<type name>'.
     */
    private static String getJobQuery(final Integer entityTypeId, final Integer entityId, final LogicObjectType logicObject, final Integer logicObjectId) {
        return "ENTITYTYPEID" + (entityTypeId == null ? " IS NULL" : "=" + entityTypeId) + " AND " +
               "ENTITYID" + (entityId == null ? " IS NULL" : "=" + entityId) + " AND " +
               "LOGICOBJECTID" + "=" + logicObjectId + " AND " +
               "LOGICOBJECT" + "='" + logicObject.getName() + "'";
    }

    /**
     * Deletes every job that matches the condition, whatever its status.
     */
    public static void deleteJob(final Integer entityTypeId, final Integer entityId, final LogicObjectType logicObject, final Integer logicObjectId) {
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, getJobQuery(entityTypeId, entityId, logicObject, logicObjectId));
    }

    /**
     * Removes all jobs of the entity, regardless of logic object, daemon or status.
     */
    public static void deleteAllJobs(final Integer entityTypeId, final Integer entityId) {
        String deleteSql = "ENTITYTYPEID" + "=" + entityTypeId + " AND " +
                           "ENTITYID" + "=" + entityId;
        DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, deleteSql);
    }

    /**
     * Uses the same condition as deleteJob, so a job with any status can be returned.
     */
    public static EntityDTO getJob(final Integer entityTypeId, final Integer entityId, final LogicObjectType logicObject, final Integer logicObjectId) {
        return QueryUtils.select().from(EntityNameConstants.DEAMONJOB).where(getJobQuery(entityTypeId, entityId, logicObject, logicObjectId)).getRecord();
    }
}
