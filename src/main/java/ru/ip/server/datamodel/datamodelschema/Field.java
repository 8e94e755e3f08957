/*
 * Field of a data model schema table as Jackson reads it. The no-argument constructor and setters
 * serve deserialization, the full constructor serves code, and unknown JSON properties are
 * ignored, so definitions with extra keys still load.
 */
package ru.ip.server.datamodel.datamodelschema;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Поле таблицы схемы модели данных.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {

    /**
     * Boxed, so a definition without an id leaves it null.
     */
    private Integer id;
    private String name;
    private String displayName;
    private String type;
    /**
     * Primitive, so a definition without "unique" reads as false, never null.
     */
    private boolean unique;

    public Field() {
    }

    public Field(Integer id, String name, String displayName, String type, boolean unique) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.unique = unique;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
