package ru.ip.server.logic.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Движок правил.
 * Объединяет код правил и выполняет результирующий код.
 *
 */
public class RuleEngine {

    /**
     * Only static methods, so no instances are created.
     */
    private RuleEngine() {
    }

    /**
     * Выполнение правил сущности
     *
     * @param eventId       - идентификатор события
     * @param currentRecord - запись сущности
     * @param oldRecord     - запись до изменений из БД
     */
    public static void processEventRules(Integer eventId, EntityDTO currentRecord, EntityDTO oldRecord) {
        // Added before the null check. With a null record the method throws and no end event is
        // added.
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("processEventRules", eventId, currentRecord));
        if (currentRecord == null) {
            throw new IllegalArgumentException("record is NULL. Unable to process rules.");
        }
        // Rule IDs come from the cache, keyed by entity type and event. Their order is the order
        // of the code blocks.
        List<Integer> ruleIds = CacheManager.getInstance().getEntityRule(currentRecord.getEntityTypeId(), eventId);
        processRules(ruleIds, currentRecord, oldRecord);
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("processEventRules", eventId, currentRecord));
    }

    /**
     * Выполнение правил кнопки
     *
     * @param buttonId      код кнопки
     * @param currentRecord Текущее значение записи
     * @param oldRecord     Старое значение записи
     */
    public static void processButtonRules(Integer buttonId, EntityDTO currentRecord, EntityDTO oldRecord) {
        ContextUtils.addExecutionEvent(ExecutionEventFactory.start("processButtonRules", buttonId, currentRecord));
        // Only active button links are used, in sortOrder, which sets the order of execution in
        // the joined script.
        List<Integer> ruleIds = QueryUtils.select("ruleId").from(EntityNameConstants.BUTTONRULE).where("buttonId=:btnid and isActive=1").
                bind("btnid", buttonId)
                .orderBy("sortOrder").getIntegerList();
        processRules(ruleIds, currentRecord, oldRecord);
        ContextUtils.addExecutionEvent(ExecutionEventFactory.end("processButtonRules", buttonId, currentRecord));
    }

    /**
     * Выполнение правил
     *
     * @param ruleIds       коды правил
     * @param currentRecord запись сущности
     * @param oldRecord     - запись до изменений из БД
     */
    public static void processRules(List<Integer> ruleIds, EntityDTO currentRecord, EntityDTO oldRecord) {
        // All rules run as one joined script in a single interpreter call. With nothing to run, no
        // ServerDTO is built.
        String joinedCode = joinRulesCode(ruleIds);
        if (CommonUtils.isEmpty(joinedCode)) {
            return;
        }
        ServerDTO serverDTO = new ServerDTO(currentRecord, oldRecord);
        serverDTO.set(Rule.RULE_SCRIPT_ARG_LOG, Rule.log);
        // Search fields are exposed only when the context has them, and only as a read-only view.
        ContextUtils.getSearchFieldsVar().map(Collections::unmodifiableMap).ifPresent(searchFields ->
                serverDTO.set(CodeExecutorVariable.SEARCH_FIELDS.getVarName(), searchFields));
        JavaInterpreter.evalBase(joinedCode, serverDTO);
    }

    /**
     * Формирование кода правил
     *
     * @param ruleIds коды правил
     * @return код сформированных правил
     */
    public static String joinRulesCode(List<Integer> ruleIds) {
        List<String> codeBlocks = new ArrayList<>();
        ruleIds.forEach(ruleId -> {
            Rule rule = CacheManager.getInstance().getRule(ruleId);
            // Skips inactive rules, UI rules, an empty condition and a condition of "false" in any
            // case.
            if (Boolean.TRUE.equals(rule.getActive() && !rule.getUI() && !CommonUtils.isEmpty(rule.getCondition()))
                    && !"false".equalsIgnoreCase(rule.getCondition())) {
                codeBlocks.add(wrapRuleToTryCatchBlock(rule));
            }
        });
        return CommonUtils.join(codeBlocks, "\n");
    }

    /**
     * Формирование кода правила
     *
     * @param rule правило
     * @return код правила
     */
    public static String wrapRuleToTryCatchBlock(Rule rule) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("// RuleId: ").append(rule.getRuleId()).append(" (shortName: ").append(rule.getShortName()).append(")\n");
        // Repeats the skip check, so a direct call for such a rule yields only comment lines.
        if (CommonUtils.isEmpty(rule.getCondition()) || "false".equalsIgnoreCase(rule.getCondition())) {
            stringBuilder.append("// Ignored: condition is null or false");
            return stringBuilder.toString();
        }
        stringBuilder.append(generateExecutionEventCodeLine("start", rule.getRuleId()));
        // A condition of "true" in any case emits the code unguarded. Any other condition text is
        // pasted verbatim into if (...).
        if (!"true".equalsIgnoreCase(rule.getCondition())) {
            stringBuilder.append("if (").append(rule.getCondition()).append(") {\n");
            rule.getRuleType().buildCode(rule, stringBuilder);
            stringBuilder.append("\n}");
        } else {
            rule.getRuleType().buildCode(rule, stringBuilder);
        }
        stringBuilder.append(generateExecutionEventCodeLine("end", rule.getRuleId()));
        return stringBuilder.toString();
    }

    /**
     * Сформировать строку кода создания события для блока начала или конца правила
     *
     * @param type   тип события 'start' или 'end'
     * @param ruleId Код правила
     * @return строка кода создания события
     */
    private static String generateExecutionEventCodeLine(String type, Integer ruleId) {
        // The generated line names the factory fully, but uses ContextUtils unqualified and a
        // variable named record. The script environment must resolve both.
        String eventFactoryFullName = ExecutionEventFactory.class.getCanonicalName();
        // Any type other than "start" gives "end". E.g. ("start", 5) gives
        // "ContextUtils.addExecutionEvent(...ExecutionEventFactory.start(\"rule\", 5, record));".
        String funcName = "start".equalsIgnoreCase(type) ? "start" : "end";
        return new StringBuilder()
                .append("\nContextUtils.addExecutionEvent(")
                .append(eventFactoryFullName)
                .append(".").append(funcName)
                .append("(\"").append("rule").append("\", ").append(ruleId).append(", record));\n").toString();
    }
}
