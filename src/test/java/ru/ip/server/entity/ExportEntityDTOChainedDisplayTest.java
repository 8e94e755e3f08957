package ru.ip.server.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A chained field ("a->b") of an export record that has no table, as a template asks for it: it has no
 * value, so it shows as an empty value instead of failing on the missing entity description.
 */
class ExportEntityDTOChainedDisplayTest {

    @Test
    void chainedFieldOfARecordWithoutTableShowsNoValue() {
        EntityDTO record = new EntityDTO(Collections.singletonMap("name", "first"));
        ExcelExportEntityDTO excel = new ExcelExportEntityDTO(record);
        WordExportEntityDTO word = new WordExportEntityDTO(record);

        assertEquals("first", excel.getDisplayValue("name"));
        assertEquals(excel.getDisplayValue("missing"), excel.getDisplayValue("owner->name"));
        assertEquals(word.getDisplayValue("missing"), word.getDisplayValue("owner->name"));
    }
}
