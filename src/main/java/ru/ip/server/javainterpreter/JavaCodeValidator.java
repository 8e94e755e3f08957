package ru.ip.server.javainterpreter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.access.AccessObjectType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Класс, обеспечивающий проверку кода и компиляцию
 */
public class JavaCodeValidator {
    private static final String TEMP_CODE_PACKAGE_NAME = "ru.ip.temp.code.validation";
    /**
     * Lookahead that matches only where an even number of double quotes remains up to the end of
     * the input, i.e. outside a string literal. In `s = "a//b";` the `//` has one quote after it,
     * so it is not treated as a comment.
     */
    private static final String NOT_BETWEEN_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*\\Z)"; // for removeComments

    private JavaCodeValidator() {
        // Utility classes should not have a public or default constructor
    }

    /**
     * Компилирует код класса во временном пакете.
     * При ошибках компиляции выбрасывает ValidationException со списком ошибок.
     */
    public static void compileCode(String className, String codeDefinition) {
        // The public class name inside codeDefinition must equal className, because the source
        // file path is built from this full name.
        String classFullName = TEMP_CODE_PACKAGE_NAME + "." + className;
        // The package line always comes first, before whatever enrichScript returns.
        String resultClassCode = "package " + TEMP_CODE_PACKAGE_NAME + ";\n" + JavaInterpreter.enrichScript(codeDefinition);

        Map<String, String> classDefMap = new HashMap<>();
        classDefMap.put(classFullName, resultClassCode);

        // The workspace entity and class library jars let user code refer to workspace types, and
        // the platform paths cover server classes.
        List<String> classPath = new ArrayList<>();
        classPath.add(CodeExecutorUtils.getEntityClassJarPath(ContextUtils.getWorkspaceId()));
        classPath.add(CodeExecutorUtils.getClassLibraryJarPath(ContextUtils.getWorkspaceId()));
        classPath.add(CodeExecutorUtils.getPlatformClassPath());
        classPath.add(CodeExecutorUtils.getPlatformLibPath());

        List<String> errorsList = JavaCompilerUtils.compileClasses(classDefMap, System.getProperty("jboss.server.temp.dir"), classPath);
        // compileClasses has already added each error as an ERROR message; the exception carries
        // the same list with a header line.
        if (!errorsList.isEmpty()) {
            errorsList.add(0, "Compile errors:\n");
            throw new ValidationException(String.join("\n", errorsList));
        }
    }


    /**
     * Проверка javacode правила
     */
    public static void validateRuleCode(EntityDTO ruleDTO) {
        // A missing or unknown ruleType counts as CODE, and a null isUI counts as false, so only
        // non-UI code rules are compiled.
        if (RuleType.fromString(ruleDTO.getAsString("ruleType")).orElse(RuleType.CODE).equals(RuleType.CODE)
                && !CommonUtils.nullSub(ruleDTO.getAsBoolean("isUI"), false)
        ) {
            validateRuleCondition(ruleDTO.getKeyValue(), ruleDTO.getAsString("IFCONDITION"));
            validateRuleScript(ruleDTO.getKeyValue(), ruleDTO.getAsString("SCRIPT"));
        }
    }

    public static void validateRuleCondition(Integer ruleId, String ruleCondition) {
        // An empty condition only gives a warning; the script is still validated.
        if (CommonUtils.isEmpty(ruleCondition)) {
            ContextUtils.addMessage("Для правила " + ruleId + " не указано условие срабатывания.", MessageType.WARNING);
            return;
        }

        // A compile failure becomes a warning here; the detailed errors were already added as
        // messages during compilation.
        try {
            validateCondition("Rule", ruleId, ruleCondition, "EntityDTO record, EntityDTO oldrecord");

        } catch (Exception e) {
            ContextUtils.addMessage("Правило " + ruleId + " содержит ошибку в условии срабатывания (см сообщения).", MessageType.WARNING);
        }
    }

    public static void validateCalculationScript(final Integer id, final String calculationScript, String returnedType, String returnedVariableName, String inputArgs) {
        // When this environment flag is set, nothing is compiled and no message is added.
        if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false))
            return; // если задана переменная окружения, то игнорировать компиляцию!

        inputArgs = CommonUtils.emptySub(inputArgs, "");

        // A void method gets `return ;`, which is valid, so no value variable is needed.
        if ("void".equalsIgnoreCase(returnedType))
            returnedVariableName = "";

        String className = "Record" + id + "Script";

        // A semicolon is appended after the script, so a script that already ends with one yields
        // an empty statement, which still compiles.
        if (!CommonUtils.isEmpty(calculationScript)) {
            String clazzFromScript =
                    "\n" +
                            "public class " + className + " {\n" +
                            "    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n" +
                            "    public static " + returnedType + " runCalculation(" + inputArgs + ") throws Throwable{\n" +
                            "        " + calculationScript + ";\n" +
                            "        return " + returnedVariableName + ";\n" +
                            "    }\n" +
                            "}\n";

            compileCode(className, clazzFromScript);
        } else {
            ContextUtils.addMessage("Нет кода вычисления", MessageType.WARNING);
        }
    }

    public static void validateDisplayAccessMapCode(EntityDTO mapDTO) {
        String accessObjectType = mapDTO.getAsString("accessobject");
        // Only calculated user and access-group objects carry a script. The script must declare
        // and assign the variable named by VAR_NAME_ACCESS_OBJECT_ID, because the wrapper returns
        // it without declaring it.
        if (accessObjectType.equals(AccessObjectType.CALCULATED_USER.getName())
                || accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP.getName())) {
            validateCalculationScript(
                    mapDTO.getKeyValue(),
                    mapDTO.getAsString("accesscalculation"),
                    "Integer", CodeExecutorVariable.VAR_NAME_ACCESS_OBJECT_ID.getVarName(), null);
        }
    }

    /**
     * Проверяет, что для каждого ScrollQuery вне try-with-resources в скрипте есть вызов varName.close()
     */
    public static boolean isScrollQueryClosed(String script) {
        // Group 2 is the text between `ScrollQuery` and `=`; `ScrollQuery sq =
        // QueryUtils.scroll()` gives `sq`. Matches preceded by `try(` or `try (` are skipped.
        String scrollQueryRegex = "(try\\s*\\(\\s*)?ScrollQuery\\s+?(.*?)=\\s*?QueryUtils.scroll\\(\\)";
        Pattern pattern = Pattern.compile(scrollQueryRegex);

        Matcher matcher = pattern.matcher(script);

        while (matcher.find()) {
            if (matcher.group(1) != null)
                continue;
            String varName = matcher.group(2).trim();
            // This is only a text search: `sq.close()` anywhere in the script satisfies it.
            if (!script.contains(varName + ".close()")) {
                return false;
            }
        }

        return true;
    }

    public static void validateRuleScript(Integer ruleId, String script) {
        if (CommonUtils.isEmpty(script)) {
            ContextUtils.addMessage("Для правила " + ruleId + " не указан код выполнения.", MessageType.WARNING);
            return;
        }

        String className = "Rule" + ruleId + "Script";
        // These mass-operation variables are declared up front so rule scripts that use them
        // compile.
        final List<String> addlEnvVariables = Arrays.asList(
                "// Mass Operation Constants",
                CodeExecutorVariable.SEARCH_FIELDS.getTypedArgument() + " = new HashMap<>();",
                CodeExecutorVariable.MASS_UPDATE_FIELDS.getTypedArgument() + " = new HashMap<>();",
                CodeExecutorVariable.MASS_RECORD_LIST.getTypedArgument() + " = new ArrayList<>();"
        );

        String ruleCondCode =
                "\n" +
                        "public class " + className + " {\n" +
                        "    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n" +
                        "    public static void evalScript(" + CodeExecutorVariable.RECORD.getTypedArgument() + ", " + CodeExecutorVariable.OLD_RECORD.getTypedArgument() + ") throws Throwable{\n" +
                        "    " + StringUtils.join(addlEnvVariables, "\n    ") + "\n\n" +
                        "    " + script + ";\n" +
                        "    }\n" +
                        "}\n";
        compileCode(className, ruleCondCode);

        // This runs only after a successful compile, since compileCode throws on errors, and it
        // only warns.
        if (!isScrollQueryClosed(script)) {
            ContextUtils.addMessage(
                    "Для правила " + ruleId + " не закрыты все QueryUtils.scroll()",
                    MessageType.WARNING
            );
        }
    }

    /**
     * Кодогенерация для вычисления значения по-умолчанию для поля записи
     */
    public static void validateDefaultValueCalculation(String tableName, Integer recordId, String defaultValueCalculation) {
        if (defaultValueCalculation == null || defaultValueCalculation.isEmpty())
            return;

        // The script must declare `defaultValue`, which the wrapper returns. tableName and
        // recordId become part of the class name, so they must form a valid identifier.
        String className = "V" + tableName + recordId + "DefaultValueCalculation";

        StringBuilder codeSb = new StringBuilder();

        codeSb
                .append("\n\n")
                .append("public class ").append(className).append(" {\n")
                .append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n")
                .append("    public static Object getDefaultValue(").append(CodeExecutorVariable.SEARCH_FIELDS.getTypedArgument()).append(") throws Throwable{\n")
                .append("    ").append(defaultValueCalculation).append(";\n")
                .append("    return defaultValue;")
                .append("    }\n")
                .append("}\n");

        compileCode(className, codeSb.toString());
    }

    /**
     * Валидация <b>valueCalculation</b> - это вычисление значения
     * для поля записи на основе всех полей этой же записи
     */
    public static void validateValueCalculation(String tableName, Integer recordId, String valueCalculation, Class returningType, String returningVariableName, String innerMethodArguments) {
        if (valueCalculation == null || valueCalculation.isEmpty())
            return;

        // The return variable name is part of the class name, so different calculations for one
        // record compile into different classes.
        String className = "V" + tableName + recordId + returningVariableName + "ValueCalculation";

        StringBuilder codeSb = new StringBuilder();

        codeSb
                .append("\n\n")
                .append("public class ").append(className).append(" {\n")
                .append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n")
                .append("    public static ").append(returningType.getName()).append(" getValue(").append(innerMethodArguments).append(") throws Throwable{\n")
                .append("    ").append(valueCalculation).append(";\n")
                .append("    return ").append(returningVariableName).append(";")
                .append("    }\n")
                .append("}\n");

        compileCode(className, codeSb.toString());
    }

    public static void validateCondition(String tableName, Integer recordId, String conditionCode, String codeInputArgs) {
        if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false))
            return; // если задана переменная окружения, то игнорировать компиляцию!

        // Null and the literals `true`/`false` are skipped. Any other text is placed after
        // `return`, so it must be a single expression.
        if (conditionCode == null || "true".equals(conditionCode) || "false".equals(conditionCode))    // всегда true или всегда false, нечего проверять
            return;

        String className = "V" + tableName + recordId + "Condition";

        String condCodeSb = "\n" +
                "public class " + className + " {\n" +
                "    public static Boolean evalCondition(" + CommonUtils.nullSub(codeInputArgs, "") + ") throws Throwable{\n" +
                "        return " + conditionCode + ";\n" +
                "    }\n" +
                "}\n";

        compileCode(className, condCodeSb);
    }

    public static void validateViewNameCalculation(Integer recordId, String viewNameCalculation, String codeInputArgs) {
        if (viewNameCalculation == null || viewNameCalculation.isEmpty())
            return;

        // The script must declare `viewName`, which the wrapper returns.
        String className = "VEntityType" + recordId + "ViewNameCalculation";

        StringBuilder codeSb = new StringBuilder();

        codeSb
                .append("\n")
                .append("public class ").append(className).append(" {\n")
                .append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n")
                .append("    public static String getViewName(").append(codeInputArgs).append(") throws Throwable{\n    ")
                .append(viewNameCalculation).append(";\n    return viewName;")
                .append("    }\n")
                .append("}\n");

        compileCode(className, codeSb.toString());
    }

    /**
     * Проверяет код в столбце entityDTO, имя которого указано в поле <b>fieldName</b>
     * Создаёт класс с методом, который будет именован по имени поля.
     *
     * @param entityDTO             - объект, в столбце которого находится исходный код
     * @param returningType         - тип возвращаемого значения метода, или void
     * @param returningVariableName - имя переменной, которую возвращаем в return. Если "", то это метод с void, и return в него не идёт
     * @param innerMethodArguments  - аргументы вставляемые в обявление метода, например EntityDTO record, EntityDTO oldrecord
     */
    public static void builtClassAndValidateScript(EntityDTO entityDTO, String fieldName, String returningType,
                                                   String returningVariableName, String innerMethodArguments) {
        String script = entityDTO.getAsString(fieldName);

        if (CommonUtils.isEmpty(fieldName) || CommonUtils.isEmpty(script))
            return;

        String tableName = entityDTO.getTableName();
        Integer recordId = entityDTO.getId();


        builtClassAndValidateScript(script, tableName, recordId, fieldName,
                returningType, returningVariableName, innerMethodArguments);
    }

    /**
     * Проверяет переданный исходный код.
     * Создаёт класс с методом, который будет именован по имени поля.
     *
     * @param script                - исходный код
     * @param tableName             - Имя таблицы, это часть имени класса
     * @param recordId              - Номер записи класса, это часть имени класса
     * @param fieldName             - Имя поля, это часть имени метода
     * @param returningType         - тип возвращаемого значения метода, или void
     * @param returningVariableName - имя переменной, которую возвращаем в return. Если "", то это метод с void, и return в него не идёт
     * @param innerMethodArguments  - аргументы вставляемые в обявление метода, например EntityDTO record, EntityDTO oldrecord
     */
    public static void builtClassAndValidateScript(String script, String tableName, Integer recordId, String fieldName,
                                                   String returningType, String returningVariableName, String innerMethodArguments) {
        if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false))
            return; // если задана переменная окружения, то игнорировать компиляцию!

        if (CommonUtils.isEmpty(innerMethodArguments))
            innerMethodArguments = "";

        // With no return type, a void method is generated and no return statement is added.
        if (CommonUtils.isEmpty(returningType)) {
            returningType = "void";
            returningVariableName = "";
        }

        // Comments are stripped first so that a declaration appearing only in a comment does not
        // satisfy the declaration check below.
        script = removeComments(script);

        // tableName and fieldName must be non-empty because of charAt(0). For example, table
        // `rule`, id 15, field `script` gives `Rule15Script.validateScript`.
        String className = Character.toUpperCase(tableName.charAt(0)) + tableName.substring(1) + recordId + "Script";
        StringBuilder classForValidation = new StringBuilder()
                .append("\n")
                .append("public class ").append(className).append(" {\n")
                .append("    private static final ru.ip.server.logging.Log log = ru.ip.server.logging.Log.getLogger(\"JavaCodeValidator\");\n")
                .append("    public static ").append(returningType).append(" validate").append(
                        Character.toUpperCase(fieldName.charAt(0))).append(fieldName.substring(1)).append("(").append(innerMethodArguments).append(") throws Throwable{\n");

        // Вставить вычисляемую переменную
        if (!returningType.equals("void")) {
            // If the script does not declare the return variable as returningType or Object, a
            // declaration is prepended. For example, `result = 5` with Integer becomes `Integer
            // result;\nresult = 5`.
            if (!script.matches("(?s)(.*)" + Pattern.quote(returningType) + "\\s+" + Pattern.quote(returningVariableName) + "\\b(.*)") &&
                    !script.matches("(?s)(.*)Object\\s+" + Pattern.quote(returningVariableName) + "\\b(.*)")) {
                script = returningType + " " + returningVariableName + ";\n" + script;
            }

        }

        // Each script line keeps its own line in the generated file, indented by eight spaces, so
        // compiler line numbers still point at the user's lines.
        classForValidation.append(Arrays.stream(script.split("\n"))
                .map(s -> "        " + s)
                .collect(Collectors.joining("\n")));

        // This closes a last statement written without a semicolon. The doubled `;;` it creates
        // otherwise is collapsed on line 348.
        classForValidation.append(";\n");


        if (!returningType.equals("void") && !CommonUtils.isEmpty(returningVariableName)) {

            classForValidation
                    .append("    ")
                    .append("    return ").append(returningVariableName).append(";");
        }
        classForValidation.append("\n    }\n");
        classForValidation.append("}\n");

        // Every `;;` followed by a newline in the generated class is collapsed, including any
        // inside user lines.
        compileCode(className, classForValidation.toString().replace(";;\n", ";\n"));
    }

    /**
     * Важно!: Только для метода builtClassAndValidateScript
     * Чтобы случайно комментарий, ставший <b>пустой</b> строкой, не сломал код. Когда код разбивается по строкам
     * <p>
     * Борьба с // комментариями в строках - через regexp, знак комментария не считается за комментарий,
     * если впереди, за начальной кавычкой нет конечной.
     */
    public static String removeComments(String script) {
        // A null script returns an empty string.
        if (script == null)
            return "";

        // A block comment keeps its line breaks, so the lines after it keep their numbers.
        return Pattern.compile("(?s)(/\\*" + NOT_BETWEEN_QUOTES + ")(.*?)(\\*/" + NOT_BETWEEN_QUOTES + ")")
                .matcher(script.replaceAll("(//" + NOT_BETWEEN_QUOTES + ")(.*)(\\n|\\r|$)", "\n"))
                .replaceAll(m -> m.group().replaceAll("[^\\n]", ""));
    }

    @Deprecated
    public static void validateEntityTypeViewNameCalculations(EntityDTO eType) {
        // Each calculation is checked separately, so a failure in one still lets the other be
        // validated; errors become warnings.
        try {
            validateViewNameCalculation(eType.getId(), eType.getAsString("detailsDisplayCalculation"), "EntityDTO record");
        } catch (Exception e) {
            ContextUtils.addMessage("EntityType  " + eType.getId() + " содержит ошибку в вычислении detailsDisplayCalculation.", MessageType.WARNING);
        }

        try {
            // Both calculations use the same class name, so the second overwrites the first one's
            // source file.
            validateViewNameCalculation(eType.getId(), eType.getAsString("listDisplayCalculation"), "");
        } catch (Exception e) {
            ContextUtils.addMessage("EntityType  " + eType.getId() + " содержит ошибку в вычислении listDisplayCalculation.", MessageType.WARNING);
        }
    }


}
