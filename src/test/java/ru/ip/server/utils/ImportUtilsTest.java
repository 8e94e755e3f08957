/*
 * Exports measure units with UnloadExportEngine and imports them back through an IMPORTDATA
 * record, checking the record's status and importLog. Before each test the context is set from the
 * shared rest session, so inserts and updates run as that user. exportThenChange renames the unit
 * after exporting it, so a successful import shows up as the exported name coming back. importFile
 * registers the data as an attachment, inserts the import record and runs the import in this
 * thread. The other tests alter the exported JSON so that the import fails.
 */
package ru.ip.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.support.transport.UnloadExportEngine;

/** Data exported by the unload engine is imported back through an import record (IMPORTDATA). */
class ImportUtilsTest extends RestTestBase {

    @BeforeEach
    void signedIn() {
        SessionContextHolder.setContext(rest.token());
    }

    @Test
    void exportedRecordIsImportedBackOverALaterChange() throws Exception {
        EntityDTO importData = importFile(exportThenChange("kg", "Kilogram"));

        assertEquals("SUCCESS", importData.getAsString("status"), importData.getAsString("importLog"));
        assertEquals("Kilogram", QueryUtils.getRecordByShortName("measureunit", "kg").getAsString("displayName"));
    }

    @Test
    void archiveWithAnUpperCaseExtensionIsUnpacked() throws Exception {
        // The export is packed as the entry "units.json" in an in-memory zip.
        byte[] zip = ZipUtils.zipInMemory(exportThenChange("g", "Gram").getBytes(StandardCharsets.UTF_8), "units.json");

        // The upper-case ".ZIP" checks that the extension is matched regardless of case.
        EntityDTO importData = importFile("UNITS.ZIP", zip);

        assertEquals("SUCCESS", importData.getAsString("status"), importData.getAsString("importLog"));
        assertEquals("Gram", QueryUtils.getRecordByShortName("measureunit", "g").getAsString("displayName"));
    }

    @Test
    void fileOfAnotherWorkspaceIsNotImported() throws Exception {
        // The replacement only takes effect if the export writes this pair exactly, with no
        // spaces.
        String json = exportUnits("1=1").replace("\"sourceWorkspace\":\"system\"", "\"sourceWorkspace\":\"other\"");

        EntityDTO importData = importFile(json);

        assertEquals("FAILED", importData.getAsString("status"));
        // The log must name the foreign workspace "other".
        assertTrue(importData.getAsString("importLog").contains("other"), importData.getAsString("importLog"));
    }

    @Test
    void failedImportSwitchesTheImportModeOffAgain() throws Exception {
        // Every quoted "measureunit" in the export is replaced, so the import targets a table that
        // does not exist.
        String json = exportUnits("1=1").replace("\"measureunit\"", "\"no_such_table\"");

        assertEquals("FAILED", importFile(json).getAsString("status"));
        // a system object name without the system prefix is refused again, as outside an import
        assertThrows(ValidationException.class, () -> ValidationUtils.validateWorkspacePrefix("plain", Constants.SYSTEM_WORKSPACE_ID));
    }

    /** Inserts a unit, exports it and then renames it "Changed"; returns the export. */
    private static String exportThenChange(String shortName, String displayName) throws Exception {
        EntityDTO unit = new EntityDTO("measureunit");
        unit.set("shortName", shortName);
        unit.set("displayName", displayName);
        unit.doInsert();
        // Limits the export to the unit just inserted.
        String json = exportUnits("shortName='" + shortName + "'");
        unit.set("displayName", "Changed");
        // Runs after the export, so the JSON keeps the original name.
        unit.doUpdate();
        return json;
    }

    private static String exportUnits(String where) throws Exception {
        UnloadExportEngine export = new UnloadExportEngine();
        export.exportTableData("measureunit", where);
        return export.getUnloadJson();
    }

    private static EntityDTO importFile(String json) throws Exception {
        return importFile("units.json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static EntityDTO importFile(String fileName, byte[] data) throws Exception {
        EntityDTO importData = new EntityDTO("IMPORTDATA");
        // The id returned for the registered attachment becomes the record's importFileId.
        importData.set("importFileId", new AttachmentService().registerAttachment(new AttachmentFile(fileName, data)));
        importData.doInsert();
        // Runs after the insert, since the import works on the stored record; the status and log
        // are then read from this same object.
        ImportUtils.importLogicData(importData);
        return importData;
    }
}
