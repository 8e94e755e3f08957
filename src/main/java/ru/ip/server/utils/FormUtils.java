package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.forms.DashboardDisplayFormDescription;
import ru.ip.server.logic.forms.DisplayDetailsFormDescription;
import ru.ip.server.presentation.ViewType;

/**
 * Helpers of the forms in the first form format (baseFormDefinition).
 */
public class FormUtils {

    private FormUtils() {
    }

    /**
     * A sorted copy, by fieldName ignoring case; rows without a name go last.
     */
    public static List<EntityDTO> sortFieldListByFieldName(List<EntityDTO> fieldList) {
        List<EntityDTO> sorted = new ArrayList<>(fieldList);
        sorted.sort(Comparator.comparing((EntityDTO f) -> f.getAsString("fieldName"),
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        return sorted;
    }

    /**
     * Brings the details form of the entity type's default details display in line with its
     * fields. A display without a stored form is left to DisplaySystemLogic, which builds one on
     * save.
     */
    public static void updateDefaultDisplayForms(Integer entityTypeId) {
        Integer displayId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityTypeId, ViewType.DETAILS);
        EntityDTO display = displayId == null ? null : QueryUtils.getRecordById(EntityNameConstants.DISPLAY, displayId);
        if (display == null || display.isFieldEmpty("baseFormDefinition")) {
            return;
        }
        DisplayDetailsFormDescription form = new DisplayDetailsFormDescription(display);
        form.refreshFields(entityTypeId);
        String json = form.toJson();
        if (!json.equals(display.getAsString("baseFormDefinition"))) {
            display.set("baseFormDefinition", json);
            display.doUpdate();
        }
    }

    /**
     * Rebuilds the display form of the dashboard type from its active display relations.
     */
    public static void updateDashboardDisplayForm(Integer dashboardId) {
        EntityDTO dashboardType = QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, dashboardId);
        if (dashboardType == null) {
            return;
        }
        dashboardType.set("baseFormDefinition", new DashboardDisplayFormDescription(dashboardType).toJson());
        dashboardType.doUpdate();
    }
}
