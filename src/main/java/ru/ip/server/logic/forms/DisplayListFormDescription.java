package ru.ip.server.logic.forms;

import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The list form of a display: built from a stored definition, or for a new display from the active
 * visible fields of its entity type, in field name order.
 */
public class DisplayListFormDescription extends ListFormDescription {

    public DisplayListFormDescription(String jsonString) {
        super(jsonString);
    }

    public DisplayListFormDescription(EntityDTO display) {
        title = CommonUtils.emptySub(display.getAsString("displayNameTemplate"), display.getAsString("displayName"));
        List<EntityDTO> fieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=:_entity_type_id").bind("_entity_type_id", display.getAsInteger("entityTypeId"))
                .getRecordList();
        for (EntityDTO eField : FormUtils.sortFieldListByFieldName(fieldList)) {
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                columnList.add(eField.getAsString("fieldName"));
            }
        }
    }
}
