/*
 * Static helpers that prepare dashboard search-field values. One rewrites the workflow and
 * workflow-step entries of a search-field map in place as integer TypedValues, resolving names
 * through the cache. The other computes a search field's default value, evaluating the field's
 * calculation code against the current search fields. DashboardSearchFields calls both, computing
 * defaults first and normalizing afterwards.
 */
package ru.ip.server.presentation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.report.DashboardField;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class DashboardDescriptionHelper {
    private DashboardDescriptionHelper() {
    }

    private static final Log log = Log.getLogger(DashboardDescriptionHelper.class.getName());

    /**
     * Does nothing for a null or empty map. Non-numeric workflow content is looked up as a
     * workflow name in the cache, while numeric content is converted directly to an integer.
     */
    public static void normalizeWorkflowTypedSearchFields(Map<String, Object> typedSearchFields) {
        if (MapUtils.isEmpty(typedSearchFields)) {
            return;
        }
        Object workflowIdValue = typedSearchFields.get(FieldNameConstants.WORKFLOW_ID);
        Integer workflowId = null;
        if (workflowIdValue != null) {
            workflowId = (!CastUtils.isNumberContent(workflowIdValue))
                    ? CacheManager.getInstance().getWorkflow(workflowIdValue.toString()).getWorkflowId()
                    : CastUtils.getIntegerValue(workflowIdValue);
            typedSearchFields.put(FieldNameConstants.WORKFLOW_ID, new TypedValue(SystemDataType.INTEGER, workflowId));
        }
        Object workflowStepIdValue = typedSearchFields.get(FieldNameConstants.WORKFLOW_STEP_ID);
        // A step name is resolved only within the workflow found above. When no workflow id was
        // present, the step value goes to CastUtils.getIntegerValue as is, even if it is text.
        if (workflowStepIdValue != null) {
            Integer workflowStepId = (workflowId != null && !CastUtils.isNumberContent(workflowStepIdValue))
                    ? CacheManager.getInstance().getWorkflow(workflowId).getStep(workflowStepIdValue.toString()).getStepId()
                    : CastUtils.getIntegerValue(workflowStepIdValue);
            typedSearchFields.put(FieldNameConstants.WORKFLOW_STEP_ID, new TypedValue(SystemDataType.INTEGER, workflowStepId));
        }
    }

    /**
     * Calculation code, when present, takes precedence over the plain default. Its result is read
     * from the default-value variable and cast to the field type. Any exception is logged and
     * yields null, so a failing calculation leaves the field with a null default.
     */
    public static Object getSearchFieldDefaultValue(DashboardField dashboardField, Map<String, Object> currentSearchFields) {
        try {
            if (!CommonUtils.isEmpty(dashboardField.getDefaultValueCalculation())) {
                ServerDTO serverDTO = new ServerDTO();
                // A null map is replaced by an empty one, so the calculation code always finds a
                // search-fields variable.
                serverDTO.set(CodeExecutorVariable.SEARCH_FIELDS, CommonUtils.nullSub(currentSearchFields, new HashMap<>()));
                Object defaultValue = JavaInterpreter.evalBase(dashboardField.getDefaultValueCalculation(), serverDTO, CodeExecutorVariable.DEFAULT_FIELD_VALUE.getVarName());
                return CastUtils.toType(defaultValue, dashboardField.getFieldType());
            }
            return dashboardField.getPlainDefaultValue();
        } catch (Exception e) {
            log.error("Failed calculate defaultValue for searchFieldId=" + dashboardField.getDashboardFieldId() + " (name=" + dashboardField.getFieldName() + "): " + ExceptionUtils.getCauseMessage(e), e);
            return null;
        }
    }

}
