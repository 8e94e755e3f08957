/*
 * Decides whether a workflow transition may fire for a record, and keeps the entitytransitionwait
 * rows that track which participants of a manual transition have still to approve. Manual
 * transitions are judged by the transition's strategy over its access list, after wait rows of
 * participants already authorized or skipped are deleted. Related-workflow transitions test a
 * lookup condition on records found by a query. Wait rows are built per access entry, reset
 * together with the matching entitytransitionvote rows, and removed as participants finish.
 * Scheduled transitions become single daemon jobs at a time computed by interpreted code, and a
 * step's outgoing transition name can be computed the same way.
 */
package ru.ip.server.logic.workflow;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.DBFactory;
import ru.ip.server.deamon.job.LogicObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.User;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DeamonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class TransitionService {
	
	private static final Log log = Log.getLogger(TransitionService.class.getName());
	
	/**
	 * Field names read from an entitytransitionwait row to find the votes to delete; the WAIT_
	 * constants below hold the same strings.
	 */
	static final String VOTE_TRANSITION_ID = "transitionId";
	static final String VOTE_ACCESS_OBJECT = "accessObject";
	static final String VOTE_ACCESS_OBJECT_ID = "accessObjectId";

	static final String WAIT_TRANSITION_ID = "transitionId";
	static final String WAIT_ACCESS_OBJECT = "accessObject";
	static final String WAIT_ACCESS_OBJECT_ID = "accessObjectId";

	
    /**
     * Returns true at the first access entry that grants the user; an entry that throws is
     * reported to the context as an error message, logged and skipped, so it cannot block later
     * entries. An empty access list gives false.
     */
    public Boolean isAccessibleForUser(Transition transition, EntityDTO entity, Integer userId) {
    	for(TransitionAccess accessMap : transition.getAccessList()) {
    		try {
		    	if(accessMap.isAccessibleForUser(entity, userId)) {
		    		return true;
		    	}
    		} catch (Exception e) {
        		String errorMessage = "Ошибка при обработке WorkFlowTransitionAccess id=" + accessMap.getTransitionAccessId() + ": " + ExceptionUtils.getCauseMessage(e);
        		ContextUtils.addMessage(errorMessage, MessageType.ERROR);
        		log.error(errorMessage, e);
    		}
    	}
    	return false;
    }

    /**
     * The strategies read the remaining wait rows, so their result depends on
     * refreshTransitionWaitList having run first.
     */
    private AuthorizationStatus getAuthorizationStatus(Transition transition, EntityDTO entity) {
    	return transition.getStrategy().calculateOverallAuthorizationStatus(transition.getAccessList(), entity);
    }
    
    /**
     * AUTOMATIC, SCHEDULED and DECISION always pass here; a null or unknown type never does.
     */
    public Boolean isAuthorized(Transition transition, EntityDTO entity) {
        if (transition.getType() == null) {
            return false;
        } else if (Arrays.asList(TransitionType.AUTOMATIC, TransitionType.SCHEDULED, TransitionType.DECISION).contains(transition.getType())) {
            return true;
        } else if (transition.getType() == TransitionType.MANUAL) {
            // MAJORITY and ALL score by how many access entries still have a wait row, so a stale
            // row for an already authorized participant would lower the score, e.g. 1 of 2 counted
            // instead of 2 of 2 under ALL.
            this.refreshTransitionWaitList(transition, entity); // для проверки авторизации всегда текущее состояние должно быть
            return AuthorizationStatus.AUTHORIZED.equals(getAuthorizationStatus(transition, entity));
        } else if (transition.getType() == TransitionType.RELATED_WORKFLOW) {
            return isAuthorizedByRelatedWorkflow(transition, entity);
        } else {
            return false;
        }
    }

    private boolean isAuthorizedByRelatedWorkflow(Transition transition, EntityDTO entity) {
        // Variables in the lookup query are resolved against the current record before the select
        // runs.
        String query = JavaInterpreter.resolveQueryVars(transition.getLookupQuery(), entity);
        List<EntityDTO> relatedRecords = QueryUtils.select()
                .from(transition.getLookupEntity())
                .where(query)
                .getRecordList();
        // With no related records the outcome is the transition's processIfRecordsNotFound flag,
        // not a vote.
        if (CommonUtils.isEmpty(relatedRecords)) {
            return transition.isProcessIfRecordsNotFound();
        } else {
            int okCount = 0;
            for (EntityDTO relatedRecord : relatedRecords) {
                ServerDTO serverDTO = new ServerDTO();
                serverDTO.set(CodeExecutorVariable.RELATED_RECORD, relatedRecord);
                // Each related record is exposed to the condition as RELATED_RECORD in a fresh
                // ServerDTO.
                boolean isOk = JavaInterpreter.evalCondition(transition.getLookupCondition(), serverDTO);
                // ALL fails at the first record that does not meet the condition and ANY succeeds
                // at the first that does; only other strategies, in practice MAJORITY, need the
                // full count.
                if (!isOk && TransitionStrategy.ALL == transition.getStrategy()) {
                    return false;
                }
                if (isOk && TransitionStrategy.ANY == transition.getStrategy()) {
                    return true;
                }
                if (isOk) {
                    okCount++;
                }
            }
            // Strict majority with integer division: 3 of 5 gives 3 > 2, authorized; 2 of 4 gives
            // 2 > 2, not authorized, while the vote score used for MANUAL accepts exactly 0.5.
            // Under ALL, reaching here means every record passed; under ANY, none did, so 0 >
            // size/2 is false.
            return okCount > relatedRecords.size()/2;
        }
    }

    /**
     * Inserts one wait row per access entry whose access object resolves, but only for MANUAL
     * transitions with a non-empty access list whose condition holds for the record. Existing rows
     * are neither checked nor removed.
     */
    public void createTransitionWaitList(Transition transition, EntityDTO entityDTO) {
    	if ( CommonUtils.isEmpty(transition.getAccessList())
    	   || !TransitionType.MANUAL.equals(transition.getType())
    	   || !evalCondition(transition, entityDTO)) {
    		return;
    	}
		List<EntityDTO> waitList = transition.getAccessList().stream()
			.map(transitionAccess -> initTransitionWaitItem(transition, transitionAccess, entityDTO))
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList());
		BatchWriteUtils.insertRecords("entitytransitionwait", waitList);
	}

    /**
     * Удаляет записи из entitytransitionwait для участников, чей статус
     * = Authorized или Skip.
     */
    public void refreshTransitionWaitList(Transition transition, EntityDTO entity) {
        // Rows are matched by access entry id, entity type and record id; entries with any other
        // status, such as PENDING, keep their row.
        for (TransitionAccess transitionAccess : transition.getAccessList()) {
        	AuthorizationStatus authorizationStatus = transitionAccess.getAuthorizationStatus(entity);
	    	if ( AuthorizationStatus.AUTHORIZED.equals(authorizationStatus)
	           ||AuthorizationStatus.SKIP.equals(authorizationStatus) ) {
	    		removeEntityTransitionWait(transitionAccess.getTransitionAccessId(), entity.getEntityTypeId(), entity.getId());
	    	}
	    }
    }

    /**
     * Builds wait rows without inserting them, and unlike createTransitionWaitList leaves out
     * entries already AUTHORIZED for the resolved access object.
     */
    public List<EntityDTO> initTransitionWaitList(Transition transition, EntityDTO entityDTO) {
		return transition.getAccessList().stream()
			.map(transitionAccess -> initTransitionWaitItemWithStatusCheck(transition, transitionAccess, entityDTO))
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList());
    }
    
    /**
     * An empty Optional means the access object could not be resolved from the record, and callers
     * drop such entries.
     */
    public Optional<EntityDTO> initTransitionWaitItem(Transition transition, TransitionAccess transitionAccess, EntityDTO entityDTO) {
        Integer accessObjectId = transitionAccess.getAccessObjectId(entityDTO);
        if (accessObjectId == null) {
        	return Optional.empty();
        }
        EntityDTO waitItem = initTransitionWaitItem(
	        transition, 
	    	transitionAccess, 
	    	entityDTO.getEntityTypeId(),
	    	entityDTO.getId(),
	    	transitionAccess.getAccessObject(), 
	    	accessObjectId
        );
        return Optional.of(waitItem);
    }
    
    public Optional<EntityDTO> initTransitionWaitItemWithStatusCheck(Transition transition, TransitionAccess transitionAccess, EntityDTO entityDTO) {
        Integer accessObjectId = transitionAccess.getAccessObjectId(entityDTO);
        if (accessObjectId == null) {
        	return Optional.empty();
        }
        // The status is looked up by the resolved access object id and the record keys rather than
        // by the record itself.
        AuthorizationStatus authorizationStatus = transitionAccess.getAuthorizationStatus(accessObjectId, entityDTO.getEntityTypeId(), entityDTO.getId()); 
    	if (AuthorizationStatus.AUTHORIZED.equals(authorizationStatus)) {
    		return Optional.empty();
    	}
        EntityDTO waitItem = initTransitionWaitItem(
    	    transition, 
    	    transitionAccess, 
    	    entityDTO.getEntityTypeId(),
    	    entityDTO.getId(),
    	    transitionAccess.getAccessObject(), 
    	    accessObjectId
        );
        return Optional.of(waitItem);
    }
    
    // участник сводится к типу USER или ACCESS_GROUP
    private EntityDTO initTransitionWaitItem(
		Transition transition, 
		TransitionAccess transitionAccess, 
		Integer entityTypeId,
		Integer entityId,
	    AccessObjectType accessObjectType, 
	    Integer accessObjectId
	) {
        AccessObjectType simplifiedType;
        // USER and CALCULATED_USER become USER; every other type, a null type included, is stored
        // as ACCESS_GROUP.
        if ( !AccessObjectType.USER.equals(accessObjectType) 
        	 && !AccessObjectType.CALCULATED_USER.equals(accessObjectType)
        ) {
        	simplifiedType = AccessObjectType.ACCESS_GROUP;
        } else {
        	simplifiedType = AccessObjectType.USER;
        }
        EntityDTO entityTransitionWait = new EntityDTO("entitytransitionwait");
        entityTransitionWait.set("transitionAccessId", transitionAccess.getTransitionAccessId());
        entityTransitionWait.set("transitionId", transition.getTransitionId());
        entityTransitionWait.set("transitionStrategy", transition.getStrategy());
	    entityTransitionWait.set("stepId", transition.getFromStepId());
	    entityTransitionWait.set("entityTypeId", entityTypeId);
	    entityTransitionWait.set("entityId", entityId);
	    // The row stores the simplified type's name, which removeEntityTransitionUserVotes later
	    // parses back with AccessObjectType.fromString.
	    entityTransitionWait.set("accessObject", simplifiedType.getName());
	    entityTransitionWait.set("accessObjectId", accessObjectId);
	    entityTransitionWait.set("accessObjectStrategy", transitionAccess.getApprovalStrategy());
	    // The display name is looked up by the simplified type, so a CALCULATED_USER shows the
	    // user's full name.
	    entityTransitionWait.set("accessObjectName", getAccessObjectDisplayName(simplifiedType, accessObjectId));
	    return entityTransitionWait;
    }

    /**
     * Gives null for null input, an id missing from the cache, a type other than USER or
     * ACCESS_GROUP, or any exception, which is logged without its stack trace.
     */
    private String getAccessObjectDisplayName(AccessObjectType accessObjectType, Integer accessObjectId) {
		if (accessObjectType == null || accessObjectId == null) {
			return null;
		}
		try {
			if (AccessObjectType.USER.equals(accessObjectType)) {
                return Optional.ofNullable(CacheManager.getInstance().getUser(accessObjectId))
                        .map(User::getFullName)
                        .orElse(null);
            } else if (AccessObjectType.ACCESS_GROUP.equals(accessObjectType)) {
                return Optional.ofNullable(CacheManager.getInstance().getAccessGroup(accessObjectId))
                        .map(AccessGroup::getDisplayName)
                        .orElse(null);
            } else {
				return null;
			}
		} catch (Exception e) {
			log.error("Failed get name for " + accessObjectType + " with id=" + accessObjectId);
			return null;
		}
    }
    

    /**
     * Removes the entry's wait rows and the votes behind them before inserting a fresh row, so the
     * participant starts over. If the access object no longer resolves, no row is inserted, and
     * getVoteScore then counts the entry as already voted.
     */
    public void resetTransitionWaitItem(Transition transition, TransitionAccess transitionAccess, EntityDTO entityDTO) {
    	removeEntityTransitionWaitAndVote(transitionAccess.getTransitionAccessId(), entityDTO.getEntityTypeId(), entityDTO.getId());
    	Optional<EntityDTO> oWaitItem = initTransitionWaitItem(transition, transitionAccess, entityDTO);
    	oWaitItem.ifPresent(EntityDTO::doInsert);
    }

    /**
     * Deletes wait rows only; votes in entitytransitionvote are left in place.
     */
    private void removeEntityTransitionWait(Integer transitionAccessId, Integer entityTypeId, Integer entityId) {	    	
    	final String deleteQuery = "transitionAccessId=:_t_a_id and entityTypeId=:_et_id and entityId=:_e_id";
    	final Map<String,Object> bindingMap = new HashMap<String,Object>();
    	bindingMap.put("_t_a_id", transitionAccessId);
    	bindingMap.put("_et_id", entityTypeId);
    	bindingMap.put("_e_id", entityId);
    	DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("entitytransitionwait", deleteQuery, bindingMap);
    }
    

    /**
     * The wait rows are read first because each row supplies the transition id and access object
     * needed to delete its votes; votes go before the rows, so an exception while deleting votes
     * leaves the rows in place.
     */
    private void removeEntityTransitionWaitAndVote(Integer transitionAccessId, Integer entityTypeId, Integer entityId) {	    	
    	final String waitQuery = "transitionAccessId=:_t_a_id and entityTypeId=:_et_id and entityId=:_e_id";
    	final Map<String,Object> bindingMap = new HashMap<String,Object>();
    	bindingMap.put("_t_a_id", transitionAccessId);
    	bindingMap.put("_et_id", entityTypeId);
    	bindingMap.put("_e_id", entityId);
    	List<EntityDTO> waitList = QueryUtils.select().from("entitytransitionwait").where(waitQuery).bind(bindingMap).getRecordList();
    	for (EntityDTO waitItem : waitList) {
			removeEntityTransitionUserVotes(
				waitItem.getAsInteger(VOTE_TRANSITION_ID), 
				waitItem.getAsString(VOTE_ACCESS_OBJECT), 
				waitItem.getAsInteger(VOTE_ACCESS_OBJECT_ID), 
				entityTypeId, 
				entityId
			);
    	}
    	BatchWriteUtils.deleteRecords("entitytransitionwait", waitList);
    }

	private void removeEntityTransitionUserVotes(Integer transitionId, String accessObjectTypeStr, Integer accessObjectId, Integer entityTypeId, Integer entityId) {
		// A row missing its access object type or id has no votes removed, yet the row itself is
		// still deleted by the caller.
		if (accessObjectTypeStr == null || accessObjectId == null) {
			return;
		}
		try {
			AccessObjectType accessObjectType = AccessObjectType.fromString(accessObjectTypeStr);
			List<Integer> userIds = new ArrayList<>();
			// For a group every member's votes are deleted, e.g. a group of users 5 and 7 yields
			// userId in (5, 7).
			if (AccessObjectType.ACCESS_GROUP.equals(accessObjectType)) {
				// If the group is not in the cache, the exception is caught below, logged and
				// rethrown, so the wait rows are not removed either.
				userIds = CacheManager.getInstance().getAccessGroup(accessObjectId).getUserIds();
			} else { // there are CALCULATED_USER and USER
				userIds.add(accessObjectId); // add single user instead of dynamic group
			}
	    	// Votes are matched by transition and user, not by access entry, so one user's votes
	    	// on this transition for the record go regardless of which entry they were cast under.
	    	final String deleteQuery = "transitionId=:_tr_id and userId in (:_usr_ids) and entityTypeId=:_et_id and entityId=:_e_id";
	    	final Map<String,Object> bindingMap = new HashMap<>();
	    	bindingMap.put("_tr_id", transitionId);
	    	bindingMap.put("_usr_ids", userIds);
	    	bindingMap.put("_et_id", entityTypeId);
	    	bindingMap.put("_e_id", entityId);
	    	DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE, deleteQuery, bindingMap);
		} catch (Exception e) {
			log.error("Failed remove transitionVotes for " + accessObjectTypeStr + " with id " + accessObjectId + ": " + ExceptionUtils.getCauseMessage(e), e);
			// Checked exceptions are wrapped so the failure reaches the caller and stops the wait
			// rows from being deleted.
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

    /**
     * The record is set as the interpreter's current record when the transition condition is
     * evaluated.
     */
    public Boolean evalCondition(Transition transition, EntityDTO entity) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.setRecord(entity);
        return JavaInterpreter.evalCondition(transition.getCondition(), serverDTO);
    }

    /**
     * Entries that resolve no group are skipped. With a null userId every resolved group id is
     * returned; otherwise only groups found in the cache that contain the user. The list may hold
     * one group more than once.
     */
    public List<Integer> getUserAccessGroupIds(Transition transition, Integer userId, EntityDTO entity) {
        List<Integer> accessGroupIds = new ArrayList<>();
        for (TransitionAccess accessMap : transition.getAccessList()) {
            Integer accessGroupId = accessMap.getAccessGroupId(entity);
            if (accessGroupId != null) {
                if (userId == null) {
                    accessGroupIds.add(accessGroupId);
                } else { // проверить участника
                    AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
                    if ((accessGroup != null) && accessGroup.hasUser(userId)) {
                        accessGroupIds.add(accessGroupId);
                    }
                }
            }
        }
        return accessGroupIds;
    }

    /**
     * Получить ID участников, которые укзаны в процессе и относятся к указанной записи
     * @param transition Transition
     * @param entityDTO EntityDTO
     * @return набор ID-шников - Collection<Integer>
     */
    public Collection<Integer> getUserIds(Transition transition, EntityDTO entityDTO) {
        // A set, so a user named by several entries appears once; a null id from getAccessUserId
        // would be stored as a null element.
        Set<Integer> uIds = new HashSet<>();
        for (TransitionAccess ta : transition.getAccessList()) {
            if (ta.isUser()) {
                uIds.add(ta.getAccessUserId(entityDTO));
            }
        }
        return uIds;
    }

    /**
     * Only SCHEDULED transitions with a time calculation get a job; the job names the transition
     * by its short name.
     */
    public void scheduleTransition(Transition transition, EntityDTO entityDTO) {
        if (TransitionType.SCHEDULED.equals(transition.getType()) && !CommonUtils.isEmpty(transition.getTimeCalculation())) {
        	Timestamp transitionTime = getTransitionTime(transition, entityDTO);
        	DeamonUtils.scheduleSingleJob(
        		entityDTO.getEntityTypeId(), 
        		entityDTO.getId(), 
        		"workflow", 
        		transitionTime, 
        		LogicObjectType.TRANSITION, 
        		transition.getShortName()
    		);
        }
    }
    
    /**
     * Removes every TRANSITION job of the record whatever transition it belongs to; the type is
     * bound as a typed string value.
     */
    public void deleteScheduledTransitions(Integer entityTypeId, Integer entityId) {
		final String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id and logicObject=:_obj_type";
		final Map<String,Object> bindingMap = new HashMap<>();
		bindingMap.put("_et_id", entityTypeId);
		bindingMap.put("_e_id", entityId);
		bindingMap.put("_obj_type", new TypedValue(SystemDataType.STRING, LogicObjectType.TRANSITION.name()) );
		DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.DEAMONJOB, deleteQuery, bindingMap);
    }

    public Timestamp getTransitionTime(Transition transition, EntityDTO entityDTO) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.setRecord(entityDTO);
        // The time calculation runs with the record set and must leave its result in the
        // TRANSITION_TIME variable, which is read back and cast to Timestamp.
        Object rawTime = JavaInterpreter.evalBase(
                transition.getTimeCalculation(),
                serverDTO,
                CodeExecutorVariable.TRANSITION_TIME
        );
        return CastUtils.getTimestampValue(rawTime);
    }
    
    public String getOutTransitionName(Step step, EntityDTO entityDTO) {
        // Without a calculation the step's default outgoing transition name is used as is.
        if (CommonUtils.isEmpty(step.getOutTransitionCalculation())) {
            return step.getDefaultOutTransitionName();
        }
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.setRecord(entityDTO);
        Object rawName = JavaInterpreter.evalBase(
                step.getOutTransitionCalculation(),
                serverDTO,
                CodeExecutorVariable.TRANSITION_NAME
        );
        // The computed name is cast to a string and passed to CommonUtils.emptySub with the step's
        // default name as the fallback.
        return CommonUtils.emptySub(
                CastUtils.getStringValue(rawName),
                step.getDefaultOutTransitionName()
        );
    }

}
