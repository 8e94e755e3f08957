/*
 * Builds the details form for an entity type. The constructor reads every field of the type, sorts
 * them by field name and adds each active, visible field to the section named by its defaultGroup.
 * While doing so it picks a subtitle from a small set of well-known field names by priority.
 * refreshFields later reconciles the sections with the current field rows, but it never recomputes
 * the subtitle.
 */
package ru.ip.server.logic.forms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Определение настроек формы представлений объектов
 */
@Produces("application/json")
public class DetailsFormDescription extends SectionFormDescription {

    private static Log log = Log.getLogger(DetailsFormDescription.class.getName());

    /**
     * An always-true condition, so both queries filter only by the entity type id.
     */
    public static final String BASE_CONDITION_DETAILS = "1=1";

    public DetailsFormDescription() {
    }

    public DetailsFormDescription(String jsonString) {
        super(jsonString);
    }

    /**
     * Throws IllegalArgumentException for a null record or for one whose entity type is not the
     * entity type entity.
     */
    public DetailsFormDescription(EntityDTO entityType) {
        this.title = null;
        this.subtitle = null;
        this.sectionList = new ArrayList<>();

        if (entityType == null) {
            throw new IllegalArgumentException("entityType is NULL");
        }
        // Only entity type records are accepted.
        if (!EntityNameConstants.ENTITYTYPE.equals(entityType.getEntityTypeId())) {
            throw new IllegalArgumentException("object " + entityType + " is not and entityType");
        }

        // Maps candidate subtitle field names to priorities, where a lower number wins. Keys pass
        // through toSystemCase so they compare against field names normalised the same way.
        Map<String, Integer> subTitleMap = new HashMap<>();

        subTitleMap.put(CommonUtils.toSystemCase(FieldNameConstants.DISPLAY_NAME), 1);
        subTitleMap.put(CommonUtils.toSystemCase(FieldNameConstants.SHORT_NAME), 4);
        subTitleMap.put(CommonUtils.toSystemCase("title"), 3);
        subTitleMap.put(CommonUtils.toSystemCase("name"), 5);
        // The table-specific name field ranks second, after the display name field.
        subTitleMap.put(CommonUtils.toSystemCase(entityType.getAsString("tableName") + "name"), 2);

        this.title = entityType.getAsString("displayName");


        List<EntityDTO> entityFieldList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + entityType.getAsString("entityTypeId") +
                        " and " + BASE_CONDITION_DETAILS)
                .getRecordList();

        // Sorting first fixes the order in which fields enter their sections and in which subtitle
        // candidates are seen.
        entityFieldList = FormUtils.sortFieldListByFieldName(entityFieldList);

        for (EntityDTO eField : entityFieldList) {
            String fieldName = CommonUtils.toSystemCase(eField.getAsString("fieldName"));
            Boolean isActive = CommonUtils.nullSub(eField.getAsBoolean("isActive"), false);
            Boolean isVisible = CommonUtils.nullSub(eField.getAsBoolean("isVisible"), false);
            if (isActive && isVisible) {
                // Only active, visible fields can become the subtitle. For example, name (5) is
                // taken first and then replaced by title (3), because 3 < 5; a later shortName (4)
                // does not replace it. The strict comparison keeps the earlier field on equal
                // priority.
                if (subTitleMap.containsKey(fieldName)) {
                    if (subtitle == null) {
                        subtitle = fieldName;
                    } else {
                        Integer newPriority = subTitleMap.get(fieldName);
                        Integer oldPriotiry = subTitleMap.get(subtitle);
                        if (newPriority < oldPriotiry) {
                            subtitle = fieldName;
                        }
                    }
                }
                addField(eField);
            }
        }
    }

    /**
     * The field's defaultGroup value names the section it goes into.
     */
    @Override
    public void addField(EntityDTO eField) {
        addField(eField.getAsString("defaultGroup"), eField);
    }

    /**
     * removeBrokenFields sees the full list first. Then active, visible fields with no section are
     * added, while fields already placed stay where they are. Inactive or hidden fields are
     * removed.
     */
    @Override
    public void refreshFields(Integer entityTypeId) {
        List<EntityDTO> entityFieldList = QueryUtils.select()
                .from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=" + entityTypeId +
                        " and " + BASE_CONDITION_DETAILS)
                .getRecordList();

        removeBrokenFields(entityFieldList);

        for (EntityDTO entityField : entityFieldList) {
            Boolean isVisible = entityField.getAsBooleanNullSub("isVisible", false);
            String sectionName = getSectionName(entityField.getAsString("fieldName"));

            if (entityField.isActive() && isVisible) {
                if (sectionName == null) {//если поле не добавлено в секцию
                    addField(entityField);
                }
            } else {
                removeField(entityField);
            }

        }
    }
}
