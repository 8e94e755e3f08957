/*
 * Defines how a configured period shifts the validated date before comparison; each constant
 * supplies both the script expression and the localized message fragment for that shift. ADD and
 * SUBTRACT delegate the expression to PeriodUnitType with their stored operator, while IGNORE
 * returns the expression unchanged and an empty message part.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.localization.LocalizationService;

/**
 * Тип действия с периодом для создания выражения в валидации
 */
public enum PeriodActionType {
    /**
     * Не прибавлять и не вычитать
     */
    IGNORE("ignore", "", "") {
        // Leaves the date expression unshifted; its empty operator and key are not read by its own
        // methods.
        @Override
        String buildActionExpression(String dateFieldExpression, PeriodUnitType periodUnitType, Integer periodValue) {
            return dateFieldExpression;
        }

        @Override
        String buildLocalizedMessagePart(PeriodUnitType periodUnitType, Integer periodValue) {
            return EMPTY_STRING;
        }
    },
    /**
     * Прибавить
     */
    ADD("add", "-", LocalizationKeys.PLUS) {
        // Passes operator "-": with DAYS and 3 an expression e becomes new
        // Date(e.setDate(e.getDate() - 3)).
        @Override
        String buildActionExpression(String dateFieldExpression, PeriodUnitType periodUnitType, Integer periodValue) {
            return periodUnitType.buildUnitExpressionPart(dateFieldExpression, ADD.getOperator(), periodValue);
        }

        // Gives a space, the localized PLUS text, a space and the unit part, e.g. "3" followed by
        // the localized days text for DAYS and 3.
        @Override
        String buildLocalizedMessagePart(PeriodUnitType periodUnitType, Integer periodValue) {
            return " " + LocalizationService.getInstance().getLocalizedSystemMessage(ADD.localizationKey) + buildUnitPart(periodUnitType, periodValue);
        }
    },
    /**
     * Вычесть
     */
    SUBTRACT("subtract", "+", LocalizationKeys.SUBTRACT) {
        // Same shape as ADD but with operator "+", so DAYS and 3 yield e.getDate() + 3.
        @Override
        String buildActionExpression(String dateFieldExpression, PeriodUnitType periodUnitType, Integer periodValue) {
            return periodUnitType.buildUnitExpressionPart(dateFieldExpression, SUBTRACT.getOperator(), periodValue);
        }

        @Override
        String buildLocalizedMessagePart(PeriodUnitType periodUnitType, Integer periodValue) {
            return " " + LocalizationService.getInstance().getLocalizedSystemMessage(SUBTRACT.localizationKey) + buildUnitPart(periodUnitType, periodValue);
        }
    };

    private static final String EMPTY_STRING = "";
    private final String stringRepresent;
    private final String operator;
    private final String localizationKey;

    PeriodActionType(String stringRepresent, String operator, String localizationKey) {
        this.stringRepresent = stringRepresent;
        this.operator = operator;
        this.localizationKey = localizationKey;
    }

    abstract String buildActionExpression(String dateFieldExpression, PeriodUnitType periodUnitType, Integer periodValue);

    abstract String buildLocalizedMessagePart(PeriodUnitType periodUnitType, Integer periodValue);

    /**
     * Получить заданное значение в {@link Optional}
     *
     * @param potentialType значение в виде строки
     */
    public static Optional<PeriodActionType> fromString(String potentialType) {
        // Matches the stored string ignoring case; a null or unknown input matches nothing and
        // gives an empty Optional, which the builder replaces with IGNORE.
        return Arrays.stream(PeriodActionType.values())
                .filter(periodActionType -> periodActionType.stringRepresent.equalsIgnoreCase(potentialType))
                .findAny();
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Prefixes the unit text with a space; PeriodUnitType formats the value into its "%d unit"
     * pattern.
     */
    private static String buildUnitPart(PeriodUnitType periodUnitType, Integer periodValue) {
        return " " + PeriodUnitType.buildUnitMessagePart(periodUnitType, periodValue);
    }

    private static class LocalizationKeys {
        private static final String PLUS = "PeriodActionType.plus";
        private static final String SUBTRACT = "PeriodActionType.subtract";
    }
}
