/*
 * Root of a data model schema as Jackson reads it: tables plus links, with unknown properties
 * ignored.
 */
package ru.ip.server.datamodel.datamodelschema;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Схема модели данных (поле definition записи datamodelschema): таблицы и связи между их полями.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {

    /**
     * Both lists start empty, so a definition missing either key gives an empty list, but a setter
     * can still store null.
     */
    private List<Table> tables = new ArrayList<>();
    private List<Link> links = new ArrayList<>();

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
