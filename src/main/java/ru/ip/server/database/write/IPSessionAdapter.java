package ru.ip.server.database.write;

import java.util.Map;

import org.hibernate.query.NativeQuery;

/**
 * Write-session contract for one workspace. ProxyIPSession opens a RealIPSession on demand, and
 * RealIPSession wraps a Hibernate session with an open transaction.
 */
public interface IPSessionAdapter {

    void commit();

    void rollback();

    void close();

    void save(String mapping, Map<String, Object> map);

    void update(String mapping, Map<String, Object> map);

    void saveOrUpdate(String mapping, Map<String, Object> map);

    NativeQuery<?> createNativeQuery(String sqlCommand);
}
