/*
 * Drives exports end to end on the shipped database through the shared rest client of
 * RestTestBase. It covers a view's rows exported to Excel via /v2/export/view, one record exported
 * via /v2/client_utils/get_export_record into a Word template or into a table built from its
 * details view, and a table's rows exported to Excel through ExportUtils. Each produced file is
 * parsed back with Apache POI and checked cell by cell. Side effects such as download and export
 * log rows are counted straight from the database through count. Calls made outside a request
 * first set the session context from the client's token.
 */
package ru.ip.server.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ExportUtils;

/**
 * Exports on the shipped database: through the REST resources a view's rows to Excel, a record into a Word template or,
 * without one, into a document built from its details view; a table's rows to Excel as scripts call it.
 */
class ExportRestTest extends RestTestBase {

    /**
     * A single mapper parses every reply body; Jackson's ObjectMapper can be reused across calls.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void viewRowsAreExportedToExcelAndTheDownloadIsLogged() throws Exception {
        // An empty request has no filter, so every field format row is exported.
        XSSFSheet sheet = exportView("{}");
        // getLastRowNum is zero-based, so with the header at row 0 it equals the number of data
        // rows: five formats give rows 0 to 5 and a last index of 5.
        assertEquals(count("SELECT count(*) FROM system.ipfieldformat"), sheet.getLastRowNum(), "a header and a row per field format");
        assertEquals("fieldType", sheet.getRow(0).getCell(1).getStringCellValue(), "the header has the list form's columns");
        StringBuilder cells = new StringBuilder();
        // Appending each cell's text form lets the check below find a value without knowing which
        // row or column holds it.
        sheet.forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
        assertTrue(cells.toString().contains("Date and time|"), cells.toString());
        // The download must leave at least one log row with this file name and display 700; the
        // exact number of rows is not pinned.
        assertTrue(count("SELECT count(*) FROM system.sys_file_download_log WHERE file_name = 'fieldformat_list.xlsx' AND display = 700") > 0);
    }

    @Test
    void filterOfTheRequestLimitsTheExportedRows() throws Exception {
        // The filter names the list form's field fieldType, while the SQL check uses the column
        // field_type; both must select the same rows.
        XSSFSheet sheet = exportView("{\"filter\": {\"field\": \"fieldType\", \"operator\": \"eq\", \"value\": \"DOUBLE\"}}");
        assertEquals(count("SELECT count(*) FROM system.ipfieldformat WHERE field_type = 'DOUBLE'"), sheet.getLastRowNum());
    }

    @Test
    void tableDataIsExportedToExcelAndTheExportIsLogged() throws Exception {
        // ExportUtils is called directly rather than through REST, so the session is set here; the
        // log check below expects the login admin.
        SessionContextHolder.setContext(rest.token());
        // The second argument is a filter written with the entity's field names, so only the DATE
        // format is exported.
        byte[] data = ExportUtils.exportTableDataToExcelOutputStream("FIELDFORMAT", "fieldType='DATE'").toByteArray();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(data))) {
            assertEquals(1, workbook.getSheetAt(0).getLastRowNum(), "a header and the one DATE format");
        }
        // The count is exact, so this one export must add exactly one excel log row for admin.
        assertEquals(1, count("SELECT count(*) FROM system.exportdatalog WHERE export_type = 'excel' AND login_name = 'admin'"));
    }

    @Test
    void recordIsFilledIntoWordTemplate() throws Exception {
        SessionContextHolder.setContext(rest.token());
        EntityDTO docTemplate = new EntityDTO("sys_docformtemplate");
        docTemplate.set("systemName", "format_card");
        // The template file is registered as an attachment first, and the template record refers
        // to it; the bytes come from template().
        docTemplate.set("templateFile", new AttachmentService().registerAttachment(new AttachmentFile("format.docx", template())));
        // Brackets mark field placeholders: with displayName Double this gives "Format Double",
        // and the reply's file name adds .docx.
        docTemplate.set("fileNameTemplate", "Format [displayName]");
        docTemplate.set("isActive", true);
        docTemplate.doInsert();

        // The path names the entity FIELDFORMAT, the template mode and the template's systemName;
        // the record's values come in the body.
        Reply reply = rest.post("/v2/client_utils/get_export_record/FIELDFORMAT/template/format_card",
                "{\"fieldFormatId\": 2, \"displayName\": \"Double\", \"fieldType\": \"DOUBLE\"}");
        assertEquals(200, reply.status, reply.body);
        JsonNode file = JSON.readTree(reply.body);
        assertEquals("Format Double.docx", file.get("fileName").asText());
        // The reply carries the document as Base64 text in data.
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(Base64.getDecoder().decode(file.get("data").asText())))) {
            // Both placeholders in the template's single run are replaced, turning "Format
            // [displayName] stores [fieldType]" into this text.
            assertEquals("Format Double stores DOUBLE", document.getParagraphs().get(0).getText());
        }
    }

    @Test
    void recordWithoutTemplateIsExportedByItsDetailsView() throws Exception {
        // No template called format_sheet exists, so the export falls back to the details view;
        // only the id is sent, yet the reply shows the stored values of record 2.
        Reply reply = rest.post("/v2/client_utils/get_export_record/FIELDFORMAT/template/format_sheet", "{\"fieldFormatId\": 2}");
        assertEquals(200, reply.status, reply.body);
        JsonNode file = JSON.readTree(reply.body);
        // In the fallback, the file name is the requested system name plus .docx.
        assertEquals("format_sheet.docx", file.get("fileName").asText());
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(Base64.getDecoder().decode(file.get("data").asText())))) {
            // Row 0 of the built table holds the column headers and row 1 the record's values, in
            // the same column order.
            XWPFTable table = document.getTables().get(0);
            assertEquals("fieldType", table.getRow(0).getCell(1).getText());
            assertEquals("Double", table.getRow(1).getCell(0).getText());
            assertEquals("DOUBLE", table.getRow(1).getCell(1).getText());
        }
    }

    @Test
    void templateOfAnotherFileTypeIsRefused() {
        SessionContextHolder.setContext(rest.token());
        EntityDTO docTemplate = new EntityDTO("sys_docformtemplate");
        docTemplate.set("systemName", "notes");
        docTemplate.set("templateFile", new AttachmentService().registerAttachment(new AttachmentFile("notes.txt", new byte[]{1})));
        // Inserting a template record whose file is a .txt attachment fails with a validation
        // error.
        assertThrows(ValidationException.class, docTemplate::doInsert);
    }

    /**
     * Posts a view export request and returns the first sheet of the first attachment in the
     * reply's userContext.
     */
    private static XSSFSheet exportView(String request) throws Exception {
        Reply reply = rest.post("/v2/export/view/fieldformat_list", request);
        assertEquals(200, reply.status, reply.body);
        JsonNode attachment = JSON.readTree(reply.body).at("/userContext/attachments/0");
        assertEquals("fieldformat_list.xlsx", attachment.get("fileName").asText());
        // binaryValue decodes the Base64 text of the data node into the workbook's bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(attachment.get("data").binaryValue()))) {
            return workbook.getSheetAt(0);
        }
    }

    /**
     * Opens its own connection on every call and returns the first column of the first row, so the
     * query must return at least one row.
     */
    private static int count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Builds a one-paragraph docx in memory to serve as the Word template, with both placeholders
     * in a single run.
     */
    private static byte[] template() throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText("Format [displayName] stores [fieldType]");
            document.write(bytes);
            return bytes.toByteArray();
        }
    }
}
