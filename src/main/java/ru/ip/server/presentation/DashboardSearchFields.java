/*
 * Builds the typed search-field values for one dashboard request. The constructor fills each
 * missing parameter with its field's default, in sort order, and normalizes workflow entries. It
 * then wraps every parameter as a TypedValue or TypedValueArray according to its dashboard field.
 * Finally it adds the current user, workspace and workspace-user ids from the session.
 * getSearchFieldValues unwraps the stored objects back into plain values.
 */
package ru.ip.server.presentation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.report.DashboardField;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class DashboardSearchFields {
    private final DashboardDescription dashboardDescription;
    private final Map<String, TypedObject> typedFieldValues;

    public DashboardSearchFields(DashboardDescription dashboardDescription, Map<String, Object> dashboardParams) {
        this.dashboardDescription = dashboardDescription;
        // The description must be assigned before this call, because enrichTypedFieldValues reads
        // it through recalculateSearchFields.
        this.typedFieldValues = enrichTypedFieldValues(dashboardParams);
    }

    private Map<String, TypedObject> enrichTypedFieldValues(Map<String, Object> dashboardParams) {
        Map<String, TypedObject> resultFields = new HashMap<>();

        recalculateSearchFields(resultFields, dashboardParams);

        // These session values are put after the request fields, so they overwrite any parameter
        // with the same system-case name.
        resultFields.put(CommonUtils.toSystemCase("currentUserId"), new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getUserId()));
        resultFields.put(CommonUtils.toSystemCase("workspaceId"), new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getWorkspaceId()));

        resultFields.put(CommonUtils.toSystemCase("currentWorkspaceUserId"), new TypedValue(SystemDataType.INTEGER, ContextUtils.getCurrentWorkspaceUserId()));

        return resultFields;
    }

    /**
     * Mutates the caller's dashboardParams: defaults and normalized workflow ids are written back
     * into that map.
     */
    private void recalculateSearchFields(Map<String, TypedObject> typedFieldValues, Map<String, Object> dashboardParams) {
        // Defaults are computed in ascending sort order, and each calculation sees the params
        // filled so far. A field's default code can therefore read the defaults of fields with a
        // lower sort order.
        dashboardDescription.getFieldMap().values().stream()
                .sorted(Comparator.comparingInt(DashboardField::getSortOrder))
                .filter(searchField -> Boolean.FALSE.equals(dashboardParams.containsKey(searchField.getFieldName())))
                .forEach(searchField -> dashboardParams.put(searchField.getFieldName(),
                        DashboardDescriptionHelper.getSearchFieldDefaultValue(searchField, dashboardParams)));

        // Runs after the defaults are filled, so a defaulted workflow or step name is also
        // converted to an integer id.
        DashboardDescriptionHelper.normalizeWorkflowTypedSearchFields(dashboardParams);

        // Every parameter key must resolve to a dashboard field. Each value is stored under that
        // field's own name, as an array or a single value according to the field.
        dashboardParams.forEach((f, v) -> {
            DashboardField dashboardField = dashboardDescription.getDashboardField(f);
            if (dashboardField.isArray()) {
                TypedValueArray typedValueArray = new TypedValueArray(dashboardField.getFieldType(), v);
                typedFieldValues.put(dashboardField.getFieldName(), typedValueArray);
            } else {
                TypedValue typedValue = new TypedValue(dashboardField.getFieldType(), v);
                typedFieldValues.put(dashboardField.getFieldName(), typedValue);
            }
        });
    }


    /**
     * A null or empty input yields an empty map. Anything that is not a TypedValue is cast to
     * TypedValueArray, matching the two kinds recalculateSearchFields stores.
     */
    private static Map<String, Object> getFieldValueMap(Map<String, TypedObject> typedFieldValues) {
        Map<String, Object> result = new HashMap<>();
        if (MapUtils.isEmpty(typedFieldValues)) {
            return result;
        }
        typedFieldValues.forEach((k, v) -> result.put(k, (v instanceof TypedValue) ? ((TypedValue) v).getValue() : ((TypedValueArray) v).getValues()));
        return result;
    }

    public Map<String, Object> getSearchFieldValues() {
        return getFieldValueMap(typedFieldValues);
    }

    /**
     * Yields the description's dashboard type id, or null when no description was given.
     */
    public Integer getDashboardId() {
        return Optional.ofNullable(dashboardDescription)
                .map(DashboardDescription::getDashboardTypeId)
                .orElse(null);
    }

}
