/*
 * Builds the form description for a dashboard's views. The dashboard-type constructor checks the
 * record, finds the displays linked to it by active relation rows, reads their view names and adds
 * each one as a field in one fixed section. Every field added later also goes into that section.
 * refreshFields does nothing, so the layout never changes after construction.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Определение настроек формы dashboard
 */
@Produces("application/json")
public class DashboardDisplayFormDescription extends SectionFormDescription {

    private static Log log = Log.getLogger(DashboardDisplayFormDescription.class.getName());

    /**
     * The single section that receives every field of this form.
     */
    public static final String BASE_SECTION_NAME = "Представления";

    public DashboardDisplayFormDescription() {
    }

    public DashboardDisplayFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * Throws ServerException if the record is empty or is not of the dashboard type entity.
     */
    public DashboardDisplayFormDescription(EntityDTO dashboardType) {
        this.title = null;
        this.sectionList = new ArrayList<>();

        if (CommonUtils.isEmpty(dashboardType)) {
            throw new ServerException("DashboardType is NULL");
        }
        if (!CommonUtils.isSame(dashboardType.getEntityTypeId(), EntityNameConstants.DASHBOARDTYPE)) {
            throw new ServerException("object " + dashboardType + " is not an DashboardType");
        }
        this.title = dashboardType.getAsString("displayName");

        // Only relation rows with isActive=1 for this dashboard's key count.
        List<Integer> relatedDisplayIds = QueryUtils.select("displayId")
                .from("DashboardDisplayRelation")
                .where("dashboardId=" + dashboardType.getKeyValue()
                        + " and isActive=1")
                .getIntegerList();

        // Reads the view name of each related display, using an IN list over the ids found above.
        List<String> viewNames = QueryUtils
                .select("viewname")
                .from("Display")
                .where(SQLUtils.in("displaySettingsId", relatedDisplayIds, Integer.class)).getStringList();

        log.info("viewNames: " + viewNames + ", ");

        // Fields are added in the order the query returns the view names.
        for (String fieldName : viewNames) {
            addField(BASE_SECTION_NAME, fieldName, 1);
        }
    }

    /**
     * Any field entity added from outside is placed in the fixed section.
     */
    @Override
    public void addField(EntityDTO eField) {
        addField(BASE_SECTION_NAME, eField);
    }

    /**
     * Deliberately empty: the view list is not re-read after construction.
     */
    @Override
    public void refreshFields(Integer id) {
        return;
    }
}
