package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * A form of the first form format: a title, a subtitle field and named sections, each holding a
 * list of fields. Its JSON is {"title", "subtitle", "sectionList": [{"sectionName", "fieldList":
 * [{"fieldName", "colspan"}]}]}; toJson writes it and initByJsonString reads it back.
 */
public abstract class SectionFormDescription {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected String title;
    protected String subtitle;
    protected List<Section> sectionList = new ArrayList<>();

    protected SectionFormDescription() {
    }

    protected SectionFormDescription(String jsonString) {
        initByJsonString(jsonString);
    }

    /**
     * Adds the field to the section this kind of form puts it in.
     */
    public abstract void addField(EntityDTO eField);

    /**
     * Brings the fields in line with the current rows of the given type, display or dashboard.
     */
    public abstract void refreshFields(Integer id);

    /**
     * Replaces the title, subtitle and sections with those of the JSON. Empty text leaves the form
     * empty; text that isn't such JSON throws.
     */
    public void initByJsonString(String jsonString) {
        if (CommonUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            MAPPER.readerForUpdating(this).readValue(readObject(jsonString));
        } catch (Exception e) {
            throw new ServerException("Failed to parse form definition:\n" + jsonString, e);
        }
        if (sectionList == null) {
            sectionList = new ArrayList<>();
        }
    }

    /**
     * The JSON object of the text; anything else, an array or broken text, throws. Jackson alone
     * would update an object from an array without a word.
     */
    public static JsonNode readObject(String jsonString) throws IOException {
        JsonNode node = MAPPER.readTree(jsonString);
        if (node == null || !node.isObject()) {
            throw new IOException("Not a JSON object");
        }
        return node;
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("subtitle")
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("sectionList")
    public List<Section> getSectionList() {
        return sectionList;
    }

    @JsonProperty("sectionList")
    public void setSectionList(List<Section> sectionList) {
        this.sectionList = sectionList;
    }

    public void addField(String sectionName, EntityDTO eField) {
        addField(sectionName, eField.getAsString("fieldName"), 1);
    }

    /**
     * Appends the field to the named section, created at the end when missing; an empty name means
     * the overview section. A field already on the form, in any section, is not added again.
     */
    public void addField(String sectionName, String fieldName, int colspan) {
        if (CommonUtils.isEmpty(fieldName) || hasField(fieldName)) {
            return;
        }
        String name = CommonUtils.isEmpty(sectionName) ? LocalizationUtils.getDetailsOverviewSectionName() : sectionName;
        Section section = sectionList.stream().filter(s -> name.equalsIgnoreCase(s.sectionName)).findFirst().orElse(null);
        if (section == null) {
            section = new Section();
            section.sectionName = name;
            sectionList.add(section);
        }
        Field field = new Field();
        field.fieldName = fieldName;
        field.colspan = colspan;
        section.fieldList.add(field);
    }

    public Boolean hasField(String fieldName) {
        return getSectionName(fieldName) != null;
    }

    /**
     * Name of the section holding the field, ignoring case; null when no section holds it.
     */
    public String getSectionName(String fieldName) {
        for (Section section : sectionList) {
            for (Field field : section.fieldList) {
                if (field.fieldName != null && field.fieldName.equalsIgnoreCase(fieldName)) {
                    return section.sectionName;
                }
            }
        }
        return null;
    }

    public void removeField(EntityDTO eField) {
        removeFieldByName(nameOf(eField));
    }

    /**
     * Removes the fields whose row is no longer in the list. Sections stay, even when emptied.
     */
    public void removeBrokenFields(List<EntityDTO> fieldList) {
        Set<String> names = fieldList.stream().map(SectionFormDescription::nameOf)
                .filter(n -> n != null).map(String::toLowerCase).collect(Collectors.toSet());
        for (Section section : sectionList) {
            section.fieldList.removeIf(f -> f.fieldName == null || !names.contains(f.fieldName.toLowerCase()));
        }
    }

    private void removeFieldByName(String fieldName) {
        for (Section section : sectionList) {
            section.fieldList.removeIf(f -> f.fieldName != null && f.fieldName.equalsIgnoreCase(fieldName));
        }
    }

    /**
     * The name a row has on the form: its fieldName, or for a dashboard report its
     * DASHBOARDREPORTNAME, the name DashboardReportFormDescription adds it under.
     */
    private static String nameOf(EntityDTO row) {
        return CommonUtils.emptySub(row.getAsString("fieldName"), row.getAsString("DASHBOARDREPORTNAME"));
    }

    /**
     * A named section of the form.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Section {
        @JsonProperty("sectionName")
        public String sectionName;
        @JsonProperty("fieldList")
        public List<Field> fieldList = new ArrayList<>();
    }

    /**
     * A field of a section and the number of columns it spans.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {
        @JsonProperty("fieldName")
        public String fieldName;
        @JsonProperty("colspan")
        public Integer colspan;
    }
}
