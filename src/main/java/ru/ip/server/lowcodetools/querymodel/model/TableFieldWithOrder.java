package ru.ip.server.lowcodetools.querymodel.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Поле таблицы с порядковым номером в своей секции запроса (SELECT, GROUP BY, ORDER BY, HAVING).
 * Произвольное выражение вместо поля (customField) задаётся целиком в fieldName.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableFieldWithOrder extends TableField {

    private Integer order;
    private boolean customField;

    public TableFieldWithOrder() {
        super();
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public boolean isCustomField() {
        return customField;
    }

    public void setCustomField(boolean customField) {
        this.customField = customField;
    }
}
