package ru.ip.server.database.table.single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

import ru.ip.server.database.HibernateUtil;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Implementation of CRUD functions over a physical table using the system session
 *
 * @param <T> table entity class
 */
public class PhysicalTableDAOImpl<T> implements PhysicalTableDAO<T> {

    /**
     * Shared by every instance and subclass, so log lines from WorkspaceDAOImpl also carry this
     * class name.
     */
    static Log log = Log.getLogger(PhysicalTableDAOImpl.class.getName());

    /**
     * Method to construct table query. Use table name and where query and creates query like
     * from <tablename> where <whereQuery>
     *
     * @param tableName  table name
     * @param whereQuery where query
     * @return new where query
     */
    private String createQuery(
            final String tableName,
            final String whereQuery) {

        // validate where query and if exists - add where word
        String newWhereQuery = "from " + tableName;
        // Null, empty or "true" (any case) gives an unfiltered query, e.g. ("Workspace", "TRUE")
        // -> "from Workspace" and ("Workspace", "isActive = 1") -> "from Workspace where isActive
        // = 1". Both parts go into the HQL text as given.
        if (whereQuery != null
                && !whereQuery.isEmpty()
                && !whereQuery.equalsIgnoreCase("true")) {
            newWhereQuery += " where " + whereQuery;
        }
        return newWhereQuery;
    }

    @Override
    public void doInsert(final T entity) {

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();
        // Each write runs in its own transaction. Clearing first detaches anything left in the
        // persistence context, so only this entity is flushed. On failure the call logs, rolls
        // back and rethrows as ServerException, and finally always closes the session.
        try {
            // refresh session state
            session.clear();

            // single transaction for all saves
            session.beginTransaction();

            session.save(entity);

            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("doCreate: Unable to insert record: " + entity.toString() ,e);
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }
    }

    @Override
    public void doUpdate(final T entity) {

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();
        try {
            // refresh session state
            session.clear();

            // single transaction for all saves
            session.beginTransaction();

            // Follows Hibernate rules: the entity is inserted when it has no identifier and
            // updated otherwise.
            session.saveOrUpdate(entity);

            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("doUpdate: Unable to update record: " + entity.toString(), e);
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }
    }

    @Override
    public void doDelete(final T entity) {

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();
        try {
            // refresh session state
            session.clear();

            // single transaction for all saves
            session.beginTransaction();

            session.delete(entity);

            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("doDelete: Unable to delete record: " + entity.toString(), e);
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }
    }

    @Override
    public T getRecordByID(
            final Class<T> clazz,
            final Integer recordId) {

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();
        try {
            // refresh session state
            session.clear();

            // Returns null when no row has this id.
            return session.get(clazz, recordId);

        } catch (Exception e) {
            log.error("getRecordByID: Unable to get " + clazz + ", Exception: " + e.toString());
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }
    }

    @Override
    public T getRecordByQuery(
            final String tableName,
            final String whereQuery) {

        // initial data
        T entity = null;

        // get all matched records - select more than one record but get only first
        final List<T> recordList = (List) this.getRecordsByQuery(tableName, whereQuery);
        // An empty result gives null. With several matches the first is taken, and since no
        // ordering is added the database decides which one that is.
        if (!recordList.isEmpty()) {
            entity = recordList.get(0);
        }

        return entity;
    }

    @Override
    public Collection<T> getRecordsByQuery(
            final String tableName,
            final String whereQuery) {

        // initial data
        List<T> recordList = new ArrayList<>();

        // construct new where query for specified table
        final Session session = HibernateUtil.getSystemSession();
        // Built before the try so the catch block can log the exact query text.
        final String newWhereQuery = createQuery(tableName, whereQuery);

        try {
            // refresh session state
            session.clear();

            session.beginTransaction();

            // create and execute search query
            final Query queryResult = session.createQuery(newWhereQuery);
            // No match gives an empty list, not null.
            recordList = queryResult.list();

            // commit all transaction
            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("getRecordsByQuery: Unable to get records '" + tableName + "' whereQuery: " + newWhereQuery, e);
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }

        return recordList;
    }

    @Override
    public Collection<T> getRecordsBySQLQuery(final Class<T> clazz, final String sqlQuery) {

        // initial data
        List<T> recordList = new ArrayList<>();

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();

        // Native SQL whose result columns must fit the entity mapping of clazz. Unlike the other
        // reads this one neither clears the session nor begins a transaction.
        try {
            // retrieve data
            final NativeQuery query = session.createNativeQuery(sqlQuery).addEntity(clazz);
            recordList = query.list();
        } catch (final Exception e) {
            log.error("getRecordsBySQLQuery: " + sqlQuery, e);
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }

        return recordList;
    }

    @Override
    public Integer getRecordsCountByQuery(
            final String tableName,
            final String whereQuery) {

        // initial data
        Integer recordsCount = null;

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();

        try {
            // refresh session state
            session.clear();

            // Unlike getRecordsByQuery, whereQuery is always put after "where", so it must be a
            // non-empty condition. The HQL count is a Long narrowed by intValue, so counts above
            // 2,147,483,647 do not fit.
            session.beginTransaction();

            // create and execute count query
            recordsCount = ((Long) session.createQuery("select count(*) from " + tableName + " where " + whereQuery).uniqueResult()).intValue();

            // commit all transaction
            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("getRecordsCountByQuery: Unable to get records count '" + tableName + "' by query " + whereQuery + ": " + e.toString());
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }

        return recordsCount;
    }

    @Override
    public Integer getRecordsCountBySQLQuery(final String sqlQuery) {

        // initial data
        Integer recordsCount = null;

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();

        try {
            // refresh session state
            session.clear();

            session.beginTransaction();

            // create and execute count query
            final NativeQuery query = session.createNativeQuery(sqlQuery);
            // The query must return exactly one value, and the cast needs it to be a Number. Any
            // other type, or an empty result unboxed as null, fails here and is rethrown as
            // ServerException.
            recordsCount = ((Number)query.uniqueResult()).intValue();

            // commit all transaction
            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("getRecordsCountBySQLQuery: Unable to get records count '" + sqlQuery + ": " + e.toString());
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }

        return recordsCount;
    }

    @Override
    public Integer deleteRecordsByQuery(
            final String tableName,
            final String whereQuery) {

        // initial data
        Integer deletedRecordsCount = null;

        // get default session for perform operations
        final Session session = HibernateUtil.getSystemSession();

        try {
            // refresh session state
            session.clear();

            // single transaction for all delete
            session.beginTransaction();

            // create and execute delete query
            final Query query = session.createQuery("delete from " + tableName + " where " + whereQuery);
            // A bulk HQL delete runs straight in the database. It returns the number of rows
            // removed and does not cascade through entity mappings. whereQuery must be a non-empty
            // condition.
            deletedRecordsCount = query.executeUpdate();

            // commit all transaction
            session.getTransaction().commit();
        } catch (final Exception e) {
            log.error("deleteRecordsByQuery: Unable to delete records '" + tableName + "' by query " + whereQuery + ": " + e.toString());
            session.getTransaction().rollback();
            ExceptionUtils.printStackTrace(e);
            throw new ServerException(e);
        } finally {
            HibernateUtil.closeSession(session);
        }

        return deletedRecordsCount;
    }
}
