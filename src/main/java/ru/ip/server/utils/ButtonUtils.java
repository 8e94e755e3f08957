/*
 * Helpers for entity button configuration: copying one entity type's button relation rows to
 * another, and picking which cached button sets apply to a view type.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.presentation.ViewType;

public class ButtonUtils {

    private ButtonUtils() {
    }

    private static final Log log = Log.getLogger(ButtonUtils.class.getName());


    /**
     * The copy is all-or-nothing for the target: if the target type already has any button row,
     * nothing is copied, so running it twice adds no duplicates. Each source row is cloned,
     * retargeted and inserted separately.
     */
    public static void copyEntityButtonList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        log.info(" ----------------------- copyButtonList " + fromEntityTypeId + " -> " + toEntityTypeId + " -------------------");
        if (QueryUtils.isExist(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + toEntityTypeId)) {
            log.trace("EntityType " + toEntityTypeId + " already has related buttons. Skipping copy from " + fromEntityTypeId);
            return;
        }

        List<EntityDTO> eButtonRelationList = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON)
                .where("entityTypeId=" + fromEntityTypeId).getRecordList();
        for (EntityDTO eButton : eButtonRelationList) {
            EntityDTO newButton = eButton.clone();
            newButton.set("entityTypeId", toEntityTypeId);
            newButton.doInsert();
        }
    }

    /**
     * Single-record views get one set: CREATE when isOpenForm is true, EDIT otherwise. List views
     * get two sets, search list first, then list. Any other view type gets the EMPTY set.
     * isOpenForm is read only on the single-record path.
     */
    public static List<EntityButtons> getEntityButtons(Integer entityTypeId, ViewType viewType, Boolean isOpenForm) {
        DisplayType displayType = DisplayType.EMPTY;
        if (ViewType.isSingleRecordType(viewType)) {
            return Collections.singletonList(CacheManager.getInstance().getEntityButton(entityTypeId,
                    isOpenForm ? DisplayType.CREATE : DisplayType.EDIT));
        } else if (ViewType.isListType(viewType)) {
            EntityButtons searchList = CacheManager.getInstance().getEntityButton(entityTypeId, DisplayType.SEARCH_LIST);
            EntityButtons list = CacheManager.getInstance().getEntityButton(entityTypeId, DisplayType.LIST);
            return Arrays.asList(searchList, list);
        } else {
            return Collections.singletonList(CacheManager.getInstance().getEntityButton(entityTypeId, displayType));
        }
    }

}
