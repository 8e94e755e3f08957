/*
 * Loads a dashboard type record into an in-memory description: settings are copied from the
 * record, then the active dashboard fields and active display relations of that type are queried
 * and indexed by name. Both constructors end in setContents, which does all the loading, so
 * construction either fills every part or throws. Callers read everything through getters. The two
 * maps are returned as they are, so changes made through them alter this description.
 */
package ru.ip.server.report;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DashboardDisplayRelation;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DashboardDescription {
    private Integer dashboardTypeId;
    private String dashboardName;
    private String shortName;
    private String displayName;
    /**
     * Keyed by the field name as DashboardField stores it, already passed through toSystemCase.
     * getDashboardField applies the same conversion to its argument, so lookups and keys go
     * through one conversion.
     */
    private final Map<String, DashboardField> fieldMap = new HashMap<>();
    /**
     * Keyed by the view name of each active display relation row whose dashboardId is this
     * dashboard type.
     */
    private final Map<String, DashboardDisplayRelation> displayRelationMap = new HashMap<>();
    private String baseFormDefinition;
    private String baseFormDefinitionTmp;
    private String searchFormDefinition;
    private String linkToObject;
    private Integer workspaceId;
    private String displayNameTemplate;

    /**
     * Fetches the dashboard type record by id; if the lookup yields null, setContents throws
     * IllegalArgumentException.
     */
    public DashboardDescription(Integer dashboardTypeId) {
        setContents(QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardTypeId));
    }

    public DashboardDescription(EntityDTO dtDTO) {
        setContents(dtDTO);
    }

    private void setContents(EntityDTO dashboardTypeDTO) {
        if (dashboardTypeDTO == null)
            throw new IllegalArgumentException("DashboardDescriptionDTO can't be null");

        // The id comes from the record's key and must be set here, before the two queries below
        // bind it as dbtid.
        dashboardTypeId = dashboardTypeDTO.getKeyValue();
        dashboardName = dashboardTypeDTO.getAsString("dashboardName");
        shortName = dashboardTypeDTO.getAsString(FieldNameConstants.SHORT_NAME);
        displayName = dashboardTypeDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        baseFormDefinition = dashboardTypeDTO.getAsString("baseFormDefinition");
        baseFormDefinitionTmp = dashboardTypeDTO.getAsString("baseFormDefinitionTmp");
        searchFormDefinition = dashboardTypeDTO.getAsString("searchFormDefinition");
        linkToObject = dashboardTypeDTO.getAsString("linkToObject");
        workspaceId = dashboardTypeDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        // displayName is passed to emptySub as the substitute for the template value, so it must
        // be read first.
        displayNameTemplate = CommonUtils.emptySub(dashboardTypeDTO.getAsString("displayNameTemplate"), displayName);

        // Only rows with isActive=1 are loaded; inactive fields never appear in fieldMap or
        // getFields.
        List<EntityDTO> dFields = QueryUtils.select().from("DASHBOARDFIELD")
                .where("isActive=1 and dashboardTypeId=:dbtid")
                .bind("dbtid", dashboardTypeId).getRecordList();

        for (EntityDTO dFieldDTO : dFields) {
            DashboardField dField = new DashboardField(dFieldDTO);

            // Two rows whose names give the same system-case name leave one entry, the later row
            // replacing the earlier.
            fieldMap.put(dField.getFieldName(), dField);
        }

        List<EntityDTO> displayRelationList = QueryUtils.select().from("DashboardDisplayRelation")
                .where("dashboardId=:dbtid and isActive=1")
                .bind("dbtid", dashboardTypeId).getRecordList();

        for (EntityDTO displayRelation : displayRelationList) {
            DashboardDisplayRelation ddr = new DashboardDisplayRelation(displayRelation);

            // A later relation with the same view name replaces an earlier one.
            displayRelationMap.put(ddr.getViewName(), ddr);
        }
    }

    public Integer getDashboardTypeId() {
        return dashboardTypeId;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLinkToObject() {
        return linkToObject;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Returns the key set view of fieldMap, not a copy, so it reflects the map's current contents.
     */
    public Collection<String> getFields() {
        return fieldMap.keySet();
    }

    public Map<String, DashboardField> getFieldMap() {
        return fieldMap;
    }

    public DashboardField getDashboardField(String fieldName) {
        return fieldMap.get(CommonUtils.toSystemCase(fieldName));
    }

    public Map<String, DashboardDisplayRelation> getDisplayRelationMap() {
        return displayRelationMap;
    }

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getBaseFormDefinitionTmp() {
        return baseFormDefinitionTmp;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getDisplayNameTemplate() {
        return displayNameTemplate;
    }
}
