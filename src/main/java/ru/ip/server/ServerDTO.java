package ru.ip.server;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.CodeExecutorVariable;

/**
 * Контекст выполнения скрипта: именованные аргументы, которые получает код (JavaInterpreter,
 * Groovy). Текущая запись доступна скрипту как "record", прежняя как "oldrecord".
 */
public class ServerDTO {

    private final Map<String, Object> arguments = new HashMap<>();

    public ServerDTO() {
    }

    public ServerDTO(EntityDTO record) {
        setRecord(record);
    }

    public ServerDTO(EntityDTO record, EntityDTO oldRecord) {
        setRecord(record);
        set(CodeExecutorConstants.OLD_RECORD, oldRecord);
    }

    /**
     * The given entries are copied; later changes of either map don't reach the other.
     */
    public ServerDTO(Map<String, Object> arguments) {
        if (arguments != null) {
            this.arguments.putAll(arguments);
        }
    }

    public void set(String name, Object value) {
        arguments.put(name, value);
    }

    public void set(CodeExecutorVariable variable, Object value) {
        set(variable.getVarName(), value);
    }

    /**
     * Adds every entry; an entry of a name already set replaces it.
     */
    public void set(Map<String, ?> values) {
        arguments.putAll(values);
    }

    public void setRecord(EntityDTO record) {
        set(CodeExecutorConstants.RECORD, record);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }
}
