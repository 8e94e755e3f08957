package ru.ip.server.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Query and display helpers of the view resources: which display shows a record, and the where
 * parts for a list's filter and search values.
 */
public class ViewRestService {

    private ViewRestService() {
    }

    /**
     * Runs the entity type's display calculation (details or list) for the record; the script
     * sets viewName. Null when the entity type has no calculation for that view type, or the
     * script sets no name.
     */
    public static String getDisplayViewName(DisplayDescription sourceDisplayDescription, EntityDescription entityDescription,
                                            ViewType viewType, EntityDTO record) {
        String calculation = null;
        if (viewType == ViewType.DETAILS) {
            calculation = entityDescription.getDetailsDisplayCalculation();
        } else if (viewType == ViewType.LIST) {
            calculation = entityDescription.getListDisplayCalculation();
        }
        if (CommonUtils.isEmpty(calculation)) {
            return null;
        }
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.setRecord(record);
        String viewName = CastUtils.getStringValue(JavaInterpreter.evalBase(calculation, serverDTO, CodeExecutorVariable.VIEW_NAME));
        return CommonUtils.isEmpty(viewName) ? null : viewName;
    }

    /**
     * The where part of a list filter as the client sends it (see JsonFilterBuilder); null when
     * the filter is empty.
     */
    public static String getQueryByFilterMap(EntityDescription entityDescription, Map<String, Object> filterFields) {
        QueryFilter filter = JsonFilterBuilder.getFilter(entityDescription, filterFields);
        return filter == null ? null : filter.toQueryPart();
    }

    /**
     * One equality per filled search value whose name is a field of the display's entity, joined
     * by AND. The values are not written into the text: each condition names its value as the
     * "@" parameter that the query resolves from the display's search values. Null when there is
     * none.
     */
    public static String getQueryBySearchMap(DisplayDescription displayDescription, Map<String, Object> searchFields) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        List<String> conditions = new ArrayList<>();
        searchFields.forEach((name, value) -> {
            if (entityDescription.getEntityField(name) != null && !CommonUtils.isEmpty(value)) {
                conditions.add(entityDescription.getEntityField(name).getFieldName() + "=" + SearchField.SEARCH_FIELD_PREFIX + name);
            }
        });
        return conditions.isEmpty() ? null : String.join(" AND ", conditions);
    }
}
