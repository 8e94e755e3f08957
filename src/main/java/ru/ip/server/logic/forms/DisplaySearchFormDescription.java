package ru.ip.server.logic.forms;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The search form of a display in the first form format: one section holding the display's
 * DisplaySearchField rows, keyed by displaySettingsId.
 */
public class DisplaySearchFormDescription extends SectionFormDescription {

    public DisplaySearchFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * Starts from the display's stored searchFormDefinition and brings it in line with its search
     * fields.
     */
    public DisplaySearchFormDescription(EntityDTO display) {
        initByJsonString(display.getAsString("searchFormDefinition"));
        if (display.getId() != null) {
            refreshFields(display.getId());
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        addField(LocalizationUtils.getSearchFormSectionName(), eField);
    }

    /**
     * Fields whose row is gone, inactive or invisible are removed; active visible ones missing from
     * the form are appended.
     */
    @Override
    public void refreshFields(Integer displayId) {
        List<EntityDTO> fieldList = QueryUtils.select().from("DisplaySearchField")
                .where("displaySettingsId=:_display_id").bind("_display_id", displayId).getRecordList();
        removeBrokenFields(fieldList);
        for (EntityDTO eField : fieldList) {
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                addField(eField);
            } else {
                removeField(eField);
            }
        }
    }
}
