/*
 * Represents one field mapping inside a dashboard-display relation: a dashboard field paired with
 * a search field, an optional default value, and a dependent-field calculation with its type.
 * setContents reads every value from an entity record, and the two map methods expose a subset of
 * these values for output.
 */
package ru.ip.server.presentation;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class DashboardDisplayRelationEntry {
    private static final Log log = Log.getLogger(DashboardDisplayRelationEntry.class.getName());

    private Integer relationEntryId;
    private Integer relationId;
    private Integer dashboardId;
    private Integer displayId;
    private String dashboardFieldName;
    private String searchFieldName;
    private String shortName;
    private String defaultValue;
    private String dependFieldCalculation;
    private DSRFieldCalculationtType dependFieldCalculationType;

    public DashboardDisplayRelationEntry(EntityDTO record) {
        setContents(record);
    }

    /**
     * Both field names are normalized with CommonUtils.toSystemCase, matching the keys of the
     * relation's fieldMapping map. The calculation type text goes through
     * DSRFieldCalculationtType.fromString. A null column therefore gives a null type, while
     * unrecognized text throws IllegalArgumentException, which also propagates out of the
     * constructor. The method is public, so calling it again reloads the entry from another
     * record.
     */
    public void setContents(EntityDTO record) {
        this.relationEntryId = record.getKeyValue();
        this.displayId = record.getAsInteger("displayId");
        this.dashboardId = record.getAsInteger("dashboardId");
        this.dashboardFieldName = CommonUtils.toSystemCase(record.getAsString("dashboardFieldName"));
        this.searchFieldName = CommonUtils.toSystemCase(record.getAsString("searchFieldName"));

        this.shortName = record.getAsString("shortName");
        this.defaultValue = record.getAsString("defaultValue");
        this.dependFieldCalculation = record.getAsString("dependfieldcalculation");
        this.dependFieldCalculationType = DSRFieldCalculationtType.fromString(record.getAsString("dependfieldcalculationtype"));
    }

    public Integer getRelationEntryId() {
        return relationEntryId;
    }

    public Integer getRelationId(){
        return relationId;
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getDashboardFieldName() {
        return dashboardFieldName;
    }

    public String getSearchFieldName() {
        return searchFieldName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDependFieldCalculation() {
        return dependFieldCalculation;
    }

    public DSRFieldCalculationtType getDependFieldCalculationType() {
        return dependFieldCalculationType;
    }

    /**
     * A missing calculation type is mapped as null. Only the key
     * spelling differs from toMapV2.
     */
    public Map<String, Object> toMap() {
        Map<String, Object>  map = new HashMap<>();
        map.put("dashboard_field", this.dashboardFieldName);
        map.put("searchField", this.searchFieldName);
        map.put("calculation_type", this.dependFieldCalculationType == null ? null : this.dependFieldCalculationType.getName());
        map.put("defaultValue", getDefaultValue());
        return map;
    }
    /**
     * Holds the same four values as toMap. Only the field and calculation-type keys change
     * spelling; searchField and defaultValue keep identical keys in both methods.
     */
    public Map<String, Object> toMapV2() {
        Map<String, Object>  map = new HashMap<>();
        map.put("dashboardField", this.dashboardFieldName);
        map.put("searchField", this.searchFieldName);
        map.put("calculationType", this.dependFieldCalculationType == null ? null : this.dependFieldCalculationType.getName());
        map.put("defaultValue", getDefaultValue());
        return map;
    }

}
