/*
 * Generates Java source for the code rules attached to workflow transitions in one workspace,
 * plugging into the inherited rule export flow through overridden hooks. The constructor points
 * that flow at the query's columns: rows belong to an entity by workflowid, are grouped into
 * events by transition_method, and are labelled by workflow_displayname. For each workflow,
 * generateClassName names the class and generateEntityBaseComments writes a header listing its
 * steps. rulesToEventHandler turns each group of rule rows into one static method. Workflow and
 * step details come from CacheManager, so the cached workflow must match the database rows.
 */
package ru.ip.server.integration.ide;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.utils.CommonUtils;

public class WorkFlowTransitionRulesExportService extends RuleExportService implements WorkspaceCodeExportInterface {

    /**
     * Sets the inherited field names to column aliases of selectRulesQuery, so they must be
     * renamed together with the SQL.
     */
    public WorkFlowTransitionRulesExportService() {
        super();
        this.classPackage = getClassPackage();
        this.classNameRuleSuffix = getClassNameRuleSuffix();
        this.eventIdFieldName = "transition_method";
        this.entityIdFieldName = "workflowid";
        this.entityNameFieldName = "workflow_displayname";
    }

    /**
     * Static so the constructor and getClassDirectory share one value; it has no dots, so
     * exportClass maps it to a single directory.
     */
    public static String getClassPackage() {
        return "WorkflowTranstionRule";
    }

    public static String getClassNameRuleSuffix() {
        return "_TransitionRules";
    }

    @Override
    protected String getClassDirectory() {
        return getClassPackage();
    }

    /**
     * Keeps only active workflows, transitions, links and rules, and only non-UI rules of type
     * 'code'. transition_method combines the transition id with the phase: transition 42 gives 420
     * for before rules and 421 for after rules when runaftertransition is 0 or 1. Before and after
     * rules of one transition therefore form separate events. The ORDER BY keeps each transition's
     * rows together, before rows ahead of after rows, then sorted by sortorder.
     */
    @Override
    protected String selectRulesQuery(Integer workspaceId) {
        return "SELECT workflow.displayname AS workflow_displayname,\n"
            + "    workflow.shortname AS workflow_shortname,\n"
            + "    workflow.workflowid,\n"
            + "    transition.displayname AS transition_displayname,\n"
            + "    transition.internalname AS transition_internalname,\n"
            + "    transition.shortname AS transition_shortname,\n"
            + "    transition.fromstepid,\n"
            + "    transition.tostepid,\n"
            + "    transition.transitioncondition,\n"
            + "    transition.workflowtransitionid * 10 + transitionrule.runaftertransition AS transition_method,\n"
            + "    transitionrule.runaftertransition,\n"
            + "    rules.shortname,\n"
            + "    rules.displayname,\n"
            + "    rules.ifcondition,\n"
            + "    rules.script\n"
            + "FROM system.v_workflow AS workflow\n"
            + "    INNER JOIN system.v_workflowtransition AS transition ON workflow.workflowid = transition.workflowid\n"
            + "    INNER JOIN system.v_workflowtransitionrule AS transitionrule ON transition.workflowtransitionid = transitionrule.workflowtransitionid\n"
            + "    INNER JOIN system.v_rule AS rules ON transitionrule.ruleid = rules.ruleid\n"
            + "WHERE workflow.workspaceid = " + workspaceId + "\n"
            + "    AND workflow.isactive = 1\n"
            + "    AND transition.isactive = 1\n"
            + "    AND transitionrule.isactive = 1\n"
            + "    AND rules.isactive = 1\n"
            + "    AND rules.isui = 0\n"
            + "    AND rules.ruletype = 'code'\n"
            + "ORDER BY workflow.workflowid,\n"
            + "\ttransition.fromstepid,\n"
            + "\ttransition.tostepid,\n"
            + "\ttransition.workflowtransitionid,\n"
            + "\ttransitionrule.runaftertransition,\n"
            + "\ttransitionrule.sortorder,\n"
            + "\trules.ruleid";
    }

    @Override
    protected String generateEntityBaseComments(Integer entityId) {

        // entityId is a workflowid here, looked up in the cache rather than re-queried.
        Workflow workflow = CacheManager.getInstance().getWorkflow(entityId);
        List<String> commentLines = new ArrayList<>();

        commentLines.add("DisplayName: " + normalizeName(workflow.getDisplayName()));
        commentLines.add("Steps:");

        // Steps are listed by sort order, and a null sort order is passed to nullSub with 0 before
        // comparing.
        workflow.getStepList().values().stream()
                .sorted(Comparator.comparing(o -> CommonUtils.nullSub(o.getSortOrder(), 0)))
                .forEach(step -> commentLines.add(" - " + getStepComments(step)));

        // Joins the lines into one block comment to be placed above the generated class.
        return "/**\n" + String.join("\n", commentLines) + "\n*/";
    }

    @Override
    protected String generateClassName(Integer entityId) {
        // Workflow 7 gives the class name WF_7_TransitionRules.
        return "WF_" + CacheManager.getInstance().getWorkflow(entityId).getWorkflowId() + this.classNameRuleSuffix;
    }

    @Override
    protected String rulesToEventHandler(Integer eventType, List<EntityDTO> rules) {

        FormatLineStringBuilder codeMethod = new FormatLineStringBuilder("\t");
        // Shared transition columns are read from the first row only, so the list must hold rows
        // of a single transition_method; an empty list throws IndexOutOfBoundsException.
        EntityDTO firstRule = rules.get(0);
        Workflow workflow = CacheManager.getInstance().getWorkflow(firstRule.getAsInteger(this.entityIdFieldName));

        // The transition's short name is passed to nullSub after the internal name; the result
        // names both the marker comment and the generated method.
        String transition_internalname = CommonUtils.nullSub(firstRule.getAsString("transition_internalname"),
                firstRule.getAsString("transition_shortname"));

        // A true runaftertransition gives the "after" prefix; otherwise it is "before".
        String eventPrefix = firstRule.getAsBoolean("runaftertransition") ? "after" : "before";

        // A missing condition becomes the literal "true", which the check below treats as needing
        // no guard.
        String transitionCondition = Optional.ofNullable(firstRule.getAsString("transitioncondition")).orElse("true");

        Step fromStep = workflow.getStep(firstRule.getAsInteger("fromstepid"));
        Step toStep = workflow.getStep(firstRule.getAsInteger("tostepid"));

        codeMethod.append("//" + normalizeName(firstRule.getAsString("transition_displayname")));
        // Wraps the internal name in <sn> and </sn> inside the comment, e.g. "//after
        // <sn>approve</sn>".
        codeMethod.appendf("//%s %s%s%s", eventPrefix, "<sn>", transition_internalname, "</sn>");
        codeMethod.appendf("//steps: %s -> %s", getStepComments(fromStep), getStepComments(toStep));

        // Hyphens are not legal in Java identifiers, so transition "send-back" with after rules
        // yields method send_back_afterTranstion.
        codeMethod.appendf("public static void %s_%sTranstion(EntityDTO record, EntityDTO oldrecord) throws Exception {\n",
            transition_internalname.replace("-", "_"), eventPrefix);

        // The condition is pasted verbatim as a Java expression, so it can use record and
        // oldrecord; when it is false the method returns before any rule runs.
        if (!transitionCondition.equals("true")) {
            codeMethod.appendf("\tif (!(%s)) return;\n", transitionCondition);
        }

        // Rule regions are appended in row order, which the query sorts by sortorder and then
        // ruleid.
        for (EntityDTO rule : rules) {
            codeMethod.appendWithoutPrefix(ruleToCodeRegion(rule));
        }

        codeMethod.append("}");

        return codeMethod.toString();
    }

    private String getStepComments(Step step){
        // Non-breaking spaces and newlines become plain spaces, keeping the name inside a
        // single-line // comment or header line.
        return step.getInternalName() + " (" + step.getDisplayName().replaceAll("[\u00a0\n]", " ") + ")";
    }

}
