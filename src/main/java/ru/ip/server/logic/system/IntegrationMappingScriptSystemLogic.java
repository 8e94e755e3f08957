/*
 * After every insert and update, checks the multipleRequestsCondition of a script that fetches
 * data over HTTP. Scripts of any other data-get type are not checked; this includes those whose
 * type is empty or unrecognised and so falls back to FILE.
 */
package ru.ip.server.logic.system;

import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.script.IntegrationDataGetType;
import ru.ip.server.javainterpreter.JavaCodeValidator;

/**
 * Системная логика для таблицы отдельны запросов для получения данных из других сервисов
 */
@SystemTableName(name = "IntegrationMappingScript")
public class IntegrationMappingScriptSystemLogic implements SystemLogicInterface {

    private static final String VAR_CODE_CONTEXT_VARIABLES = "contextVariables";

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
        IntegrationDataGetType integrationDataGetType =
                IntegrationDataGetType.fromString(entityDTO.getAsString("dataGetType"))
                        .orElse(IntegrationDataGetType.FILE);
        if (integrationDataGetType.equals(IntegrationDataGetType.HTTP)) {
            // The condition is checked with parentRecord (an EntityDTO) and contextVariables (a
            // Map<String, Object>) as its parameters; the record is identified by its key value.
            JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getKeyValue(),
                    entityDTO.getAsString("multipleRequestsCondition"),
                    EntityDTO.class.getSimpleName() + " " + "parentRecord"
                            + ", " + Map.class.getSimpleName() + "<String, Object> "
                            + VAR_CODE_CONTEXT_VARIABLES);
        }
    }
}
