/*
 * Runs the lifecycle hooks for workflow transition records. Before every save it checks that
 * internalName is unique per source step and that the source step exists. It also validates the
 * transition condition code, plus the type-specific settings for SCHEDULED and RELATED_WORKFLOW
 * transitions. After an update it checks the workflow for loops, soft-validates it and, when the
 * strategy changed, adjusts the pending transition waits. After a delete it removes rules,
 * buttons, notifications, access rows and log entries tied to the transition, then soft-validates
 * the workflow.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionStrategy;
import ru.ip.server.logic.workflow.TransitionType;
import ru.ip.server.logic.workflow.WorkflowValidator;
import ru.ip.server.maintenance.WorkflowUpdater;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "workflowtransition")
public class WorkflowTransitionSystemLogic implements SystemLogicInterface {


    public static final String WORKFLOW_ID_FIELD = "workflowId";

    public static final String FROM_STEP_ID_FIELD = "fromStepId";

    public static final String TO_STEP_ID_FIELD = "toStepId";

    public static final String TRANSITION_CONDITION_FIELD = "transitionCondition";

    public static final String TRANSITION_TYPE_FIELD = "transitionType";

    public static final String TRANSITION_STRATEGY_FIELD = "transitionStrategy";

    public static final String TIME_CALCULATION_FIELD = "timeCalculation";

    public static final String INTERNAL_NAME_FIELD = "internalName";

    public static final String LOOKUP_ENTITY_FIELD = "lookupEntity";

    public static final String LOOKUP_QUERY_FIELD = "lookupQuery";

    public static final String LOOKUP_CONDITION_FIELD = "lookupCondition";

    public static final String PROCESS_IF_RECORDS_NOT_FOUND_FIELD = "processIfRecordsNotFound";

    /**
     * One validator instance is shared by the update and delete hooks.
     */
    private final WorkflowValidator workflowValidator;

    public WorkflowTransitionSystemLogic() {
        this.workflowValidator = new WorkflowValidator();
    }

    @Override
    public void beforeInsert(EntityDTO newRecord) {
        beforeSave(newRecord);
    }

    @Override
    public void afterInsert(EntityDTO newRecord) {

    }

    @Override
    public void beforeUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        beforeSave(newRecord);
    }

    @Override
    public void afterUpdate(EntityDTO newRecord, EntityDTO oldRecord) {
        // Loop detection runs before soft validation and only after updates; afterInsert does
        // nothing.
        WorkflowUtils.checkLoops(newRecord.getAsInteger(WORKFLOW_ID_FIELD));
        workflowValidator.softValidateWorkflow(newRecord.getAsInteger(WORKFLOW_ID_FIELD));

        // Both strategies are parsed, and a change is detected by comparing the enum constants by
        // identity.
        TransitionStrategy oldStrategy = TransitionStrategy.fromString(oldRecord.getAsString(TRANSITION_STRATEGY_FIELD));
        TransitionStrategy newStrategy = TransitionStrategy.fromString(newRecord.getAsString(TRANSITION_STRATEGY_FIELD));
        if (oldStrategy != newStrategy) {
            // When the strategy switches to ANY, the waiting entries for this transition are
            // reset. For any other new strategy, the stored strategy on those waiting rows is
            // rewritten instead.
            if (TransitionStrategy.ANY.equals(newStrategy)) {
                //Очистка всех переходов, ожидающих обработки, при изменении стратегии на ANY
                WorkflowUpdater.resetTransitionWaitList(new Transition(newRecord));
            } else {
                updateEntityTransitionWaitTransitionStrategy(newRecord.getId(), newStrategy);
            }
        }
    }

    @Override
    public void afterDelete(EntityDTO record) {
        // Dependent rows are matched on the deleted transition's key. The column name varies by
        // table: workflowtransition_id for rules and buttons, transition_id for the rest.
        QueryUtils.deleteRecords("workflowtransitionrule", "workflowtransition_id = " + record.getKeyValue());

        QueryUtils.deleteRecords("button", "workflowtransition_id = " + record.getKeyValue());

        QueryUtils.deleteRecords("entitynotification", "transition_id = " + record.getKeyValue());

        QueryUtils.deleteRecords("workflowtransitionaccess", "transition_id = " + record.getKeyValue());

        QueryUtils.deleteRecords("entitytransitionlog", "transition_id = " + record.getKeyValue());

        workflowValidator.softValidateWorkflow(record.getAsInteger(WORKFLOW_ID_FIELD));
    }

    private void beforeSave(EntityDTO transitionDTO) {
        checkInternalName(transitionDTO);

        // валидация шага из которого выходит переход
        EntityDTO fromStepDTO = QueryUtils.getRecordById(EntityNameConstants.WORKFLOWSTEP, transitionDTO.getAsInteger(FROM_STEP_ID_FIELD));
        // The source step must exist. It is looked up by fromStepId in the workflow step table.
        ValidationUtils.validateNotEmpty(fromStepDTO, "Out step not found");

        // The type is parsed up front, but the transition condition is validated for every type,
        // with the record as its argument.
        TransitionType type = TransitionType.fromString(transitionDTO.getAsString(TRANSITION_TYPE_FIELD));
        // валидация transitionCondition
        JavaCodeValidator.validateCondition(transitionDTO.getTableName(), transitionDTO.getId(),
                transitionDTO.getAsString(TRANSITION_CONDITION_FIELD),
                CodeExecutorVariable.RECORD.getTypedArgument());

        if (TransitionType.SCHEDULED.equals(type)) {
            String timeCalculation = transitionDTO.getAsString(TIME_CALCULATION_FIELD);
            // A SCHEDULED transition without a time calculation is rejected. A non-empty one is
            // compiled as code that yields an Object bound to the transition-time variable.
            if (CommonUtils.isEmpty(timeCalculation)) {
                throw new ValidationException("Please provide transitionTime calculation");
            } else {
                JavaCodeValidator.validateValueCalculation(transitionDTO.getTableName(), transitionDTO.getId(),
                        timeCalculation, Object.class, CodeExecutorVariable.TRANSITION_TIME.getVarName(),
                        CodeExecutorVariable.RECORD.getTypedArgument());
            }
        } else if (TransitionType.RELATED_WORKFLOW.equals(type)) {
            // A RELATED_WORKFLOW transition needs lookupEntity, lookupQuery and lookupCondition.
            // The lookup condition is checked against the related record argument, not the
            // transition's own record.
            ValidationUtils.validateNotEmptyFields(transitionDTO, Arrays.asList(
                LOOKUP_ENTITY_FIELD, LOOKUP_QUERY_FIELD, LOOKUP_CONDITION_FIELD));
            // валидация lookupCondition
            JavaCodeValidator.validateCondition(transitionDTO.getTableName(), transitionDTO.getId(),
                transitionDTO.getAsString(LOOKUP_CONDITION_FIELD),
                CodeExecutorVariable.RELATED_RECORD.getTypedArgument());
        }
    }

    private void checkInternalName(EntityDTO entityDTO) {
        ValidationUtils.checkFieldNotEmptyOrThrowException(entityDTO, INTERNAL_NAME_FIELD);
        Map<String, Object> checkValues = new LinkedHashMap<>();
        // The uniqueness key is (fromStepId, internalName), so two transitions leaving the same
        // step cannot share a name. checkOutTransitionExists in the step logic relies on that
        // pair.
        Arrays.asList(FROM_STEP_ID_FIELD, INTERNAL_NAME_FIELD).forEach(
            fieldName -> checkValues.put(fieldName, entityDTO.get(fieldName))
        );
        ValidationUtils.checkUniqueFieldsValues(entityDTO.getTableName(), checkValues, entityDTO.getId());
    }

    /**
     * Обновить значение поля transition_strategy в таблице entitytransitionwait_b0 для записей перехода
     * @param transitionId - id перехода
     * @param transitionStrategy - новое значение стратегии
     */
    private void updateEntityTransitionWaitTransitionStrategy(Integer transitionId,
                                                              TransitionStrategy transitionStrategy) {
        // The enum name is written as the new strategy. For transition 15 the filter becomes
        // transition_id=15.
        String sql = "update system.entitytransitionwait_b0" +
                " set transition_strategy='" + transitionStrategy.name() + "'" +
                " where transition_id=" + transitionId;
        // The statement runs in the system workspace, where the entitytransitionwait_b0 table
        // lives.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sql);
    }

}
