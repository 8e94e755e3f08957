/*
 * Runs the lifecycle hooks for workflow step records. Inserts and updates share beforeSave. It
 * defaults the step type to STATE and requires an internalName that is unique within the workflow.
 * For DECISION steps it also checks the out-transition calculation code and confirms that the
 * default out transition exists. After an insert, the step becomes the workflow's first step if
 * the workflow has none yet. After an update or delete the owning workflow is soft-validated. A
 * delete is refused while any transition starts or ends at the step.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.workflow.StepType;
import ru.ip.server.logic.workflow.WorkflowValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "workflowstep")
public class WorkflowStepSystemLogic implements SystemLogicInterface {


    public static final String WORKFLOW_ID = "workflowId";

    public static final String STEP_TYPE_FIELD = "stepType";

    public static final String OUT_TRANSITION_CALCULATION_FIELD = "outTransitionCalculation";

    public static final String DEFAULT_OUT_TRANSITION = "defaultOutTransition";

    public static final String INTERNAL_NAME_FIELD = "internalName";

    /**
     * One validator instance serves every hook of this logic object. It is used both for soft
     * validation and for the validity flag set in setWorkflowFirstStepIfEmpty.
     */
    private final WorkflowValidator workflowValidator;

    public WorkflowStepSystemLogic() {
        this.workflowValidator = new WorkflowValidator();
    }

    @Override
    public void beforeInsert(EntityDTO newRecord) {
        beforeSave(newRecord);
    }

    @Override
    public void afterInsert(EntityDTO newRecord) {
        // The first step is recorded by the new step's short name, not its id, so FIRST_STEP_SN is
        // the field filled in.
        setWorkflowFirstStepIfEmpty(newRecord.getAsInteger(WORKFLOW_ID), newRecord.getShortName());
    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        beforeSave(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        workflowValidator.softValidateWorkflow(newRecord.getAsInteger(WORKFLOW_ID));
    }

    @Override
    public void beforeDelete(EntityDTO record) {
        // Collects the short names of transitions that use this step as their source or their
        // target.
        List<String> transitionsShortNames = QueryUtils.select()
                .from("workflowtransition")
                .where("from_wf_step_id = " + record.getKeyValue() +
                        " or to_wf_step_id = " + record.getKeyValue())
                .getShortNames();

        // An empty list lets the delete go ahead. Otherwise the message lists every blocking
        // transition, so the user knows which ones to remove first.
        if (!CommonUtils.isEmpty(transitionsShortNames)) {
            throw new ValidationException("Удаление шага шага с id: " +
                    record.getKeyValue() + ",который участвует в переходах: " +
                    String.join(",", transitionsShortNames) + ", невозможно. Сначала удалите переходы."
            );
        }
    }

    @Override
    public void afterDelete(EntityDTO record) {
        workflowValidator.softValidateWorkflow(record.getAsInteger(WORKFLOW_ID));
    }

    private void beforeSave(EntityDTO newRecord) {
        // The default is applied before the type is parsed, so a record with no type is treated as
        // a STATE step.
        newRecord.setIfEmpty(STEP_TYPE_FIELD, StepType.STATE);

        // The name check runs for every step type, not only for DECISION steps.
        checkInternalName(newRecord);

        StepType stepType = StepType.fromString(newRecord.getAsString(STEP_TYPE_FIELD));
        if (StepType.DECISION.equals(stepType)) {

            String outTransitionCalculation = newRecord.getAsString(OUT_TRANSITION_CALCULATION_FIELD);
            if (!CommonUtils.isEmpty(outTransitionCalculation)) {
                // The calculation is compiled as code that must yield a String bound to the
                // transition-name variable, with the record as argument. An empty calculation is
                // not validated here.
                JavaCodeValidator.validateValueCalculation(newRecord.getTableName(), newRecord.getId(), outTransitionCalculation,
                        String.class, CodeExecutorConstants.TRANSITION_NAME, "EntityDTO record");
            }

            String defaultOutTransition = newRecord.getAsString(DEFAULT_OUT_TRANSITION);
            // On insert the id is still null and the new step cannot have outgoing transitions
            // yet, so the default-transition check only runs on update.
            if (!CommonUtils.isEmpty(defaultOutTransition) && newRecord.getId() != null) {
                if (!checkOutTransitionExists(newRecord.getId(), defaultOutTransition)) {
                    throw new ValidationException(String.format(
                            "Out transition with internalName='%s' not found for workflowStep with id=%s",
                            defaultOutTransition, newRecord.getId()));
                }
            }
        }
    }

    /**
     * Проверка наличия исходящих переходов с указанным именем, которые исходят
     * из шага с переданным id
     *
     * @param fromStepId - Id шага из которого должен исходить переход
     * @param transitionName - внутреннее имя (internalName) из записи перехода
     * @return true - если переход есть и false - если перехода нет
     */
    public boolean checkOutTransitionExists(Integer fromStepId, String transitionName) {
        // Bound parameters select transitions by source step and internalName. The method returns
        // true as soon as one such row exists.
        return QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION)
                .where("fromStepId=:_s_id and internalName=:_t_name")
                .bind("_s_id", fromStepId)
                .bind("_t_name", transitionName)
                .isExist();
    }

    private void checkInternalName(EntityDTO entityDTO) {
        // An empty internalName throws before the uniqueness query runs.
        ValidationUtils.checkFieldNotEmptyOrThrowException(entityDTO, INTERNAL_NAME_FIELD);
        // The uniqueness key is the pair (workflowId, internalName). The same internalName may
        // therefore appear in different workflows. The record's own id is passed too, and it is
        // null on insert.
        Map<String, Object> checkValues = new LinkedHashMap<>();
        Arrays.asList(WORKFLOW_ID, INTERNAL_NAME_FIELD).forEach(
            fieldName -> checkValues.put(fieldName, entityDTO.get(fieldName))
        );
        ValidationUtils.checkUniqueFieldsValues(entityDTO.getTableName(), checkValues, entityDTO.getId());
    }

    /**
     * Если у workflow еще не задан первый шаг, назначить им переданный шаг
     */
    public void setWorkflowFirstStepIfEmpty(Integer workflowId, String stepShortName) {
        EntityDTO workflowDTO = QueryUtils.getRecordById(EntityNameConstants.WORKFLOW, workflowId);
        if (workflowDTO == null) {
            // A step pointing at a missing workflow fails the insert path with this exception.
            throw new ValidationException("Workflow with id=" + workflowId + " not found");
        } else {
            // Only a workflow with neither a first-step short name nor a first-step id gets one
            // assigned. Later steps of the same workflow leave it unchanged.
            if (workflowDTO.isFieldEmpty(WorkflowSystemLogic.FIRST_STEP_SN) &&
                    workflowDTO.isFieldEmpty(WorkflowSystemLogic.FIRST_STEP_ID)) {
                // The short name is saved first, and checkValid runs only after that. The validity
                // result is then written by a second update.
                workflowDTO.set(WorkflowSystemLogic.FIRST_STEP_SN, stepShortName);
                workflowDTO.doUpdate();
                workflowDTO.set(WorkflowSystemLogic.IS_VALID, workflowValidator.checkValid(workflowId));
                workflowDTO.doUpdate();
            }
        }
    }

}
