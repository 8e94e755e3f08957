/*
 * Schema table as Jackson reads it: a name and its fields, with unknown properties ignored.
 */
package ru.ip.server.datamodel.datamodelschema;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Таблица схемы модели данных: системное имя таблицы и её поля.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Table {

    private String name;
    /**
     * Starts empty, so JSON without "fields" gives an empty list; the getter returns this list
     * itself.
     */
    private List<Field> fields = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }
}
