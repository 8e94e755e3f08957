/*
 * Represents a date-validation rule whose client-side condition, script and message are produced
 * by a params builder created from the same rule record. The condition is built once at
 * construction. The script and message are built only when a DTO is made, because the DTO
 * constructor calls back into the private builder methods. `toRuleDto` lets the builder choose
 * which DTO class to create.
 */
package ru.ip.server.logic.rule.date_validation;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;

/**
 * Server-side evaluation does nothing; the rule's effect comes only from the DTO sent out.
 */
public class DateValidationRule extends Rule {
    public static final Log log = Log.getLogger(DateValidationRule.class.getName());

    private final DateValidationRuleParamsBuilder paramsBuilder;
    private final String condition;
    private final String validatedFieldName;

    public DateValidationRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        // The builder must be assigned before `buildCondition` is called on the last line of the
        // constructor.
        this.paramsBuilder = new DateValidationRuleParamsBuilder(ruleDTO);
        this.validatedFieldName = ruleDTO.getAsString("validated_field_name");
        this.condition = paramsBuilder.buildCondition();
    }

    @Override
    public Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord) {
        return false;
    }

    @Override
    public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public RuleDto toRuleDto() {
        // The builder decides which DTO is produced, for example the variant that carries a
        // compared field.
        return paramsBuilder.buildDto(this);
    }

    private String buildMessage() {
        return paramsBuilder.buildMessage();
    }

    private String buildScript() {
        return paramsBuilder.buildScript();
    }

    @Override
    public String getCondition() {
        return condition;
    }

    public String getValidatedFieldName() {
        return validatedFieldName;
    }

    /**
     * Filled entirely from the rule at creation, so script and message reflect the builder's state
     * at that moment.
     */
    static class DateValidationRuleDto extends RuleDto {
        private final String condition;
        private final String script;
        private final String message;
        private final String validatedFieldName;

        public DateValidationRuleDto(DateValidationRule rule) {
            super(rule);
            this.condition = rule.getCondition();
            // Allowed because a nested class can call the enclosing class's private methods.
            this.script = rule.buildScript();
            this.message = rule.buildMessage();
            this.validatedFieldName = rule.getValidatedFieldName();
        }

        public String getCondition() {
            return condition;
        }

        public String getScript() {
            return script;
        }

        public String getMessage() {
            return message;
        }

        public String getValidatedFieldName() {
            return validatedFieldName;
        }

        @Override
        public String toString() {
            return "DateValidationRuleDto{" +
                    "condition='" + condition + '\'' +
                    ", script='" + script + '\'' +
                    ", message='" + message + '\'' +
                    ", validatedFieldName='" + validatedFieldName + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Adds the name of the field being compared against to the base DTO's fields.
     */
    static class DateValidationWithToCompareFieldRuleDto extends DateValidationRuleDto {
        private final String toCompareField;

        DateValidationWithToCompareFieldRuleDto(DateValidationRule rule, String toCompareField) {
            super(rule);
            this.toCompareField = toCompareField;
        }

        public String getToCompareField() {
            return toCompareField;
        }

        @Override
        public String toString() {
            return "DateValidationWithToCompareFieldRuleDto{" +
                    "toCompareField='" + toCompareField + '\'' +
                    "} " + super.toString();
        }
    }
}
