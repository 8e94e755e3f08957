/*
 * Holds one condition attached to a display relation: a dependent field, a comparison operator, a
 * value and a calculation type. It is read from a sys_displayrelation_condition record looked up
 * by id or from a given EntityDTO. toMap exposes those four values under snake_case keys.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.rest.filters.SimpleOperator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayRelationCondition {

    @JsonIgnore
    private Integer mappingConditionId;

    @JsonIgnore
    private Boolean isActive;

    private DSRFieldCalculationtType calculationType;

    private String dependField;

    private SimpleOperator operand;

    @JsonIgnore
    private Integer displaySettingsRelationId;

    private String value;

    public DisplayRelationCondition(Integer id) {
        setContents(QueryUtils.getRecordById("sys_displayrelation_condition", id));
    }

    public DisplayRelationCondition(EntityDTO dsrDTO) {
        setContents(dsrDTO);
    }

    /**
     * A record that CommonUtils.isEmpty reports as empty is rejected before any field is read.
     */
    private void setContents(EntityDTO record) {
        if (CommonUtils.isEmpty(record))
            throw new ServerException("DisplaySettingsRelation EntityDTO is NULL");

        mappingConditionId = record.getKeyValue();
        isActive = record.isActive();
        // DisplayRelationEntry reads its type through fromString and falls back to CONSTANT when
        // the text is empty. This line uses valueOf with no fallback, so the stored text must name
        // a type directly.
        calculationType = DSRFieldCalculationtType.valueOf(record.getAsString("dependFieldCalculationType"));
        dependField = record.getAsString("dependField");
        // The stored operator text is turned into a SimpleOperator through its fromString.
        operand = SimpleOperator.fromString(record.getAsString("operand"));
        displaySettingsRelationId = record.getAsInteger("displaySettingsRelationId");
        value = record.getAsString("value");
    }

    public Integer getMappingConditionId() {
        return mappingConditionId;
    }

    @JsonIgnore
    public Boolean getActive() {
        return isActive;
    }

    public DSRFieldCalculationtType getCalculationType() {
        return calculationType;
    }

    public String getDependField() {
        return dependField;
    }

    public SimpleOperator getOperand() {
        return operand;
    }

    public Integer getDisplaySettingsRelationId() {
        return displaySettingsRelationId;
    }

    public String getValue() {
        return value;
    }

    /**
     * calculationType and operand are stored as objects, not names, so how they appear depends on
     * whoever renders the map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("calculation_type", calculationType);
        map.put("depend_field", dependField);
        map.put("operand", operand);
        map.put("value", value);

        return map;
    }
}
