package ru.ip.server.utils;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.forms.DisplaySearchFormDescription;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.logic.forms2.SearchForm;
import ru.ip.server.presentation.ViewType;

/**
 * Helpers of the forms in the second form format (baseFormDefinitionTmp, searchFormDefinitionTmp)
 * that the form designer edits.
 */
public class FormUtils2 {

    private FormUtils2() {
    }

    /**
     * Brings the stored details and list forms of every display of the entity type in line with
     * its fields; a display is saved only when its form changed.
     */
    public static void updateForms(Integer entityTypeId) {
        List<EntityDTO> displays = QueryUtils.select().from(EntityNameConstants.DISPLAY)
                .where("entityTypeId=:_entity_type_id").bind("_entity_type_id", entityTypeId).getRecordList();
        for (EntityDTO display : displays) {
            String formJson = display.getAsString("baseFormDefinitionTmp");
            if (CommonUtils.isEmpty(formJson)) {
                continue;
            }
            ViewType viewType = ViewType.fromString(display.getAsString("displayType"));
            String newJson;
            if (ViewType.isSingleRecordType(viewType)) {
                DetailsForm form = new DetailsForm(formJson);
                form.refreshFields(entityTypeId);
                QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                        .where("entityTypeId=:_entity_type_id").bind("_entity_type_id", entityTypeId)
                        .getRecordList().forEach(form::safeAddField);
                newJson = form.toJson();
            } else if (ViewType.isListType(viewType)) {
                ListForm form = new ListForm(formJson);
                form.refreshFields(entityTypeId);
                newJson = form.toJson();
            } else {
                continue;
            }
            if (!newJson.equals(formJson)) {
                display.set("baseFormDefinitionTmp", newJson);
                display.doUpdate();
            }
        }
    }

    public static void updateSearchFormDefinition(Integer displayId) {
        updateDisplaySearchForm(QueryUtils.getRecordById(EntityNameConstants.DISPLAY, displayId));
    }

    /**
     * Rebuilds the display's search forms from its search fields and saves it. A null display does
     * nothing.
     */
    public static void updateDisplaySearchForm(EntityDTO display) {
        if (display == null) {
            return;
        }
        refreshSearchFormsDefinition(display);
        display.doUpdate();
    }

    /**
     * Sets both search forms of the display from its search fields, keeping the layout of the
     * fields that stay. The record is not saved.
     */
    public static void refreshSearchFormsDefinition(EntityDTO display) {
        SearchForm searchForm = new SearchForm(display);
        searchForm.refreshFields(display.getId());
        display.set("searchFormDefinitionTmp", searchForm.toJson());
        display.set("searchFormDefinition", new DisplaySearchFormDescription(display).toJson());
    }
}
