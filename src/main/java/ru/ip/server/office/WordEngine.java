package ru.ip.server.office;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTable.XWPFBorderType;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Base of the engines that write docx documents: holds the document and builds and fills its
 * tables.
 */
public class WordEngine {

    private static final String BORDER_COLOR = "000000";

    protected XWPFDocument xwpfDocument = new XWPFDocument();

    /**
     * Replaces the document with the one read from the stream. The stream is not closed.
     */
    public void setDocument(InputStream inputStream) throws IOException {
        xwpfDocument = new XWPFDocument(inputStream);
    }

    /**
     * Starts over with an empty document.
     */
    protected void cleanup() {
        xwpfDocument = new XWPFDocument();
    }

    public ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        xwpfDocument.write(outputStream);
        return outputStream;
    }

    /**
     * Appends a table of rows x cols empty cells with borders of that size, in eighths of a point.
     */
    public XWPFTable createTable(Integer rows, Integer cols, int borderSize) {
        XWPFTable table = xwpfDocument.createTable(rows, cols);
        setTableBorder(table, borderSize);
        return table;
    }

    /**
     * The header goes into the first row, bold and centered, the data rows into the rows below;
     * missing rows and cells are added.
     */
    public void fillTable(XWPFTable table, List<String> header, List<List<String>> data) {
        fillTableHeader(table, header, null, ParagraphAlignment.CENTER);
        for (int r = 0; r < data.size(); r++) {
            XWPFTableRow row = r + 1 < table.getNumberOfRows() ? table.getRow(r + 1) : table.createRow();
            List<String> values = data.get(r);
            for (int c = 0; c < values.size(); c++) {
                setCellText(getOrCreateCell(row, c), values.get(c), false, null);
            }
        }
    }

    /**
     * Writes the header in bold: into the first row while it holds no text (as in a new table),
     * else into a new row. The cells take the style of styleCells by position when given.
     */
    public void fillTableHeader(XWPFTable table, List<String> header, List<XWPFTableCell> styleCells, ParagraphAlignment alignment) {
        XWPFTableRow row = table.getNumberOfRows() > 0 && CommonUtils.isEmpty(rowText(table.getRow(0)))
                ? table.getRow(0) : table.createRow();
        for (int c = 0; c < header.size(); c++) {
            XWPFTableCell cell = getOrCreateCell(row, c);
            copyCellStyle(styleCells, c, cell);
            setCellText(cell, header.get(c), true, alignment);
        }
    }

    /**
     * Appends one row a record, one cell a column, the value formatted by the column's type
     * (decimal places and thousands separation for numbers); columns without a type are written as
     * they are. The cells take the style of styleCells by position when given.
     */
    public void fillTableDataWithDataTypeFormat(XWPFTable table, List<EntityDTO> records,
                                                List<TableColumnProperties> columns, List<XWPFTableCell> styleCells) {
        for (EntityDTO record : records) {
            XWPFTableRow row = table.createRow();
            for (int c = 0; c < columns.size(); c++) {
                TableColumnProperties column = columns.get(c);
                Object value = record.get(column.getFieldName());
                String text = column.getFieldType() == null
                        ? DataFormatUtils.formatValue(value)
                        : DataFormatUtils.formatValue(value, column.getFieldType(),
                        DataFormatSettings.getCustomFormatSettings(column.getSeparateThousands(), column.getDecimalPlaces()));
                XWPFTableCell cell = getOrCreateCell(row, c);
                copyCellStyle(styleCells, c, cell);
                setCellText(cell, text, false, null);
            }
        }
    }

    /**
     * Sets the table as wide as the page of that layout, in DXA.
     */
    public static void setTableWidthByPageLayout(XWPFTable table, PageLayout pageLayout) {
        table.setWidthType(TableWidthType.DXA);
        table.setWidth(pageLayout.getWidthDXA());
    }

    /**
     * Single black borders of that size, in eighths of a point, around and inside the table.
     */
    public static void setTableBorder(XWPFTable table, int size) {
        table.setTopBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
        table.setBottomBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
        table.setLeftBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
        table.setRightBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
        table.setInsideHBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
        table.setInsideVBorder(XWPFBorderType.SINGLE, size, 0, BORDER_COLOR);
    }

    private static String rowText(XWPFTableRow row) {
        StringBuilder text = new StringBuilder();
        row.getTableCells().forEach(cell -> text.append(cell.getText()));
        return text.toString();
    }

    private static XWPFTableCell getOrCreateCell(XWPFTableRow row, int index) {
        while (row.getTableCells().size() <= index) {
            row.addNewTableCell();
        }
        return row.getCell(index);
    }

    /**
     * Copies the cell, paragraph and run properties of the style cell at that position.
     */
    private static void copyCellStyle(List<XWPFTableCell> styleCells, int index, XWPFTableCell cell) {
        if (styleCells == null || index >= styleCells.size() || styleCells.get(index) == null) {
            return;
        }
        XWPFTableCell styleCell = styleCells.get(index);
        if (styleCell.getCTTc().getTcPr() != null) {
            cell.getCTTc().setTcPr(styleCell.getCTTc().getTcPr());
        }
        if (!styleCell.getParagraphs().isEmpty()) {
            XWPFParagraph styleParagraph = styleCell.getParagraphs().get(0);
            XWPFParagraph paragraph = cell.getParagraphs().isEmpty() ? cell.addParagraph() : cell.getParagraphs().get(0);
            if (styleParagraph.getCTP().getPPr() != null) {
                paragraph.getCTP().setPPr(styleParagraph.getCTP().getPPr());
            }
            if (!styleParagraph.getRuns().isEmpty() && styleParagraph.getRuns().get(0).getCTR().getRPr() != null) {
                XWPFRun run = paragraph.getRuns().isEmpty() ? paragraph.createRun() : paragraph.getRuns().get(0);
                run.getCTR().setRPr(styleParagraph.getRuns().get(0).getCTR().getRPr());
            }
        }
    }

    private static void setCellText(XWPFTableCell cell, String text, boolean bold, ParagraphAlignment alignment) {
        XWPFParagraph paragraph = cell.getParagraphs().isEmpty() ? cell.addParagraph() : cell.getParagraphs().get(0);
        if (alignment != null) {
            paragraph.setAlignment(alignment);
        }
        XWPFRun run = paragraph.getRuns().isEmpty() ? paragraph.createRun() : paragraph.getRuns().get(0);
        if (bold) {
            run.setBold(true);
        }
        run.setText(text, 0);
    }
}
