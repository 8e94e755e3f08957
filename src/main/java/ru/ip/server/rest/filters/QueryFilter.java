package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;
import java.util.Set;

import ru.ip.server.database.sql.QueryWherePart;

/**
 * Фильтр для получения записей таблицы в виде SQL where запроса.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
@JsonIgnoreProperties(ignoreUnknown = true)
public interface QueryFilter
{
	/**
	 * Генерация части SQL where запроса
	 * 
	 * @return строку SQL запроса для указанных условий фильтра.
	 */
	public String toQueryPart();

	/**
	 * Генерация части SQL where запроса с привязками для подстановки переменных
	 *
	 * @return объект с частью запроса и значениями для подстановки
	 */
	public QueryWherePart toWherePart();

	/**
	 * Сериализация фильтра в формате Json
	 */
	public String toJson() throws JsonProcessingException;

	/**
	 * Извлечение набора указанных в фильтре значений
	 *
	 * @return набор значений из фильтра, сгруппированных по наименованиям полей
	 */
	Map<String, Set<String>> extractFieldValues();
	
	/**
	 * Признак того, что фильтр не должен участвовать в запросе
	 */
	@JsonIgnore
	default boolean isIgnored() {
		return false;
	}
}
