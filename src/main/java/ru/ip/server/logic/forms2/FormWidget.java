/*
 * Holds one widget of a form section as Jackson reads and writes it, one JSON property per field,
 * skipping unknown properties in saved JSON. The no-argument constructor serves Jackson. The full
 * constructor sets every field except the type, which callers supply through setType.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A widget of a form section: a field or a display, placed at row/col of the section grid and
 * sizeX columns wide, sizeY rows tall.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormWidget {
    @JsonProperty("name")
    private String name;
    @JsonProperty("type")
    private FormWidgetType type;
    @JsonProperty("row")
    private Integer row;
    @JsonProperty("col")
    private Integer col;
    @JsonProperty("sizeX")
    private Integer sizeX;
    @JsonProperty("sizeY")
    private Integer sizeY;
    @JsonProperty("order")
    private Integer order;
    @JsonProperty("readOnly")
    private Boolean readOnly;
    @JsonProperty("label")
    private String label;
    @JsonProperty("style")
    private String style;
    @JsonProperty("hidden")
    private Boolean hidden;

    public FormWidget() {}

    /**
     * Leaves type null, so a widget built here has no FIELD or DISPLAY kind until setType is
     * called.
     */
    public FormWidget(String name, Integer row, Integer col, Integer sizeX, Integer sizeY, Integer order,
                      Boolean readOnly, String label, String style, Boolean hidden) {
        this.name = name;
        this.row = row;
        this.col = col;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.order = order;
        this.readOnly = readOnly;
        this.label = label;
        this.style = style;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public FormWidgetType getType() {
        return type;
    }

    public void setType(FormWidgetType type) {
        this.type = type;
    }

    public Integer getRow() {
        return row;
    }

    public Integer getCol() {
        return col;
    }

    public Integer getSizeX() {
        return sizeX;
    }

    public Integer getSizeY() {
        return sizeY;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * There is no getter for hidden, so the flag leaves the object only through its JSON property
     * and toString.
     */
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return "FormWidget{name='" + name + "', type=" + type + ", row=" + row + ", col=" + col
                + ", sizeX=" + sizeX + ", sizeY=" + sizeY + ", hidden=" + hidden + '}';
    }
}
