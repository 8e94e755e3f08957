/*
 * Captures the column span of a zone that is filled across columns. The left edge comes from the
 * column where the zone opened, and the right edge from the last non-empty cell in any zone row;
 * both are read once at construction. It also keeps the zone's row list, a map from each template
 * row to a row bound to it, and a first-run flag that callers set and read.
 */
package ru.ip.server.office.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;

import ru.ip.server.utils.CommonUtils;

public class ExcelRepeatHorizontalZoneProperties {

    private int maxColumnNum;
    private int minColumnNum;

    private List<XSSFRow> rows;
    private Map<XSSFRow, XSSFRow> newRows = new HashMap<>();
    private boolean firstRun = true;

    public ExcelRepeatHorizontalZoneProperties(ExcelRepeatZone zone) {

        // Rightmost column index holding a non-empty value in any zone row; 0 when no cell has one.
        DataFormatter formatter = new DataFormatter();
        maxColumnNum = zone.getElements().stream()
                .flatMap(row -> getCells(row).stream())
                .filter(cell -> !CommonUtils.isEmpty(formatter.formatCellValue(cell)))
                .mapToInt(Cell::getColumnIndex).max().orElse(0);
        minColumnNum = zone.getOpenColumnPosition();

        rows = zone.getElements();
    }

    /**
     * Gathers only the cells the row actually holds, in column order, so the constructor can
     * stream them.
     */
    private List<Cell> getCells(XSSFRow row) {
        List<Cell> cells = new ArrayList<>();
        for (Cell cell : row) {
            cells.add(cell);
        }
        return cells;
    }

    public int getMaxColumnNum() {
        return maxColumnNum;
    }

    public int getMinColumnNum() {
        return minColumnNum;
    }

    /**
     * Counts both ends: an opening column of 2 and a rightmost column of 5 give a width of 4.
     */
    public int getWidth() {
        return maxColumnNum - minColumnNum + 1;
    }

    public List<XSSFRow> getRows() {
        return rows;
    }

    /**
     * Binding the same template row again replaces the earlier row; getRow returns null for a
     * template row that was never bound.
     */
    public void bindRow(XSSFRow row, XSSFRow newRow) {
        newRows.put(row, newRow);
    }

    public XSSFRow getRow(XSSFRow row) {
        return newRows.get(row);
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}
