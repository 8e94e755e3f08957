/*
 * Opens a Hibernate session from the workspace's session factory and begins a transaction at
 * construction. Every later save, update or native query therefore runs in that one transaction
 * until commit or rollback. close releases the session separately.
 */
package ru.ip.server.database.write;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;

import ru.ip.server.database.HibernateUtil;

public class RealIPSession implements IPSessionAdapter {

    private final Session session;

    private final Transaction transaction;

    public RealIPSession(Integer workspaceId) {
        // Construction opens the session and begins the transaction, which is why ProxyIPSession
        // delays creating this object.
        this.session = HibernateUtil.getSessionFactory(workspaceId).openSession();
        transaction = session.beginTransaction();
    }

    @Override
    public void commit(){
        // Commit does not close the session; SessionsHolder.closeSessions does that in
        // EntityWriterService's finally block.
        transaction.commit();
    }

    @Override
    public void rollback() {
        transaction.rollback();
    }

    @Override
    public void close() {
        HibernateUtil.closeSession(session);
    }

    @Override
    public void save(String mapping, Map<String, Object> map) {
        // mapping is passed as the Hibernate entity name and the map as the entity's state.
        session.save(mapping, map);
    }

    @Override
    public void update(String mapping, Map<String, Object> batch0Map) {
        session.update(mapping, batch0Map);
    }

    @Override
    public void saveOrUpdate(String mapping, Map<String, Object> batchMap) {
        session.saveOrUpdate(mapping, batchMap);
    }

    @Override
    public NativeQuery<?> createNativeQuery(String sqlCommand) {
        return session.createNativeQuery(sqlCommand);
    }
}
