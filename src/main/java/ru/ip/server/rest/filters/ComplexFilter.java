/*
 * Groups nested QueryFilter objects under one AND/OR operator and turns them into a where clause,
 * either as plain SQL text or as text with binding values. Nested groups are wrapped in
 * parentheses so their own operator keeps its precedence. An empty group renders as the
 * always-true 1=1. A group can be built from a list, from JSON through Jackson, or left empty for
 * Jackson to fill. extractFieldValues merges the per-field value sets of all children.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;

/**
 * Фильтр с группой вложенных фильтров, объединенных логической операцией.
 */
public class ComplexFilter implements QueryFilter
{
	@JsonProperty("filters")
	public List<QueryFilter> filters;

	@JsonProperty("logic")
	public ComplexOperator logic;

	/**
	 * Leaves filters and logic null. Jackson's readValue in the JSON constructor creates instances
	 * through this constructor.
	 */
	public ComplexFilter()
	{
	};

	/**
	 * Конструктор фильтра. Пустые и игнорируемые фильтры отбрасываются.
	 *
	 * @param filters фильтры
	 * @param logic логическая операция между фильтрами
	 */
	public ComplexFilter(List<QueryFilter> filters, ComplexOperator logic)
	{
		// A null list becomes an empty list. Null children and children whose isIgnored is true
		// are dropped.
		this.filters = Optional.ofNullable(filters)
				.map(fList -> fList.stream()
						.filter(f -> f != null && !f.isIgnored())
						.collect(Collectors.toList()))
				.orElse(Collections.emptyList());
		this.logic = logic;
	}

	/**
	 * Конструктор фильтра из json-представления.
	 * 
	 * @param jsonString json-представление фильтра.
	 */
	public ComplexFilter(String jsonString) {
		// Empty JSON leaves an empty filter list and null logic, which renders as 1=1. Malformed
		// JSON is rethrown as ServerException carrying the JSON text.
		this.filters = Collections.emptyList();
		if (!CommonUtils.isEmpty(jsonString)) {
			try {
				final ObjectMapper mapper = new ObjectMapper();
				ComplexFilter parsedFilter = mapper.readValue(jsonString, ComplexFilter.class);
				this.filters = parsedFilter.filters;
				this.logic = parsedFilter.logic;
			} catch (Exception e) {
				throw new ServerException("Failed parse json: " + jsonString, e);
			}
		}
	}

	@Override
	public String toQueryPart()
	{
		List<String> queryParts = new ArrayList<>();

		// составные фильтры оборачиваем в скобки, остальные добавляем как есть
		filters.stream().filter(Objects::nonNull).forEach(
				filter -> {
					if (filter instanceof ComplexFilter) {
						// For AND over a child x=1 and an OR group of y=2 and y=3, the result is
						// x=1 and (y=2 or y=3). Without the parentheses the text would read x=1
						// and y=2 or y=3.
						queryParts.add("(" + filter.toQueryPart() + ")");
					} else {
						queryParts.add(filter.toQueryPart());
					}
				});

		// соединяем части
		if (!CommonUtils.isEmpty(queryParts))
			return StringUtils.join(queryParts, logic.getOperator());
		else
			return "1=1";
	}

	@Override
	public QueryWherePart toWherePart()
	{
		List<QueryWherePart> queryParts = new ArrayList<>();

		// составные фильтры оборачиваем в скобки, остальные добавляем как есть
		filters.stream().filter(Objects::nonNull).forEach(
				filter -> {
					if (filter instanceof ComplexFilter)
					{
						QueryWherePart complexFilterPart = filter.toWherePart();
						// The nested group's bindings are passed on unchanged; only its where text
						// is parenthesized.
						queryParts.add(new QueryWherePart("(" + complexFilterPart.getWhereQuery() + ")", complexFilterPart.getBindings()));
					}
					else
						queryParts.add(filter.toWherePart());
				});

		// соединяем части
		if (!CommonUtils.isEmpty(queryParts))
			return QueryWherePart.joinParts(queryParts, logic);
		else
			return new QueryWherePart("1=1", new HashMap<String, Object>());
	}

	@Override
	public String toJson() throws JsonProcessingException
	{
		ObjectMapper mapper = new ObjectMapper();		
		return mapper.writeValueAsString(this);
	}

	@Override
    public Map<String, Set<String>> extractFieldValues()
    {
        Map<String, Set<String>> map = new HashMap<>();
        if (CommonUtils.isEmpty(filters))
            return map;

        filters.stream().filter(Objects::nonNull).forEach(
                filter -> {
                    for (Map.Entry<String, Set<String>> mapEntry : filter.extractFieldValues().entrySet())
                    {
                        // The first child that reports a field supplies the stored set. Values
                        // from later children for that field are added into that same set.
                        if (!map.containsKey(mapEntry.getKey()))
                            map.put(mapEntry.getKey(), mapEntry.getValue());
                        else
                            map.get(mapEntry.getKey()).addAll(mapEntry.getValue());
                    }
                });

        return map;
    }

    @Override
	public String toString()
	{
		return "ComplexFilter [filters=" + filters + ", logic=" + logic + "]";
	}
	
}
