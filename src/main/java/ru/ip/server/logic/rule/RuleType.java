package ru.ip.server.logic.rule;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.change_field_properties.ChangeFieldPropertiesRule;
import ru.ip.server.logic.rule.date_validation.DateValidationRule;
import ru.ip.server.logic.rule.mandatory_fields.MandatoryFieldsRule;

/**
 * Тип правила
 *
 */
public enum RuleType {
    /**
     * Произвольный код правила
     */
    CODE("code") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            // The script is pasted verbatim. A null script appends the text "null".
            stringBuilder.append(rule.getScript());
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new CodeRule(ruleDto);
        }
    },
    /**
     * Контроль обязательности полей.
     * Генерирует код вызова RuleUtils.executeRule
     */
    MANDATORY_FIELDS("mandatoryFields") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            // One call per rule, passing record as both arguments. %n adds the platform line
            // separator, e.g. ID 12 gives "\tRuleUtils.executeRule(12, record, record);".
            stringBuilder.append(String.format("\tRuleUtils.executeRule(%d, record, record);%n", rule.getRuleId()));
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new MandatoryFieldsRule(ruleDto);
        }
    },
    /**
     * Валидация поля типа дата.
     * Код не генерируется.
     */
    DATE_VALIDATION("dateValidation") {
        // Nothing is emitted, so the block holds only the event lines and possibly an empty if.
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            //не генерим код
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new DateValidationRule(ruleDto);
        }
    },
    /**
     * Переход связанных записей.
     * Генерирует код вызова RuleUtils.executeRule
     */
    RELATED_TRANSITIONS("relatedTransitions") {
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            // Same call shape as MANDATORY_FIELDS. The work happens in the rule's evalScript.
            stringBuilder.append(String.format("\tRuleUtils.executeRule(%d, record, record);%n", rule.getRuleId()));
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new RelatedTransitionsRule(ruleDto);
        }
    },
    /**
     * Свойства поля.
     * Код не генерируется.
     */
    CHANGE_FIELD_PROPERTIES("changeFieldProperties") {
        // These rules count as UI in Rule.getUI, so the engine filters them out before building
        // code.
        @Override
        public void buildCode(Rule rule, StringBuilder stringBuilder) {
            //не генерим код
        }

        @Override
        public Rule getRule(EntityDTO ruleDto) {
            return new ChangeFieldPropertiesRule(ruleDto);
        }
    };

    /**
     * Конструктор
     *
     * @param name наименование типа правила
     */
    RuleType(String name) {
        // The code stored in rule records, distinct from the constant name.
        this.name = name;
    }

    /**
     * Генерация кода по правилу
     *
     * @param rule          правило, по которому строится код
     * @param stringBuilder буфер формируемого кода
     */
    public abstract void buildCode(Rule rule, StringBuilder stringBuilder);

    /**
     * Метод для получения класса правила для дальнейшей работы с ним
     * @param ruleDto Правило
     * @return возвращает правило
     */
    public abstract Rule getRule(EntityDTO ruleDto);

    /**
     * Получение типа правила
     *
     * @param inpType Код первоначального типа правила
     * @return возвращает код типа правила
     */
    public static Optional<RuleType> fromString(String inpType) {
        // Matches the stored code or the constant name, ignoring case, e.g. "mandatoryFields" or
        // "mandatory_fields". Null or unknown input gives an empty Optional.
        return Arrays.stream(values()).filter(Objects::nonNull)
                .filter(t -> t.name.equalsIgnoreCase(inpType) || t.name().equalsIgnoreCase(inpType))
                .findAny();
    }

    private final String name;

    @Override
    public String toString() {
        // Returns the stored code, not the constant name, so Rule.toString prints e.g. "code".
        return name;
    }
}
