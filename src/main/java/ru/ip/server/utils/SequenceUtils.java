/*
 * Gets the next value of a database sequence with nextval. The sequence can be given by its full
 * name, by a simple name placed in the current workspace schema, or through a table's cached
 * entity description.
 */
package ru.ip.server.utils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;

public class SequenceUtils {

    private SequenceUtils() {
    }

    public static Long getNextValBySeqFullName(String sequenceFullName) {
        // Every call advances the sequence, so a fetched value is consumed even if the caller
        // never uses it.
        return CastUtils.getLongValue(QueryUtils.selectSql("select nextval('" + sequenceFullName + "')").getSingleObject());
    }

    public static Long getNextValBySeqSimpleName(String seqSimpleName) {
        String schemaName = ContextUtils.getWorkspaceSchemaName();
        return getNextValBySeqFullName(schemaName + "." + seqSimpleName);
    }

    public static Long getNextValByTableName(String tableName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getNextValBySeqFullName(entityDescription.getSequenceName());
    }
}
