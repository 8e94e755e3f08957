/*
 * Holds a search-form layout as a list of sections, loaded from JSON or rebuilt from the
 * DisplaySearchField rows of a display-settings id. Every added field goes into one section whose
 * name comes from LocalizationUtils, created on first use. resetFields and refreshFields keep the
 * widgets in line with rows that are both active and visible, and refreshFields also adds rows
 * that are missing. A parse failure is only logged, and toJson turns an empty layout into an empty
 * string; the package-level sections list and extractFieldNames are shared with subclasses.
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

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class SearchForm implements DisplayFormInterface{
    private final static Log log = Log.getLogger(SearchForm.class);

    /**
     * Package-private so the dashboard subclass in this package can read it; getSections exposes
     * the same live list.
     */
    List<FormSection> sections = new ArrayList<>();

    public SearchForm(String formJSON) {
    	setContents(formJSON);
    }

    /**
     * For subclasses that choose their own source of contents before filling sections.
     */
    protected SearchForm() {}

    /**
     * The stored searchFormDefinitionTmp wins; only when it is empty is the layout rebuilt from
     * the display's field rows.
     */
    public SearchForm(EntityDTO display) {
        if (!display.isFieldEmpty("searchFormDefinitionTmp")) {
            setContents(display.getAsString("searchFormDefinitionTmp"));
        } else{
            resetFields(display.getId());
        }
    }

    /**
     * A parse failure is logged without rethrowing, so sections keeps its previous value, and a
     * freshly built form stays empty.
     */
    protected void setContents(String formJson){
        if (!CommonUtils.isEmpty(formJson)) {
        	try {
        		ObjectMapper mapper = new ObjectMapper();
        		sections = mapper.readValue(formJson, TypeFactory.defaultInstance().constructCollectionType(List.class, FormSection.class));
        	}
        	catch (Exception e) {
        		log.error("Failed to parse SearchForm definition: \n" + formJson +"\n" );
        	}
        } else {
        	sections = new ArrayList<>();
        }
	}

	private void setContents(Integer displayId) {
    }


    public List<FormSection> getSections() {
        return sections;
    }

    public void setSections(List<FormSection> sections) {
        this.sections = sections;
    }

    @Override
    public void addField(EntityDTO eField) {
        // The localized section name is looked up on every call and matched ignoring case, so an
        // existing section saved under different casing is reused.
        FormSection section = findFormSection(LocalizationUtils.getSearchFormSectionName());
        if (section == null) section = addFormSection(LocalizationUtils.getSearchFormSectionName());
        section.addWidget(eField);
    }

    @Override
    public void removeField(String fieldName) {
        for (FormSection section : sections) section.removeWidget(fieldName);
    }

    @Override
    public Boolean hasField(String fieldName) {
        for (FormSection fs : sections) {
            if (fs.hasWidget(fieldName)) return true;
        }
        return false;
    }

    @Override
    public String toJson() {
        try {
            // No sections serialize to an empty string rather than "[]"; setContents reads an
            // empty string back as an empty layout.
            if (sections.isEmpty()) return "";
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(sections);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }

    private FormSection findFormSection(String sectionName) {
        for (FormSection formSection : sections) {
            if (formSection.getName().equalsIgnoreCase(sectionName)) return formSection;
        }

        return null;
    }

    private FormSection addFormSection(String sectionName) {
        FormSection section = findFormSection(sectionName);
        if (section != null) return section;

        // The new section's order equals the number of sections before it.
        section = new FormSection(sectionName, sections.size());
        sections.add(section);

        return section;
    }

    @Override
    public String toString() {
        return "SearchForm [\n" +
                "sections=\n\t" + CommonUtils.join(sections, "\n\t") +
                "\n]";
    }

    @Override
	public void resetFields(Integer displayId) {
        // Rows are handled in query order, which decides widget placement because each one is
        // appended after the last row.
        List<EntityDTO> eFieldList = QueryUtils.select().
                from("DisplaySearchField").where("displaySettingsId=" + displayId).getRecordList();

        for (EntityDTO eField : eFieldList) {
            String fieldName = eField.getAsString("fieldName");
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                if (!hasField(fieldName)) addField(eField);
            } else {
                removeField(fieldName);
            }
        }
    }

    /**
     * Includes widgets of every type, unlike the field-only version in DetailsForm; the dashboard
     * subclass relies on it for its own refresh.
     */
    protected Set<String> extractFieldNames() {
        return sections.stream()
                .flatMap(section -> section.getWidgets().stream().map(FormWidget::getName))
                .collect(Collectors.toSet());
    }

    @Override
    public void refreshFields(Integer displayId) {
        // Collectors.toMap throws IllegalStateException if two rows of this display share a
        // fieldName.
        final Map<String, EntityDTO> fieldNameToEntityMap =
                QueryUtils.select()
                        .from("DisplaySearchField")
                        .where("displaySettingsId=" + displayId)
                        .getRecordList()
                        .stream()
                        .collect(Collectors.toMap(field -> field.getAsString("fieldName"), Function.identity()));

        // Unlike DetailsForm, inactive or invisible rows remove the widget instead of hiding it,
        // so its position is lost.
        extractFieldNames().forEach(fieldName -> {
            if (!fieldNameToEntityMap.containsKey(fieldName) ) {
                removeField(fieldName);
            } else {
                EntityDTO eField = fieldNameToEntityMap.get(fieldName);
                if (!eField.isActive() || !eField.getAsBooleanNullSub("isVisible", false)) {
                    removeField(fieldName);
                }
            }
        });

        // This second pass appends active, visible rows not yet on the form, so a refresh both
        // prunes and extends the layout.
        fieldNameToEntityMap.forEach((name, entity) -> {
            if (entity.isActive() && entity.getAsBooleanNullSub("isVisible", false) && !hasField(name))
                addField(entity);
        });
    }
}
