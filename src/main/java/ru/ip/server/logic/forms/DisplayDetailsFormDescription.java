/*
 * Builds the details form for a Display record. If the record holds a stored baseformdefinition,
 * the form is initialised from that JSON. Otherwise the title comes from the display's name
 * template or name, and the active, visible fields of its entity type are added, sorted by name,
 * into their defaultGroup sections. The display id and entity type id are kept for later refreshes
 * but excluded from JSON. refreshFields reconciles the sections with the entity type's current
 * fields.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.ws.rs.Produces;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.FormUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Определение настроек формы представлений объектов
 */
@Produces("application/json")
@JsonIgnoreProperties({"displayId", "entityTypeId"})
public class DisplayDetailsFormDescription extends SectionFormDescription {
    private static Log log = Log.getLogger(DisplayDetailsFormDescription.class.getName());

    // Set only by the Display constructor or by refreshFields(Integer). With the other
    // constructors it stays null, and refreshFields() would then query "entityTypeId=null".
    private Integer displayId;
    private Integer entityTypeId;

    public DisplayDetailsFormDescription() {
    }

    public DisplayDetailsFormDescription(String jsonString) {
        super(jsonString);
    }

    public DisplayDetailsFormDescription(EntityDTO displaySettings) {
        if (displaySettings == null) {
            throw new IllegalArgumentException("displaySettings is NULL");
        }
        // The record is recognised by a case-insensitive match on its table name.
        if (! "Display".equalsIgnoreCase(displaySettings.getTableName())) {
            throw new IllegalArgumentException("object Display is not an entityType");
        }

        displayId = displaySettings.getKeyValue();
        entityTypeId = displaySettings.getAsInteger("entityTypeId");

        // A stored definition takes precedence, and no field query is made in that case.
        if (!displaySettings.isFieldEmpty("baseformdefinition")) {
            initByJsonString(displaySettings.getAsString("baseformdefinition"));
        } else {
            // Uses the name template unless it is empty, falling back to the display name.
            this.title = CommonUtils.emptySub(displaySettings.getAsString("displayNameTemplate"), displaySettings.getAsString("displayName"));
            List<EntityDTO> fieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(getFieldsQuery()).getRecordList();
            fieldList = FormUtils.sortFieldListByFieldName(fieldList);
            for (EntityDTO eField : fieldList) {
                if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                    addField(eField);
                }
            }
        }
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    // Filters entity fields by the stored entity type id only.
    private String getFieldsQuery() {
        return "entityTypeId=" + entityTypeId;
    }

    @Override
    public void addField(EntityDTO eField) {
        addField(eField.getAsString("defaultGroup"), eField);
    }

    // Stores the id first, so later calls to refreshFields() reuse it.
    @Override
    public void refreshFields(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
        refreshFields();
    }
    // Broken fields are removed first. Active, visible fields that are not yet in a section are
    // added, and inactive or hidden ones are removed, while fields already placed keep their
    // section.
    public void refreshFields() {
        List<EntityDTO> entityFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).where(getFieldsQuery()).getRecordList();

        removeBrokenFields(entityFieldList);

        for (EntityDTO entityField : entityFieldList) {
            Boolean isVisible = entityField.getAsBooleanNullSub("isVisible", false);
            String sectionName = getSectionName(entityField.getAsString("fieldName"));
            if (entityField.isActive() && isVisible) {
                if (sectionName == null) {
                    addField(entityField);
                }
            } else {
                removeField(entityField);
            }
        }
    }

}
