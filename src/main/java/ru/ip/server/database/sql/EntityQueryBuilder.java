/*
 * Base for builders that prepare a QueryBuilder and supply their own logger.
 */
package ru.ip.server.database.sql;

import ru.ip.server.logging.Log;

public abstract class EntityQueryBuilder implements QueryBuilderInterface {

    abstract void prepareQuery(QueryBuilder query);

    abstract Log getLogger();
}
