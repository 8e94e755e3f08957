package ru.ip.server.rest.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.rest.client.RestClientUtils;

/**
 *  Служит для построения фильтра. Используется инфраструктура Json
 */
public class JsonFilterBuilder
{
    private JsonFilterBuilder()
    {
    }

    /**
     * Построение фильтра из Json содержимого. Существуют два типа конфигурации
     * <ul>
     * <li> Простой фильтр. Например { "field": "fId", "operator": "gt", "value": 10 }</li>
     * <li> Сложный фильтр с полями filters и logic. Например {"logic" : "or", "filters" : [ { "field": "fId", "operator": "gt",
     * "value": 10 }, { "field": "fTitle", "operator" : "contains", "value" : "TITLE"} ] }</li>
     * </ul>
     *
     * @param eDescription описание таблицы в базе данных
     * @param json информация фильтра, ожидается либо простой фильтр либо сложный фильтр
     * @return фильтр или null, если конфигурация пустая
     */
    public static QueryFilter getFilter(EntityDescription eDescription, String json)
    {
        Map<String, Object> map = RestClientUtils.encodedJsonToMap(json);
        return map2Filter(eDescription, map);
    }

    public static QueryFilter getFilter(EntityDescription eDescription, Map<String, Object> map)
    {
        return map2Filter(eDescription, map);
    }

    @SuppressWarnings("unchecked")
    private static QueryFilter map2Filter(EntityDescription eDescription, Map<String, Object> map)
    {
        if (map == null || map.isEmpty())
            return null;

        if (map.containsKey("operator") && map.containsKey("value") && map.containsKey("field"))
        {
            String fieldName = map.get("field").toString();
            SimpleOperator operator = SimpleOperator.fromString(map.get("operator").toString());
            Object value = map.get("value");
            EntityField entityField = eDescription.getEntityFieldOrThrowException(fieldName);
            SimpleFilter simpleFilter = new SimpleFilter(entityField, operator, value);

            if (simpleFilter.isIgnored())
                return null;

            return simpleFilter;
        }
        else if (map.containsKey("filters") && map.containsKey("logic"))
        {
            List<Map<String, Object>> filtersMap = (List<Map<String, Object>>) map.get("filters");
            ComplexOperator logic = ComplexOperator.fromString(map.get("logic").toString());
            if (logic == null)
                throw new IllegalArgumentException("Illegal filter logic " + map.get("logic") + " in element " + map + ".");

            List<QueryFilter> filters = new ArrayList<>();
            for (Map<String, Object> filter: filtersMap)
                filters.add(map2Filter(eDescription, filter));

            return new ComplexFilter(filters, logic);
        }
        else
        {
            throw new IllegalArgumentException(
                    "Illegal filter element " + map + ". Use combination of (field, operator, value) or (logic, filters) fields.");
        }
    }
}
