/*
 * Holds one row of `sys_rule_entry` and turns it into JavaScript statements for its parent rule.
 * The constructor reads each column by its key constant and falls back to a default enum constant
 * when a label is missing or unknown. `buildScript` then takes one of two paths. A property action
 * emits one statement per listed field. SET combines the date part, the period operator, the
 * amount or expression and the target field's data type into a single `record.set` call.
 */
package ru.ip.server.logic.rule.change_field_properties;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.date_validation.ConditionDateType;
import ru.ip.server.logic.rule.date_validation.PeriodActionType;
import ru.ip.server.logic.rule.date_validation.PeriodUnitType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.RuleUtils;

public class RuleEntry {
    /**
     * Column keys read from the entry record by the constructor.
     */
    public static final String ACTION_TYPE = "actionType";
    public static final String CALCULATION_TYPE = "calculationType";
    public static final String FIELD_NAMES = "fieldNames";
    public static final String FIELD_NAME = "fieldName";
    public static final String INTERVAL_AMOUNT = "intervalAmount";
    public static final String INTERVAL_TIME_UNITS = "intervalTimeUnits";
    public static final String RUN_IF_FALSE_CONDITION = "runIfFalseCondition";
    public static final String EXPRESSION = "expression";
    public static final String CONDITION_TYPE_DATE = "condition_type_date";
    public static final String PERIOD_ACTION = "period_action";
    public static final String DATE_FIELD = "dateField";
    public static final String DATETIME_VALUE = "datetimeValue";
    public static final String TABLE_NAME = "tableName";


    /**
     * Always non-null once built, because each enum lookup in the constructor ends in `orElse`.
     */
    private final ActionType actionType;
    private final CalculationType calculationType;
    private final List<String> fieldNames;
    private final String fieldName;
    private final Integer intervalAmount;
    private final PeriodUnitType intervalTimeUnits;
    private final Boolean runIfFalseCondition;
    private final String expression;
    private final ConditionDateType conditionType;
    private final PeriodActionType periodAction;
    private final String dateField;
    private final Timestamp datetimeValue;

    private final String tableName;

    /**
     * Defaults applied when a label does not resolve: OPTIONAL action, CONST calculation, MINUTES
     * unit, CURRENT date type and IGNORE period action.
     */
    public RuleEntry(EntityDTO record) {
        this.actionType = ActionType
                .fromString(record.getAsString(ACTION_TYPE))
                .orElse(ActionType.OPTIONAL);

        this.calculationType = CalculationType
                .fromString(record.getAsString(CALCULATION_TYPE))
                .orElse(CalculationType.CONST);

        this.fieldNames = record.getStringArray(FIELD_NAMES);
        this.fieldName = record.getAsString(FIELD_NAME);

        this.intervalAmount = record.getAsInteger(INTERVAL_AMOUNT);
        this.intervalTimeUnits = PeriodUnitType
                .fromString(record.getAsString(INTERVAL_TIME_UNITS))
                .orElse(PeriodUnitType.MINUTES);

        // May stay null here; `getRunIfFalseCondition` supplies false in that case before the
        // parent rule partitions on it.
        this.runIfFalseCondition = record.getAsBoolean(RUN_IF_FALSE_CONDITION);
        this.expression = record.getAsString(EXPRESSION);

        this.conditionType = ConditionDateType.fromString(record.getAsString(CONDITION_TYPE_DATE)).orElse(ConditionDateType.CURRENT);
        this.periodAction = PeriodActionType.fromString(record.getAsString(PERIOD_ACTION)).orElse(PeriodActionType.IGNORE);
        this.dateField = record.getAsString(DATE_FIELD);
        this.datetimeValue = record.getAsTimestamp(DATETIME_VALUE);

        this.tableName = record.getAsString(TABLE_NAME);
    }

    public String buildScript() {
        // Non-SET actions ignore the calculation fields and emit one statement per field name,
        // joined by newlines. For VISIBLE on [a, b] this gives `record.setVisible('a', true);` and
        // `record.setVisible('b', true);` on two lines.
        if (!ActionType.SET.equals(this.actionType)) {
            return fieldNames.stream()
                    .map(actionType::getJavaScriptExpression)
                    .collect(Collectors.joining("\n"));
        } else {
            // DATE calculations work from the interval amount. Every other kind starts from the
            // stored expression text.
            Object value = CalculationType.DATE.equals(calculationType) ? this.intervalAmount : this.expression;
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            SystemDataType fieldType = entityDescription.getEntityField(fieldName).getSystemDataType();
            // The date part is built for every SET, but only the DATE calculation reads it. A null
            // `datetimeValue` gives Joda's current time here.
            String dateExpressionPart = conditionType.buildScriptDateExpressionPart(dateField, new DateTime(datetimeValue));
            if (CalculationType.EXPRESSION.equals(calculationType)) {
                // Linked-field references are resolved against the table's description before the
                // expression reaches the client.
                value = RuleUtils.resolveUIRulesLinkedFields((String) value, entityDescription);
            }
            // The field's data type decides how CONST renders the value, as a date, a number or a
            // quoted string.
            String calculatedValue = calculationType.getJavaScriptString(dateExpressionPart, periodAction.getOperator(), value, intervalTimeUnits, fieldType);
            return actionType.getJavaScriptExpression(fieldName, calculatedValue);
        }
    }

    public ActionType getActionType() {
        return actionType;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }


    public List<String> getFieldNames() {
        return fieldNames;
    }

    public Integer getIntervalAmount() {
        return intervalAmount;
    }

    public PeriodUnitType getIntervalTimeUnits() {
        return intervalTimeUnits;
    }

    /**
     * Returns false for an unset flag, so such entries land in the condition-true branch.
     */
    public Boolean getRunIfFalseCondition() {
        return CommonUtils.nullSub(this.runIfFalseCondition, false);
    }

    public String getExpression() {
        return expression;
    }

    public ConditionDateType getConditionType() {
        return conditionType;
    }

    public PeriodActionType getPeriodAction() {
        return periodAction;
    }

    public String getDateField() {
        return dateField;
    }

    public Timestamp getDatetimeValue() {
        return datetimeValue;
    }
}
