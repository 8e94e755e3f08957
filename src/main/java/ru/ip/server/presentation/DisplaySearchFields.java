/*
 * Turns raw search values into typed values for a display. When a DisplayDescription is present,
 * each key is matched to its SearchField to get its type and whether it is an array, and unknown
 * keys are typed from their value. The current user, workspace and workspace-user ids are then
 * added, and defaults are computed for fields that are missing or recalculatable. Without a
 * description the values are only case-normalized and typed from their value. getSearchFieldValues
 * turns the typed map back into plain values.
 */
package ru.ip.server.presentation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedObject;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class DisplaySearchFields {
    private final DisplayDescription displayDescription;
    /**
     * Built once in the constructor; the getter returns this same map.
     */
    private final Map<String, TypedObject> typedFieldValues;


    /**
     * Fetches the description from CacheManager by id, then delegates to the description
     * constructor.
     */
    public DisplaySearchFields(Integer displayId, Map<String, Object> searchFieldValues) {
        this(CacheManager.getInstance().getDisplayDescription(displayId), searchFieldValues);
    }

    public DisplaySearchFields(DisplayDescription displayDescription, Map<String, Object> searchFieldValues) {
        this.displayDescription = displayDescription;
        typedFieldValues = enrichTypedFieldValues(displayDescription, searchFieldValues);
    }

    /**
     * With no description, getDisplayId returns null, and no context ids or defaults are added.
     */
    public DisplaySearchFields(Map<String, Object> searchFieldValues) {
        this.displayDescription = null;
        typedFieldValues = enrichTypedFieldValues(null, searchFieldValues);
    }


    public Integer getDisplayId() {
        return Optional.ofNullable(displayDescription)
                .map(DisplayDescription::getDisplayId)
                .orElse(null);
    }

    public DisplayDescription getDisplayDescription() {
        return displayDescription;
    }

    public Map<String, TypedObject> getTypedFieldValues() {
        return typedFieldValues;
    }

    public Map<String, Object> getSearchFieldValues() {
        return getFieldValueMap(typedFieldValues);
    }


    private Map<String, TypedObject> enrichTypedFieldValues(DisplayDescription displayDescription, Map<String, Object> searchFieldValues) {
        Map<String, TypedObject> resultFields = new HashMap<>();

        // Every key is normalized with toSystemCase, and TypedValue.valueOf infers each type from
        // the value itself.
        if (displayDescription == null) {
            if (!MapUtils.isEmpty(searchFieldValues)) {
                searchFieldValues.forEach((k, v) ->
                    resultFields.put(CommonUtils.toSystemCase(k), TypedValue.valueOf(v))
                );
            }

            return resultFields;
        }

        if (MapUtils.isNotEmpty(searchFieldValues)) {
            searchFieldValues.forEach((k, v) -> {
                // A known key is stored under the SearchField's own field name rather than the raw
                // key. This is what lets recalculateSearchFields find it by field name.
                SearchField searchField = displayDescription.getSearchField(k);
                if (searchField != null) {
                    if (searchField.isArray()) {
                        resultFields.put(searchField.getFieldName(), new TypedValueArray(searchField.getFieldType(), v));
                    } else {
                        resultFields.put(searchField.getFieldName(), new TypedValue(searchField.getFieldType(), v));
                    }
                } else {
                    resultFields.put(CommonUtils.toSystemCase(k), TypedValue.valueOf(v));
                }
            });
        }

        // These ids are put after the caller's values, so they replace any value the caller sent
        // under the same normalized key.
        resultFields.put(CommonUtils.toSystemCase("currentUserId"),
                new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getUserId()));
        resultFields.put(CommonUtils.toSystemCase("workspaceId"),
                new TypedValue(SystemDataType.INTEGER, SessionContextHolder.getWorkspaceId()));
        resultFields.put(CommonUtils.toSystemCase("currentWorkspaceUserId"),
                new TypedValue(SystemDataType.INTEGER, ContextUtils.getCurrentWorkspaceUserId()));

        // Each constructor assigns this.displayDescription before calling this method, so here it
        // equals the parameter.
        recalculateSearchFields(this.displayDescription, resultFields);

        return resultFields;
    }

    /**
     * Updates typedFieldValues in place; it returns at once when there is no description.
     */
    private static void recalculateSearchFields(DisplayDescription displayDescription, Map<String, TypedObject> typedFieldValues) {
        if (displayDescription == null) {
            return;
        }

        // searchFieldValues receives each default as it is computed, so later defaults in sort
        // order see the earlier ones.
        Map<String, Object> searchFieldValues = getFieldValueMap(typedFieldValues);
        // Only fields that receive a default go in here, so the normalization and retyping below
        // touch just those fields.
        Map<String, Object> searchFieldsToUpdate = new HashMap<>();

        // Default values are computed in sort order for fields that are missing or marked as recalculatable
        displayDescription.getSearchFieldMap().values().stream()
                .sorted(Comparator.comparingInt(SearchField::getSortOrder))
                .forEach(searchField -> {
                    // A field already present and not recalculatable keeps the caller's value. A
                    // missing field, or a recalculatable one, gets a computed default even if a
                    // value was sent. For example, an absent "status" field receives its default.
                    if (!searchFieldValues.containsKey(searchField.getFieldName()) || searchField.isRecalculatable()) {
                        Object defaultValue = DisplayDescriptionHelper.getSearchFieldDefaultValue(searchField, searchFieldValues);
                        searchFieldsToUpdate.put(searchField.getFieldName(), defaultValue);
                        searchFieldValues.put(searchField.getFieldName(), defaultValue);
                    }
                });
        // This is applied to the new defaults before they are typed below.
        DisplayDescriptionHelper.normalizeWorkflowTypedSearchFields(searchFieldsToUpdate);

        searchFieldsToUpdate.forEach((f, v) -> {
            SearchField searchField = displayDescription.getSearchField(f);
            // Array fields are rebuilt as a TypedValueArray and the others as a TypedValue, both
            // using the field's declared type.
            if (searchField.isArray()) {
                TypedValueArray typedValueArray = new TypedValueArray(searchField.getFieldType(), v);
                typedFieldValues.put(searchField.getFieldName(), typedValueArray);
                searchFieldValues.put(searchField.getFieldName(), typedValueArray.getValues());
            } else {
                TypedValue typedValue = new TypedValue(searchField.getFieldType(), v);
                typedFieldValues.put(searchField.getFieldName(), typedValue);
                searchFieldValues.put(searchField.getFieldName(), typedValue.getValue());
            }
        });
    }

    /**
     * A TypedValue gives its single value, and any other entry is treated as a TypedValueArray and
     * gives its values. Empty or null input yields an empty map. A new map is returned on each
     * call, so changing it does not change typedFieldValues.
     */
    private static Map<String, Object> getFieldValueMap(Map<String, TypedObject> typedFieldValues) {
        Map<String, Object> result = new HashMap<>();
        if (MapUtils.isEmpty(typedFieldValues)) {
            return result;
        }

        typedFieldValues.forEach((k, v) -> {
            if (v instanceof TypedValue) {
                result.put(k, ((TypedValue)v).getValue());
            } else {
                result.put(k, ((TypedValueArray)v).getValues());
            }
        });
        return result;
    }


}
