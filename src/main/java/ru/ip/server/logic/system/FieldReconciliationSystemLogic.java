/*
 * Checks the user-written Java in a reference reconciliation rule before every insert and update:
 * the condition expression and the script that produces the reconciled value.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

/**
 * Системная логика для таблицы правил свёрки справочников
 */
@SystemTableName(name = "fieldreconcliaction")
public class FieldReconciliationSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO fieldReconciliationDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO fieldReconciliationDTO, EntityDTO oldRecord) {
        beforeInsert(fieldReconciliationDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        // The ifcondition expression is checked with one parameter, an EntityDTO named record.
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(),
                entityDTO.getAsString("ifcondition"), EntityDTO.class.getSimpleName() + " record");

        // The goscript body is checked with Object as the result type and resultValue as the
        // result name, with inputLine (an EntityDTO) and fieldValue (an Object) as parameters.
        JavaCodeValidator.builtClassAndValidateScript(entityDTO, "goscript", Object.class.getSimpleName(), "resultValue",
                EntityDTO.class.getSimpleName() + " inputLine, " + Object.class.getSimpleName() + " fieldValue");
    }
}
