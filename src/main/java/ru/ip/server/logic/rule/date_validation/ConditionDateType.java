/*
 * Supplies the date that a rule compares against or computes from. That date is the current
 * moment, a fixed stored value shifted into the current user's time zone, or another field of the
 * same record. Each constant gives the JavaScript date expression, the change-detection condition
 * and the localized message fragment for its kind. VALUE and FIELD fall back to CURRENT's output
 * when their input is missing.
 */
package ru.ip.server.logic.rule.date_validation;

import java.util.Arrays;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.security.User;
import ru.ip.server.utils.ContextUtils;

/**
 * Unlike the other enums here, `fromString` matches only the exact lowercase label.
 */
public enum ConditionDateType {
    CURRENT("current") {
        @Override
        public String buildScriptDateExpressionPart(String toCompareFieldName, DateTime dateTime) {
            // Both arguments are ignored, and the client's current time is used.
            return "new Date()";
        }

        @Override
        String buildConditionDateExpressionPart(String validatedFieldName, String toCompareFieldName) {
            return String.format(CONDITION_EXPRESSION_TEMPLATE, validatedFieldName);
        }

        @Override
        String buildMessagePart() {
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.CURRENT);
        }
    },
    VALUE("value") {
        // The mask has no seconds, so 10:15:42 is truncated to 10:15 before the conversion.
        public static final String DATE_MASK = "yyyy-MM-dd HH:mm";
        public static final String ZONE_MASK = " ZZZ";
        // Joda formatters are immutable, so one shared instance per constant is enough.
        private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(DATE_MASK);
        private final DateTimeFormatter withZoneFormatter = DateTimeFormat.forPattern(DATE_MASK + ZONE_MASK);

        // The chain formats the wall-clock time and reads it back in the fixed zone. It converts
        // that to the user's zone, then parses the user's wall-clock time without a zone, which
        // applies the JVM default zone, to get epoch milliseconds. A null date falls through to
        // CURRENT's `new Date()`.
        @Override
        public String buildScriptDateExpressionPart(String toCompareFieldName, DateTime dateTime) {
            // stored values are Moscow local time; shift them into the current user's zone
            return Optional.ofNullable(dateTime)
                    .map(dateTimeFormatter::print)
                    .map(it -> it + " Europe/Moscow")
                    .map(withZoneFormatter::parseDateTime)
                    .map(it -> new DateTime(it, getCurrentTimeZoneNameOrDefault()))
                    .map(dateTimeFormatter::print)
                    .map(dateTimeFormatter::parseDateTime)
                    .map(BaseDateTime::getMillis)
                    .map(it -> "new Date(" + it + ")")
                    .orElse(CURRENT.buildScriptDateExpressionPart(toCompareFieldName, dateTime));
        }

        @Override
        String buildConditionDateExpressionPart(String validatedFieldName, String toCompareFieldName) {
            return CURRENT.buildConditionDateExpressionPart(validatedFieldName, toCompareFieldName);
        }

        @Override
        String buildMessagePart() {
            // Passes the literal `${dateValue}` as the message argument, so the localized text
            // keeps that placeholder instead of an actual date.
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.VALUE, "${dateValue}");
        }

        private DateTimeZone getCurrentTimeZoneNameOrDefault() {
            // UTC is used when there is no current user or the user has no time zone.
            return Optional.ofNullable(ContextUtils.getCurrentUser()).map(User::getTimeZone).orElse(DateTimeZone.UTC);
        }
    },
    FIELD("field") {
        @Override
        public String buildScriptDateExpressionPart(String toCompareFieldName, DateTime dateTime) {
            // A named field becomes `new Date(record.get("start"))`. A null name falls back to the
            // current time.
            return Optional.ofNullable(toCompareFieldName)
                    .map(it -> "new Date(record.get(\"" + it + "\"))")
                    .orElse(CURRENT.buildScriptDateExpressionPart(toCompareFieldName, dateTime));
        }

        @Override
        String buildConditionDateExpressionPart(String validatedFieldName, String toCompareFieldName) {
            // Fires when either field changed. For fields end and start this gives
            // `(record.get("end")!==initialRecord.get("end")) ||
            // (record.get("start")!==initialRecord.get("start"))`.
            return CURRENT.buildConditionDateExpressionPart(validatedFieldName, toCompareFieldName) + " || " + String.format(CONDITION_EXPRESSION_TEMPLATE, toCompareFieldName);
        }

        @Override
        String buildMessagePart() {
            return LocalizationService.getInstance().getLocalizedSystemMessage(LocalizationKeys.FIELD, "${fieldName}");
        }
    };

    /**
     * `%1$s` is used twice, so one argument fills both places. For `start` it gives
     * `(record.get("start")!==initialRecord.get("start"))`.
     */
    private static final String CONDITION_EXPRESSION_TEMPLATE = "(record.get(\"%1$s\")!==initialRecord.get(\"%1$s\"))";

    abstract String buildConditionDateExpressionPart(String validatedFieldName, String toCompareFieldName);

    public abstract String buildScriptDateExpressionPart(String toCompareFieldName, DateTime dateTime);

    private final String name;

    ConditionDateType(String name) {
        this.name = name;
    }

    abstract String buildMessagePart();

    /**
     * Case-sensitive: "current" matches, "CURRENT" does not, and null returns empty.
     */
    public static Optional<ConditionDateType> fromString(String type) {
        return Arrays.stream(values())
                .filter(conditionDateType -> conditionDateType.name.equals(type))
                .findAny();
    }

    private static class LocalizationKeys {
        private static final String CURRENT = "ConditionDateType.current";
        private static final String VALUE = "ConditionDateType.value";
        private static final String FIELD = "ConditionDateType.field";
    }
}
