/*
 * Checks the grid places that DetailsForm gives added fields and that they survive a toJson round
 * trip. It also checks that ListForm keeps column order, hides columns marked invisible and
 * matches field names regardless of case.
 */
package ru.ip.server.logic.forms2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ip.server.entity.EntityDTO;

class DetailsFormTest {

    /**
     * Every field is visible and in the "Main" group, so all of them land in the first section.
     */
    private static EntityDTO field(String name, String type) {
        Map<String, Object> values = new HashMap<>();
        values.put("fieldName", name);
        values.put("fieldType", type);
        values.put("defaultGroup", "Main");
        values.put("isVisible", true);
        return new EntityDTO(values);
    }

    @Test
    void widgetsArePlacedOnTheGridAndReadBackFromJson() {
        // The cast picks the String constructor, and null yields a form with no fields.
        DetailsForm form = new DetailsForm((String) null);
        form.addField(field("a", "string"));
        form.addField(field("b", "string"));
        form.addField(field("c", "string"));
        form.addField(field("notes", "text"));

        List<FormWidget> widgets = new DetailsForm(form.toJson()).getSections().get(0).getWidgets();

        // Two string fields share row 0 at columns 0 and 6, and the third wraps to row 1 at column
        // 0. The text field takes row 2 on its own.
        assertEquals(Arrays.asList(0, 6, 0, 0), Arrays.asList(widgets.get(0).getCol(), widgets.get(1).getCol(),
                widgets.get(2).getCol(), widgets.get(3).getCol()));
        assertEquals(Arrays.asList(0, 0, 1, 2), Arrays.asList(widgets.get(0).getRow(), widgets.get(1).getRow(),
                widgets.get(2).getRow(), widgets.get(3).getRow()));
        // The text widget spans the full MAX_COL_NUMBER width.
        assertEquals(DisplayFormInterface.MAX_COL_NUMBER, widgets.get(3).getSizeX());
        assertEquals(FormWidgetType.FIELD, widgets.get(3).getType());
    }

    @Test
    void listFormKeepsColumnOrderAndHidesInvisibleColumns() {
        // "id" is present but invisible and "date" is visible. Removing it as "DATE" shows that
        // removal ignores case.
        ListForm form = new ListForm("{\"columns\":{\"name\":{\"label\":\"Name\"},\"id\":{\"visible\":false},\"date\":{\"visible\":true}}}");
        form.removeField("DATE");
        form.addField(field("owner", "string"));

        ListForm read = new ListForm(form.toJson());

        // Visible names keep the JSON order, with the added "owner" at the end. "id" is left out
        // of the visible names, yet hasField("ID") still finds it.
        assertEquals(Arrays.asList("name", "owner"), read.takeVisibleColumnNames());
        assertTrue(read.hasField("ID"));
    }

    @Test
    void fieldAddedAfterATextFieldStartsBelowIt() {
        DetailsForm form = new DetailsForm((String) null);
        form.addField(field("notes", "text"));
        form.addField(field("a", "string"));

        List<FormWidget> widgets = form.getSections().get(0).getWidgets();

        // The next field starts at the text widget's row plus its height, so it never overlaps a
        // widget that spans several rows.
        assertEquals(widgets.get(0).getRow() + widgets.get(0).getSizeY(), (int) widgets.get(1).getRow());
    }
}
