/*
 * Holds one dashboard field record, with every value read from the EntityDTO in the constructor
 * and then exposed only through getters. Defaults are filled in for a missing sort order, the
 * flags and the data type. DashboardDescription creates one per active field row and indexes them
 * by the name stored here.
 */
package ru.ip.server.report;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FieldFormatUtils;

public class DashboardField {
    /**
     * Column names used to read the field record. DEFAULT_SORT_ORDER is used when the record has
     * no sortOrder.
     */
    public static final String DASHBOARD_TYPE_ID = "dashboardTypeId";
    public final static String FIELD_NAME = "fieldName";
    public static final String DISPLAY_NAME = "displayName";
    public final static String FIELD_FORMAT_ID = "fieldFormatId";
    public final static String DEFAULT_VALUE = "defaultValue";
    public final static String DEFAULT_VALUE_CALCULATION = "defaultValueCalculation";
    public final static String IS_REQUIRED = "isRequired";
    public final static Integer DEFAULT_SORT_ORDER = 1000;
    // Поля
    private final Integer dashboardFieldId;
    private final Integer dashboardTypeId;
    private final String fieldName;
    private final String displayName;
    private final Integer fieldFormatId;
    private SystemDataType sdt;
    private final String defaultValue;
    private final String defaultValueCalculation;
    private final Boolean isArray;
    private final Boolean isActive;
    private final Boolean isVisible;
    private final Boolean isRequired;
    private final String shortName;
    private final Integer sortOrder;

    public DashboardField(EntityDTO dfDTO) {
        this.dashboardFieldId = dfDTO.getKeyValue();
        this.dashboardTypeId = dfDTO.getAsInteger(DASHBOARD_TYPE_ID);
        // The name is stored in system case, which is the key DashboardDescription puts in its
        // field map and matches against in getDashboardField.
        this.fieldName = CommonUtils.toSystemCase(dfDTO.getAsString(FIELD_NAME));
        this.displayName = dfDTO.getAsString(DISPLAY_NAME);
        this.shortName = dfDTO.getShortName();
        this.fieldFormatId = dfDTO.getAsInteger(FIELD_FORMAT_ID);
        this.defaultValue = dfDTO.getAsString(DEFAULT_VALUE);
        this.defaultValueCalculation = dfDTO.getAsString(DEFAULT_VALUE_CALCULATION);
        // A missing isRequired reads as false. Below, isArray also defaults to false, while
        // visible defaults to true.
        this.isRequired = dfDTO.getAsBooleanNullSub(IS_REQUIRED, false);
        this.sortOrder = CommonUtils.emptySub(dfDTO.getAsInteger("sortOrder"), DEFAULT_SORT_ORDER);

        // The data type is taken from the field format only when a format id is present and the
        // lookup returns a format. STRING is also passed to the lookup as its data type argument.
        if (!CommonUtils.isEmpty(fieldFormatId)) {
            FieldFormat fFormat = FieldFormatUtils.getFieldFormatByIdOrDataType(fieldFormatId, SystemDataType.STRING);

            if (!CommonUtils.isEmpty(fFormat))
                sdt = fFormat.getSystemDataType();
        }

        // sdt is left unset when no format id or no format was found, and STRING is passed to
        // emptySub as its substitute. Example: a record with a null fieldFormatId skips the
        // lookup, and getFieldType then returns STRING.
        this.sdt = CommonUtils.emptySub(sdt, SystemDataType.STRING);
        this.isActive = dfDTO.isActive();
        this.isArray = dfDTO.getAsBooleanNullSub("isArray", false);
        // Reads the column named visible, not isVisible.
        this.isVisible = dfDTO.getAsBooleanNullSub("visible", true);
    }

    public Integer getDashboardFieldId() {
        return dashboardFieldId;
    }

    public Integer getDashboardTypeId() {
        return dashboardTypeId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getFieldFormatId() {
        return fieldFormatId;
    }

    public String getDefaultValueCalculation() {
        return defaultValueCalculation;
    }

    public Boolean isActive() {
        return isActive;
    }

    public Boolean isVisible() {
        return isVisible;
    }

    public Boolean isRequired() {
        return isRequired;
    }

    public Boolean isArray() {
        return isArray;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public SystemDataType getFieldType() {
        return sdt;
    }

    /**
     * Returns the default value text as stored; defaultValueCalculation is kept and returned
     * separately.
     */
    public String getPlainDefaultValue() {
        return defaultValue;
    }
}
