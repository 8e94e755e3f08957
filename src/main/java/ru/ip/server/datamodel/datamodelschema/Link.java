/*
 * Link of a data model schema as Jackson reads it, naming tables and fields only by string.
 * Nothing here checks that those names exist among the schema's tables. Unknown JSON properties
 * are ignored, and the no-argument constructor with setters serves deserialization.
 */
package ru.ip.server.datamodel.datamodelschema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Связь схемы модели данных: поле fromField таблицы fromTable ссылается на поле toField таблицы toTable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Link {

    private String name;
    private String fromTable;
    private String fromField;
    private String toTable;
    private String toField;

    public Link() {
    }

    /**
     * Arguments go in declaration order: source table and field, then target table and field.
     * Swapping the pairs silently reverses the link's direction.
     */
    public Link(String name, String fromTable, String fromField, String toTable, String toField) {
        this.name = name;
        this.fromTable = fromTable;
        this.fromField = fromField;
        this.toTable = toTable;
        this.toField = toField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getToTable() {
        return toTable;
    }

    public void setToTable(String toTable) {
        this.toTable = toTable;
    }

    public String getToField() {
        return toField;
    }

    public void setToField(String toField) {
        this.toField = toField;
    }
}
