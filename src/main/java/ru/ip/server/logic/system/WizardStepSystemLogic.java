/*
 * Validates the Java code stored in a wizard step record on insert, and on update by rerunning the
 * same check; the after-save hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "wizard_step")
public class WizardStepSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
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

        // The builder receives the field automatic_step_calculation, the type String, the name
        // automaticStepSN and the parameter declaration EntityDTO record.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO,
                "automatic_step_calculation", "String", "automaticStepSN",
                "EntityDTO record");
    }
}
