/*
 * Field-name constants for the records that attach rules to workflow transitions, including their
 * sort order.
 */
package ru.ip.server.logic.workflow;

public class WorkflowTransitionRule {

	public static final String WORKFLOW_TRANSITION_RULE_ID = "workflowTransitionRuleId";
	public static final String WORKFLOW_TRANSITION_ID = "workflowTransitionId";
	public static final String RULE_ID = "ruleId";
	public static final String SORT_ORDER = "sortOrder";
}
