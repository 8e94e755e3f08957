/*
 * Moves one entity through a workflow's steps by running transitions. The public processTransition
 * overloads first check that the transition leaves the entity's current step and that its
 * condition holds. They then record votes, run pre-rules, recheck authorization and hand off to
 * processTransitionLogic. That method moves the entity to the target step, logs the move, clears
 * votes, rebuilds the wait list and scheduled transitions, and runs post-rules and notifications.
 * processAutomaticTransition then follows decision or automatic transitions by recursing into
 * processTransition, and transitionStatistics, kept per engine instance, lets checkLoop stop a
 * runaway chain.
 */
package ru.ip.server.logic.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.ValidationResult;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.notification.NotificationEngine;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Движок рабочих процессов
 */
public class WorkflowEngine {

	public static final String OK = "OK";
	/**
	 * Failure codes carried in the ValidationResult from validateTransitionBaseAccess: this one
	 * when the transition's condition is false, the next when the transition is not an out
	 * transition of the current step.
	 */
	public static final String FAILED_USER_ACCESS_CONDITION = "FAILED_USER_ACCESS_CONDITION";
	public static final String STATE_OUT_TRANSITION_MISMATCH = "STATE_OUT_TRANSITION_MISMATCH";

	private static final Log log = Log.getLogger(WorkflowEngine.class.getName());
	//Внутренний идентификатор
	private final Integer workflowId;
	//Определение рабочего процесс
	private final Workflow workflow;
	//Статистика выполнения переходов
	private final Map<Integer, Integer> transitionStatistics = new HashMap<>();
	//Идентификатор текущего пользователя
	private final Integer userId;
	/**
	 * Evaluates transition conditions and authorization, and manages the wait list and scheduled
	 * transitions for this engine.
	 */
	private final TransitionService transitionService = new TransitionService();

	/**
	 * Loads the workflow definition from the cache and rejects a null id before any lookup.
	 */
	public WorkflowEngine(Integer workflowId) {
		if (workflowId == null) {
			throw new IllegalArgumentException("Unable to initialize WorkflowEngine, workflow Id is NULL");
		}
		this.workflowId = workflowId;
		this.workflow = CacheManager.getInstance().getWorkflow(workflowId);
		// The user is captured once here, so every vote, log row and vote deletion made by this
		// instance uses this id.
		this.userId = ContextUtils.getCurrentUserId();
		// An invalid workflow only produces a warning; the engine still runs transitions on it.
		logValidationStatus();
	}

	/**
	 * Uses the given definition directly; a null workflow fails on getWorkflowId, as there is no
	 * check.
	 */
	public WorkflowEngine(Workflow workflow) {
		this.workflowId = workflow.getWorkflowId();
		this.workflow = workflow;
		this.userId = ContextUtils.getCurrentUserId();
		logValidationStatus();
	}

	private void logValidationStatus(){
		if (!workflow.isValid()) {
			log.warn("Workflow with id=" + workflowId + " is NOT VALID. Please check workflow.");
		}
	}

	/**
	 * Writes one ENTITYTRANSITIONLOG row, keyed by the entity's key value, stamped with this
	 * engine's user and the current time; null or empty entities write nothing.
	 */
	private void addEntityTransitionLog(Integer transitionId, EntityDTO entity) {
		if (entity == null || entity.isEmpty()) {
			return;
		}
		EntityDTO entityTransitionLog = new EntityDTO(EntityNameConstants.ENTITYTRANSITIONLOG);
		entityTransitionLog.set("ENTITYTYPEID", entity.getEntityTypeId());
		entityTransitionLog.set("ENTITYID", entity.getKeyValue());
		entityTransitionLog.set("TRANSITIONID", transitionId);
		entityTransitionLog.set(FieldNameConstants.CREATED_BY_ID, userId);
		entityTransitionLog.set(FieldNameConstants.CREATED_TIME, CommonUtils.getCurrentTimestamp());
		DatabaseUtils.directInsert(entityTransitionLog);
	}

	/**
	 * Records one vote row for the user, then one more per matching access group, so a user in two
	 * matching groups yields three rows for one transition.
	 */
	private void addEntityTransitionVote(Transition transition, EntityDTO entity) {
		if (entity == null || entity.isEmpty()) {
			return;
		}
		//Всегда пишем по пользователю
		addEntityTransitionVote(transition.getTransitionId(), entity.getEntityTypeId(), entity.getKeyValue(), userId,
				AccessObjectType.USER, userId);
		//Пишем по всем подходящим группам пользователя
		List<Integer> accessGroupIds = transitionService.getUserAccessGroupIds(transition, userId, entity);
		for (Integer accessGroupId : accessGroupIds) {
			addEntityTransitionVote(transition.getTransitionId(), entity.getEntityTypeId(), entity.getKeyValue(), userId,
					AccessObjectType.ACCESS_GROUP, accessGroupId);
		}
	}

	/**
	 * STEPID comes from the transition's from-step, not from the entity, so the vote is tied to
	 * the step the transition leaves.
	 */
	private void addEntityTransitionVote(Integer transitionId, Integer entityTypeId, Integer entityId, Integer userId,
										 AccessObjectType accessObject, Integer accessObjectId) {
		EntityDTO entityTransitionVote = new EntityDTO(EntityNameConstants.ENTITYTRANSITIONVOTE);
		Transition transition = workflow.getTransition(transitionId);
		entityTransitionVote.set("transitionId", transitionId);
		entityTransitionVote.set("STEPID", transition.getFromStepId());
		entityTransitionVote.set("ENTITYTYPEID", entityTypeId);
		entityTransitionVote.set("ENTITYID", entityId);
		entityTransitionVote.set("USERID", userId);
		entityTransitionVote.set("accessObject", accessObject.getName());
		entityTransitionVote.set("accessObjectId", accessObjectId);
		DatabaseUtils.directInsert(entityTransitionVote);
	}

	/**
	 * Removes every vote for the entity, whatever the transition or user; used once the entity has
	 * actually moved.
	 */
	private void cleanupVoteLog(Integer entityTypeId, Integer entityId){
		String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id";
		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("_et_id", entityTypeId);
		bindingMap.put("_e_id", entityId);
		DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE,
				deleteQuery, bindingMap);
	}

	/**
	 * Clears the whole wait list for the entity with the same filter, before a new one is built.
	 */
	private void cleanupWaitList(Integer entityTypeId, Integer entityId){
		String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id";
		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("_et_id", entityTypeId);
		bindingMap.put("_e_id", entityId);
		DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery("entitytransitionwait",
				deleteQuery, bindingMap);
	}

	private void deleteEntityTransitionVote(Integer transitionId, EntityDTO entity) {
		deleteEntityTransitionVote(transitionId, entity.getEntityTypeId(), entity.getKeyValue(), userId);
	}

	/**
	 * Deletes only this user's votes for one transition; group votes carry the same USERID, so
	 * they are removed as well.
	 */
	private void deleteEntityTransitionVote(Integer transitionId, Integer entityTypeId, Integer entityId, Integer userId) {
		String deleteQuery = "entityTypeId=:_et_id and entityId=:_e_id and transitionId=:_tr_id and userId=:_u_id";
		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("_et_id", entityTypeId);
		bindingMap.put("_e_id", entityId);
		bindingMap.put("_tr_id", transitionId);
		bindingMap.put("_u_id", userId);
		DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.ENTITYTRANSITIONVOTE,
				deleteQuery, bindingMap);
	}

	public Boolean isTransitionAuthorized(Transition transition, EntityDTO entity) {
		// Short-circuits: isAuthorized is not evaluated when the condition is false.
		return transitionService.evalCondition(transition, entity) && transitionService.isAuthorized(transition, entity);
	}

	public void createTransitionsWaitList(EntityDTO entityDTO) {
		// Builds the wait list for whatever step the entity is on now.
		createTransitionsWaitList(workflow.getStep(entityDTO.getWorkflowStepId()), entityDTO);
	}

	private void createTransitionsWaitList(Step step, EntityDTO entity) {
		// With no step, nothing is cleared and the existing wait list stays; otherwise the list is
		// rebuilt from scratch with one call per out transition.
		if (step == null) {
			return;
		}
		cleanupWaitList(entity.getEntityTypeId(), entity.getId());
		for (Transition transition : step.getOutTransitionList()) {
			transitionService.createTransitionWaitList(transition, entity);
		}
	}

	public void processApprovedTransition(EntityDTO entity) {
		// Scheduled transitions are skipped, as they are started by the timer rather than by
		// approval.
		Integer currentStepId = entity.getWorkflowStepId();
		// Only the first authorized transition runs: once it has moved the entity, the other ids
		// no longer belong to its step.
		List<Integer> outTransitionIds = workflow.getStep(currentStepId).getOutTransitionIds();

		for (Integer transitionId : outTransitionIds) {
			Transition transition = workflow.getTransition(transitionId);
			if (TransitionType.SCHEDULED.equals(transition.getType())) {
				continue;
			}
			if (isTransitionAuthorized(transition, entity)) {
				processTransition(transition, entity);
				break;
			}
		}
	}

	/**
	 * A decision step runs exactly one transition, chosen by name. A state step runs the first
	 * automatic out transition whose condition holds, in list order. Each of these recurses
	 * through processTransition, and checkLoop bounds the recursion.
	 */
	private void processAutomaticTransition(EntityDTO entityDTO) {
		// An entity with no step id runs nothing.
		Integer currentStepId = entityDTO.getWorkflowStepId();
		if (currentStepId != null) {
			Step step = workflow.getStep(currentStepId);
			//Для шага решения делаем специальную обработку
			if (StepType.DECISION.equals(step.getStepType())) {
				// The decision step computes a transition name and goes through processTransition,
				// so the usual validation, votes and loop check apply.
				String transitionName = transitionService.getOutTransitionName(step, entityDTO);
				processTransition(transitionName, entityDTO);
			}
			//Для шаг состояния обычная обработка
			else {
				List<Transition> outTransitionList = step.getOutTransitionList();
				for (Transition transition : outTransitionList) {
					// Only automatic transitions whose condition holds qualify, so manual
					// transitions on a state step wait for a user.
					if (TransitionType.AUTOMATIC == transition.getType() && transitionService.evalCondition(transition, entityDTO)) {
						log.trace(() -> "processAutomaticTransition ID: " +
								transition.getTransitionId() +
								" evaluate condition: " +
								transition.getCondition() +
								" = true");
						processTransition(transition.getTransitionId(), entityDTO);
						break;
					}
				}
			}
		}
		log.trace(() -> "processAutomaticTransition: No Automatic transitions found for StepId " +
				currentStepId);
	}

	/**
	 * Looks the transition up by id and runs the full validated flow.
	 */
	public void processTransition(Integer transitionId, EntityDTO entityDTO) {
		Transition transition = workflow.getTransition(transitionId);
		processTransition(transition, entityDTO);
	}

	/**
	 * Looks the transition up by name and runs the full validated flow.
	 */
	public void processTransition(String transitionName, EntityDTO entityDTO) {
		Transition transition = workflow.getTransition(transitionName);
		processTransition(transition, entityDTO);
	}

	/**
	 * Skips validation, votes, pre-rules, the loop check and automatic chaining, and moves the
	 * entity straight away, using the old record the caller passes.
	 */
	public void processTransition(Object transitionIdOrName, EntityDTO entityDTO, EntityDTO oldRecord) {
		Transition transition = workflow.getTransitionByIdOrName(transitionIdOrName);
		processTransitionLogic(transition, entityDTO, oldRecord);
	}

	/**
	 * Resolves the transition by name, then applies the same two checks.
	 */
	public ValidationResult validateTransitionBaseAccess(String transitionName, EntityDTO entityDTO) {
		return validateTransitionBaseAccess(workflow.getTransition(transitionName), entityDTO);
	}

	/**
	 * Выполнение проверок на возможность выполнения перехода.
	 */
	public ValidationResult validateTransitionBaseAccess(Transition transition, EntityDTO entityDTO) {
		// Checks only that the transition leaves the current step and that its condition holds;
		// authorization is checked later in processTransition, after pre-rules.
		Integer currentStepId = entityDTO.getWorkflowStepId();
		Step currentStep = workflow.getStep(currentStepId);
		//Пытаемся выполнить переход, который не предусмотрен бизнес-процессом
		if (!currentStep.hasTransition(transition.getTransitionId())) {
			// The exception is returned inside the result rather than thrown, so the caller
			// decides whether to throw it.
			LocalizedValidationException exception = new LocalizedValidationException(
					"WorkflowEngine.illegalTransition", transition.getTransitionId(),
					currentStepId, workflowId, currentStep.getOutTransitionIds());
			return ValidationResult.getFailureResult(STATE_OUT_TRANSITION_MISMATCH, exception);
		}
		//Условие отработало в false (не выполнено)
		if (!transitionService.evalCondition(transition, entityDTO)) {
			String errorMessage = String.format("You are not authorized to process transition %s for entity %s",
					transition.getInternalName(), entityDTO.getTag());
			// Returned as a plain message, which processTransition only logs.
			return ValidationResult.getFailureResult(FAILED_USER_ACCESS_CONDITION, errorMessage);
		}
		return ValidationResult.SUCCESS;
	}

	/**
	 * Runs a transition with all checks and side effects, then follows any automatic transitions
	 * that the new step triggers.
	 */
	public void processTransition(Transition transition, EntityDTO entityDTO) {
		ValidationResult validationResult = validateTransitionBaseAccess(transition, entityDTO);
		if (!validationResult.isValid()) {
			// A step mismatch is thrown to the caller, while a false condition is only logged and
			// the call returns with nothing changed.
			if (validationResult.isExceptionType()) {
				throw validationResult.getException();
			} else {
				log.warn(validationResult.getMessage());
				return;
			}
		}

		// The start event is added before checkLoop, so a loop error leaves a start event with no
		// matching end.
		ContextUtils.addExecutionEvent(ExecutionEventFactory.start("transition",
				transition.getTransitionId(), entityDTO));
		//Фиксация дерева исполнения
		ContextUtils.registerTransitionEvent(entityDTO.getTag(), transition.getTransitionId());
		//Проверка зацикливания
		checkLoop(transition, entityDTO.getEntityTypeId(), entityDTO.getId());

		//Сохраняем исходное состояние текущей записи
		EntityDTO savedRecord = entityDTO.clone();
		try {
			// The stored record is read before any change and is passed as the old state to
			// pre-rules, the move and post-rules.
			EntityDTO oldRecord = QueryUtils.getRecordById(entityDTO.getEntityTypeId(), entityDTO.getKeyValue());
			//Записываем информацию о голосовании предварительно
			addEntityTransitionVote(transition, entityDTO);
			//Обработка PRE правил
			processPreTransitionLogic(transition, entityDTO, oldRecord);
			//Перепроверка авторизации после PRE правил, иначе пишем в лог
			if (transitionService.isAuthorized(transition, entityDTO)) {
				//Основная обработка перехода
				processTransitionLogic(transition, entityDTO, oldRecord);
				//Запуск автоматических переходов
				processAutomaticTransition(entityDTO);
			} else {
				// The entity stays on its step and the vote recorded above is kept; no exception
				// is raised.
				log.info(String.format("Transition %s is not approved", transition.getTransitionId()));
			}
		} catch (Exception e) {
			// On failure, this user's votes for the transition are removed and the exception is
			// rethrown after its stack trace is printed.
			deleteEntityTransitionVote(transition.getTransitionId(), entityDTO);
			//В случае падения откатываем entityDTO
			entityDTO = savedRecord.clone();
			ExceptionUtils.printStackTrace(e);
			//Пробрасываем исключение выше
			throw e;
		}
		//Фиксация дерева исполнения
		ContextUtils.addExecutionEvent(ExecutionEventFactory.end("transition",
				transition.getTransitionId(), entityDTO));
	}

	/**
	 * The order matters: the step is saved before the log and cleanup, and the old step's
	 * scheduled transitions and wait list are replaced before post-rules run. reload at the end
	 * brings back any changes those rules saved.
	 */
	private void processTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
		Step newStep = workflow.getStep(transition.getToStepId());

		//Выставляем значение шага
		entityDTO.setWorkflowStepId(newStep.getStepId());
		//Сохраняем статус документу
		entityDTO.doUpdate();
		//Записываем переход в лог
		addEntityTransitionLog(transition.getTransitionId(), entityDTO);
		//Удаляем все голосования, так как совершен переход
		cleanupVoteLog(entityDTO.getEntityTypeId(), entityDTO.getId());
		//Удаляем все запланированные по времени переходы
		transitionService.deleteScheduledTransitions(entityDTO.getEntityTypeId(), entityDTO.getId());
		//Формируем ожидаемые переходы
		createTransitionsWaitList(entityDTO);
		//Запуск обработчиков
		processPostTransitionLogic(transition, entityDTO, oldRecord);
		//Добавляем по времени переходы, если требуется
		scheduleTimeoutTransitions(newStep, entityDTO);
		//Перечитываем сущность из базы
		entityDTO.reload();
	}

	private void processPreTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
		// The false flag selects rules that run before the transition; the post-transition variant
		// passes true.
		List<Integer> beforeTransitionRuleIds = CacheManager.getInstance().getTransitionRule(
				transition.getTransitionId(), false);
		RuleEngine.processRules(beforeTransitionRuleIds, entityDTO, oldRecord);
	}

	private void processPostTransitionLogic(Transition transition, EntityDTO entityDTO, EntityDTO oldRecord) {
		//Вызов правил
		List<Integer> afterTransitionRuleIds = CacheManager.getInstance().getTransitionRule(
				transition.getTransitionId(), true);
		// Post rules run before notifications, so notifications see any field changes the rules
		// make on the DTO.
		RuleEngine.processRules(afterTransitionRuleIds, entityDTO, oldRecord);
		//Нотификации по переходу
		NotificationEngine.processTransitionNotification(transition.getTransitionId(), entityDTO, oldRecord);
	}

	/**
	 * Counts runs per transition id over this engine instance's lifetime, across all entities it
	 * handles. With a threshold of 10, the eleventh run of one transition throws and aborts the
	 * chain.
	 */
	private void checkLoop(final Transition transition, Integer entityTypeId, Integer entityId) {
		int newCount = 1;
		if (transitionStatistics.containsKey(transition.getTransitionId())) {
			newCount = transitionStatistics.get(transition.getTransitionId()) + 1;
			if (newCount > Constants.WORKFLOW_TRANSITIONS_THRESHOLD) {
				throw new ValidationException("Обнаружена петля: Переход '" + transition.getTag() +
						"' был выполнен максимально допустимое кол-во раз " +
						Constants.WORKFLOW_TRANSITIONS_THRESHOLD +
						" для записи " + entityId +
						"(см. историю переходов в таблице entityTransitionLog для entityTypeId=" +
						entityTypeId + " and entityId=" + entityId + "). Обратитесь к Администратору.");
			}
		}

		// The counter is never reset, so reusing one engine for many entities accumulates counts.
		transitionStatistics.put(transition.getTransitionId(), newCount);
	}

	/**
	 * Планировка переходов
	 */
	public void scheduleTimeoutTransitions(EntityDTO entityDTO) {
		// Public entry that schedules timeout transitions for the entity's current step.
		Step step = workflow.getStep(entityDTO.getWorkflowStepId());
		scheduleTimeoutTransitions(step, entityDTO);
	}

	/**
	 * Планировка переходов
	 */
	private void scheduleTimeoutTransitions(Step currentStep, EntityDTO entityDTO) {
		// Удаляем запланированные переходы для сущности
		transitionService.deleteScheduledTransitions(entityDTO.getEntityTypeId(), entityDTO.getId());
		// Existing schedules are deleted first, so calling this again replaces them instead of
		// adding duplicates; only SCHEDULED out transitions of the step are queued.
		List<Transition> scheduledTransitions = currentStep.getOutTransitionList().stream()
				.filter(tr -> TransitionType.SCHEDULED.equals(tr.getType()))
				.collect(Collectors.toList());
		for (Transition transition : scheduledTransitions) {
			transitionService.scheduleTransition(transition, entityDTO);
		}
	}

	/**
	 * Получение переходов между двумя шагами
	 */
	public List<Transition> getTransitions(Step fromStep, Step toStep, TransitionType transitionType) {
		// Keeps out transitions of fromStep that lead to toStep, are active and match the
		// requested type; the result is empty when none match.
		return fromStep.getOutTransitionList().stream()
				.filter(t -> t.getToStepId().equals(toStep.getStepId()) &&
						t.getIsActive() && transitionType.equals(t.getType()))
				.collect(Collectors.toList());
	}

}
