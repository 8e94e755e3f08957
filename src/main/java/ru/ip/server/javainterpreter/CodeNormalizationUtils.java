package ru.ip.server.javainterpreter;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CodeNormalizationUtils {

    private CodeNormalizationUtils() {

    }

    /**
     * Если в коде не определена переменная, то добавим ее с начальным значением null
     *
     * @param code код для вычисления значения
     * @param varList список переменных с типом
     */
    public static String addMissedDeclarations(String code, List<CodeExecutorVariable> varList) {
        // Null code is treated as empty, so every variable in varList gets a null declaration.
        if (code == null) code = "";
        String uncommentedCode = JavaCodeValidator.removeComments(code);
        StringBuilder missedDeclarations = new StringBuilder();
        for (CodeExecutorVariable codeExecutorVariable: varList) {
            // Comments are stripped first, so a name that appears only in a comment still gets a
            // declaration. Word boundaries keep "calendarIdList" from counting as "calendarId".
            // Any other occurrence, even inside a string literal, counts as declared.
            Pattern varPattern = Pattern.compile("\\b" + codeExecutorVariable.getVarName() + "\\b");
            if (!varPattern.matcher(uncommentedCode).find()) {
                missedDeclarations.append(codeExecutorVariable.getVarType()).append(" ").append(codeExecutorVariable.getVarName()).append(" = null;").append("\n");
            }
        }
        // Declarations go before the original code, one per line, e.g. "Object calendarId =
        // null;\n".
        return missedDeclarations + code;
    }

    /**
     * Добавляет инициализацию переменных calendarId и relatedCalendarIds, если их нет
     *
     * @param calculation код для вычисления значения
     */
    public static String normalizeCalendarIdCalculation(String calculation) {
        return addMissedDeclarations(calculation, Arrays.asList(CodeExecutorVariable.CALENDAR_ID, CodeExecutorVariable.RELATED_CALENDAR_IDS));
    }

    /**
     * Добавляет инициализацию переменных accessObjectId и wsUserId, если их нет
     *
     * @param calculation код для вычисления значения
     */
    public static String normalizeAccessCalculation(String calculation) {
        return addMissedDeclarations(calculation, Arrays.asList(CodeExecutorVariable.VAR_NAME_ACCESS_OBJECT_ID, CodeExecutorVariable.VAR_NAME_WS_USER_ID));
    }

}
