/*
 * Checks a module's afterDeplymentCalculation script before every insert and update, then runs
 * ValidationUtils.validateModuleConsistency on the saved key afterwards. The update hooks delegate
 * to the insert hooks, so both paths share the same checks.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "module")
public class ModuleSystemLogic implements SystemLogicInterface {
    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // The consistency check runs after the save, when the record's key is available.
        ValidationUtils.validateModuleConsistency(entityDTO.getKeyValue());
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        afterInsert(entityDTO);
    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        // Only the afterDeplymentCalculation field is validated, with the three optional arguments
        // left null.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "afterDeplymentCalculation", null, null, null);
    }

}
