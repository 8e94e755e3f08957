/*
 * Declares generic persistence operations for one record type: insert, update and delete of single
 * records, lookup by id, and lookups, counts and bulk deletes driven by condition and ordering
 * strings or raw SQL text.
 */
package ru.ip.server.database.table.single;

import java.util.Collection;

public interface PhysicalTableDAO<T>
{
    public void doInsert(T record);

    public void doUpdate(T record);

    public void doDelete(T record);

    public T getRecordByID(Class<T> entityClass, Integer id);

    public T getRecordByQuery(String condition, String orderBy);

    public Collection<T> getRecordsByQuery(String condition, String orderBy);

    public Collection<T> getRecordsBySQLQuery(Class<T> c, String sql);

    public Integer getRecordsCountByQuery(String condition, String conditionParameters);

    public Integer getRecordsCountBySQLQuery(String query);

    public Integer deleteRecordsByQuery(String condition, String orderBy);
}
