/*
 * Static helpers for Apache POI cells. They read a cell as display text or as a native Java value,
 * and evaluate formulas against the cell's own workbook. They can also copy one cell's value into
 * another and save an XSSF workbook to a file path. The text and object readers share the same
 * type dispatch, but they treat error cells differently.
 */
package ru.ip.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.presentation.DataFormatUtils;

public class ExcelUtils {

    private ExcelUtils() {
    }

    public static String getCellValue(Row row, Integer colNumber) {
        return getCellValue(row.getCell(colNumber));
    }

    /**
     * Missing, blank or error cells give null. Dates go through CastUtils, plain numbers are
     * formatted with the pattern 0.0000, and formulas are evaluated rather than returned as their
     * source.
     */
    public static String getCellValue(Cell cell) {
        if (cell == null || cell.getCellType() == CellType.BLANK || cell.getCellType() == CellType.ERROR) {
            return null;
        }

        CellType cellTypeEnum = cell.getCellType();
        if (cellTypeEnum == CellType.STRING) {
            return cell.getStringCellValue();
        } else if (cellTypeEnum == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                return CastUtils.getStringValue(cell.getDateCellValue());
            } else {
                return DataFormatUtils.formatDouble(cell.getNumericCellValue(), "0.0000");
            }
        } else if (cellTypeEnum == CellType.BOOLEAN) {
            return CastUtils.getStringValue(cell.getBooleanCellValue());
        } else if (cellTypeEnum == CellType.FORMULA) {
            return CastUtils.getStringValue(getFormulaCellObjectValue(cell));
        } else {
            throw new IllegalArgumentException("Unsupported cellType: " + cellTypeEnum);
        }
    }

    /**
     * Copies the value only, not the style; a null, blank or error source leaves dstCell
     * untouched, and formula cells receive the formula text rather than its cached result.
     */
    public static void copyCellValue(Cell srcCell, Cell dstCell) {
        if (srcCell == null || srcCell.getCellType() == CellType.BLANK || srcCell.getCellType() == CellType.ERROR) {
            return;
        }

        CellType cellTypeEnum = srcCell.getCellType();
        if (cellTypeEnum == CellType.STRING) {
            dstCell.setCellValue(srcCell.getRichStringCellValue());
        } else if (cellTypeEnum == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(srcCell)) {
                dstCell.setCellValue(srcCell.getDateCellValue());
            } else {
                dstCell.setCellValue(srcCell.getNumericCellValue());
            }
        } else if (cellTypeEnum == CellType.BOOLEAN) {
            dstCell.setCellValue(srcCell.getBooleanCellValue());
        } else if (cellTypeEnum == CellType.FORMULA) {
            dstCell.setCellFormula(srcCell.getCellFormula());
        } else {
            throw new IllegalArgumentException("Unsupported cellType: " + cellTypeEnum);
        }
    }

    /**
     * Builds a new evaluator from the cell's workbook on each call. It returns a String, a Double
     * or a Boolean, and null when evaluation gives nothing or yields a blank or error result.
     */
    private static Object getFormulaCellObjectValue(Cell cell) {
        Workbook wb = cell.getSheet().getWorkbook();
        FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();
        CellValue cv = fe.evaluate(cell);
        if (cv != null) {
            CellType cvCellTypeEnum = cv.getCellType();
            if (cvCellTypeEnum == CellType.STRING) {
                return cv.getStringValue();
            } else if (cvCellTypeEnum == CellType.NUMERIC) {
                return cv.getNumberValue();
            } else if (cvCellTypeEnum == CellType.BOOLEAN) {
                return cv.getBooleanValue();
            }
        }

        return null;
    }

    /**
     * Keeps native types (String, Double, Date, Boolean) and evaluates formulas; unlike
     * getCellValue, an ERROR cell reaches the last branch and throws IllegalArgumentException.
     */
    public static Object getCellObjectValue(Cell cell) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }

        CellType cellTypeEnum = cell.getCellType();
        if (cellTypeEnum == CellType.STRING) {
            return cell.getStringCellValue();
        } else if (cellTypeEnum == CellType.NUMERIC) {
            if (DateUtil.isCellDateFormatted(cell)) {
                return cell.getDateCellValue();
            } else {
                return cell.getNumericCellValue();
            }
        } else if (cellTypeEnum == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        } else if (cellTypeEnum == CellType.FORMULA) {
            return getFormulaCellObjectValue(cell);
        } else {
            throw new IllegalArgumentException("Unsupported cellType: " + cellTypeEnum);
        }
    }

    /**
     * The workbook is rendered fully in memory before any bytes reach the file. Opening the file
     * creates or truncates it first, so a failure inside write leaves it empty. Both streams close
     * on every path.
     */
    public static void writeToFile(XSSFWorkbook workbook, String outFileName) throws IOException {
        try (
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                FileOutputStream fos = new FileOutputStream(outFileName)
        ) {
            workbook.write(os);

            os.writeTo(fos);
        }
    }
}
