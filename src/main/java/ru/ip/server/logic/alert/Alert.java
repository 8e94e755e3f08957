/*
 * Holds one alert definition loaded by id and applies it to entity records. A condition script
 * decides whether the alert applies, and time scripts give the first alert time and, for repeating
 * alerts, the next one. scheduleAlert keeps one scheduled job per alert and record in step with
 * that time. logAlert and processAlert record each firing in an alert log entry that stays active
 * until it is deactivated. Every log lookup matches only active entries for this alert, entity
 * type and entity id.
 */
package ru.ip.server.logic.alert;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.deamon.job.JobStatus;
import ru.ip.server.deamon.job.LogicObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DeamonUtils;
import ru.ip.server.utils.QueryUtils;

public class Alert {
	private static final Log log = Log.getLogger(Alert.class.getName());
	
	/**
	 * Key of the loaded definition; it is bound into every log query and job lookup.
	 */
	private Integer alertId;
	private String displayName;
	private Integer entityTypeId;
	private String firstTimeCalculation;
	private String nextTimeCalculation;
	
	private String alertCondition;
	private String alertScript;
	private Boolean isActive;
	private String alertLevel;
	private Integer repeatInterval;


	public static final String ALERT_TIME_VAR_NAME = "alertTime";
	
	/**
	 * Filters on isactive=1, so deactivated log entries are invisible to every lookup in this
	 * class.
	 */
	private static final String ENTITY_ALERT_LOG_QUERY = "alertId=:alrtid and entityTypeId=:etid and entityid=:eid and isactive=1";
	
	public Alert(Integer alertDefId) {
		this.setContents(QueryUtils.getRecordById(EntityNameConstants.ALERT, alertDefId));
	}

    /**
     * Clears the attention and active flags on each matching log entry. Once the entry is saved,
     * later scheduleAlert calls find no log and use the first-time calculation again.
     */
    private void deactivateAlertLog(Integer entityTypeId, Integer entityId) {
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("alrtid", alertId);
        bindingMap.put("etid", entityTypeId);
        bindingMap.put("eid", entityId);

        List<EntityDTO> alertLogs = QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap)
				.getRecordList();

        if (alertLogs == null) {
            return;
        }

        for (EntityDTO alertLog : alertLogs) {
            alertLog.set("ISREQUIREATTENTION", false);
            alertLog.set("isActive", false);
            alertLog.doUpdate();
        }
    }

	/**
	 * Returns false without evaluating when the definition is inactive. An evaluation error is
	 * logged with the condition and the record tag, then rethrown.
	 */
	public Boolean evalCondition(EntityDTO entityDTO){
		if (!this.isActive) {
			return false;
		}

		Boolean evaluated;
		
		try {
		    // oldRecord isn't used for the condition, so pass null
			evaluated = JavaInterpreter.evalCondition(this.alertCondition, entityDTO, null);
		} catch (Exception e) {
			log.info(this.getSignature() + " Failed to evaluate Condition '" + this.alertCondition + "' for record: " + EntityDTO.getTag(entityDTO));
			throw e;
		}

		return evaluated;
	}
	
	public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {
		try {
			JavaInterpreter.evalScript(this.alertScript, entityDTO, oldRecord);
		} catch (Exception e) {
			log.info(this.getSignature() + ": Failed to execute code: '" + this.alertScript + "' for record: " + EntityDTO.getTag(entityDTO));
			throw e;
		}

		return;
	}

	public String getAlertCondition() {
		return alertCondition;
	}

	public Integer getAlertDefinitionId() {
		return this.alertId;
	}

	public String getAlertLevel() {
		return alertLevel;
	}

	public EntityDTO getAlertLog(Integer entityTypeId, Integer entityId){
		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("alrtid", alertId);
		bindingMap.put("etid", entityTypeId);
		bindingMap.put("eid", entityId);

		return QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap)
				.getRecord();
	}

	public String getAlertScript() {
		return alertScript;
	}

	/**
	 * Wraps the record in a ServerDTO and passes the time script, the wrapper and the variable
	 * name alertTime to the interpreter. The result is converted to a Timestamp.
	 */
	public Timestamp getAlertTime(String timeCalculation, EntityDTO entityDTO) {
		ServerDTO serverDTO = new ServerDTO(entityDTO);
		return CastUtils.getTimestampValue(JavaInterpreter.evalBase(timeCalculation, serverDTO, ALERT_TIME_VAR_NAME));
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public String getFirstTimeCalculation() {
		return firstTimeCalculation;
	}

	public String getNextTimeCalculation() {
		return nextTimeCalculation;
	}

	public Integer getRepeatInterval() {
		return repeatInterval;
	}

	public String getSignature() {
		return "Alert: ID=" + alertId;
	}

	/**
	 * True when an active log entry exists, whether or not it still needs attention.
	 */
	public Boolean hasAlertLog(Integer entityTypeId, Integer entityId) {
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("alrtid", alertId);
        bindingMap.put("etid", entityTypeId);
        bindingMap.put("eid", entityId);

		return QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap)
				.isExist();
	}

	/**
	 * Same query as hasAlertLog, plus the requirement ISREQUIREATTENTION=1.
	 */
	public Boolean hasAttenedAlertLog(Integer entityTypeId, Integer entityId) {
        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("alrtid", alertId);
        bindingMap.put("etid", entityTypeId);
        bindingMap.put("eid", entityId);

		return QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY + " AND ISREQUIREATTENTION=1")
				.bind(bindingMap)
				.isExist();
	}

	public Boolean isActive() {
		return isActive;
	}
	
	/**
	 * Reuses the active log entry if one exists and marks it as needing attention again with the
	 * new time. Otherwise it inserts a new active entry that needs attention.
	 */
	public void logAlert(Integer entityTypeId, Integer entityId, Timestamp targetAlertTime){

        Map<String, Object> bindingMap = new HashMap<>();
        bindingMap.put("alrtid", alertId);
        bindingMap.put("etid", entityTypeId);
        bindingMap.put("eid", entityId);

		EntityDTO alertLog = QueryUtils.select()
				.from(EntityNameConstants.ALERTLOG)
				.where(ENTITY_ALERT_LOG_QUERY)
				.bind(bindingMap)
				.getRecord();
		
		if (!CommonUtils.isEmpty(alertLog)) {
			alertLog.set("ISREQUIREATTENTION", true);

			alertLog.set("alertTime", targetAlertTime);

			alertLog.doUpdate();
		}
		else {
			alertLog = new EntityDTO(EntityNameConstants.ALERTLOG);
			alertLog.set("alertId", alertId);
			alertLog.set("entityTypeId", entityTypeId);
			alertLog.set("entityId", entityId);
			alertLog.set("alertTime", targetAlertTime);
			alertLog.set("ISACTIVE", true);
			alertLog.set("ISREQUIREATTENTION", true);

			alertLog.doInsert();
		}
	}

	/**
	 * When the definition is active and the condition holds, the first-time calculation gives the
	 * log time. The log entry is written, and then the alert script runs with no old record.
	 */
	public void processAlert(EntityDTO entityDTO){
		if (!this.isActive) {
			return;
		}

		if (evalCondition(entityDTO)) {
			Timestamp targetAlertTime = getAlertTime(this.firstTimeCalculation, entityDTO);
			logAlert(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), targetAlertTime);

			JavaInterpreter.evalScript(this.alertScript, entityDTO, null);
		}		
	}


	/**
	 * Deletes only this alert's job for the record, matched by LogicObjectType.ALERT and alertId.
	 */
	private void removeSchedule(Integer entityTypeId, Integer entityId) {
		DeamonUtils.deleteJob(entityTypeId, entityId, LogicObjectType.ALERT, alertId);
	}
	
	public void scheduleAlert(EntityDTO entityDTO) {

		// A null record is only logged, and the caller gets no exception.
		if (entityDTO == null) {
			log.warn(getSignature() + " record is NULL");
			return;
		}

		Boolean evaluatedCondition = evalCondition(entityDTO);
		if (evaluatedCondition) {
			Timestamp firstAlertTime = getAlertTime(firstTimeCalculation, entityDTO);

			EntityDTO alertLog = getAlertLog(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
			boolean hasAlertLog = false;
			long timeDiff;
			Boolean hasAttendedAlertLog = false;
			// An active log entry means the alert has already fired for this record. A null
			// attention flag counts as false.
			if (!CommonUtils.isEmpty(alertLog)) {
				Timestamp alertLogTime = alertLog.getAsTimestamp("alertTime");
				if (alertLogTime != null && firstAlertTime != null) {
					timeDiff = (long) (Math.abs(alertLogTime.getTime() - firstAlertTime.getTime()) * 0.001);
				}
				hasAlertLog = true;
				hasAttendedAlertLog = alertLog.getAsBooleanNullSub("ISREQUIREATTENTION", false);
			}

			if (hasAttendedAlertLog) {
			    // Active alert log still requires attention, nothing to schedule
			    return;
            }

			// With no log entry, the first time is used. For example, a log entry that no longer
			// needs attention, together with a next-time script, gives the next time, which then
			// replaces the job's expiration if it differs.
			Timestamp alertTime = firstAlertTime;
			if (hasAlertLog) {
			    if (CommonUtils.isEmpty(nextTimeCalculation)) {
			        // ONE TIME ALERT
                    log.info("scheduleAlert: alert is ONE TIME ALERT. Skip schedule.");
                    return;
				}
				else {
			        // REPEAT ALERT
                    alertTime = getAlertTime(nextTimeCalculation, entityDTO);
				}
            }

			EntityDTO alertJob = DeamonUtils.getJob(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), LogicObjectType.ALERT, this.alertId);

			if (CommonUtils.isEmpty(alertTime) && !CommonUtils.isEmpty(alertJob)) {
				// Remove scheduled alert if alert time does not set.
				alertJob.doDelete();
			}					
			else if (!CommonUtils.isEmpty(alertTime)) {
				// Create or update existing scheduled or broken alert
				// Schedule alert if this alert isn't scheduled
				// Update alert time if existing alert changed its scheduled time
				if (CommonUtils.isEmpty(alertJob) && !CommonUtils.isEmpty(alertTime)) {
					DeamonUtils.scheduleSingleAlert(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), "alert", alertTime, this.alertId);
				}
				else if (!CommonUtils.isSame(alertTime, alertJob.getAsTimestamp("JOBEXPIRATION"))) {
					alertJob.set("JOBEXPIRATION", alertTime);
					alertJob.set("JOBSTATUS", JobStatus.NEW.getName());
					alertJob.doUpdate();				
				}
			}
		}
		else {
			// When the condition fails, the active log entries are deactivated and this alert's
			// job for the record is removed, so a later true condition starts again from the
			// first-time calculation.
			deactivateAlertLog(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
			this.removeSchedule(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
		}
	}


	/**
	 * Schedules a job directly, without checking the condition or the logs. A missing record
	 * identity or a missing time only logs a warning.
	 */
	private void scheduleFirstTimeAlert(Integer entityTypeId, Integer entityId, Timestamp alertTime) {
		// Schedule job

		if (entityTypeId == null || entityId == null) {
			log.warn("scheduleFirstTimeAlert: " + getSignature() + " ignored. recordTag is NULL.");
			return;
		}
		
		if (alertTime == null) {
			log.warn("scheduleFirstTimeAlert: " + getSignature() + " ignored for record " + entityTypeId + ":" + entityId + ": alertTime is NULL.");
			return;
		}

		DeamonUtils.scheduleSingleAlert(entityTypeId, entityId, "alert", alertTime, this.alertId);
		return;
	}
	

	/**
	 * Maps the columns of the ALERT record onto fields. isActive comes straight from ISACTIVE and
	 * is read by evalCondition and processAlert.
	 */
	private void setContents(EntityDTO alertDTO) {
		this.alertId = alertDTO.getKeyValue();

		this.displayName = alertDTO.getAsString("displayName");
		this.entityTypeId = alertDTO.getAsInteger("entityTypeId");
		this.alertCondition = alertDTO.getAsString("ALERTCONDITION");
		this.alertScript = alertDTO.getAsString("alertScript");
		this.alertLevel = alertDTO.getAsString("ALERTLEVEL");
		this.isActive = alertDTO.getAsBoolean("ISACTIVE");
		this.firstTimeCalculation = alertDTO.getAsString("FIRSTTIMECALCULATION");
		this.nextTimeCalculation = alertDTO.getAsString("NEXTTIMECALCULATION");
		this.repeatInterval = alertDTO.getAsInteger("REPEATINTERVAL");
	}

	/**
	 * Leaves out the time calculations and the repeat interval.
	 */
	@Override
	public String toString() {
		return "Alert [alertDefinitionId=" + alertId + ", displayName=" + displayName + ", entityTypeId="
				+ entityTypeId + ", alertCondition=" + alertCondition + ", alertScript=" + alertScript + ", isActive="
				+ isActive + ", alertLevel=" + alertLevel + "]";
	}
	
}
