/*
 * Loads one workflow record by id, along with all its step and transition records, into maps keyed
 * by their ids, and then answers lookups against them by id or name. All loading happens once in
 * the constructor through setContents, and there are no setters afterwards. A step lookup that
 * misses adds an error message to the context and returns null, while a transition lookup that
 * misses throws LocalizedValidationException. After loading, the first step id and the first step
 * short name are made consistent with each other, and the default step is then forced to equal the
 * first step.
 */
package ru.ip.server.logic.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Жизненный цикл.
 * Workflow.java
 */
public class Workflow {
	public static final String WORKFLOW_ID = "workflowId";

	private static final String ILLEGAL_STEP_MESSAGE = "Step with id/name '%s' is illegal for workflow '%s' (%s)";
	private static final String STEP_NOT_FOUND_ERROR_MESSAGE = "Нет шага с таким shortName: '%s', в Жизненном цикле: '%s', при назначении первого шага.";
	private static final String TRANSITION_NOT_FOUND_MSG_CODE = "Workflow.transitionNotFound";

	private Integer workflowId;
	private Integer firstStepId;
	private Integer defaultStepId;
	private String firstStepSN;
	private String displayName;
	private String definition;

	/**
	 * Keyed by step id; if two records share an id, the later one loaded replaces the earlier.
	 */
	private final Map<Integer, Step> steps = new HashMap<>();
	private final Map<Integer, Transition> transitions = new HashMap<>();

	private Integer workspaceId;
	private boolean isValid = false;
	private TransitionStyle transitionStyle;

	/**
	 * Throws IllegalArgumentException when no workflow record matches the id, so a constructed
	 * instance always has loaded contents.
	 */
	public Workflow(Integer workflowId) {
		this.workflowId = workflowId;
		EntityDTO workflowDTO = QueryUtils.select().from(EntityNameConstants.WORKFLOW).whereId(this.workflowId).getRecord();
		if (CommonUtils.isEmpty(workflowDTO)) {
			throw new IllegalArgumentException("Workflow with workflowId=" + workflowId + " not found.");
		}
		setContents(workflowDTO);
	}

	private void setContents(EntityDTO workflow) {
		if (workflow == null || workflow.isEmpty()) {
			throw new IllegalArgumentException("Workflow is NULL");
		}
		workflowId = workflow.getId();
		displayName = workflow.getAsString(FieldNameConstants.DISPLAY_NAME);

		firstStepId = workflow.getAsInteger("FIRSTSTEPID");
		defaultStepId = workflow.getAsInteger("DEFAULTSTEPID");
		firstStepSN = workflow.getAsString("FIRSTSTEPSN");

		definition = workflow.getAsString("DEFINITION");
		workspaceId = workflow.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		isValid = workflow.getAsBooleanNullSub("isValid", true);
		// When fromString yields an empty Optional, for a missing or unknown value, the style
		// falls back to ROUNDED.
		transitionStyle = TransitionStyle.fromString(workflow.getAsString("transition_style")).orElse(TransitionStyle.ROUNDED);

		// Both steps and transitions are filtered by the id read back from the record, with the
		// value passed as a bound parameter rather than concatenated into the condition.
		List<EntityDTO> wfStepList = QueryUtils.select()
				.from(EntityNameConstants.WORKFLOWSTEP)
				.where("workflowId=:wfid")
				.bind("wfid", workflowId)
				.getRecordList();

		for (EntityDTO wfStepDTO : wfStepList) {
			Step step = new Step(wfStepDTO);
			steps.put(step.getStepId(), step);
		}

		List<EntityDTO> wfTranList = QueryUtils.select()
				.from(EntityNameConstants.WORKFLOWTRANSITION)
				.where("workflowId=:wfid")
				.bind("wfid", workflowId)
				.getRecordList();

		for (EntityDTO wfTranDTO : wfTranList) {
			Transition tran = new Transition(wfTranDTO);
			transitions.put(tran.getTransitionId(), tran);
		}
		// Must run after the steps are loaded, because normalization resolves the first step
		// against the steps map.
		firstAndDefaultStepNormalization();
	}

	public Integer getWorkflowId() {
		return workflowId;
	}

	public Integer getFirstStepId() {
		return firstStepId;
	}

	public Integer getDefaultStepId() {
		return defaultStepId;
	}

	public String getFirstStepSN() {
		return firstStepSN;
	}

	public String getDisplayName() {
		return displayName;
	}

	public TransitionStyle getTransitionStyle() {
		return transitionStyle;
	}

	@JsonProperty("isValid")
	public boolean isValid() {
		return isValid;
	}

	/**
	 * Returns the internal map itself, so a caller that modifies it changes this workflow's steps.
	 */
	public Map<Integer, Step> getStepList() {
		return steps;
	}

	/**
	 * Unlike getTransition, a miss here does not throw; it records an ERROR message naming the id,
	 * workflow name and id, and returns null.
	 */
	public Step getStep(Integer stepId) {
		if (steps.containsKey(stepId)) {
			return steps.get(stepId);
		} else {
			ContextUtils.addMessage(String.format(ILLEGAL_STEP_MESSAGE, stepId, displayName, workflowId), MessageType.ERROR);
			return null;
		}
	}

	public Boolean hasStep(Integer stepId) {
		return steps.containsKey(stepId);
	}

	/**
	 * Matches the internal name case-insensitively and reports a miss without adding any message,
	 * which makes it suitable as a quiet pre-check before getStep.
	 */
	public Boolean hasStep(String stepName) {
		Optional<Step> step = steps.values().stream()
				.filter(s -> s.getInternalName().equalsIgnoreCase(stepName))
				.findFirst();
		return step.isPresent();
	}

	public Step getStep(String stepName) {
		// A null name returns null without adding a message; any other miss adds one.
		if (stepName == null) return null;
		Optional<Step> step = steps.values().stream()
				.filter(s -> s.getInternalName().equalsIgnoreCase(stepName))
				.findFirst();
		if (step.isPresent()) {
			return step.get();
		} else {
			ContextUtils.addMessage(String.format(ILLEGAL_STEP_MESSAGE, stepName, displayName, workflowId), MessageType.ERROR);
			return null;
		}
	}

	/**
	 * Routes to the id lookup when CastUtils reports numeric content, and to the name lookup
	 * otherwise.
	 */
	public Step getStepByIdOrName(Object stepIdOrName) {
		if (stepIdOrName == null) return null;

		return CastUtils.isNumberContent(stepIdOrName) ? getStep(CastUtils.getIntegerValue(stepIdOrName)) :
				getStep(CastUtils.getStringValue(stepIdOrName));
	}

	public Map<Integer, Transition> getTransitionList() {
		return transitions;
	}

	public Transition getTransitionByIdOrName(Object idOrName) {
		return CastUtils.isNumberContent(idOrName) ? getTransition(CastUtils.getIntegerValue(idOrName)) :
				getTransition(CastUtils.getStringValue(idOrName));
	}

	public Transition getTransition(Integer transitionId) {
		Transition transition = transitions.get(transitionId);
		if (transition == null) {
			throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionId, workflowId);
		}
		return transition;
	}

	/**
	 * An empty name and an unmatched name both throw the same localized error.
	 */
	public Transition getTransition(String transitionName) {
		if (CommonUtils.isEmpty(transitionName)) {
			throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionName, workflowId);
		}
		// The first transition whose internal name or short name matches case-insensitively wins;
		// HashMap iteration order is unspecified, so if several transitions share a name, which
		// one is returned is not defined.
		for (Transition t : transitions.values()) {
			if (transitionName.equalsIgnoreCase(t.getInternalName())
					|| transitionName.equalsIgnoreCase(t.getShortName())) {
				return t;
			}
		}
		throw new LocalizedValidationException(TRANSITION_NOT_FOUND_MSG_CODE, transitionName, workflowId);
	}

	public Integer getWorkspaceId() {
		return workspaceId;
	}

	public String getDefinition() {
		return definition;
	}

	@Override
	public String toString() {
		return "Workflow{" +
				"workflowId=" + workflowId +
				", firstStepId=" + firstStepId +
				", defaultStepId=" + defaultStepId +
				", firsStepSN='" + firstStepSN + '\'' +
				", displayName='" + displayName + '\'' +
				", definition='" + definition + '\'' +
				", steps=" + steps +
				", transitions=" + transitions +
				'}';
	}

	/**
	 * If the short name is empty and an id is set, the short name is taken from that step when it
	 * exists. If a short name is set, the id is recomputed from it, overriding any stored id, and
	 * NotFoundException is thrown when no step matches. If both are empty, neither changes.
	 * Example: FIRSTSTEPID 5 with an empty FIRSTSTEPSN, where step 5 has the short name "NEW",
	 * gives firstStepSN "NEW" and defaultStepId 5.
	 */
	private void firstAndDefaultStepNormalization() {
		if (CommonUtils.isEmpty(getFirstStepSN()) && !CommonUtils.isEmpty(firstStepId)) {
			Step firstStep = steps.get(firstStepId);
			if (firstStep != null) {
				firstStepSN = firstStep.getShortName();
			}
		} else if (!CommonUtils.isEmpty(getFirstStepSN())) {
			firstStepId = steps.values().stream()
					.filter(step -> step.getShortName().equalsIgnoreCase(getFirstStepSN()))
					.map(Step::getStepId)
					.findAny()
					.orElseThrow(
							() -> new NotFoundException(
									String.format(STEP_NOT_FOUND_ERROR_MESSAGE, getFirstStepSN(), displayName)
							)
					);
		}
		// This overwrites whatever DEFAULTSTEPID held, so the stored default step never survives
		// loading.
		defaultStepId = firstStepId;
	}
}
