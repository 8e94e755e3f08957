/*
 * Turns the value side of a SET action into a JavaScript expression string, with one strategy per
 * calculation kind. The strategies are a typed literal, a raw expression, a date shifted by a
 * period, the current user's id and the current user's role id. All of them share one
 * five-argument signature, and each constant reads only the arguments it needs. `fromString`
 * resolves a stored label to a constant the same way `ActionType` does.
 */
package ru.ip.server.logic.rule.change_field_properties;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.logic.rule.date_validation.PeriodUnitType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public enum CalculationType {
    CONST("const") {
        @Override
        public String getJavaScriptString(
                String dateExpressionPart,
                String actionOperator,
                Object value,
                PeriodUnitType periodUnitType,
                SystemDataType valueDatatype
        ) {
            // Dates become a JavaScript Date built from epoch milliseconds, so the client gets an
            // exact instant regardless of its own locale.
            if (Arrays.asList(SystemDataType.DATE, SystemDataType.DATETIME).contains(valueDatatype)) {
                return "new Date(" + CastUtils.getTimestampValue(value).getTime() + ")";
            } else if (Arrays.asList(SystemDataType.INTEGER, SystemDataType.BIGINT, SystemDataType.DOUBLE).contains(valueDatatype)) {
                // Numbers are emitted unquoted, so 42 becomes `42`.
                return value.toString();
            } else {
                // Any other type is wrapped in single quotes, so `abc` becomes `'abc'`.
                return "'" + value + "'";
            }
        }
    },
    EXPRESSION("expression") {
        @Override
        public String getJavaScriptString(
                String dateExpressionPart,
                String actionOperator,
                Object value,
                PeriodUnitType periodUnitType,
                SystemDataType valueDatatype
        ) {
            // The value is expected to be a ready JavaScript expression and is passed through
            // unchanged.
            return (String) value;
        }
    },
    DATE("date") {
        @Override
        public String getJavaScriptString(
                String dateExpressionPart,
                String actionOperator,
                Object value,
                PeriodUnitType periodUnitType,
                SystemDataType valueDatatype
        ) {
            // A missing operator or amount is replaced by `+` and 0, so the date expression is
            // shifted by zero units instead of failing.
            if (CommonUtils.isEmpty(actionOperator) || CommonUtils.isEmpty(value)) {
                actionOperator = "+";
                value = 0;
            }
            // The unit type assembles the final expression from the date part, the operator and
            // the amount converted to an integer.
            return periodUnitType.buildUnitExpressionPart(dateExpressionPart, actionOperator, CastUtils.getIntegerValue(value));
        }
    },
    USER("user") {
        @Override
        public String getJavaScriptString(
                String dateExpressionPart,
                String actionOperator,
                Object value,
                PeriodUnitType periodUnitType,
                SystemDataType valueDatatype
        ) {
            // Ignores every argument and defers the user lookup to the client-side context at run
            // time.
            return "ContextUtils.getCurrentUserId()";
        }
    },
    ROLE("role") {
        @Override
        public String getJavaScriptString(
                String dateExpressionPart,
                String actionOperator,
                Object value,
                PeriodUnitType periodUnitType,
                SystemDataType valueDatatype
        ) {
            // Optional chaining yields undefined rather than an error in JavaScript when there is
            // no current user.
            return "ContextUtils.getCurrentUser()?.getRoleId()";
        }
    };

    final String name;

    CalculationType(String name) {
        this.name = name;
    }

    /**
     * Every argument may be unused by a given constant. Callers pass all five so the choice of
     * strategy stays with the constant.
     */
    public abstract String getJavaScriptString(
            String dateExpressionPart,
            String actionOperator,
            Object value,
            PeriodUnitType periodUnitType,
            SystemDataType valueDatatype
    );

    public static Optional<CalculationType> fromString(String inpType) {
        return Arrays.stream(values())
                .filter(Objects::nonNull)
                .filter(t -> t.name.equalsIgnoreCase(inpType) || t.name().equalsIgnoreCase(inpType))
                .findAny();
    }
}
