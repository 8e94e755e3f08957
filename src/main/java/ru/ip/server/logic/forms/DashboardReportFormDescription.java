/*
 * Builds the form description for a dashboard's reports from its DASHBOARDREPORT rows. Each active
 * report is added by name as a field in one fixed section. refreshFields later reconciles the form
 * with the current rows: it removes broken and inactive entries and appends active reports that
 * are not yet present, leaving existing ones where they are.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Определение настроек формы dashboard
 */
@Produces("application/json")
public class DashboardReportFormDescription extends SectionFormDescription {

    private static Log log = Log.getLogger(DashboardReportFormDescription.class.getName());

    /**
     * The single section that receives every report field.
     */
    public static final String BASE_SECTION_NAME = "Отчеты";

    public DashboardReportFormDescription() {

    }

    public DashboardReportFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * Unlike the parameter form, this constructor throws IllegalArgumentException and checks the
     * entity type id, not the table name.
     */
    public DashboardReportFormDescription(EntityDTO dashboardType) {
        this.title = null;
        this.sectionList = new ArrayList<>();

        if (dashboardType == null) {
            throw new IllegalArgumentException("dashboardType is NULL");
        }
        if (!CommonUtils.isSame(dashboardType.getEntityTypeId(), EntityNameConstants.DASHBOARDTYPE)) {
            throw new IllegalArgumentException("object " + dashboardType + " is not an DashboardType");
        }
        this.title = dashboardType.getAsString("displayName");

        List<EntityDTO> dashboardReportList = QueryUtils.select()
                .from(EntityNameConstants.DASHBOARDREPORT)
                .where("DASHBOARDTYPEID=" + dashboardType.getAsString("DASHBOARDTYPEID"))
                .getRecordList();
        for (EntityDTO dashboardReport : dashboardReportList) {
            // A null isActive counts as false, so inactive and unflagged reports are skipped.
            Boolean isActive = CommonUtils.nullSub(dashboardReport.getAsBoolean("isActive"), false);
            if (isActive) {
                addField(BASE_SECTION_NAME, dashboardReport.getAsString("DASHBOARDREPORTNAME"), 1);
            }
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        addField(BASE_SECTION_NAME, eField);
    }

    /**
     * Fields are matched by the DASHBOARDREPORTNAME value. removeBrokenFields runs on the full
     * list before the per-row pass, which removes inactive reports and appends an active one only
     * when hasField reports it absent.
     */
    @Override
    public void refreshFields(Integer id) {
        List<EntityDTO> dashboardReportList = QueryUtils.select()
                .from(EntityNameConstants.DASHBOARDREPORT)
                .where("DASHBOARDTYPEID=" + id)
                .getRecordList();

        removeBrokenFields(dashboardReportList);

        for (EntityDTO dashboardReport : dashboardReportList) {
            String reportName = dashboardReport.getAsString("DASHBOARDREPORTNAME");
            Boolean isActive = CommonUtils.nullSub(dashboardReport.getAsBoolean("isActive"), false);
            if (!isActive) {
                removeField(dashboardReport);
            } else {
                if (!hasField(reportName)) {
                    addField(BASE_SECTION_NAME, reportName, 1);
                }
            }
        }
    }
}
