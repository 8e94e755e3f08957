/*
 * Turns a comparison operator sign into a JavaScript comparison between two date expressions,
 * along with its localized message fragment. By default both sides are reduced to epoch
 * milliseconds with `.getTime()`. EQUALS and NOT_EQUALS instead compare locale-formatted strings,
 * which drop sub-minute or time-of-day detail. The inclusive comparisons on DATE fields add an
 * equality branch built by EQUALS.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.localization.LocalizationService;

/**
 * Constants without a body use the default `.getTime()` cast and the single-clause expression.
 */
enum ConditionType {
    BEFORE("<", LocalizationKeys.BEFORE),
    BEFORE_OR_EQUALS("<=", LocalizationKeys.BEFORE_OR_EQUALS) {
        @Override
        String buildExpression(SystemDataType systemDataType, String actionExpressionPart, String dateExpressionPart) {
            String mainExpression = super.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            // For DATE the extra EQUALS clause makes any moment on the same calendar day count as
            // equal, even when the time parts differ.
            if (systemDataType.equals(SystemDataType.DATE)) {
                mainExpression += " || " + EQUALS.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            }
            return mainExpression;
        }
    },
    EQUALS("===", LocalizationKeys.EQUALS) {
        @Override
        String getCastPartByDataType(SystemDataType systemDataType) {
            String castExpressionSuffix;

            switch (systemDataType) {
                case DATETIME:
                    // Formats to minute precision, so two datetimes in the same minute compare
                    // equal.
                    castExpressionSuffix = ".toLocaleString('en-US', { hour12: false, year: 'numeric', month: '2-digit', day: '2-digit', hour: '2-digit', minute: '2-digit' })";
                    break;
                case DATE:
                    // Keeps only the calendar day, for example `1/5/2024`.
                    castExpressionSuffix = ".toLocaleDateString('en-US')";
                    break;
                default:
                    castExpressionSuffix = super.getCastPartByDataType(systemDataType);
                    break;
            }

            return castExpressionSuffix;
        }
    },
    NOT_EQUALS("!=", LocalizationKeys.NOT_EQUALS) {
        @Override
        String getCastPartByDataType(SystemDataType systemDataType) {
            // Shares EQUALS's casts so both operators compare the same formatted strings.
            return EQUALS.getCastPartByDataType(systemDataType);
        }
    },
    AFTER_OR_EQUALS(">=", LocalizationKeys.AFTER_OR_EQUALS) {
        @Override
        String buildExpression(SystemDataType systemDataType, String actionExpressionPart, String dateExpressionPart) {
            String mainExpression = super.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            if (systemDataType.equals(SystemDataType.DATE)) {
                mainExpression += " || " + EQUALS.buildExpression(systemDataType, actionExpressionPart, dateExpressionPart);
            }
            return mainExpression;
        }
    },
    AFTER(">", LocalizationKeys.AFTER);

    private static final String GET_TIME_EXPRESSION_PART = ".getTime()";

    String getCastPartByDataType(SystemDataType systemDataType) {
        return GET_TIME_EXPRESSION_PART;
    }

    String buildExpression(SystemDataType systemDataType, String actionExpressionPart, String dateExpressionPart) {
        // For BEFORE on DATETIME this gives `a.getTime()<b.getTime()`. For EQUALS on DATE it gives
        // `a.toLocaleDateString('en-US')===b.toLocaleDateString('en-US')`.
        return actionExpressionPart + getCastPartByDataType(systemDataType) + getLogicOperator() + dateExpressionPart + getCastPartByDataType(systemDataType);
    }

    private final String logicOperator;
    private final String localizationKey;

    ConditionType(String sign, String localizationKey) {
        logicOperator = sign;
        this.localizationKey = localizationKey;
    }

    /**
     * Matches on the operator sign, so "<=" resolves to BEFORE_OR_EQUALS. An unknown or null sign
     * returns empty.
     */
    static Optional<ConditionType> fromString(String potentialOperator) {
        return Arrays.stream(values())
                .filter(conditionType -> conditionType.getLogicOperator().equalsIgnoreCase(potentialOperator))
                .findAny();
    }

    String getLogicOperator() {
        return logicOperator;
    }

    String getLocalizedMessagePart() {
        // The leading space lets the fragment be appended directly after preceding message text.
        return " " + LocalizationService.getInstance().getLocalizedSystemMessage(localizationKey);
    }

    private static class LocalizationKeys {
        private static final String BEFORE = "ConditionType.before";
        private static final String BEFORE_OR_EQUALS = "ConditionType.beforeOrEquals";
        private static final String EQUALS = "ConditionType.equals";
        private static final String NOT_EQUALS = "ConditionType.notEquals";
        private static final String AFTER_OR_EQUALS = "ConditionType.afterOrEquals";
        private static final String AFTER = "ConditionType.after";
    }
}
