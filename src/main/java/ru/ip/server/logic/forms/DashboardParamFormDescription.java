/*
 * Builds the form description for a dashboard's parameters from its DASHBOARDFIELD rows. Active
 * rows become fields in one fixed section. refreshFields brings an existing description back in
 * line with the current rows: it drops broken fields, removes inactive ones and appends active
 * fields that are missing, so fields already placed keep their position.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Определение настроек формы dashboard
 */
@Produces("application/json")
public class DashboardParamFormDescription extends SectionFormDescription {

    private static Log log = Log.getLogger(DashboardParamFormDescription.class.getName());

    /**
     * The single section that receives every parameter field.
     */
    public static final String BASE_SECTION_NAME = "Параметры";

    public DashboardParamFormDescription() {

    }

    public DashboardParamFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * A null record throws ServerException. The record is recognised by a case-insensitive match
     * on its table name.
     */
    public DashboardParamFormDescription(EntityDTO dashboardType) {
        this.title = null;
        this.sectionList = new ArrayList<>();

        if (dashboardType == null) {
            throw new ServerException("dashboardType is NULL");
        }
        if (! "DASHBOARDTYPE".equalsIgnoreCase(dashboardType.getTableName())) {
            throw new ServerException("object " + dashboardType.getTag() + " is not an DashboardType");
        }
        this.title = dashboardType.getAsString("displayName");

        List<EntityDTO> dashboardFieldList = QueryUtils.select()
                .from("DASHBOARDFIELD")
                .where("DASHBOARDTYPEID=" + dashboardType.getAsString("DASHBOARDTYPEID"))
                .getRecordList();
        for (EntityDTO dashboardField : dashboardFieldList) {
            // A null isActive counts as false, so only rows explicitly marked active become
            // fields.
            Boolean isActive = CommonUtils.nullSub(dashboardField.getAsBoolean("isActive"), false);
            if (isActive) {
                addField(BASE_SECTION_NAME, dashboardField.getAsString("fieldName"), 1);
            }
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        addField(BASE_SECTION_NAME, eField);
    }

    /**
     * Re-reads the rows for the given dashboard type id. removeBrokenFields sees the full list
     * first; then inactive rows are removed and active rows are appended only when absent, so
     * repeated refreshes add no duplicates.
     */
    @Override
    public void refreshFields(Integer id) {
        List<EntityDTO> fieldDTOList = QueryUtils.select().from("DASHBOARDFIELD")
                .where("DASHBOARDTYPEID=" + id).getRecordList();

        removeBrokenFields(fieldDTOList);

        for (EntityDTO fieldDTO : fieldDTOList) {
            String fieldName = fieldDTO.getAsString("fieldName");
            Boolean isActive = CommonUtils.nullSub(fieldDTO.getAsBoolean("isActive"), false);
            if (!isActive) {
                removeField(fieldDTO);
            } else {
                if (!hasField(fieldName)) {
                    addField(BASE_SECTION_NAME, fieldName, 1);
                }
            }
        }
    }
}
