/*
 * Keeps and queries a copy log that links entities to their copies in another workspace.
 * addCopyLog inserts one COPYLOG row per copied record; the lookup methods filter that table by
 * destination workspace and source entity type and return a single destination id, a list or a
 * source-to-destination map, while getSourceEntityId searches in the other direction by
 * destination type and id. getEntityFieldIdMapping instead matches field definitions across
 * workspaces directly from system tables.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class CopyLogUtils {

    private static final Log log = Log.getLogger(CopyLogUtils.class.getName());
    private CopyLogUtils() {}

    /**
     * The destination type column is filled from srcEntityTypeId, so getSourceEntityId finds the
     * row by the source's type id. The row is written with DatabaseUtils.directInsert.
     */
    public static void addCopyLog(Integer srcEntityTypeId, Integer srcEntityId, Integer dstEntityId, Integer dstWorkspaceId) {
        EntityDTO copyLog = new EntityDTO(EntityNameConstants.COPYLOG);
        copyLog.set("sourceEntityTypeId", srcEntityTypeId);
        copyLog.set("sourceEntityId", srcEntityId);
        copyLog.set("destEntityTypeId", srcEntityTypeId);
        copyLog.set("destEntityId", dstEntityId);
        copyLog.set("destWorkspaceId", dstWorkspaceId);
        DatabaseUtils.directInsert(copyLog);
    }

    public static Integer getDestinationEntityId(Integer entityTypeId, Integer srcEntityId, Integer dstWorkspaceId) {
        // A null source id is logged and returns before any query is run.
        if(srcEntityId == null){
            log.warn("getDestinationEntityId srcEntityId is NULL for srcEntityTypeId="+entityTypeId
                    +" (dstWorkspaceId="+dstWorkspaceId+") return null as destinationId");
            return null;
        }
        EntityDTO copyLogRecord = QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId=:_src_e_id")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_id", srcEntityId)
                .getRecord();
        // No matching row yields null, which lets callers tell an uncopied record from a copied
        // one.
        if (!CommonUtils.isEmpty(copyLogRecord)) {
            return copyLogRecord.getAsInteger("destEntityId");
        }
        return null;
    }

    /**
     * Resolves the table's entity type id through CacheManager, then delegates to the id-based
     * lookup.
     */
    public static Integer getDestinationEntityId(String tableName, Integer srcEntityId, Integer dstWorkspaceId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getDestinationEntityId(eDescription.getEntityTypeId(), srcEntityId, dstWorkspaceId);
    }

    /**
     * Returns only destination ids, with no link back to their sources; use
     * getDestinationEntityIdMapping when the pairing matters. A source id with no copy adds
     * nothing to the list.
     */
    public static List<Integer> getDestinationEntityIds(Integer entityTypeId, List<Integer> srcEntityIds,
                                                                       Integer dstWorkspaceId) {
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId in (:_src_e_ids)")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_ids", srcEntityIds)
                .getIntegerList("destEntityId");
    }

    /**
     * Maps sourceEntityId to destEntityId for the given sources; for example, sources [5, 7] where
     * only 5 was copied, as 12, give {5=12}.
     */
    public static Map<Integer, Integer> getDestinationEntityIdMapping(Integer entityTypeId, List<Integer> srcEntityIds,
                                                                             Integer dstWorkspaceId) {
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId in (:_src_e_ids)")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_ids", srcEntityIds)
                .getMapIntInt("sourceEntityId", "destEntityId");
    }

    /**
     * Same map, but for every copied record of the type in the destination workspace.
     */
    public static Map<Integer, Integer> getDestinationEntityIdMapping(Integer entityTypeId,
                                                                             Integer dstWorkspaceId) {
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .getMapIntInt("sourceEntityId", "destEntityId");
    }

    /**
     * Pairs each source field with the field of the same field_name whose entity type has the same
     * table_name in the destination workspace. The WHERE clause filters on destination columns, so
     * source fields without such a counterpart are left out of the map.
     */
    public static Map<Integer, Integer> getEntityFieldIdMapping(List<Integer> srcFieldIds, Integer dstWorkspaceId) {
        String mappingQuery = "select src_ef.entityfield_id src_field_id, dest_ef.entityfield_id dest_field_id \n" +
                "from system.ipentityfield src_ef join system.ipentitytype src_et on src_ef.entitytype_id = src_et.entitytype_id \n" +
                "left join system.ipentityfield dest_ef on dest_ef.field_name = src_ef.field_name \n" +
                "join system.ipentitytype dest_et on dest_ef.entitytype_id = dest_et.entitytype_id \n" +
                "where dest_et.table_name = src_et.table_name \n" +
                "and dest_ef.workspace_id=:_dest_ws_id and src_ef.entityfield_id in (:_ef_ids)";
        return QueryUtils.selectSql(mappingQuery)
                .bind("_dest_ws_id", dstWorkspaceId)
                .bind("_ef_ids", srcFieldIds)
                .getMapIntInt("src_field_id", "dest_field_id");
    }

    /**
     * Reverse lookup that filters only by destination type and id, not by workspace; returns null
     * when no row matches.
     */
    public static Integer getSourceEntityId(Integer dstEntityTypeId, Integer dstEntityId) {
        EntityDTO copyLogRecord = QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destEntityTypeId=:_dst_et_id AND destEntityId=:_dst_e_id")
                .bind("_dst_et_id", dstEntityTypeId)
                .bind("_dst_e_id", dstEntityId)
                .getRecord();
        if (!CommonUtils.isEmpty(copyLogRecord)) {
            return copyLogRecord.getAsInteger("sourceEntityId");
        }
        return null;
    }
}
