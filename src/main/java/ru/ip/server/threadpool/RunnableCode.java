/*
 * Runs a script string through JavaInterpreter.evalBase in the background, passing it a ServerDTO
 * that holds extVars. When built from a record, the DTO also holds that record, fetched again by
 * type and id at run time. Only the code is checked before running.
 */
package ru.ip.server.threadpool;

import java.util.Map;

import javax.validation.constraints.NotNull;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Запуск кода в фоновом режиме
 */
public class RunnableCode extends RunnableTask {

    String code;
    Integer entityTypeId;
    Integer entityId;
    Map<String, Object> extVars;

    public RunnableCode(String code, EntityDTO entityDTO, Map<String, Object> extVars) {
        this.code = code;
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getId();
        this.extVars = extVars;
    }

    /**
     * This constructor leaves entityTypeId and entityId null, so runTask attaches no record.
     */
    public RunnableCode(@NotNull String code, @NotNull Map<String, Object> extVars) {
        this.code = code;
        this.extVars = extVars;
    }

    @Override
    protected void runTask() {
        ServerDTO serverDTO = new ServerDTO();
        if (entityTypeId != null && entityId != null) {
            // The record is read when the task runs, so the script sees its state at that moment
            // rather than at construction.
            EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
            serverDTO.setRecord(entityDTO);
        }
        // extVars are applied after the record is set.
        serverDTO.set(extVars);
        JavaInterpreter.evalBase(code, serverDTO);
    }

    @Override
    protected void validate() {
        ValidationUtils.validateNotNull(code, "Не передан код для выполнения");

    }

    @Override
    public String toString() {
        // The output includes the full script text and the user token.
        return "RunnableCode{" +
                "code='" + code + '\'' +
                ", entityTypeId=" + entityTypeId +
                ", entityId=" + entityId +
                ", extVars=" + extVars +
                ", userToken='" + userToken + '\'' +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
