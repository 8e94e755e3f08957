/*
 * Holds a details-form layout as sections of widgets, loaded from JSON or built from ENTITYFIELD
 * rows of an entity type, and written back with toJson. Each field goes into the section named by
 * its defaultGroup, matched ignoring case and created on first use with the next order number.
 * resetFields adds active, visible fields and removes the rest. refreshFields removes field
 * widgets whose rows are gone, hides rather than removes widgets whose rows are inactive or
 * invisible, and adds nothing new. Every operation reads and mutates the one sections list, which
 * getSections and setSections expose by reference.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DetailsForm implements DisplayFormInterface{
    private static final Log log = Log.getLogger(DetailsForm.class);

    /**
     * Package-private and mutable; callers of getSections receive this live list, not a copy.
     */
    List<FormSection> sections = new ArrayList<>();

    /**
     * Null or empty JSON gives an empty layout; malformed JSON throws ServerException with the
     * input text, whereas SearchForm only logs.
     */
    public DetailsForm(String formJSON) {
        if (!CommonUtils.isEmpty(formJSON)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                sections = mapper.readValue(
                        formJSON, TypeFactory.defaultInstance().constructCollectionType(List.class, FormSection.class));
            } catch (Exception e) {
                throw new ServerException("Failed to parse json:\n" + formJSON, e);
            }
        } else {
            sections = new ArrayList<>();
        }
    }

    /**
     * sections is already empty from its initializer, so this reset can only add widgets; its
     * removeField calls find nothing.
     */
    public DetailsForm(Integer entityTypeId) {
        resetFields(entityTypeId);
    }

    public List<FormSection> getSections() {
        return sections;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    /**
     * Applies the same filter as resetFields: the row must be active, isVisible must be true
     * (missing counts as false), and the name must not already be present in any section.
     */
    public void safeAddField(EntityDTO eField) {
        if (eField.isActive()
            && eField.getAsBooleanNullSub("isVisible", false)
            && !hasField(eField.getAsString("fieldName"))) {
            addField(eField);
        }
    }

    @Override
    public void addField(EntityDTO eField) {
        String sectionName = eField.getAsString("defaultGroup");
        FormSection section = findFormSection(sectionName);
        if (section == null) section = addFormSection(sectionName);
        section.addWidget(eField);
    }

    @Override
    public void removeField(String fieldName) {
        // Removal ignores case and runs over every section, so copies of a name in several
        // sections all disappear.
        for(FormSection section : sections) section.removeWidget(fieldName);
    }

    @Override
    public Boolean hasField(String fieldName) {
        for (FormSection fs : sections) if (fs.hasWidget(fieldName)) return true;
        return false;
    }

    @Override
    public String toJson() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(sections);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }

    /**
     * Only FIELD widgets are collected, so display widgets are never touched by refreshFields.
     */
    private Set<String> extractFieldNames() {
        return sections.stream()
                .flatMap(section -> section.getWidgets().stream()
                                            .filter(wgt -> FormWidgetType.FIELD.equals(wgt.getType()))
                                            .map(FormWidget::getName))
                .collect(Collectors.toSet());
    }

    private FormSection findFormSection(String sectionName) {
        for (FormSection formSection : sections) {
            if (formSection.getName().equalsIgnoreCase(sectionName)) return formSection;
        }
        return null;
    }

    /**
     * A new section's order is the current section count; for example, with two sections, the
     * third gets order 2. The repeated lookup makes a direct call harmless when the section
     * already exists.
     */
    private FormSection addFormSection(String sectionName) {
        FormSection section = findFormSection(sectionName);
        if (section != null) return section;

        log.info("addFormSection " + sectionName);
        section = new FormSection(sectionName, sections.size());
        sections.add(section);

        return section;
    }

    @Override
    public String toString() {
        return "DetailsForm [\n" +
                "sections=\n\t" + CommonUtils.join(sections, "\n\t") +
                "\n]";
    }

    @Override
    public void refreshFields(Integer entityTypeId) {
        // Collectors.toMap throws IllegalStateException if two rows of this entity type share a
        // fieldName.
        final Map<String, EntityDTO> fieldNameToEntityMap =
                QueryUtils.select()
                        .from(EntityNameConstants.ENTITYFIELD)
                        .where("entityTypeId=" + entityTypeId)
                        .getRecordList()
                        .stream()
                        .collect(Collectors.toMap(field -> field.getAsString("fieldName"), Function.identity()));

        extractFieldNames().forEach(fieldName -> {
            if (!fieldNameToEntityMap.containsKey(fieldName)) {
                removeField(fieldName);
            } else {
                EntityDTO eField = fieldNameToEntityMap.get(fieldName);
                // Hiding keeps the widget's position in the saved layout. FormSection.hideWidget
                // matches names exactly, unlike removeField, which ignores case.
                if (!eField.isActive() || !eField.getAsBooleanNullSub("isVisible", false)) {
                    sections.forEach(s -> s.hideWidget(fieldName));
                }
            }
        });
    }

    @Override
	public void resetFields(Integer entityTypeId) {
		// Rows are handled in query order, and that order decides placement, because each
		// addWidget appends after the section's current last row.
		List<EntityDTO> eFieldList = QueryUtils.select().
								from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + entityTypeId).getRecordList();

		for(EntityDTO eField : eFieldList) {
			String fieldName = eField.getAsString("fieldName");
			if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
				if (!hasField(fieldName)) addField(eField);
			} else {
				removeField(fieldName);
			}
		}
	}
}
