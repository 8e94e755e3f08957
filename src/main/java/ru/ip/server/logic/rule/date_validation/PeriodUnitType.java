package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.localization.LocalizationService;

/**
 * Тип единицы измерения промежутка времени для создания выражения в валидации
 */
public enum PeriodUnitType {
    /**
     * In each pattern %1$s is the date expression, inserted twice, %2$s the operator and %3$d an
     * integer value. DAYS with "-" and 3 gives x.setDate(x.getDate() - 3).
     */
    SECONDS("seconds", "%1$s.setSeconds(%1$s.getSeconds() %2$s %3$d)", LocalizationKeys.SECONDS),
    MINUTES("minutes", "%1$s.setMinutes(%1$s.getMinutes() %2$s %3$d)", LocalizationKeys.MINUTES),
    HOURS("hours", "%1$s.setHours(%1$s.getHours() %2$s %3$d)", LocalizationKeys.HOURS),
    DAYS("days", "%1$s.setDate(%1$s.getDate() %2$s %3$d)", LocalizationKeys.DAYS),
    MONTHS("months", "%1$s.setMonth(%1$s.getMonth() %2$s %3$d)", LocalizationKeys.MONTHS),
    YEARS("years", "%1$s.setFullYear(%1$s.getFullYear() %2$s %3$d)", LocalizationKeys.YEARS);

    private final String stringRepresent;
    private final String unitExpressionPattern;
    private final String localizationKey;

    PeriodUnitType(String stringRepresent, String dataJSMethod, String localizationKey) {
        this.stringRepresent = stringRepresent;
        this.unitExpressionPattern = dataJSMethod;
        this.localizationKey = localizationKey;
    }

    /**
     * Создаёт java script выражение с прибавлением или вычетом периода с учётом единицы измерения
     *
     * @param dateFieldExpression java script выражение с приведением поля даты к типу Date
     * @param actionOperator      оператор действия (прибавление или вычет)
     * @param periodUnitValue     числовое значение промежутка времени
     * @return java script выражение с прибавлением или вычетом периода с учётом единицы измерения
     */
    public String buildUnitExpressionPart(String dateFieldExpression, String actionOperator, Integer periodUnitValue) {
        // JavaScript setters return a millisecond timestamp, hence the outer new Date. Setters
        // roll over, so adding one month to 31 January lands in early March.
        return "new Date(" + String.format(unitExpressionPattern, dateFieldExpression, actionOperator, periodUnitValue) + ")";
    }

    public String buildUnitMessagePart() {
        // The localized unit text passes through String.format, so it must not contain a % sign.
        return "%d " + LocalizationService.getInstance().getLocalizedSystemMessage(localizationKey);
    }

    static String buildUnitMessagePart(PeriodUnitType periodUnitType, Integer periodUnitValue) {
        return String.format(periodUnitType.buildUnitMessagePart(), periodUnitValue);
    }

    /**
     * Получить заданное значение в {@link Optional}
     *
     * @param potentialType значение в виде строки
     */
    public static Optional<PeriodUnitType> fromString(String potentialType) {
        // Matching ignores case. Null or an unknown code gives an empty Optional.
        return Arrays.stream(PeriodUnitType.values())
                .filter(periodUnitType -> periodUnitType.stringRepresent.equalsIgnoreCase(potentialType))
                .findAny();
    }

    private static class LocalizationKeys {
        private static final String SECONDS = "PeriodUnitType.seconds";
        private static final String MINUTES = "PeriodUnitType.minutes";
        private static final String HOURS = "PeriodUnitType.hours";
        private static final String DAYS = "PeriodUnitType.days";
        private static final String MONTHS = "PeriodUnitType.months";
        private static final String YEARS = "PeriodUnitType.years";

    }
}
