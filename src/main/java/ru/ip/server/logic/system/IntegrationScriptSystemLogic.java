/*
 * After every insert and update, checks that the script's launchCondition is valid given one
 * EntityDTO parameter, named by CodeExecutorConstants.RECORD; the before-hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;

/**
 * Системная логика для таблицы Скрипты интеграции
 */
@SystemTableName(name = "IntegrationScript")
public class IntegrationScriptSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        validateJavaCodeFields(entityDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        afterInsert(entityDTO);
    }

    private void validateJavaCodeFields(EntityDTO entityDTO) {
        // Here the record is identified by getId, whereas the mapping-script table passes its key
        // value.
        JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(),
                entityDTO.getAsString("launchCondition"), EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD);
    }
}
