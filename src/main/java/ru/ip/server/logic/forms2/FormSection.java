/*
 * Models one named form section: Jackson-mapped flags plus a list of widgets laid out on a grid
 * MAX_COL_NUMBER columns wide. Both addWidget methods place the new widget after the current
 * content. calcLastRow finds the bottom row covered by the lowest widget, and calcLastCol finds
 * the right edge on that row. Field widgets then sit beside the last one or wrap to a fresh row,
 * while text, virtual and display widgets always take a full-width new row. hasWidget and
 * removeWidget compare names ignoring case; hideWidget matches them exactly.
 */
package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class FormSection {
    @JsonProperty("name")
    private String name;
    @JsonProperty("order")
    private Integer order;
    @JsonProperty("visible")
    private Boolean visible;
    @JsonProperty("hidden")
    private Boolean hidden;
    @JsonProperty("isOpen")
    private Boolean isOpen;
    @JsonProperty("isExistInMemory")
    private Boolean isExistInMemory;
    @JsonProperty("widgets")
    private List<FormWidget> widgets;
    @JsonProperty("groups")
    private List<FieldGroup> groups;

    /**
     * Needed for JSON deserialization; it leaves every field null, including widgets and groups,
     * until JSON or setters fill them.
     */
    public FormSection() {}

    /**
     * A programmatically created section starts visible, not hidden, closed, with empty widget and
     * group lists.
     */
    public FormSection(String name, Integer order) {
        this.name = name;
        this.order = order;
        this.visible = true;
        this.hidden = false;
        this.isOpen = false;
        this.isExistInMemory = true;
        this.widgets = new ArrayList<>();
        this.groups = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public Boolean getIsExistInMemory() {
        return isExistInMemory;
    }

    public void setIsExistInMemory(Boolean isExistInMemory) {
        this.isExistInMemory = isExistInMemory;
    }

    public List<FormWidget> getWidgets() {
        return widgets;
    }

    public void setWidgets(List<FormWidget> widgets) {
        this.widgets = widgets;
    }

    public List<FieldGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<FieldGroup> groups) {
        this.groups = groups;
    }

    public void hideWidget(String widgetName) {
        widgets.stream()
                .filter(w -> w.getName().equals(widgetName))
                .forEach(w -> w.setHidden(true));
    }

    /**
     * This builds and assigns a new list instead of removing in place, so a list obtained earlier
     * from getWidgets still holds the removed widget.
     */
    public void removeWidget(String widgetName) {
        List<FormWidget> newWidgets = new ArrayList<FormWidget>();
        for (FormWidget widget : this.widgets) {
            if (!widget.getName().equalsIgnoreCase(widgetName)) {
                newWidgets.add(widget);
            }
        }
        widgets = newWidgets;
    }

    public boolean hasWidget(String widgetName) {
        for (FormWidget widget : widgets) {
            if (widget.getName().equalsIgnoreCase(widgetName)) return true;
        }
        return false;
    }

    /**
     * Picks the widget with the largest row (ties go to the later one) and adds its height. For
     * example, widgets at row 0 with sizeY 1 and at row 1 with sizeY 3 give 1 + 3 - 1 = 3. An
     * empty section gives 0 + 1 - 1 = 0.
     */
    public Integer calcLastRow() {
        Integer maxRowNumber = 0;
        Integer maxColSizeY = 1;
        for (FormWidget widget : widgets) {
            if (maxRowNumber <= widget.getRow()) {
                maxRowNumber = widget.getRow();
                maxColSizeY = widget.getSizeY();
            }
        }
        return maxRowNumber + maxColSizeY - 1;
    }

    /**
     * Only widgets that start on the given row count; the result is the rightmost start column
     * plus that widget's width. For example, widgets at columns 0 and 6, the second 6 wide, give
     * 12. A row with no widgets starting on it gives 0.
     */
    public Integer calcLastCol(Integer rowNumber) {
        Integer maxColNumber = 0;
        Integer maxColSizeX = 0;
        for (FormWidget widget : widgets) {
            if (CommonUtils.isSame(widget.getRow(), rowNumber)) {
                if (maxColNumber <= widget.getCol()) {
                    maxColNumber = widget.getCol();
                    maxColSizeX = widget.getSizeX();
                }
            }
        }
        return maxColNumber + maxColSizeX;
    }

    /**
     * Lists widgets starting on the row. An empty result for the last row means the row is only
     * covered by a taller widget above it.
     */
    public List<String> exportRowWidgetNames(final Integer rowNumber) {
        return getWidgets().stream()
                .filter(w -> CommonUtils.isSame(w.getRow(), rowNumber))
                .map(FormWidget::getName)
                .collect(Collectors.toList());
    }

    public void addWidget(EntityDTO eField) {
        String widgetName = eField.getAsString("fieldName");
        // A duplicate name is ignored silently, so re-adding an existing field keeps its old
        // position and size.
        if (hasWidget(widgetName)) return;

        Integer lastRow = calcLastRow();
        Integer lastCol = calcLastCol(lastRow);

        Integer nextRow = lastRow;
        Integer nextCol = lastCol;
        // An ordinary field is half the grid wide by default, so, with an even column count, two
        // fit per row.
        int sizeX = DisplayFormInterface.MAX_COL_NUMBER/2;
        int sizeY = 1;

        // A missing fieldType is treated as STRING.
        SystemDataType sdt = SystemDataType.fromString(CommonUtils.emptySub(eField.getAsString("fieldType"), SystemDataType.STRING.getDataType()));

        // Text fields are 3 rows tall and virtual fields 6, both full width on the row after the
        // last. Even in an empty section this yields row 1, since lastRow is 0.
        if (sdt == SystemDataType.TEXT || sdt == SystemDataType.VIRTUAL) {
            sizeX = DisplayFormInterface.MAX_COL_NUMBER;
            sizeY = (sdt == SystemDataType.TEXT) ? 3 : 6;
            nextRow += 1;
            nextCol = 0;
        }
        else {
            // Wraps when the field would overflow the grid, or when the last row only holds part
            // of a taller widget. For example, a text widget at row 2 makes lastRow 4; nothing
            // starts on row 4, so calcLastCol gives 0, and this check moves the field to row 5
            // instead of overlapping.
            if (lastCol + sizeX > DisplayFormInterface.MAX_COL_NUMBER
                    || (!widgets.isEmpty() && exportRowWidgetNames(lastRow).isEmpty())) {
                nextRow += 1;
                nextCol = 0;
            }
        }

        // The widget is created hidden when isVisible is false or missing, and it carries the
        // section's own order value.
        FormWidget widget = new FormWidget(widgetName, nextRow, nextCol, sizeX, sizeY, order, false, null, null,
                Boolean.FALSE.equals(eField.getAsBooleanNullSub("isVisible", false)));
        widget.setType(FormWidgetType.FIELD);

        widgets.add(widget);
    }


    /**
     * Display widgets are always full width and 8 rows tall, starting at column 0. They go on the
     * row after the last covered row, or on row 0 in an empty section.
     */
    public void addWidget(DisplayDescription dDescription) {
        String widgetName = dDescription.getViewName();
        if (hasWidget(widgetName)) return;

        Integer lastRow = calcLastRow();

        Integer nextRow = lastRow;
        Integer nextCol = 0;
        if (!widgets.isEmpty()) nextRow++;

        final Integer sizeX = DisplayFormInterface.MAX_COL_NUMBER;
        final Integer sizeY = 8;

        FormWidget widget = new FormWidget(widgetName, nextRow, nextCol, sizeX, sizeY, order, Boolean.FALSE, null, null, Boolean.FALSE);
        widget.setType(FormWidgetType.DISPLAY);

        widgets.add(widget);
    }

    @Override
    public String toString() {
        return "FormSection{" +
                "name='" + name + '\'' +
                ", order=" + order +
                ", visible=" + visible +
                ", hidden=" + hidden +
                ", isOpen=" + isOpen +
                ", isExistInMemory=" + isExistInMemory +
                ", widgets=" + widgets +
                ", groups=" + groups +
                '}';
    }
}
