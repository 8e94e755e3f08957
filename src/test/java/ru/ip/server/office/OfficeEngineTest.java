/*
 * Exercises the office engines in memory, with no database or server. The three parts are
 * ExcelExportEngine writing a header and typed rows, DisplayWordExportEngine building and filling
 * a Word table, and WorkbookValidationService limiting how many rows a workbook may hold. Each
 * result is written to bytes and reopened with Apache POI, so the checks see what a reader of the
 * file would see.
 */
package ru.ip.server.office;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

class OfficeEngineTest {

    /**
     * Wraps a name and amount map as an entity; HashMap accepts the null amount used for the
     * second record.
     */
    private static EntityDTO record(String name, Object amount) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("amount", amount);
        return new EntityDTO(values);
    }

    @Test
    void excelExportSheetIsReadBackWithHeaderAndTypedCells() throws Exception {
        ExcelExportEngine engine = new ExcelExportEngine();
        // The sheet name starts with a digit and contains a space, and the same name is used to
        // add rows and to find the sheet again.
        engine.addSheet("12 orders", Arrays.asList("Name", "Amount"));
        // The field names pick values from each record in column order; the record with a null
        // amount still yields a row.
        engine.addRows("12 orders", Arrays.asList("name", "amount"), Arrays.asList(record("first", 1.5), record("second", null)));

        try (XSSFWorkbook read = new XSSFWorkbook(new ByteArrayInputStream(engine.getByteArrayOutputStream().toByteArray()))) {
            XSSFSheet sheet = read.getSheet("12 orders");
            assertEquals("Amount", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("second", sheet.getRow(2).getCell(0).getStringCellValue());
            // The amount 1.5 comes back as a numeric cell, not as text.
            assertEquals(1.5, sheet.getRow(1).getCell(1).getNumericCellValue());
            // One header plus two records gives a last row index of 2.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    void wordTableIsFilledWithHeaderAndFormattedData() throws Exception {
        DisplayWordExportEngine engine = new DisplayWordExportEngine();
        XWPFTable table = engine.createTable(2, 2, 2);
        // fillTable writes a header row and a row of placeholders, which stay as literal text, as
        // the check on row 1 shows.
        engine.fillTable(table, Arrays.asList("Name", "Amount"), Collections.singletonList(Arrays.asList("[name]", "[amount]")));
        // Data rows follow the existing ones. The amount column is DOUBLE with two decimals, so
        // 1234.5 prints as 1234.50, or 1234,50 where the locale uses a decimal comma.
        engine.fillTableDataWithDataTypeFormat(table, Collections.singletonList(record("first", 1234.5)),
                Arrays.asList(new TableColumnProperties("name", null), new TableColumnProperties("amount", SystemDataType.DOUBLE, 2, false)),
                null);

        try (XWPFDocument read = new XWPFDocument(new ByteArrayInputStream(engine.getByteArrayOutputStream().toByteArray()))) {
            XWPFTable readTable = read.getTables().get(0);
            // The three rows are the header, the placeholder row and the single data row.
            assertEquals(3, readTable.getNumberOfRows());
            assertEquals("Name", readTable.getRow(0).getCell(0).getText());
            assertEquals("[amount]", readTable.getRow(1).getCell(1).getText());
            assertEquals("first", readTable.getRow(2).getCell(0).getText());
            assertTrue(readTable.getRow(2).getCell(1).getText().matches("1234[.,]50"));
        }
    }

    @Test
    void workbookRowsAreCountedOverAllSheets() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (String name : Arrays.asList("a", "b")) {
                XSSFSheet sheet = workbook.createSheet(name);
                sheet.createRow(0);
                sheet.createRow(1);
            }
            workbook.write(bytes);
        }
        WorkbookValidationService service = new WorkbookValidationService();
        // A limit of 4 accepts the four rows, and a limit of 3 throws; this shows the count spans
        // all sheets, not just the largest one.
        assertDoesNotThrow(() -> service.validateFile(bytes.toByteArray(), new WorkbookValidationConfig(4)));
        assertThrows(ValidationException.class, () -> service.validateFile(bytes.toByteArray(), new WorkbookValidationConfig(3)));
    }
}
