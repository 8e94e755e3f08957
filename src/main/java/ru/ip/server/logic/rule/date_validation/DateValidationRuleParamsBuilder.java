/*
 * Turns a stored date validation rule entity into the pieces a record check needs: a guard
 * condition, a script expression comparing the rule's date field with a reference date, an error
 * message and a DTO. The constructor reads the settings once into final fields with defaults. The
 * build methods then combine them through the ConditionType, ConditionDateType, PeriodActionType
 * and PeriodUnitType enums. buildScript and buildMessage look up tableName's entity description in
 * CacheManager and throw LocalizedValidationException when the validated field is not a date or
 * datetime field there.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CastUtils;

/**
 * Класс для создания необходимых данных для валидации по правилу
 */
public final class DateValidationRuleParamsBuilder {
    /**
     * Wraps a record value in a script Date constructor; for field "start" it gives new
     * Date(record.get("start")), which the period action may then shift.
     */
    private static final String VALIDATED_FIELD_EXPRESSION_PATTERN = "new Date(record.get(\"%s\"))";
    /**
     * Placeholders a rule title may contain; buildMessage replaces them with the formatted fixed
     * date and the compared field's display name.
     */
    static final String DATE_VALUE_PLACE_HOLDER = "${dateValue}";
    static final String FIELD_NAME_PLACE_HOLDER = "${fieldName}";
    private final Integer ruleId;
    private final ConditionType conditionType;
    private final ConditionDateType conditionDateType;
    private final PeriodActionType periodActionType;
    private final PeriodUnitType periodUnitType;
    private final Integer periodValue;
    private final String tableName;
    private final String validatedFieldName;
    private final String toCompareField;
    private final String messagePattern;
    private final String customCondition;
    private final DateTime dateValue;

    /**
     * Конструктор
     *
     * @param rule сущность правила
     */
    public DateValidationRuleParamsBuilder(EntityDTO rule) {
        this.ruleId = rule.getKeyValue();
        // Absent or unknown setting strings fall back to defaults: AFTER, CURRENT, MINUTES and a
        // period value of 0.
        this.conditionType = ConditionType.fromString(rule.getAsString("condition_type"))
                .orElse(ConditionType.AFTER);
        this.conditionDateType = ConditionDateType.fromString(rule.getAsString("condition_type_date"))
                .orElse(ConditionDateType.CURRENT);
        // Must come after conditionDateType is set: a parsed action is kept only when the
        // reference date is not a fixed VALUE, otherwise it becomes IGNORE, so a fixed date is
        // never shifted.
        this.periodActionType = PeriodActionType.fromString(rule.getAsString("period_action"))
                .filter(action -> Boolean.FALSE.equals(conditionDateType.equals(ConditionDateType.VALUE)))
                .orElse(PeriodActionType.IGNORE);
        this.periodUnitType = PeriodUnitType.fromString(rule.getAsString("period_unit")).orElse(PeriodUnitType.MINUTES);
        this.periodValue = Optional.ofNullable(rule.getAsInteger("period_value")).orElse(0);
        this.tableName = rule.getAsString("tableName");
        this.validatedFieldName = rule.getAsString("validated_field_name");
        this.toCompareField = rule.getAsString("field_name");
        this.messagePattern = rule.getAsString("title");
        this.customCondition = rule.getAsString("ifCondition");
        this.dateValue = rule.getDateTime("date_value");
    }

    /**
     * Возвращает тип поля сущности с помощью кэша {@link CacheManager}
     *
     * @param fieldName название поля
     * @return тип по полю кэша
     * @throws LocalizedValidationException если не удалось найти код поля полученному из сущности правила
     */
    private SystemDataType getEntityFieldSDT(String fieldName) {
        // Returns the type of the first physical field of tableName that is DATE or DATETIME and
        // whose name equals fieldName ignoring case; a null table name, a description missing from
        // the cache or a non-date field all end in the consistency exception.
        return Optional.ofNullable(tableName)
                .map(tn -> CacheManager.getInstance().getEntityDescription(tn))
                .flatMap(ed -> ed.getPhysicalFieldList().entrySet().stream()
                        .filter(e -> Stream.of(SystemDataType.DATE, SystemDataType.DATETIME)
                                .anyMatch(sdt -> e.getValue().getSystemDataType().equals(sdt)))
                        .filter(e -> e.getKey().equalsIgnoreCase(fieldName))
                        .map(Map.Entry::getValue).map(EntityField::getSystemDataType)
                        .findFirst())
                .orElseThrow(() -> new LocalizedValidationException(
                        LocalizationKeys.CONSISTENCY_VALIDATION_MESSAGE, tableName, fieldName, ruleId));
    }

    /**
     * Строит часть скрипта проверки условий соответствия с правилом
     *
     * @return сформированная часть скрипта
     */
    public String buildCondition() {
        // A custom condition is prepended as "(cc) && " unless it is null, empty or exactly "true"
        // or "false"; "x > 1" gives "(x > 1) && " plus the date part, while "TRUE" is not excluded
        // and is kept.
        return Optional.ofNullable(customCondition)
                .filter(cc -> Boolean.FALSE.equals(cc.equals("true")))
                .filter(cc -> Boolean.FALSE.equals(cc.equals("false")))
                .filter(cc -> Boolean.FALSE.equals(cc.isEmpty()))
                .map(cc -> "(" + cc + ") && ")
                .orElse("") +
                conditionDateType.buildConditionDateExpressionPart(validatedFieldName, toCompareField);
    }

    /**
     * Стрит часть скрипта проверки валидации по правилу
     *
     * @return сформированная часть скрипта
     */
    public String buildScript() {
        // Fails with the field message when no validated field is set and with the consistency
        // message when it is not a date field; otherwise the condition type compares the field's
        // Date expression, shifted by the period action, with the reference date expression.
        return Optional.ofNullable(validatedFieldName)
                .map(this::getEntityFieldSDT)
                .map(sdt -> conditionType.buildExpression(sdt,
                        periodActionType.buildActionExpression(String.format(VALIDATED_FIELD_EXPRESSION_PATTERN, validatedFieldName), periodUnitType, periodValue),
                        conditionDateType.buildScriptDateExpressionPart(toCompareField, dateValue)))
                .orElseThrow(() -> new LocalizedValidationException(LocalizationKeys.FIELD_VALIDATION_MESSAGE, ruleId));
    }

    /**
     * Строит сообщение ошибки
     *
     * @return сообщение ошибки
     */
    public String buildMessage() {
        // A set rule title is the pattern; otherwise a localized template is filled with the
        // period, condition and reference date parts. orElse evaluates its argument eagerly, so
        // that lookup runs even when a title exists. The one-element stream is joined back into
        // one string.
        return Stream.of(Optional.ofNullable(messagePattern)
                        .orElse(LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.MESSAGE_PATTERN,
                                periodActionType.buildLocalizedMessagePart(periodUnitType, periodValue),
                                conditionType.getLocalizedMessagePart(),
                                conditionDateType.buildMessagePart())))
                .map(messagePattern -> {
                    // Filled only when the rule has a fixed date; the date is moved to the user's
                    // time zone and formatted by the validated field's type, which throws if that
                    // field is not a date field.
                    if (Objects.nonNull(dateValue) && messagePattern.contains(DATE_VALUE_PLACE_HOLDER)) {
                        String displayDate = DataFormatUtils.formatValue(CastUtils.getDateTimeWithUserTimeZone(dateValue),
                                getEntityFieldSDT(validatedFieldName), DataFormatSettings.getDateValidationFormatSettings());
                        // \Q...\E quotes the placeholder so its $ and braces match literally in
                        // the regular expression.
                        return messagePattern.replaceAll(String.format("\\Q%s\\E", DATE_VALUE_PLACE_HOLDER), displayDate);
                    }
                    return messagePattern;
                })
                .map(messagePattern -> {
                    // The placeholder stays in the text when no compare field is set or the entity
                    // lacks that field.
                    if (Objects.nonNull(toCompareField) && messagePattern.contains(FIELD_NAME_PLACE_HOLDER)) {
                        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
                        if (entityDescription.hasField(toCompareField)) {
                            String displayName = entityDescription.getEntityField(toCompareField).getDisplayName();
                            return messagePattern.replace(FIELD_NAME_PLACE_HOLDER, displayName);
                        }
                    }
                    return messagePattern;
                })
                .collect(Collectors.joining());
    }

    /**
     * Получить Dto правила
     */
    public RuleDto buildDto(DateValidationRule rule) {
        // Only a FIELD reference date needs the compare field name carried in the DTO.
        return ConditionDateType.FIELD.equals(conditionDateType) ?
                new DateValidationRule.DateValidationWithToCompareFieldRuleDto(rule, toCompareField)
                : new DateValidationRule.DateValidationRuleDto(rule);
    }

    private static class LocalizationKeys {
        private static final String MESSAGE_PATTERN = "DateValidationScriptBuilder.messagePattern";
        private static final String CONSISTENCY_VALIDATION_MESSAGE = "DateValidationScriptBuilder.consistencyValidationMessage";
        private static final String FIELD_VALIDATION_MESSAGE = "DateValidationScriptBuilder.fieldValidationMessage";

    }
}
