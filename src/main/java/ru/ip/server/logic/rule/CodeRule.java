/*
 * Wraps a CODE-type rule. The constructor reads the rule's script text. evalCondition runs the
 * rule's condition through JavaInterpreter unless the rule is inactive or UI-only. evalScript runs
 * the script with the new record, the old record and the logger, recording execution events before
 * and after. toRuleDto gives the client the base fields plus the condition and script, and any
 * evaluation failure is logged with the rule signature and rethrown.
 */
package ru.ip.server.logic.rule;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ContextUtils;

/**
 * Реализация правила типа CODE.
 *
 */
public class CodeRule extends Rule {
    public static final Log log = Log.getLogger(CodeRule.class.getName());
    private final String script;

    /**
     * Конструктор
     *
     * @param ruleDTO - DTO правила из БД
     */
    public CodeRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        script = ruleDTO.getAsString(SCRIPT);
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Inactive or UI-only rules report false without evaluating, so the interpreter is never
        // called for them.
        if (!getActive() || getUI()) {
            return false;
        } else {
            try {
                return JavaInterpreter.evalCondition(getCondition(), entityDTO, oldRecord);
            } catch (Exception e) {
                log.warn("Failed to evaluate condition for " + getSignature());
                // Rethrown after logging so the caller still sees the failure; the warning only
                // adds which rule failed.
                throw e;
            }
        }
    }

    @Override
    public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {
        try {
            ContextUtils.addExecutionEvent(ExecutionEventFactory.start("rule", getRuleId(), entityDTO));
            // For UI-only rules no code runs, but the start and end events are still recorded.
            if (!getUI()) {
                ServerDTO serverDTO = new ServerDTO(entityDTO, oldRecord);
                serverDTO.set(RULE_SCRIPT_ARG_LOG, log);
                JavaInterpreter.evalBase(script, serverDTO);
            }
            // The end event is added only when the script finishes without an exception.
            ContextUtils.addExecutionEvent(ExecutionEventFactory.end("rule", getRuleId(), entityDTO));
        } catch (Exception e) {
            log.warn("Failed to execute code for " + getSignature());
            throw e;
        }
    }


    @Override
    public RuleDto toRuleDto() {
        return new CodeRuleDto(this);
    }

    private static class CodeRuleDto extends RuleDto {
        private final String condition;
        private final String script;

        public CodeRuleDto(Rule rule) {
            super(rule);
            this.condition = rule.getCondition();
            this.script = rule.getScript();
        }

        public String getCondition() {
            return condition;
        }

        public String getScript() {
            return script;
        }
    }

}
