/*
 * Keeps a list form as an ordered map from column name to a property map, built either from saved
 * JSON or from the field rows of an entity type. Column names match ignoring case everywhere.
 * refreshFields hides columns of invisible fields and keeps their properties. resetFields drops
 * those columns altogether. Both add only fields that have no column yet.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logic.forms.SectionFormDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The list form of a display: its columns in display order, each keyed by field name with its
 * properties (label, visible, order, width). Fields come from the ENTITYFIELD table, keyed by
 * entityTypeId.
 */
public class ListForm implements DisplayFormInterface {

    /**
     * Keys inside each column's property map. The width property is kept as read but never written
     * here.
     */
    private static final String LABEL = "label";
    private static final String VISIBLE = "visible";
    private static final String ORDER = "order";

    /**
     * Insertion order is display order; Jackson fills a declared LinkedHashMap in the order the
     * keys appear in the JSON.
     */
    @JsonProperty("columns")
    private LinkedHashMap<String, Map<String, Object>> columns = new LinkedHashMap<>();

    public ListForm(String formJSON) {
        if (!CommonUtils.isEmpty(formJSON)) {
            try {
                // readObject rejects arrays and other non-objects. The default ObjectMapper still
                // fails on unknown top-level properties, and that failure is wrapped below.
                new ObjectMapper().readerForUpdating(this).readValue(SectionFormDescription.readObject(formJSON));
                // A JSON "columns": null would leave the map null, so it is replaced with an empty
                // one.
                columns = CommonUtils.nullSub(columns, new LinkedHashMap<>());
            } catch (Exception e) {
                throw new ServerException("Failed to parse json:\n" + formJSON, e);
            }
        }
    }

    /**
     * On the empty map resetFields adds every active visible field in the order the query returns
     * them.
     */
    public ListForm(Integer entityTypeId) {
        resetFields(entityTypeId);
    }

    public LinkedHashMap<String, Map<String, Object>> getColumns() {
        return columns;
    }

    /**
     * Names of the columns not marked invisible, in display order.
     */
    public List<String> takeVisibleColumnNames() {
        // A column with null properties or no visible key counts as visible; only an explicit
        // false hides it.
        return columns.entrySet().stream()
                .filter(e -> e.getValue() == null || !Boolean.FALSE.equals(e.getValue().get(VISIBLE)))
                .map(Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Appends a visible column labelled with the field's display name, unless the field has one.
     */
    @Override
    public void addField(EntityDTO eField) {
        String fieldName = eField.getAsString("fieldName");
        if (hasField(fieldName)) return;
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(LABEL, eField.getAsString("displayName"));
        properties.put(VISIBLE, true);
        // Order is the column count before adding, so the first column gets 0 and the fourth gets
        // 3.
        properties.put(ORDER, columns.size());
        columns.put(fieldName, properties);
    }

    @Override
    public void removeField(String fieldName) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false.
        columns.keySet().removeIf(name -> name.equalsIgnoreCase(fieldName));
    }

    @Override
    public Boolean hasField(String fieldName) {
        return columns.keySet().stream().anyMatch(name -> name.equalsIgnoreCase(fieldName));
    }

    @Override
    public String toJson() {
        try {
            // takeVisibleColumnNames is not a getter name, so the JSON holds only the columns
            // property.
            return new ObjectMapper().writeValueAsString(this);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }

    /**
     * Columns whose field is gone or inactive are removed, those of invisible fields are hidden,
     * and active visible fields without a column are appended.
     */
    @Override
    public void refreshFields(Integer entityTypeId) {
        // Keys are lower-cased for case-insensitive lookup; on duplicate names the first row wins.
        Map<String, EntityDTO> fieldMap = selectFields(entityTypeId).stream()
                .collect(Collectors.toMap(f -> f.getAsString("fieldName").toLowerCase(), Function.identity(), (a, b) -> a));
        // Iterates over a copy because removeField changes the key set during the loop.
        for (String name : new ArrayList<>(columns.keySet())) {
            EntityDTO eField = fieldMap.get(name.toLowerCase());
            if (eField == null || !eField.isActive()) {
                removeField(name);
            } else if (!eField.getAsBooleanNullSub("isVisible", false) && columns.get(name) != null) {
                columns.get(name).put(VISIBLE, false);
            }
        }
        // The map is a HashMap, so new columns are appended in no fixed order; addField skips
        // fields that already have a column.
        fieldMap.values().forEach(eField -> {
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) addField(eField);
        });
    }

    @Override
    public void resetFields(Integer entityTypeId) {
        // Existing columns of active visible fields keep their properties, because addField
        // returns early for them.
        for (EntityDTO eField : selectFields(entityTypeId)) {
            if (eField.isActive() && eField.getAsBooleanNullSub("isVisible", false)) {
                addField(eField);
            } else {
                removeField(eField.getAsString("fieldName"));
            }
        }
    }

    private List<EntityDTO> selectFields(Integer entityTypeId) {
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where("entityTypeId=:_entity_type_id").bind("_entity_type_id", entityTypeId)
                .getRecordList();
    }

    @Override
    public String toString() {
        return "ListForm [columns=" + columns + "]";
    }
}
