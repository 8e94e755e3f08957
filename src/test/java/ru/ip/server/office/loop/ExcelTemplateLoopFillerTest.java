/*
 * Fills Excel templates containing loop zones and reads the results back. Each test starts a
 * TestDatabase so the workspace's templates path resolves, writes a template into that directory
 * and builds nested ExcelDataLoop data under an ExcelDataHolder. ExcelTemplateLoopFiller is given
 * only the template's file name. The first test checks that a zone between two {orders} tags is
 * repeated once per data set and its row once per value. The second checks that equal values are
 * merged, numeric cells stay numeric and an unknown tag in the last row is removed.
 */
package ru.ip.server.office.loop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import ru.ip.server.SystemProperties;
import ru.ip.server.TestDatabase;
import ru.ip.server.utils.ContextUtils;

class ExcelTemplateLoopFillerTest {

    @Test
    void loopZoneIsRepeatedPerBlockAndItsRowsPerValue() throws Exception {
        // The database is never used by name; the try keeps it running for the whole test and
        // stops it at the end.
        try (TestDatabase db = TestDatabase.start()) {

            // The filler receives only a file name, so the template must sit in the workspace's
            // templates directory.
            Path templates = Paths.get(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()));
            Files.createDirectories(templates);
            try (XSSFWorkbook template = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(templates.resolve("orders.xlsx"))) {
                XSSFSheet sheet = template.createSheet();
                // Rows 0 and 2 bound the loop zone, row 1 is repeated once per value of lines, and
                // row 3 lies outside the loop.
                List<String> cells = Arrays.asList("{orders}", "[lines.name]", "{orders}", "end");
                for (int r = 0; r < cells.size(); r++) {
                    sheet.createRow(r).createCell(0).setCellValue(cells.get(r));
                }
                template.write(out);
            }
            // Data set o1 has the lines a and b, and o2 has the line c, so the expected values in
            // order are a, b, c.
            ExcelDataHolder data = new ExcelDataHolder().addLoop("orders", new ExcelDataLoop()
                    .addDataSet("o1", new ExcelDataLoop().addDataSet("lines", new ExcelDataLoop().addValue("name", "a").addValue("name", "b")))
                    .addDataSet("o2", new ExcelDataLoop().addDataSet("lines", new ExcelDataLoop().addValue("name", "c"))));

            byte[] filled = new ExcelTemplateLoopFiller("orders.xlsx", data).getByteArrayOutputStream().toByteArray();

            List<String> values = new ArrayList<>();
            try (XSSFWorkbook read = new XSSFWorkbook(new ByteArrayInputStream(filled))) {
                for (Row row : read.getSheetAt(0)) {
                    Cell cell = row.getCell(0);
                    // Tag rows come back blank, so dropping empty and missing cells leaves only a,
                    // b, c and end.
                    if (cell != null && !cell.getStringCellValue().isEmpty()) {
                        values.add(cell.getStringCellValue());
                    }
                }
            }
            assertEquals(Arrays.asList("a", "b", "c", "end"), values);
        }
    }

    @Test
    void starTagIsMergedNumbersStayNumbersAndAnUnknownTagInTheLastRowIsRemoved() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            Path templates = Paths.get(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()));
            Files.createDirectories(templates);
            try (XSSFWorkbook template = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(templates.resolve("merged.xlsx"))) {
                XSSFSheet sheet = template.createSheet();
                sheet.createRow(0).createCell(0).setCellValue("{orders}");
                Row line = sheet.createRow(1);
                // The star asks for equal neighbouring values to be merged into one region, as the
                // A2:A3 check below shows.
                line.createCell(0).setCellValue("[*lines.name]");
                // A numeric cell beside the tag, copied along with each repeated row.
                line.createCell(1).setCellValue(7);
                sheet.createRow(2).createCell(0).setCellValue("{orders}");
                // A tag whose loop is absent from the data, placed in the template's last row.
                sheet.createRow(3).createCell(0).setCellValue("[missing.name]");
                template.write(out);
            }
            // Both lines of o1 have the value a, so their two rows are merged.
            ExcelDataHolder data = new ExcelDataHolder().addLoop("orders", new ExcelDataLoop()
                    .addDataSet("o1", new ExcelDataLoop().addDataSet("lines", new ExcelDataLoop().addValue("name", "a").addValue("name", "a")))
                    .addDataSet("o2", new ExcelDataLoop().addDataSet("lines", new ExcelDataLoop().addValue("name", "c"))));

            byte[] filled = new ExcelTemplateLoopFiller("merged.xlsx", data).getByteArrayOutputStream().toByteArray();

            try (XSSFWorkbook read = new XSSFWorkbook(new ByteArrayInputStream(filled))) {
                XSSFSheet sheet = read.getSheetAt(0);
                // A2:A3 is Excel's one-based name for rows 1 and 2, which hold the two a values.
                assertEquals("A2:A3", sheet.getMergedRegion(0).formatAsString());
                // rows: open tag, a, a (merged), close tag, open tag, c, close tag
                assertEquals("c", sheet.getRow(5).getCell(0).getStringCellValue());
                // The copied 7 is still numeric in the repeated row for c.
                assertEquals(7, sheet.getRow(5).getCell(1).getNumericCellValue());
                // Seven rows means indexes 0 to 6, so the row with the unknown tag was removed
                // rather than kept as an eighth row.
                assertEquals(6, sheet.getLastRowNum());
            }
        }
    }
}
