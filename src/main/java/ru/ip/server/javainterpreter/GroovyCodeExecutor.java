package ru.ip.server.javainterpreter;

import groovy.lang.GroovyClassLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.SimpleBindings;

import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.CodeCompilationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class GroovyCodeExecutor implements CodeExecutor {

    private static final Log log = Log.getLogger(GroovyCodeExecutor.class);

    /**
     * Because the workspace id is part of the key, the same text is compiled separately per
     * workspace. The lookup and the put are not one step, so concurrent misses may each compile,
     * and the later put replaces the earlier entry.
     */
    private CompiledScript getCompiledCode(String code) {
        GroovyCompiledCodeCache codeCache = GroovyCompiledCodeCache.getInstance();
        WorkspaceCode workspaceCode = new WorkspaceCode(ContextUtils.getWorkspaceId(), code);
        CompiledScript compiledScript = codeCache.getIfPresent(workspaceCode);
        if (compiledScript != null) {
            return compiledScript;
        }
        compiledScript = compileCode(workspaceCode);
        codeCache.put(workspaceCode, compiledScript);
        return compiledScript;
    }

    private CompiledScript compileCode(WorkspaceCode workspaceCode) {
        try {
            // The prepended imports shift the compiler's line numbers away from the user's code.
            // For this reason getSourceCodeLineNo locates a line by its text rather than by its
            // number.
            String fullCode = CodeExecutorConstants.getImportString() + ";\n\n" + workspaceCode.getCode();
            // Every miss builds a new engine and class loader. Cache hits skip this cost.
            return getGroovyScriptEngine(workspaceCode.getWorkspaceId()).compile(fullCode);
        }
        catch (Exception e) {
            throw getCodeCompilationException(workspaceCode.getCode(), e);
        }
    }

    @Override
    public Map<String, Object> evalCode(String scriptCode, Map<String, Object> setParams, List<String> getParams) {
        if (CommonUtils.isEmpty(scriptCode)) {
            return Collections.emptyMap();
        }

        Bindings bindings = initBindings(setParams);
        if (!CommonUtils.isEmpty(getParams)) {
            // The leading ";" ends the user's last statement. For getParams ["a","b"] the code
            // gains `__result_map.put("a", a);` and `__result_map.put("b", b);`, then `return
            // __result_map;`. The appended text also makes the cache key differ for each getParams
            // list.
            scriptCode += ";\nMap<String, Object> __result_map = new HashMap<String, Object>();\n";
            StringBuilder codeBuilder = new StringBuilder(scriptCode);
            for (String getParam : getParams) {
                codeBuilder.append("__result_map.put(\"").append(getParam).append("\", ").append(getParam).append(");\n");
            }
            codeBuilder.append("return __result_map;");
            scriptCode = codeBuilder.toString();
        }

        CompiledScript compiledCode = getCompiledCode(scriptCode);

        try {
            return (Map<String, Object>) compiledCode.eval(bindings);
        }
        catch (Exception e) {
            log.error("Failed evalCode code:" + "\n" + scriptCode, e);
            throw new ServerException(e);
        }
    }

    @Override
    public void evalCode(String scriptCode, Map<String, Object> setParams) {
        if (CommonUtils.isEmpty(scriptCode))
            return;

        Bindings bindings = initBindings(setParams);
        CompiledScript script = getCompiledCode(scriptCode);

        try {
            // Catching Throwable means Errors raised by the script are also wrapped in
            // ServerException.
            script.eval(bindings);
        }
        catch (Throwable e) {
            log.error("Failed evalCode code:" + "\n" + scriptCode, e);
            throw new ServerException(e);
        }
    }

    @Override
    public Boolean evalCondition(String conditionCode, Map<String, Object> setParams) {
        if (conditionCode == null) {
            return false;
        }
        if ("true".equalsIgnoreCase(conditionCode)) {
            return true;
        }
        if ("false".equalsIgnoreCase(conditionCode)) {
            return false;
        }
        // Newlines become spaces before compiling, so "a\n&& b" and "a && b" compile to separate
        // cache entries.
        conditionCode = conditionCode.replace("\n", " ");
        Bindings bindings = initBindings(setParams);
        CompiledScript script = getCompiledCode(conditionCode);

        try {
            // A null result is returned as null. A non-Boolean result fails the cast and is
            // wrapped in ServerException.
            return (Boolean) script.eval(bindings);
        }
        catch (ServerException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Failed evalCondition conditionCode:\n" + conditionCode, e);
            throw new ServerException(e);
        }
    }

    public String resolveQueryVars(String query) {
        return resolveQueryVars(query, new HashMap<>());
    }

    public String resolveQueryVars(String query, EntityDTO currentRecord) {
        // The bindings are the arguments of a ServerDTO built around the record.
        return resolveQueryVars(query, new ServerDTO(currentRecord).getArguments());
    }

    @Override
    public String resolveQueryVars(String query, Map<String, Object> setParams) {
        if (query == null || query.isEmpty()) {
            return "1=1";
        }

        if (!containsCode(query)) {
            return query;
        }

        query = query.replace("\r", " ").replace("\n", " ").replace("\t", " ");
        Bindings bindings = initBindings(setParams);

        try {
            CompiledScript script = getCompiledCode("return " + query + ";");
            return (String) script.eval(bindings);
        }
        catch (Exception e) {
            log.error("Failed resolveQueryVars query:" + "\n" + query, e);
            throw new ServerException(e);
        }
    }

    /**
     * setParams must not be null, because putAll on a null map throws. A "log" entry supplied by
     * the caller takes precedence over this class's logger.
     */
    private Bindings initBindings(Map<String, Object> setParams) {
        Bindings bindings = new SimpleBindings();
        bindings.putAll(setParams);
        if (!setParams.containsKey("log")) {
            bindings.put("log", log);
        }
        return bindings;
    }

    /**
     * A rough test: any "+", any "Lib", or a leading double quote. For example, "a = 1" is false,
     * while "name = 'x+y'" is true.
     */
    private static Boolean containsCode(String toEval) {
        if (toEval == null)
            return false;
        else
            return toEval.contains("+") || toEval.contains("Lib") || toEval.startsWith("\"");
    }

    private GroovyScriptEngineImpl getGroovyScriptEngine(Integer wsId) {
        return new GroovyScriptEngineImpl(getWorkspaceClassLoader(wsId));
    }

    private static GroovyClassLoader getWorkspaceClassLoader(Integer workspaceId) {
        // The parent is this class's loader, and the workspace jars are added before the external
        // ones, which fixes the order in which the added URLs are searched.
        GroovyClassLoader classLoader = new GroovyClassLoader(GroovyCodeExecutor.class.getClassLoader());
        CodeExecutorUtils.getWorkspaceClassPathURLs(workspaceId).forEach(classLoader::addURL);
        CodeExecutorUtils.getExternalJarURLs().forEach(classLoader::addURL);
        return classLoader;
    }

    /**
     * Expects a message of at least three lines: the second holds the error and the third the
     * offending source text. Anything shorter is kept whole, with the code line set to "unknown".
     */
    private static CodeCompilationException getCodeCompilationException(String sourceCode, Exception e) {
        String causeMessage = ExceptionUtils.getCauseMessage(e);
        String[] messageLines = causeMessage.split("\n");
        if (messageLines.length >= 3) {
            String errorCause = getErrorCause(messageLines[1]);
            String codeLine = CommonUtils.trim(messageLines[2]);
            CodeCompilationException compilationException = new CodeCompilationException(errorCause, codeLine, e);
            compilationException.setLineNo(getSourceCodeLineNo(sourceCode, codeLine));
            return compilationException;
        }
        else {
            return new CodeCompilationException(causeMessage, "unknown", e);
        }
    }

    /**
     * Only a message that splits on ":" into exactly four parts is rewritten. "a:b:c:d @ x" gives
     * "c: d ", keeping the third part and the fourth up to its first "@". An "@" at index 0 keeps
     * the whole fourth part. Any other message is returned unchanged.
     */
    private static String getErrorCause(String causeMessage) {
        if (causeMessage != null && !causeMessage.isEmpty()) {
            String[] causeLines = causeMessage.split(":");
            if (causeLines.length == 4) {
                String causePart1 = causeLines[2];
                int firstAt = causeLines[3].indexOf('@');
                String causePart2 = firstAt > 0 ? CommonUtils.substring(causeLines[3], 0, firstAt) : causeLines[3];
                return causePart1 + ": " + causePart2;
            }
            else {
                return causeMessage;
            }
        }
        else {
            return causeMessage;
        }
    }

    /**
     * Single-line source always maps to 1. Otherwise the result is the 1-based position of the
     * first source line that equals the code line exactly, or null when no line matches or either
     * input is empty.
     */
    private static Integer getSourceCodeLineNo(String sourceCode, String codeLine) {
        if (sourceCode == null || sourceCode.isEmpty() || codeLine == null || codeLine.isEmpty())
            return null;

        List<String> codeLines = Arrays.asList(sourceCode.split("\n"));
        if (codeLines.size() == 1) {
            return 1;
        }

        int lineNo = codeLines.indexOf(codeLine);
        if (lineNo > -1)
            return lineNo + 1;

        return null;
    }

}
