/*
 * Validates wizard transition records before insert and update. A transition may not lead from a
 * step to itself, and the Java conditions stored in donotshow and is_transition_possibility must
 * validate. Updates rerun the insert checks without looking at the stored record, and the
 * after-save hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "wizard_transition")
public class WizardTransitionSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The step check runs first, so a self-loop is rejected before any condition code is
        // validated.
        checkIfStepsTheSame(entityDTO);
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    /**
     * Проверка полей с java-кодом.
     */
    private void validateJavaCodeFields(EntityDTO entityDTO) {
        validateCondition(entityDTO, "donotshow");
        validateCondition(entityDTO, "is_transition_possibility");
    }

    private void validateCondition(EntityDTO entityDTO, String fieldConditionName) {
        // Each condition is validated with the record's table name and id and a single EntityDTO
        // record parameter.
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(),
                entityDTO.getAsString(fieldConditionName), "EntityDTO record");
    }

    private void checkIfStepsTheSame(EntityDTO entityDTO) {
        // Compares the two step ids by value, so from_step_id 5 and to_step_id 5 are rejected.
        if (entityDTO.getAsInteger("from_step_id")
                .equals(entityDTO.getAsInteger("to_step_id"))) {
            throw new ValidationException("Шаги перехода from и to не могут быть одним и тем же шагом.");
        }
    }
}
