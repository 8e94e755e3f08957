/*
 * Holds a table alias and a field name and converts them to and from dotted text: parse splits the
 * text, and getFieldWithTableAlias joins it back. The derived getters are marked JsonIgnore, so
 * they are not written as JSON properties.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Поле таблицы запроса: алиас таблицы и имя поля ("alias.field").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableField {

    private String tableAlias;
    private String fieldName;

    public TableField() {
    }

    public TableField(String tableAlias, String fieldName) {
        this.tableAlias = tableAlias;
        this.fieldName = fieldName;
    }

    /**
     * Разбор строки вида "alias.field"; текст без точки считается именем поля.
     */
    public static TableField parse(String fieldWithTableAlias) {
        // Splits at the first dot only, so "a.b.c" gives alias "a" and field "b.c". Text without a
        // dot keeps a null alias, and a null argument throws NullPointerException.
        int dotIdx = fieldWithTableAlias.indexOf('.');
        if (dotIdx < 0)
            return new TableField(null, fieldWithTableAlias);
        return new TableField(fieldWithTableAlias.substring(0, dotIdx), fieldWithTableAlias.substring(dotIdx + 1));
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @JsonIgnore
    public String getFieldWithTableAlias() {
        // A null alias gives the bare field name, so a parsed "name" comes back as "name".
        return tableAlias == null ? fieldName : tableAlias + "." + fieldName;
    }

    /**
     * Длина записи "alias.field".
     */
    @JsonIgnore
    public int getLength() {
        // Example: alias "t" and field "id" give "t.id", length 4.
        return getFieldWithTableAlias().length();
    }

    @Override
    public String toString() {
        return getFieldWithTableAlias();
    }
}
