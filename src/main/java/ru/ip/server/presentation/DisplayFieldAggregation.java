/*
 * Holds one aggregation setting for a displayed field: which function to apply, to which field, an
 * optional mark with its flag, and whether an overall result is shown. The public constructor
 * passes the function and field names through CommonUtils.toSystemCase and turns null flags into
 * false. getFunction converts the stored name into its SQL function each time it is called.
 */
package ru.ip.server.presentation;

import ru.ip.server.database.sql.AggregateSqlFunction;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class DisplayFieldAggregation {

    public static final String MARK = "mark";
    public static final String IS_FROM_MARK = "is_from_mark";
    public static final String AGGREGATE_FUNCTION = "aggregateFunction";
    public static final String FIELD_NAME = "fieldName";
    public static final String SHOW_OVERALL_RESULT = "showoverallresult";

    private static final Log log = Log.getLogger(DisplayFieldAggregation.class.getName());

    private String function;
    private String mark;
    private Boolean isFromMark;
    private String fieldName;
    private Boolean showOverallResult;

    /**
     * This constructor leaves every field null, so both Boolean getters can return null here,
     * while the public constructor never lets them be null.
     */
    DisplayFieldAggregation() {

    }

    public DisplayFieldAggregation(String function, String fieldName, Boolean showOverallResult, String mark, Boolean isFromMark) {
        this.function = CommonUtils.toSystemCase(function);
        this.fieldName = CommonUtils.toSystemCase(fieldName);
        this.showOverallResult = CommonUtils.nullSub(showOverallResult, false);
        // The mark is stored exactly as given; only the function and the field name are
        // case-normalized.
        this.mark = mark;
        this.isFromMark = CommonUtils.nullSub(isFromMark, false);
    }

    public String getFunction() {
        // The name is resolved here rather than in the constructor, so toString shows the stored
        // name and not the SQL form.
        return AggregateSqlFunction.fromString(function).getSqlFunction();
    }

    public String getMark() {
        return mark;
    }

    public Boolean getIsFromMark() {
        return isFromMark;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Boolean getShowOverallResult() {
        return showOverallResult;
    }

    @Override
    public String toString() {
        // isFromMark is not part of this text.
        return "DisplayFieldAggregation{" +
                "function='" + function + '\'' +
                ", mark='" + mark + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", showOverallResult=" + showOverallResult +
                '}';
    }

}
