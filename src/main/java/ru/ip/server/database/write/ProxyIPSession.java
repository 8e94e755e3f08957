/*
 * Defers opening a real session until the first write or query. commit, rollback and close do
 * nothing while no session exists, so a proxy that is never written to opens no session.
 */
package ru.ip.server.database.write;

import java.util.Map;
import java.util.Optional;

import org.hibernate.query.NativeQuery;

public class ProxyIPSession implements IPSessionAdapter {

    private RealIPSession session;

    private final Integer workspaceId;

    public ProxyIPSession(Integer workspaceId) {
        this.workspaceId = workspaceId;
    }

    // opens the real session lazily on first write
    private IPSessionAdapter getSession() {
        // Assigns the field and returns it in one expression. The first call creates the
        // RealIPSession, which opens a session and begins a transaction, and later calls reuse it.
        return (session = Optional.ofNullable(session)
                .orElseGet(() -> new RealIPSession(workspaceId)));
    }

    @Override
    public void commit(){
        // The lambda ignores its argument and calls the field, which is the same non-null session
        // at that point.
        Optional.ofNullable(session)
                .ifPresent(s->session.commit());
    }

    @Override
    public void rollback() {
        Optional.ofNullable(session)
                .ifPresent(s->session.rollback());
    }

    @Override
    public void close() {
        Optional.ofNullable(session)
                .ifPresent(s->session.close());
    }

    @Override
    public void save(String mapping, Map<String, Object> map) {
        getSession().save(mapping, map);
    }

    @Override
    public void update(String mapping, Map<String, Object> batch0Map) {
        getSession().update(mapping, batch0Map);
    }

    @Override
    public void saveOrUpdate(String mapping, Map<String, Object> batchMap) {
        getSession().saveOrUpdate(mapping, batchMap);
    }

    @Override
    public NativeQuery<?> createNativeQuery(String sqlCommand) {
        return getSession().createNativeQuery(sqlCommand);
    }
}
