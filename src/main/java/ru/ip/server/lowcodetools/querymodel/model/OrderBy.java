/*
 * Jackson-bound sort entry of a query part. It extends TableFieldWithOrder with a direction and an
 * optional function name, and unknown JSON properties are ignored.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Поле сортировки запроса: direction (asc/desc) и, при необходимости, агрегатная функция поля.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderBy extends TableFieldWithOrder {

    /**
     * Kept exactly as given; nothing in this class checks its value.
     */
    private String direction;
    private String function;

    public OrderBy() {
        super();
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }
}
