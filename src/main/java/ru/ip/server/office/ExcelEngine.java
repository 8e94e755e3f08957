package ru.ip.server.office;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;

/**
 * Base of the engines that write xlsx documents: holds the workbook and writes sheets, header rows
 * and data rows into it. Numbers go into numeric cells, other values are written as text formatted
 * by the data format settings (the default user settings when none are set).
 */
public class ExcelEngine {

    /**
     * Excel's limit for a column width, in 1/256 of a character.
     */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    protected XSSFWorkbook workbook;
    protected DataFormatSettings dataFormatSettings;

    public ExcelEngine() {
        this(new XSSFWorkbook());
    }

    public ExcelEngine(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    /**
     * Replaces the workbook with the one read from the stream. The stream is not closed.
     */
    public void setDocument(InputStream inputStream) throws IOException {
        workbook = WorkbookReader.readXSSFWorkbook(inputStream);
    }

    public void setDocument(String fullFileName) throws IOException {
        try (InputStream inputStream = new FileInputStream(fullFileName)) {
            setDocument(inputStream);
        }
    }

    public void setDataFormatSettings(DataFormatSettings dataFormatSettings) {
        this.dataFormatSettings = dataFormatSettings;
    }

    public XSSFSheet getSheet(int sheetIndex) {
        return workbook.getSheetAt(sheetIndex);
    }

    /**
     * The sheet of that name, as getSheetName makes it valid, created at the end when missing.
     */
    public XSSFSheet getSheet(String sheetName) {
        String name = getSheetName(sheetName);
        XSSFSheet sheet = workbook.getSheet(name);
        return sheet != null ? sheet : workbook.createSheet(name);
    }

    /**
     * The name made valid for a sheet: at most 31 characters, with the characters Excel forbids
     * replaced.
     */
    public String getSheetName(String name) {
        return WorkbookUtil.createSafeSheetName(name);
    }

    public void addSheet(String sheetName, List<String> header) {
        addHeader(getSheet(sheetName), header, 0);
    }

    /**
     * Writes the captions in bold, with borders, into the row of that index, and widens the
     * columns to fit them.
     */
    public void addHeader(XSSFSheet sheet, List<String> captions, int rowIndex) {
        Row row = sheet.createRow(rowIndex);
        XSSFCellStyle style = createCellStyle(null, null, true, true);
        for (int c = 0; c < captions.size(); c++) {
            Cell cell = row.createCell(c);
            cell.setCellValue(captions.get(c));
            cell.setCellStyle(style);
            sheet.setColumnWidth(c, calcColumnWidth(captions.get(c)));
        }
    }

    /**
     * Appends a row of the values as text below the last row.
     */
    public void addRow(XSSFSheet sheet, List<String> values) {
        Row row = createNextRow(sheet);
        for (int c = 0; c < values.size(); c++) {
            row.createCell(c).setCellValue(values.get(c));
        }
    }

    /**
     * Appends one row a record, the fields in the given order.
     */
    public void addRows(String sheetName, List<String> fieldNames, List<EntityDTO> records) {
        XSSFSheet sheet = getSheet(sheetName);
        for (EntityDTO record : records) {
            Row row = createNextRow(sheet);
            for (int c = 0; c < fieldNames.size(); c++) {
                setCellValue(row.createCell(c), record.get(fieldNames.get(c)));
            }
        }
    }

    /**
     * Appends a row of the record: one cell a key of the map, in its order, holding the record's
     * value of that field and taking the style mapped to it.
     */
    public void addColoredRow(XSSFSheet sheet, Map<String, XSSFCellStyle> fieldStyleMap, EntityDTO record) {
        Row row = createNextRow(sheet);
        int c = 0;
        for (Map.Entry<String, XSSFCellStyle> entry : fieldStyleMap.entrySet()) {
            Cell cell = row.createCell(c++);
            setCellValue(cell, entry.getKey() == null ? null : record.get(entry.getKey()));
            if (entry.getValue() != null) {
                cell.setCellStyle(entry.getValue());
            }
        }
    }

    /**
     * Sets the print area of the sheet to its used cells; an empty sheet keeps none.
     */
    public void setPrintArea(int sheetIndex) {
        XSSFSheet sheet = getSheet(sheetIndex);
        int lastCol = -1;
        for (Row row : sheet) {
            lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
        }
        if (sheet.getPhysicalNumberOfRows() > 0 && lastCol >= 0) {
            workbook.setPrintArea(sheetIndex, 0, lastCol, 0, sheet.getLastRowNum());
        }
    }

    /**
     * Width in 1/256 of a character that fits the longest line of the text, with a character to
     * spare on each side.
     */
    public int calcColumnWidth(String text) {
        int maxLength = 0;
        if (text != null) {
            for (String line : text.split("\n")) {
                maxLength = Math.max(maxLength, line.length());
            }
        }
        return Math.min(MAX_COLUMN_WIDTH, (maxLength + 2) * 256);
    }

    /**
     * A style with the font color and the fill color given as "#rrggbb" (null keeps the default),
     * bold or not, with thin borders or none.
     */
    public XSSFCellStyle createCellStyle(String fontColor, String fillColor, boolean bold, boolean border) {
        XSSFCellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(bold);
        if (fontColor != null) {
            font.setColor(toColor(fontColor));
        }
        style.setFont(font);
        if (fillColor != null) {
            style.setFillForegroundColor(toColor(fillColor));
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (border) {
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
        }
        return style;
    }

    public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        workbook.write(outputStream);
        return outputStream;
    }

    private Row createNextRow(XSSFSheet sheet) {
        return sheet.createRow(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
    }

    private void setCellValue(Cell cell, Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(DataFormatUtils.formatValue(value,
                    dataFormatSettings != null ? dataFormatSettings : DataFormatSettings.getDefaultUserFormatSettings()));
        }
    }

    private XSSFColor toColor(String hex) {
        String rgb = hex.startsWith("#") ? hex.substring(1) : hex;
        int value = Integer.parseInt(rgb, 16);
        return new XSSFColor(new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value},
                workbook.getStylesSource().getIndexedColors());
    }
}
