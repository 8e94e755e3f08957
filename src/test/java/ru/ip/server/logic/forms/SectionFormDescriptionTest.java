/*
 * Round-trips section-based form descriptions through JSON: a DashboardParamFormDescription is
 * written with toJson and read back by DisplayDetailsFormDescription, and its sections, field
 * lookups and colspan are checked. The file also covers pruning the fields of a
 * DashboardReportFormDescription and rejecting text that is not a form.
 */
package ru.ip.server.logic.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

class SectionFormDescriptionTest {

    /**
     * Builds a one-key record, since these form calls read only the name column of the record they
     * get.
     */
    private static EntityDTO row(String key, String name) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, name);
        return new EntityDTO(values);
    }

    @Test
    void formWrittenToJsonIsReadBackBySectionsAndFields() {
        DashboardParamFormDescription form = new DashboardParamFormDescription();
        form.setTitle("Панель");
        form.addField(row("fieldName", "amount"));
        form.addField("Прочее", "comment", 2);
        // "AMOUNT" differs from "amount" only in case, yet the base section still ends with one
        // field.
        form.addField(row("fieldName", "AMOUNT"));

        DisplayDetailsFormDescription read = new DisplayDetailsFormDescription(form.toJson());

        assertEquals("Панель", read.getTitle());
        assertEquals(DashboardParamFormDescription.BASE_SECTION_NAME, read.getSectionName("amount"));
        // The lookup by "Comment" finds the field added as "comment", so section lookup ignores
        // case.
        assertEquals("Прочее", read.getSectionName("Comment"));
        assertEquals(1, read.getSectionList().get(0).fieldList.size());
        // The second section holds "comment", added with colspan 2, and the JSON round trip keeps
        // that width.
        assertEquals(2, read.getSectionList().get(1).fieldList.get(0).colspan);
        // An unknown field gives null rather than throwing.
        assertNull(read.getSectionName("missing"));
    }

    @Test
    void brokenAndRemovedFieldsLeaveTheForm() {
        DashboardReportFormDescription form = new DashboardReportFormDescription();
        form.addField(DashboardReportFormDescription.BASE_SECTION_NAME, "sales", 1);
        form.addField(DashboardReportFormDescription.BASE_SECTION_NAME, "stock", 1);
        form.addField(DashboardReportFormDescription.BASE_SECTION_NAME, "gone", 1);

        List<EntityDTO> reports = Arrays.asList(row("DASHBOARDREPORTNAME", "sales"), row("DASHBOARDREPORTNAME", "stock"));
        // removeBrokenFields drops "gone" because no report row names it. removeField then drops
        // "stock" by its record, which leaves only "sales".
        form.removeBrokenFields(reports);
        form.removeField(reports.get(1));

        assertTrue(form.hasField("sales"));
        assertFalse(form.hasField("stock"));
        assertFalse(form.hasField("gone"));
    }

    @Test
    void textThatIsNotAFormIsRefused() {
        // "[1,2" is unterminated JSON, and the constructor reports it as ServerException.
        assertThrows(ServerException.class, () -> new DisplayDetailsFormDescription("[1,2"));
    }
}
