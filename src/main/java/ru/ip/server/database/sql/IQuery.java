/*
 * Fluent query-building contract in which every method returns an IQuery, so calls chain as
 * select(...).from(...).where(...). The source can be named by table name, table number or entity
 * description. Conditions can be given as raw text, structured parts, text conditions or IN lists
 * over a collection of values.
 */
package ru.ip.server.database.sql;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;

public interface IQuery {
    IQuery select();
    IQuery select(List<String> fieldNames);
    IQuery select(String fieldName);

    IQuery from(String tableName);
    IQuery from(Integer tableNumber);
    IQuery from(EntityDescription entityDescription);

    IQuery where(String condition);
    IQuery where(QueryWherePart queryWherePart);

    // для текстовых полей
    IQuery whereText(String fieldName, String value);
    IQuery whereText(Map<String, String> rawCondition);

    // для int полей, пр. TypeId in (1,2,3)
    IQuery inInt(String fieldName, Collection<? extends Number> values);
    IQuery inStr(String fieldName, Collection<String> values);
    IQuery in(String fieldName, Collection<?> values);

    IQuery orderBy(String orderByQuery);
    IQuery andWhere(String condition);

    IQuery groupBy(String fieldName);
}
