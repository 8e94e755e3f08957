/*
 * Static facade that passes every script run, condition check and query-variable substitution to
 * one shared CodeExecutorService. The record-based overloads wrap the current and old records, or
 * a parameter map, into a ServerDTO before the call. The evalBase overloads end in one of two
 * executor calls: a plain run for side effects, or a run that reads named variables back once the
 * script finishes.
 */
package ru.ip.server.javainterpreter;

import java.util.List;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;

public class JavaInterpreter {

	/**
	 * One executor serves all static calls, so whatever state it keeps is shared by every caller.
	 */
	private static final CodeExecutorService CODE_EXECUTOR_SERVICE=new CodeExecutorService();

    private JavaInterpreter() {
    }

    //подстановка значения переменных в строку запроса
    public static String resolveQueryVars(String query) {
        return CODE_EXECUTOR_SERVICE.resolveQueryVars(query);
    }

    //подстановка значения переменных в строку запроса
    public static String resolveQueryVars(String query, EntityDTO currentRecord) {
        return CODE_EXECUTOR_SERVICE.resolveQueryVars(query, currentRecord);
    }

    //подстановка значения переменных в строку запроса
    public static String resolveQueryVars(String query, ServerDTO serverDTO) {
        return CODE_EXECUTOR_SERVICE.resolveQueryVars(query, serverDTO);
    }

    public static Boolean evalCondition(String condition, ServerDTO serverDTO) {
        return CODE_EXECUTOR_SERVICE.evalCondition(condition, serverDTO);
    }

    //оценка условия
    public static Boolean evalCondition(String condition, EntityDTO currentRecord, EntityDTO oldRecord) {
        // The current and old records travel together in one ServerDTO, which lets the condition
        // compare them.
        return CODE_EXECUTOR_SERVICE.evalCondition(condition, new ServerDTO(currentRecord, oldRecord));
    }

    public static Object evalCodeLine(String codeLine) {
        String resultVarName = "___result";
        // Turns the expression into an assignment so its value can be read back by name; for
        // example, codeLine "a+1" becomes "Object ___result=a+1;".
        String fullCodeLine = "Object " + resultVarName + "=" + codeLine + ";";
        return evalBase(fullCodeLine, new ServerDTO(), resultVarName);
    }

    public static void evalScript(String script, EntityDTO currentRecord, EntityDTO oldRecord) {
        CODE_EXECUTOR_SERVICE.evalCode(script, new ServerDTO(currentRecord, oldRecord));
    }

    public static Object evalBase(String toEvaluate, ServerDTO serverDTO,
            CodeExecutorVariable getVariable) {
        return evalBase(toEvaluate, serverDTO, getVariable.getVarName());
    }

    public static void evalBase(String toEvaluate, ServerDTO serverDTO) {
    	CODE_EXECUTOR_SERVICE.evalCode(toEvaluate, serverDTO);
    }

    public static Object evalBase(String toEvaluate, ServerDTO serverDTO, String getParam) {
    	// A null variable name means the caller wants only side effects, so the script runs
    	// without reading anything back and null is returned.
    	if (getParam==null) {
    		CODE_EXECUTOR_SERVICE.evalCode(toEvaluate, serverDTO);
    		return null;
    	} else {
    		return CODE_EXECUTOR_SERVICE.evalCode(toEvaluate, serverDTO,
                    getParam);
    	}
    }
    
    public static Object evalBase(String toEvaluate, Map<String, Object> setParams,
            String getParam) {
        return evalBase(toEvaluate, new ServerDTO(setParams), getParam);
    }

    public static Map<String, Object> evalBase(String toEvaluate, Map<String, Object> setParams,
            List<String> getParams) {
        return CODE_EXECUTOR_SERVICE.evalCode(toEvaluate, new ServerDTO(setParams), getParams);
    }

    public static String enrichScript(String toEvaluate) {
        // Puts the import block on its own line before the script and a semicolon after it, so a
        // bare statement without a terminator is closed.
        return CodeExecutorConstants.getImportString() + "\n" + toEvaluate + ";";
    }
    
    public static String getBaseImportString() {
        return CodeExecutorConstants.BASE_IMPORT_STRING;
    }
}
