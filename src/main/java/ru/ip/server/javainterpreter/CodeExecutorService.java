package ru.ip.server.javainterpreter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;

/**
 * Сервис исполнения кода
 */
public class CodeExecutorService {

    private static CodeExecutor codeExecutor;

    /**
     * The executor is chosen once, on first use: "groovy" in any letter case picks Groovy, and any
     * other value, null included, picks BeanShell. Changing the property later has no effect on
     * the running executor.
     */
    private static CodeExecutor getCurrentCodeExecutor() {
        if (codeExecutor == null) {
            codeExecutor = "groovy".equalsIgnoreCase(SystemProperties.getInstance().getCodeExecutor())
                    ? new GroovyCodeExecutor() : new BeanShellCodeExecutor();
        }
        return codeExecutor;
    }

    /**
     * Процедура вычисления сценариев, где используются переменные сессии
     *
     * @param code      Исполняемый скрипт
     * @param serverDTO Указатель на текущую запись
     * @return Значения запрошенных переменных скрипта
     */
    public Map<String, Object> evalCode(String code, ServerDTO serverDTO, List<String> resultValues) {
        Map<String, Object> codeParams = prepareCodeParams(serverDTO);
        return getCurrentCodeExecutor().evalCode(code, codeParams, resultValues);
    }

    /**
     * Shortcut for reading a single variable; gives null when the script never set it.
     */
    public Object evalCode(String code, ServerDTO serverDTO, String resultVar) {
        return evalCode(code, serverDTO, Collections.singletonList(resultVar)).get(resultVar);
    }

    /**
     * Процедура вычисления сценариев
     *
     * @param code      Исполняемый скрипт
     * @param serverDTO Указатель на текущую запись
     */
    public void evalCode(String code, ServerDTO serverDTO) {
        Map<String, Object> codeParams = prepareCodeParams(serverDTO);
        getCurrentCodeExecutor().evalCode(code, codeParams);
    }

    /**
     * Процедура вычисления условий, используется для workflow и ролей
     *
     * @param conditionCode Исполняемое условие
     * @param serverDTO     Указатель на текущую запись
     * @return Итог вычисления выражения
     */
    public Boolean evalCondition(String conditionCode, ServerDTO serverDTO) {
        Map<String, Object> codeParams = prepareCodeParams(serverDTO);
        return getCurrentCodeExecutor().evalCondition(conditionCode, codeParams);
    }

    /**
     * Процедура вычисления переменных запроса
     *
     * @param query     Исходный запрос
     * @param serverDTO Указатель на текущую запись
     * @return Запрос с вычисленными переменными
     */
    public String resolveQueryVars(String query, ServerDTO serverDTO) {
        Map<String, Object> codeParams = prepareCodeParams(serverDTO);
        return getCurrentCodeExecutor().resolveQueryVars(query, codeParams);
    }

    /**
     * Процедура вычисления переменных запроса
     *
     * @param query         Исходный запрос
     * @param currentRecord Указатель на текущую запись
     * @return Запрос с вычисленными переменными
     */
    public String resolveQueryVars(String query, EntityDTO currentRecord) {
        // Wraps the record so its fields reach the query code the same way as any other ServerDTO.
        return resolveQueryVars(query, new ServerDTO(currentRecord));
    }

    /**
     * Процедура вычисления переменных запроса
     *
     * @param query Исходный запрос
     * @return Запрос с вычисленными переменными
     */
    public String resolveQueryVars(String query) {
        // With an empty ServerDTO, only session values are available to the query code.
        return resolveQueryVars(query, new ServerDTO());
    }

    //methods

    private Map<String, Object> prepareCodeParams(ServerDTO serverDTO) {
        // The arguments are copied, so the executor's bindings never change the ServerDTO's own
        // map.
        Map<String, Object> codeParams = new HashMap<>(serverDTO.getArguments());
        setSessionContext(codeParams);
        return codeParams;
    }

    /**
     * Добавление аргументов сессии в параметры кода
     *
     * @param codeParams параметры кода
     */
    private void setSessionContext(Map<String, Object> codeParams) {
        // Session entries are added last and override arguments with the same name.
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            codeParams.putAll(sessionContext.getMap());
        }
    }
}
