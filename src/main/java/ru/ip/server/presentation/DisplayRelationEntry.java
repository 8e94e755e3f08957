/*
 * One field mapping of a display relation: it says how a field of the dependent display gets its
 * value from a parent record. setContents reads the ids, the case-normalized field names, the
 * calculation type (CONSTANT when the text is empty), the calculation text and the default value.
 * getDependFieldValue chooses the value by calculation type. getDependQueryPart wraps that value
 * in an SQL equality, which DisplayRelation.getDependQueryByEntryList joins with the other
 * entries.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayRelationEntry {

    private static final Log log = Log.getLogger(DisplayRelationEntry.class);

    /**
     * This is the result field name passed to JavaInterpreter.evalBase when the type is
     * CALCULATION.
     */
    public static final String CALCULATED_FIELD_NAME = "fieldValue";

    @JsonIgnore
    private Integer displayRelationId;

    @JsonIgnore
    private Integer parentDisplayId;

    @JsonIgnore
    private Integer dependDisplayId;

    private String dependFieldName;
    private String parentFieldName;
    private DSRFieldCalculationtType dependFieldCalculationType;

    @JsonIgnore
    private String dependFieldCalculation;
    private String dependFieldDefaultValue;

    public DisplayRelationEntry(Integer displaySettingsRelationEntryId) {
        setContents(QueryUtils.getRecordById("DisplayRelationEntry", displaySettingsRelationEntryId));
    }

    public DisplayRelationEntry(EntityDTO entityDTO) {
        setContents(entityDTO);
    }

    /**
     * There is no empty check here, unlike the relation and condition classes, so a null entityDTO
     * fails on the first getter call.
     */
    private void setContents(EntityDTO entityDTO) {
        displayRelationId = entityDTO.getAsInteger("displaySettingsRelationId");
        parentDisplayId = entityDTO.getAsInteger("parentDisplaySettingsId");
        dependDisplayId = entityDTO.getAsInteger("dependDisplaySettingsId");
        dependFieldName = CommonUtils.toSystemCase(entityDTO.getAsString("dependField"));
        parentFieldName = CommonUtils.toSystemCase(entityDTO.getAsString("parentField"));
        // An empty dependFieldCalculationType is replaced by CONSTANT's name before parsing. For
        // example, "" becomes CONSTANT, and the value then comes from defaultValue.
        dependFieldCalculationType = DSRFieldCalculationtType.fromString
                (CommonUtils.emptySub(entityDTO.getAsString("dependFieldCalculationType"),
                        DSRFieldCalculationtType.CONSTANT.getName()));
        dependFieldCalculation = entityDTO.getAsString("dependFieldCalculation");
        dependFieldDefaultValue = entityDTO.getAsString("defaultValue");
    }

    public Integer getDisplayRelationId() {
        return displayRelationId;
    }

    public Integer getParentDisplayId() {
        return parentDisplayId;
    }

    public Integer getDependDisplayId() {
        return dependDisplayId;
    }

    public String getParentFieldName() {
        return parentFieldName;
    }

    public String getDependFieldName() {
        return dependFieldName;
    }

    public DSRFieldCalculationtType getDependFieldCalculationType() {
        return dependFieldCalculationType;
    }

    public String getDependFieldCalculation() {
        return dependFieldCalculation;
    }

    public String getDependFieldDefaultValue() {
        return dependFieldDefaultValue;
    }

    /**
     * dependFieldCalculation and the display ids are not included in this map.
     */
    @Deprecated
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("depend_field", dependFieldName);
        map.put("depend_field_calculdation_type", dependFieldCalculationType);
        map.put("depend_field_default_value", dependFieldDefaultValue);
        map.put("parent_field", parentFieldName);

        return map;
    }

    /**
     * CONSTANT returns the default value and ignores parentEntityDTO. Any other type that none of
     * the branches match, including null, logs a warning and yields null.
     */
    public Object getDependFieldValue(EntityDTO parentEntityDTO) {
        if (dependFieldCalculationType == DSRFieldCalculationtType.CONSTANT){
            return getDependFieldDefaultValue();
        } else if (dependFieldCalculationType == DSRFieldCalculationtType.PARENT_FIELD ||
                dependFieldCalculationType == DSRFieldCalculationtType.PARENT_QUERY_FIELD){
            // Both parent-based types read the same parent field directly. For example, a
            // parentFieldName of "id" returns parentEntityDTO.get("id").
            return parentEntityDTO.get(parentFieldName);
        } else if (dependFieldCalculationType == DSRFieldCalculationtType.CALCULATION){
            // The parent record is wrapped in a ServerDTO, dependFieldCalculation is evaluated,
            // and the result is read from the fieldValue field.
            return JavaInterpreter.evalBase(dependFieldCalculation, new ServerDTO(parentEntityDTO), CALCULATED_FIELD_NAME);
        }
        log.warn("Unknown calculation type: " + dependFieldCalculationType);
        return null;
    }

    /**
     *
     * @param parentEntityDTO EntityDto of parent entity
     * @return string contaning SQL 'where' clause part
     */
    public String getDependQueryPart(EntityDTO parentEntityDTO) {
        // The value is always compared as STRING, whatever the field's real type. A null from
        // getDependFieldValue is passed on to SQLUtils.equal unchanged.
        return SQLUtils.equal(dependFieldName, SystemDataType.STRING, getDependFieldValue(parentEntityDTO));
    }

    @Override
    public String toString() {
        return "DisplayRelationEntry [" +
                "displayRelationId=" + displayRelationId +
                ", dependFieldName=" + dependFieldName +
                ", parentFieldName=" + parentFieldName +
                ", dependFieldCalculationType=" + dependFieldCalculationType +
                ", dependFieldCalculation=" + dependFieldCalculation +
                ", defaultValue=" + dependFieldDefaultValue +
                "]";
    }

}
