/*
 * Builds the map form of a simple filter, with field, operator name and value keys, the shape
 * JsonFilterBuilder turns into a SimpleFilter.
 */
package ru.ip.server.rest.filters;

import java.util.HashMap;
import java.util.Map;

public class FilterFactory
{
    private FilterFactory() {}

    public static Map<String, Object> createSimpleFilter(String fieldName, SimpleOperator simpleOperator, Object fieldValue)
    {
        Map<String, Object> filter = new HashMap<>();
        filter.put("field", fieldName);
        filter.put("operator", simpleOperator.getName());
        filter.put("value", fieldValue);
        return filter;
    }
}
