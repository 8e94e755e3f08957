/*
 * Runs script text in a fresh BeanShell interpreter on each call. Every run gets a common import
 * header, workspace and external class paths, and the caller's parameters and session values as
 * variables. evalCode is the core; evalCondition and resolveQueryVars wrap their input in an
 * assignment to a reserved variable and read it back. Evaluation errors are logged and rethrown as
 * server exceptions.
 */
package ru.ip.server.javainterpreter;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Beanshell выполнитель кода
 */
public class BeanShellCodeExecutor implements CodeExecutor {

    private static final Log log = Log.getLogger(BeanShellCodeExecutor.class.getName());
    private static final String EVAL_ERROR_LOG_MESSAGE = "FAILED to evaluate Code. Cause %s: %s";

    @SuppressWarnings("squid:S2629")
    @Override
    public Map<String, Object> evalCode(String scriptCode, Map<String, Object> setParams, List<String> getParams) {
        Map<String, Object> resultMap = new HashMap<>();
        // Null or empty script returns an empty map without creating an interpreter.
        if (scriptCode == null || scriptCode.isEmpty()) {
            return resultMap;
        }
        try {
            // The enriched text replaces scriptCode, so the error normalisation below receives the
            // script with its import header.
            scriptCode = enrichScript(scriptCode);
            Interpreter interpreter = new Interpreter();

            // A caller-provided log variable is left to setValues; otherwise the class logger is
            // exposed as log.
            if (!setParams.containsKey(CodeExecutorConstants.LOG)) {
                interpreter.set(CodeExecutorConstants.LOG, log);
            }
            setClassLoader(interpreter);
            setValues(interpreter, setParams);
            // Session values are set after the caller's parameters, so a session key overrides a
            // parameter of the same name.
            setSessionContext(interpreter);
            interpreter.eval(scriptCode);//bsh.EvalError
            // Only requested names are read back; null entries in getParams are skipped.
            for (String getParam : getParams) {
                if (getParam != null) {
                    resultMap.put(getParam, interpreter.get(getParam));
                }
            }
        } catch (EvalError evalError) {
            // Logs the underlying cause when the interpreter wrapped one, else the EvalError
            // itself.
            Throwable originalException = CommonUtils.nullSub(evalError.getCause(), evalError);
            log.error(String.format(EVAL_ERROR_LOG_MESSAGE, originalException.getClass().getName(), originalException.getMessage()));
            ExceptionUtils.printFilteredStackTrace(originalException);
            throw JavaInterpreterExceptionUtils.normalizeEvalErrorException(evalError, scriptCode);
        } catch (Exception e) {
            log.error(String.format(EVAL_ERROR_LOG_MESSAGE, e.getClass().getName(), e.getMessage()));
            ExceptionUtils.printFilteredStackTrace(e);
            // Anything else, such as a class path IOException, is wrapped as a ServerException.
            throw ServerException.wrap2ServerException(e);
        }
        return resultMap;
    }

    @Override
    public void evalCode(String scriptCode, Map<String, Object> setParams) {
        evalCode(scriptCode, setParams, Collections.emptyList());
    }

    @Override
    public Boolean evalCondition(String conditionCode, Map<String, Object> setParams) {
        if (conditionCode != null) {
            // The literal true, in any case, short-circuits without starting an interpreter.
            if (conditionCode.equalsIgnoreCase("true")) {
                return true;
            }
            // Example: condition "x > 5" becomes "Boolean __evaluatedCondition = x > 5;", and with
            // x=7 the result map holds true.
            Map<String, Object> resultMap = evalCode("Boolean __evaluatedCondition = " + conditionCode + ";",
                    setParams,
                    Collections.singletonList("__evaluatedCondition")
            );
            Boolean evaluatedCondition = (Boolean) resultMap.get("__evaluatedCondition");
            // A null result becomes false.
            return CommonUtils.nullSub(evaluatedCondition, false);
        }

        return false;
    }

    @Override
    public String resolveQueryVars(String query, Map<String, Object> setParams) {
        if (CommonUtils.isEmpty(query)) {
            // An empty query becomes an always-true condition that still fits in a where clause.
            return "1=1";
        }
        // Plain queries skip evaluation: status='open' is returned unchanged, while "\"id=\" +
        // recId" is evaluated as an expression.
        if (!containsCode(query)) {
            return query;
        }
        // Line breaks and tabs become spaces so the query can sit inside a single-line string
        // expression.
        query = query.replace("\r", " ");
        query = query.replace("\n", " ");
        query = query.replace("\t", " ");

        return (String) evalCode("String __evaluatedQuery = " + query + ";",
                setParams,
                Collections.singletonList("__evaluatedQuery"))
                .get("__evaluatedQuery");
    }

    //methods

    public static String enrichScript(String toEvaluate) {
        // The trailing semicolon terminates a last statement written without one.
        return CodeExecutorConstants.getImportString() + '\n' + toEvaluate + ';';
    }

    /**
     * Установка класслоадера для interpreter'a.
     * Классы рабочего пространства и внешние классы
     *
     * @param interpreter
     * @throws IOException
     */
    private static void setClassLoader(Interpreter interpreter) throws IOException {
        //Классы рабочего пространства
        for (URL workspaceClassPathURL : CodeExecutorUtils.getWorkspaceClassPathURLs(ContextUtils.getWorkspaceId())) {
            // Workspace classes for the workspace in the current context are added before external
            // jars.
            interpreter.getClassManager().addClassPath(workspaceClassPathURL);
        }
        //Внешние классы
        for (URL externalJarURL : CodeExecutorUtils.getExternalJarURLs()) {
            interpreter.getClassManager().addClassPath(externalJarURL);
        }
    }

    /**
     * Установка аргументов в interpreter
     *
     * @param interpreter
     * @param enrichParams
     * @throws EvalError
     */
    private static void setValues(Interpreter interpreter, Map<String, Object> enrichParams) throws EvalError {
        // A null map sets nothing.
        if (enrichParams != null) {
            for (Map.Entry<String, Object> param : enrichParams.entrySet()) {
                interpreter.set(param.getKey(), param.getValue());
            }
        }
    }

    /**
     * Установка аргументов сессии в interpreter
     *
     * @param interpreter
     * @throws EvalError
     */
    private static void setSessionContext(Interpreter interpreter) throws EvalError {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext != null) {
            setValues(interpreter, sessionContext.getMap());
        }
    }

    /**
     * Проверяем наличие кода в переменной
     *
     * @param toEval переменная
     * @return
     */
    private static Boolean containsCode(String toEval) {
        if (toEval == null) {
            return false;
        }
        // Concatenation, a Lib reference or a leading quote marks the text as an expression to
        // evaluate.
        return toEval.contains("+") || toEval.contains("Lib") || toEval.startsWith("\"");
    }
}
