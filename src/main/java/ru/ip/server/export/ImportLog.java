package ru.ip.server.export;

import ru.ip.server.utils.QueryUtils;

/**
 * The import log table (importlog): for each imported record whose short name was changed on
 * import, the short name it had in the source (srcShortName) and the one it got here
 * (destShortName), per entity type and workspace.
 */
public class ImportLog {

    private static final String TABLE_NAME = "importlog";

    private ImportLog() {
    }

    /**
     * The short name a record exported as srcShortName got when it was imported before; null when
     * it was never renamed.
     */
    public static String getDestShortName(Integer entityTypeId, String srcShortName, Integer workspaceId) {
        return QueryUtils.select("destShortName").from(TABLE_NAME)
                .where("entityTypeId=:_entity_type_id and srcShortName=:_src_short_name and workspaceId=:_workspace_id")
                .bind("_entity_type_id", entityTypeId)
                .bind("_src_short_name", srcShortName)
                .bind("_workspace_id", workspaceId)
                .getStringList().stream().findFirst().orElse(null);
    }
}
