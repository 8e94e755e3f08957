/*
 * Loads, once at construction, the active button settings for one entity type and display mode
 * from the ENTITYBUTTON table into three maps keyed by buttonId. The three maps hold the
 * condition, display mode and close-after-process flag. initMaps runs three separate queries that
 * share the same filter and the same sortOrder ordering. The getters then hand out those map
 * instances as they are, and nothing in the class reloads them.
 */
package ru.ip.server.access;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.utils.QueryUtils;

public class EntityButtons {

    /**
     * The named parameters _et_id and _d_type are filled by the bindings built in initMaps. Rows
     * with a null buttonId are excluded, so every row that comes back has a key for the maps.
     */
    public static final String ENTITY_BUTTONS_QUERY = "isActive=1 and entityTypeId=:_et_id and displayMode=:_d_type and buttonId is not null";


    Integer entityTypeId;
    DisplayType displayType;

    Map<Integer, String> buttonConditions;
    Map<Integer, String> buttonTypes;
    // variable for determining whether the form should be closed after selecting the value of the button
    Map<Integer, Boolean> buttonCloseAfterProcessFlags;

    public EntityButtons(Integer entityTypeId, DisplayType displayType) {
        this.entityTypeId = entityTypeId;
        this.displayType = displayType;
        // The queries read entityTypeId and displayType, so both fields must be assigned before
        // this call. Building an instance therefore always queries the database.
        initMaps();
    }

    private void initMaps() {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_et_id", entityTypeId);
        // The displayMode column is compared with the display type's name, not with the enum
        // object itself.
        bindings.put("_d_type", displayType.getName());
        // A single where part, with its bindings, is reused by all three queries below.
        QueryWherePart queryWherePart = new QueryWherePart(ENTITY_BUTTONS_QUERY, bindings);
        buttonConditions = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON).where(queryWherePart)
                .orderBy("sortOrder")
                .getMapIntStr("buttonId", "ifCondition");

        buttonTypes = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON).where(queryWherePart)
                .orderBy("sortOrder")
                .getMapIntStr("buttonId", "displayMode");

        buttonCloseAfterProcessFlags = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON).where(queryWherePart)
                .orderBy("sortOrder")
                .getMapIntBool("buttonId", "closeAfterProcess");
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public Map<Integer, String> getButtonConditions() {
        return buttonConditions;
    }

    public Map<Integer, String> getButtonTypes() {
        return buttonTypes;
    }

    public Map<Integer, Boolean> getButtonCloseAfterProcessFlags() {
        return buttonCloseAfterProcessFlags;
    }
}
