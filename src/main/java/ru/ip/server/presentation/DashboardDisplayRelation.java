/*
 * Holds one link between a dashboard and a display, loaded from an entity record, together with
 * the active field-mapping entries of that link. Construction copies the display's view name from
 * the cache and queries the entry table, keying each entry by its dashboard field name. toMap and
 * toMapV2 render the same content with different key spellings. Both re-read the display
 * description from the cache on every call.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class DashboardDisplayRelation {
    private static final Log log = Log.getLogger(DashboardDisplayRelation.class.getName());

    private Integer dashboardDisplayRelationId;
    private Integer dashboardId;
    private Integer displayId;
    private String viewName;
    private String shortName;

    /**
     * Keyed by the system-case dashboard field name, so a second active entry with the same name
     * replaces the first.
     */
    private Map<String, DashboardDisplayRelationEntry> fieldMapping = new HashMap<>();

    public DashboardDisplayRelation(EntityDTO record) {
        setContents(record);
    }

    private void setContents(EntityDTO record) {
        this.dashboardDisplayRelationId = record.getKeyValue();
        this.dashboardId = record.getAsInteger("dashboardId");
        this.displayId = record.getAsInteger("displayId");
        this.shortName  = record.getAsString("shortName");

        // The cached description is dereferenced directly, so construction requires a cached
        // display description for this displayId.
        DisplayDescription dDescription =  CacheManager.getInstance().getDisplayDescription(this.displayId);
        this.viewName = dDescription.getViewName();

        // Loads only entries flagged active and tied to this relation's key. The key is bound as a
        // parameter, and the query runs once per constructed relation.
        List<EntityDTO> mapList = QueryUtils.select()
                   .from("DashboardDisplayRelationEntry")
                   .where("dashboardDisplayRelationid=:_rel_id and isActive=1")
                   .bind("_rel_id", this.dashboardDisplayRelationId)
                   .getRecordList();
        for (EntityDTO mapEntry : mapList) {
            DashboardDisplayRelationEntry ddre = new DashboardDisplayRelationEntry(mapEntry);
            fieldMapping.put(ddre.getDashboardFieldName(), ddre);
        }
    }

    public Integer getDashboardDisplayRelationId() {
        return dashboardDisplayRelationId;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }
    public Integer getDisplayId() {
        return displayId;
    }

    public String getViewName() {
        return viewName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The order of mappings in the list follows HashMap iteration over field names, so it is not a
     * stable or sorted order.
     */
    public Map<String, Object> toMap() {
        Map<String, Object>  map = new HashMap<>();
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(getDisplayId());

        map.put("dashboard_id", this.dashboardId);
        map.put("display_Id", this.displayId);
        map.put("view_display_name", dd.getDisplayName());
        map.put("view_display_name_template", dd.getDisplayNameTemplate());
        List<Map<String, Object>>  fieldMappingList = new ArrayList<>();
        for (DashboardDisplayRelationEntry dsre: fieldMapping.values()) {
            fieldMappingList.add(dsre.toMap());
        }
        map.put("fields_mapping", fieldMappingList);
        return map;
    }
    /**
     * Carries the same content as toMap, with camel-case keys, and each entry is rendered through
     * its own toMapV2.
     */
    public Map<String, Object> toMapV2() {
        Map<String, Object>  map = new HashMap<>();
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(getDisplayId());

        map.put("dashboardId", this.dashboardId);
        map.put("displayId", this.displayId);
        map.put("viewDisplayName", dd.getDisplayName());
        map.put("viewDisplayNameTemplate", dd.getDisplayNameTemplate());
        List<Map<String, Object>>  fieldMappingList = new ArrayList<>();
        for (DashboardDisplayRelationEntry dsre: fieldMapping.values()) {
            fieldMappingList.add(dsre.toMapV2());
        }
        map.put("fieldsMapping", fieldMappingList);
        return map;
    }

}
