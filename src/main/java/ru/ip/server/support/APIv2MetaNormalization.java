/*
 * Batch maintenance of stored metadata records. Each method selects records with a raw SQL where
 * clause through QueryUtils, then updates them one at a time and catches exceptions per record, so
 * one failure does not stop the loop. One method fills the lookup view names of virtual field
 * formats. The other two re-save LIST or DETAILS displays whose baseformdefinitiontmp is null
 * without changing any field, so any effect comes from doUpdate itself.
 */
package ru.ip.server.support;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

public class APIv2MetaNormalization {
    private static final Log log = Log.getLogger(APIv2MetaNormalization.class);

    /**
     * Private constructor to prevent instance creation of utility class
     */
    private APIv2MetaNormalization() {
        super();
    }

    public static void setFieldFormatLookupViewNames() {
        // Only VIRTUAL field formats that have a lookupEntity but no lookupviewname are picked, so
        // a rerun touches only rows that are still unfilled.
        List<EntityDTO> ffList = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT)
                .where("fieldType='" + SystemDataType.VIRTUAL.getDataType() + "' and lookupEntity is not null and lookupviewname is null").getRecordList();
        ffList.forEach(ff -> {
            try {
                log.info("Found ff: " + ff.getId() + " - " + ff.getAsString("displayName"));
                // The entity type is resolved by the lookupEntity name inside the field format's
                // own workspace.
                Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(ff.getWorkspaceId(), ff.getAsString("lookupEntity"));
                EntityDTO listDisplay = DisplayUtils.getDisplaySettings(entityTypeId, ViewType.LIST, ViewUsageType.DEFAULT);
                // When there is no default LIST display, the record is left unchanged and will be
                // selected again on the next run.
                if (!CommonUtils.isEmpty(listDisplay)) {
                    ff.set("lookupviewname", listDisplay.getAsString("viewName"));
                    ff.doUpdate();
                } else {
                    log.warn("ListDisplay not found for entityTypeId=" + entityTypeId + " (tableName=" + ff.getAsString("lookupEntity") + ")");
                }

            } catch (Exception e) {
                // Failures go to standard error rather than to the class log.
                e.printStackTrace();
            }
        });

    }

    public static void setListFormDefinitions() {
        // ViewType.LIST is concatenated into the clause through its string form.
        List<EntityDTO> listDisplays = QueryUtils.select().from(EntityNameConstants.DISPLAY_ID)
                .where("displaytype = '" + ViewType.LIST + "' and baseformdefinitiontmp is null").getRecordList();

        listDisplays.forEach(display -> {
            log.info("Found " + display.getAsString("displayName"));
            try {
                log.info("set list from for " + display.getId() + " - " + display.getAsString("displayName"));
                // No field is set before the update, so the record is re-saved as loaded.
                display.doUpdate();
            } catch (Exception e) {
                log.error("Failed to generate list form for display " + display.getId(), e);
            }

        });
    }

    public static void setDetailsFormDefinitions() {
        // This is the same selection as the list method, but for DETAILS displays.
        List<EntityDTO> detailsDisplays = QueryUtils.select().from(EntityNameConstants.DISPLAY_ID)
                .where("displaytype='" + ViewType.DETAILS + "' and baseformdefinitiontmp is null").getRecordList();

        detailsDisplays.forEach(display -> {
            try {
                log.info("set DETAILS from for " + display.getId() + " - " + display.getAsString("displayName"));
                display.doUpdate();
            } catch (Exception e) {
                log.error("Failed to generate details form for display " + display.getId(), e);
            }

        });
    }
}
