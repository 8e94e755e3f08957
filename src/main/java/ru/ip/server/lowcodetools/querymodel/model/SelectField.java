/*
 * Describes a selected column of a query model, adding an optional function name and deriving the
 * output column alias.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;

/**
 * Поле сущности в запросе
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SelectField extends TableFieldWithOrder {

    private String function;

    public SelectField() {
        super();
    }

    /**
     * Leaves function null, so the alias has no function prefix.
     */
    public SelectField(String tableAlias, String fieldName, Integer order) {
        setTableAlias(tableAlias);
        setFieldName(fieldName);
        setOrder(order);
    }

    /**
     * Kept out of JSON. For a custom field it returns the text after the last space, e.g. "a + b
     * total" gives "total", or the whole name when there is no space. Otherwise it joins function,
     * table alias and field name with underscores: sum, t1, price gives "sum_t1_price", and with
     * no function "t1_price".
     */
    @JsonIgnore
    public String getFieldAlias() {
        if (isCustomField()) {
            int spaceIdx = getFieldName().lastIndexOf(" ");
            return getFieldName().substring(spaceIdx + 1);
        } else {
            return Optional.ofNullable(function)
                    .map(f -> f + "_")
                    .orElse("") + getTableAlias() + "_" + getFieldName();
        }
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
