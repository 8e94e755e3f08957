/*
 * Prepares search-field values for display filter queries and computes search-field defaults and
 * labels. Workflow and step values given as names are turned into numeric IDs through
 * CacheManager. Incoming filter maps are matched to the display's SearchField definitions,
 * converted to their types and completed with defaults, and SQLUtils then substitutes them into
 * the display's filter query. A default comes from saved user settings, a JavaInterpreter script
 * or a plain value, checked in that order. The deprecated map-based path stores its values in the
 * execution context, and the one-argument default lookup reads that context.
 */
package ru.ip.server.presentation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.ExceptionUtils;

public class DisplayDescriptionHelper {
    private static final Log log = Log.getLogger(DisplayDescriptionHelper.class.getName());

    private DisplayDescriptionHelper() {
    }

    /**
     * Rewrites the map in place. A workflow value for which CastUtils.isNumberContent is false is
     * treated as a workflow name and replaced by that workflow's ID from the cache. A non-numeric
     * step value is resolved as a step name only when a workflow ID is known; otherwise it goes
     * through getIntegerValue. A null or empty map is left untouched.
     */
    public static void normalizeWorkflowSearchFields(final Map<String, Object> queryFields) {
        if (MapUtils.isEmpty(queryFields)) return;
        Object workflowIdValue = queryFields.get(FieldNameConstants.WORKFLOW_ID);
        Integer workflowId = null;
        if (workflowIdValue != null) {
            if (!CastUtils.isNumberContent(workflowIdValue)) {
                workflowId = CacheManager.getInstance().getWorkflow(workflowIdValue.toString()).getWorkflowId();
            } else {
                workflowId = CastUtils.getIntegerValue(workflowIdValue);
            }
            queryFields.put(FieldNameConstants.WORKFLOW_ID, workflowId);
        }
        Object workflowStepIdValue = queryFields.get(FieldNameConstants.WORKFLOW_STEP_ID);
        if (workflowStepIdValue != null) {
            Integer workflowStepId;
            // Step names are looked up inside a particular workflow, so they can be resolved only
            // after the workflow ID above has been found.
            if (workflowId != null && !CastUtils.isNumberContent(workflowStepIdValue)) {
                Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
                workflowStepId = workflow.getStep(workflowStepIdValue.toString()).getStepId();
            } else {
                workflowStepId = CastUtils.getIntegerValue(workflowStepIdValue);
            }
            queryFields.put(FieldNameConstants.WORKFLOW_STEP_ID, workflowStepId);
        }
    }

    /**
     * Uses the same resolution rules as normalizeWorkflowSearchFields, but stores each resolved ID
     * wrapped as an INTEGER TypedValue for maps that carry typed search values.
     */
    public static void normalizeWorkflowTypedSearchFields(Map<String, Object> typedSearchFields) {
        if (MapUtils.isEmpty(typedSearchFields)) return;
        Object workflowIdValue = typedSearchFields.get(FieldNameConstants.WORKFLOW_ID);
        Integer workflowId = null;
        if (workflowIdValue != null) {
            if (!CastUtils.isNumberContent(workflowIdValue)) {
                workflowId = CacheManager.getInstance().getWorkflow(workflowIdValue.toString()).getWorkflowId();
            } else {
                workflowId = CastUtils.getIntegerValue(workflowIdValue);
            }
            typedSearchFields.put(FieldNameConstants.WORKFLOW_ID, new TypedValue(SystemDataType.INTEGER, workflowId));
        }
        Object workflowStepIdValue = typedSearchFields.get(FieldNameConstants.WORKFLOW_STEP_ID);
        if (workflowStepIdValue != null) {
            Integer workflowStepId;
            if (workflowId != null && !CastUtils.isNumberContent(workflowStepIdValue)) {
                Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
                workflowStepId = workflow.getStep(workflowStepIdValue.toString()).getStepId();
            } else {
                workflowStepId = CastUtils.getIntegerValue(workflowStepIdValue);
            }
            typedSearchFields.put(FieldNameConstants.WORKFLOW_STEP_ID, new TypedValue(SystemDataType.INTEGER, workflowStepId));
        }
    }

    /**
     * Returns a new map and leaves the input untouched. For a null or empty input the new map is
     * empty. Values whose key names an array search field are turned into a collection, and every
     * other value is copied unchanged.
     */
    public static Map<String, Object> normalizeQueryFieldValueTypes(final DisplayDescription displayDescription, final Map<String, Object> queryFieldValueMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (CommonUtils.isEmpty(queryFieldValueMap)) {
            return resultMap;
        }
        queryFieldValueMap.forEach((k, v) -> {
            SearchField searchField = displayDescription.getSearchField(k);
            if (searchField != null && searchField.isArray()) {
                resultMap.put(k, CastUtils.getObjectCollection(v));
            } else resultMap.put(k, v);
        });
        return resultMap;
    }

    /**
     * Mutates paramMap through normalizeWorkflowSearchFields before copying it. Keys that match a
     * search field, ignoring case, are cast to that field's type and stored under the field's own
     * name; other keys are stored under CommonUtils.toSystemCase. Example: "WorkflowStepId"
     * matching field "workflowStepId" is stored as "workflowStepId".
     */
    @Deprecated
    public static Map<String, Object> enrichQueryFieldMap(final DisplayDescription displayDescription, final Map<String, Object> paramMap) {
        normalizeWorkflowSearchFields(paramMap);
        Map<String, Object> resultMap = new HashMap<>();
        if (paramMap != null) {
            paramMap.forEach((k, v) -> {
                if (displayDescription.getSearchFieldMap().keySet().stream().anyMatch(f -> f.equalsIgnoreCase(k))) {
                    SearchField searchField = displayDescription.getSearchField(k);
                    if (searchField.isArray()) {
                        List<?> values = CastUtils.toTypedArray(CastUtils.getObjectCollection(v), searchField.getFieldType());
                        resultMap.put(searchField.getFieldName(), values);
                    } else {
                        Object value = CastUtils.toType(v, searchField.getFieldType());
                        resultMap.put(searchField.getFieldName(), value);
                    }
                } else resultMap.put(CommonUtils.toSystemCase(k), v);
            });
        }
        // System parameters and the context variable are added before any defaults are computed,
        // so default scripts run after this point can see every value supplied by the caller.
        EnrichmentUtils.enrichFilterMapWithSystemParameters(resultMap);
        ContextUtils.addEnvironmentVar(CodeExecutorConstants.SEARCH_FIELDS, resultMap);
        // Defaults are filled only for fields the caller did not supply, and in ascending
        // sortOrder. Each fill uses the one-argument lookup, which reads its current values from
        // the context variable named by CodeExecutorVariable.SEARCH_FIELDS.
        displayDescription.getSearchFieldMap().values().stream().sorted(Comparator.comparingInt(SearchField::getSortOrder)).forEach(searchField -> {
            if (!resultMap.containsKey(searchField.getFieldName())) {
                resultMap.put(searchField.getFieldName(), getSearchFieldDefaultValue(searchField));
            }
        });
        return resultMap;
    }

    /**
     * Builds the complete value map through enrichQueryFieldMap, so defaults are included, and
     * then normalizes array fields before SQLUtils substitutes the values into externalQuery.
     */
    @Deprecated
    public static String resolveExternalQuery(final DisplayDescription displayDescription, final String externalQuery,
                                              final Map<String, Object> queryFieldValueMap) {
        Map<String, Object> fullFieldMap = enrichQueryFieldMap(displayDescription, queryFieldValueMap);
        return SQLUtils.resolveQueryParameters(externalQuery, normalizeQueryFieldValueTypes(displayDescription, fullFieldMap));
    }

    @Deprecated
    public static String getFilterQuery(final DisplayDescription displayDescription, final Map<String, Object> queryFieldValueMap) {
        // Normalizes the caller's map here, and resolveExternalQuery normalizes again after
        // enrichment.
        return resolveExternalQuery(displayDescription, displayDescription.getFilterQuery(), normalizeQueryFieldValueTypes(displayDescription, queryFieldValueMap));
    }

    /**
     * Substitutes values already gathered in DisplaySearchFields directly; no enrichment or
     * defaulting happens on this path.
     */
    public static String resolveExternalQuery(String externalQuery, DisplaySearchFields displaySearchFields) {
        return SQLUtils.resolveQueryParameters(externalQuery, displaySearchFields.getSearchFieldValues());
    }

    public static String getFilterQuery(final DisplayDescription displayDescription, final DisplaySearchFields displaySearchFields) {
        return resolveExternalQuery(displayDescription.getFilterQuery(), displaySearchFields);
    }

    /**
     * Takes current search values from the execution context when that variable is set; otherwise
     * the calculation sees an empty map.
     */
    public static Object getSearchFieldDefaultValue(SearchField searchField) {
        Object contextSearchFields = ContextUtils.getEnvironmentVar(CodeExecutorVariable.SEARCH_FIELDS.getVarName());
        if (contextSearchFields != null) {
            return getSearchFieldDefaultValue(searchField, (Map<String,Object>) contextSearchFields);
        }
        return getSearchFieldDefaultValue(searchField, new HashMap<>());
    }

    /**
     * Checks sources in a fixed order. For a non-recalculatable field, a value saved in the user's
     * settings for this display wins, and because the check uses containsKey a saved null is also
     * returned. Otherwise a non-empty calculation script is evaluated. Otherwise the plain default
     * is returned.
     */
    public static Object getSearchFieldDefaultValue(SearchField searchField, Map<String, Object> currentSearchFields) {
        try {
            if (!searchField.isRecalculatable()) {
                Optional<DisplayUserSettings> dus = DisplayUserSettings.getDisplayUserSettings(searchField.getDisplayId());
                if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
                    Map<String, Object> sfMap = dus.get().getSearchFieldValues();
                    if (!CommonUtils.isEmpty(sfMap) && sfMap.containsKey(searchField.getFieldName())) {
                        return sfMap.get(searchField.getFieldName());
                    }
                }
            }
            if (!CommonUtils.isEmpty(searchField.getDefaultValueCalculation())) {
                ServerDTO serverDTO = new ServerDTO();
                // The script sees the current search values under SEARCH_FIELDS, or an empty map
                // when none are given, and its result is read back from the DEFAULT_FIELD_VALUE
                // variable.
                serverDTO.set(CodeExecutorVariable.SEARCH_FIELDS, CommonUtils.nullSub(currentSearchFields, new HashMap<>()));
                return JavaInterpreter.evalBase(searchField.getDefaultValueCalculation(),
                        serverDTO,
                        CodeExecutorVariable.DEFAULT_FIELD_VALUE.getVarName()
                );
            }
            return searchField.getPlainDefaultValue();
        } catch (Exception e) {
            // Any failure, whether in the settings lookup or in the script, is logged with the
            // field's ID and name, and the method returns null instead of propagating the
            // exception.
            log.error("Failed calculate defaultValue for searchFieldId=" + searchField.getSearchFieldId() + " (name=" + searchField.getFieldName() + "): " + ExceptionUtils.getCauseMessage(e), e);
            return null;
        }
    }

    /**
     * Falls back to the raw field name when no display is given or when the display has no search
     * field of that name.
     */
    public static String getSearchFieldDisplayName(Integer displayId, String fieldName) {
        if (displayId == null) {
            return fieldName;
        }
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        return Optional.ofNullable(displayDescription.getSearchField(fieldName)).map(SearchField::getDisplayName).orElse(fieldName);
    }

    /**
     * Accepts either a display ID or a display name. It returns null for null input, for a display
     * with no title field, or when any exception is thrown during the lookup.
     */
    public static String getTitleFieldName(Object displayIdOrName) {
        try {
            return Optional.ofNullable(displayIdOrName)
                    .map(name -> CacheManager.getInstance().getDisplayDescriptionByIdOrName(name))
                    .map(DisplayDescription::getTitleField).orElse(null);
        } catch (Exception ignored) {
        }
        return null;
    }


}
