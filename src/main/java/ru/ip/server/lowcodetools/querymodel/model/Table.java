/*
 * Jackson bean naming one table of a query part by its name and alias. The no-argument constructor
 * serves deserialization, and the two-argument one builds it in code.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Таблица (сущность) в запросе: системное имя и алиас.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Table {

    private String name;
    private String alias;

    public Table() {
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        // Values are quoted even when null, so a missing alias prints as alias='null'.
        return "Table{name='" + name + "', alias='" + alias + "'}";
    }
}
