/*
 * Rebuilds and resets rows of the entitytransitionwait table, which hold pending transition items
 * for entities sitting in workflow steps. A rebuild goes from a workspace to its workflow-enabled
 * entity types. From each type it reads the workflow ids used in its table. For each workflow it
 * deletes the old rows of all its steps. It then scrolls the entities in steps that have outgoing
 * transitions and inserts the rows TransitionService builds for them. The reset methods find
 * entity types that have wait rows for a given transition or transition access. Each affected
 * entity is handed to EntityDTO or TransitionService to recompute its items.
 */
package ru.ip.server.maintenance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionAccess;
import ru.ip.server.logic.workflow.TransitionService;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkflowUpdater {
	private WorkflowUpdater() {
	}

	private static final Log log = Log.getLogger(WorkflowUpdater.class);

	public static void createEntityTransitionWaitListForWorkspace(Integer workspaceId) {
		// Sets the system context for the workspace before any query below runs.
		SessionContextHolder.setSystemContext(workspaceId);
		// Selects only active, non-abstract entity types with workflow on in this workspace; the
		// workspace id is concatenated into the SQL text.
		List<Integer> entityTypeIds = QueryUtils
				.select()
				.from(EntityNameConstants.ENTITYTYPE)
				.where("isActive=1 and isAbstract=0 and isWorkflowOn=1 and workspaceId=" + workspaceId)
				.getIds();
		for (Integer entityTypeId : entityTypeIds) {
			createEntityTransitionWaitListForEntityType(entityTypeId);
		}
	}

	public static void createEntityTransitionWaitListForEntityType(Integer entityTypeId) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		createEntityTransitionWaitListForEntityType(entityDescription);
	}

	public static void createEntityTransitionWaitListForEntityType(EntityDescription entityDescription) {

		// Reads the distinct non-null workflow ids stored in the entity's main table, so only
		// workflows used by some record are rebuilt.
		String workflowQuery = "select distinct(e.workflow_id) wf_ids from " + entityDescription.getSqlTableMain() + " e where e.workflow_id is not null";
		List<Integer> wfIds = QueryUtils.selectSql(workflowQuery).getIntegerList();
		for (Integer wfId : wfIds) {
			log.info("Process wfId=" + wfId);
			// A failure for one workflow is logged, and the loop goes on with the next one.
			try {
				createEntityTransitionWaitListForEntityType(wfId, entityDescription);
			} catch (Exception e) {
				log.error("Failed initEntityTransitionWaitList for wfId=" + wfId, e);
			}
		}
	}

	private static void createEntityTransitionWaitListForEntityType(Integer workflowId, EntityDescription entityDescription) {
		Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
		// Deletes the existing wait rows for every step of the workflow before rebuilding, so a
		// rerun does not leave the old rows beside the new ones.
		removeEntityTransitionWaitList(workflow, entityDescription.getEntityTypeId());
		// Collects only steps with at least one outgoing transition; entities in other steps get
		// no wait rows.
		List<Integer> stepsWithTransitions = new ArrayList<>();
		workflow.getStepList().forEach((sId, step) -> {
			if (!CommonUtils.isEmpty(step.getOutTransitionList())) {
				stepsWithTransitions.add(sId);
			}
		});
		long stStamp = System.currentTimeMillis();
		log.info("Start initEntityTransitionWaitListForEntityType " + entityDescription.getSignature());
		int cnt = 0;
		// Scrolls this workflow's entities in those steps one at a time; try-with-resources closes
		// the scroll even when processing throws.
		try (ScrollQuery scrollQuery = QueryUtils
				.scroll()
				.from(entityDescription)
				.where("workflowId=" + workflowId)
				.inInt("workflowStepId", stepsWithTransitions)
				.getScroll()) {
			while (scrollQuery.hasNext()) {
				createEntityTransitionWaitListForEntity(workflow, scrollQuery.getNext());
				cnt++;
				// Logs progress every 200 records. Speed is records per whole second, e.g. 400
				// records after 8 seconds gives Speed=50. Under one second it shows the raw count,
				// which also avoids dividing by zero.
				if (cnt % 200 == 0) {
					long elapsedTime = (System.currentTimeMillis() - stStamp) / 1000;
					log.info(cnt + " records processed for tableName=" + entityDescription.getSignature() + ". Time: " + elapsedTime + " sec. Speed=" + (elapsedTime > 0 ? cnt / elapsedTime : cnt));
				}
			}
		}
		log.info("Finish initEntityTransitionWaitListForEntityType " + entityDescription.getSignature() +
				". " + cnt + " records processed. Time: " + (System.currentTimeMillis() - stStamp) / 1000 + " sec.");
	}

	/**
	 * Builds "entityTypeId=N and step_id in (...)" from all step ids of the workflow; nothing is
	 * deleted when the workflow has no steps.
	 */
	private static void removeEntityTransitionWaitList(Workflow workflow, Integer entityTypeId) {
		Collection<Integer> stepIds = workflow.getStepList().keySet();
		if (!CommonUtils.isEmpty(stepIds)) {
			BatchWriteUtils.deleteRecordsByQuery(
					"entitytransitionwait",
					"entityTypeId=" + entityTypeId + " and " + SQLUtils.in("step_id", stepIds, Integer.class));
		}
	}

	/**
	 * For the entity's current step, asks TransitionService for wait rows of each outgoing
	 * transition that has an access list, then inserts all of them in one batch. Any error is
	 * logged with its cause message and not rethrown.
	 */
	public static void createEntityTransitionWaitListForEntity(
			Workflow workflow,
			EntityDTO entityDTO
	) {
		TransitionService transitionService = new TransitionService();
		try {
			List<EntityDTO> waitList = new ArrayList<>();
			for (Transition transition : workflow.getStep(entityDTO.getWorkflowStepId()).getOutTransitionList()) {
				if (!CommonUtils.isEmpty(transition.getAccessList())) {
					waitList.addAll(transitionService.initTransitionWaitList(transition, entityDTO));
				}
			}
			BatchWriteUtils.insertRecords("entitytransitionwait", waitList);
		} catch (Exception exception) {
			log.error("Failed initEntityTransitionWaitList for workflowId=" + workflow.getWorkflowId() + ". Cause: " + ExceptionUtils.getCauseMessage(exception));
		}
	}

	/**
	 * Finds entity types with wait rows for this transition and resets the wait list of every
	 * entity of those types currently in the transition's from-step.
	 */
	public static void resetTransitionWaitList(Transition transition) {
		String entityTypeIdsSql = "select distinct(tw.entity_type_id) from system.entitytransitionwait_b0 tw " +
				"where tw.transition_id = :_t_id";
		List<Integer> entityTypeIds = QueryUtils
				.selectSql(entityTypeIdsSql)
				.bind("_t_id", transition.getTransitionId())
				.getIntegerList();
		if (CommonUtils.isEmpty(entityTypeIds)) {
			return;
		}
		for (Integer entityTypeId : entityTypeIds) {
			resetTransitionWaitList(entityTypeId, transition.getFromStepId());
		}
	}

	/**
	 * Each entity in the step recomputes its own wait list through resetTransitionsWaitList.
	 */
	private static void resetTransitionWaitList(Integer entityTypeId, Integer workflowStepId) {
		try (ScrollQuery scrollQuery = QueryUtils
				.scroll()
				.from(entityTypeId)
				.where(FieldNameConstants.WORKFLOW_STEP_ID + "= :_step_id")
				.bind("_step_id", workflowStepId)
				.getScroll()) {
			while (scrollQuery.hasNext()) {
				EntityDTO entityDTO = scrollQuery.getNext();
				entityDTO.resetTransitionsWaitList();
			}
		}
	}

	/**
	 * Processes only entity types that have wait rows for this access.
	 */
	public static void resetTransitionAccessWaitItems(TransitionAccess transitionAccess) {
		String entityTypeIdsSql = "select distinct(tw.entity_type_id) from system.entitytransitionwait_b0 tw " +
				"where tw.transition_access_id = :_t_a_id";
		List<Integer> entityTypeIds = QueryUtils
				.selectSql(entityTypeIdsSql)
				.bind("_t_a_id", transitionAccess.getTransitionAccessId())
				.getIntegerList();
		if (CommonUtils.isEmpty(entityTypeIds)) {
			return;
		}
		// The Transition here carries only the access's transition id.
		Transition transition = new Transition(transitionAccess.getTransitionId());
		for (Integer entityTypeId : entityTypeIds) {
			resetTransitionAccessWaitItems(entityTypeId, transition, transitionAccess);
		}
	}

	/**
	 * Scrolls only entities that have a wait row for this entity type and access, matched by an
	 * EXISTS subquery on the entity key, and lets TransitionService reset each item.
	 */
	public static void resetTransitionAccessWaitItems(Integer entityTypeId, Transition transition, TransitionAccess transitionAccess) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		// Key field qualified with table alias 0; the EXISTS subquery compares each wait row's
		// entity_id to it.
		String keyFieldNameWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(entityDescription.getKeyEntityField(), 0);
		String existsPart = "exists (select 1 from system.entitytransitionwait_b0 _tw where _tw.entity_id = " + keyFieldNameWithAlias
				+ " and _tw.entity_type_id=:_et_id and _tw.transition_access_id=:_ta_id)";
		Map<String, Object> bindings = new HashMap<>();
		bindings.put("_et_id", entityTypeId);
		bindings.put("_ta_id", transitionAccess.getTransitionAccessId());
		TransitionService transitionService = new TransitionService();
		try (ScrollQuery scrollQuery = QueryUtils.scroll().from(entityDescription).where(existsPart).bind(bindings).getScroll()) {
			while (scrollQuery.hasNext()) {
				EntityDTO entityDTO = scrollQuery.getNext();
				transitionService.resetTransitionWaitItem(transition, transitionAccess, entityDTO);
			}
		}
	}

}
