/*
 * Turns the first sheet of an XLSX upload into a stream of elements. The constructor parses the
 * stream, then reads row 0 as a map from column index to field name. Each later row becomes an
 * ObjectElement holding one ValueElement per named column. Rows are taken in sheet order through a
 * shared cursor that hasNext, getNext and both getArrayElements methods move forward, so the
 * reader is meant to be used once, front to back. A running counter numbers the elements from 1.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.office.WorkbookReader;

public class ExcelReader implements IntegrationReader {

    private static final String CAN_NOT_CREATE_WORKBOOK_FROM_DATA_ERROR_MESSAGE = "Не удалось преобразовать файл сданными для загрузки в excel";
    private static final String MAIN_SHEET_NOT_FOUND_ERROR_MESSAGE = "Первый лист excel файла с данными для загрузки не создан";
    private static final String FIRST_ROW_IS_EMPTY_ERROR_MESSAGE = "Первый ряд excel файла с данными именами полей не заполнен";
    private static final String ROOT_ARRAY_ELEMENT_NAME = "root_array";
    private static final int FIRST_INDEX = 0;
    private static final int FIRST_ELEMENT_INDEX = 1;

    private final Workbook workbook;
    /**
     * Column index to header name, built once from row 0; only columns with non-empty header text
     * become fields, so data in unnamed columns is ignored.
     */
    private final Map<Integer, String> fields;
    /**
     * Zero-based index of the next sheet row to convert; it starts at 1 because row 0 holds the
     * headers and moves forward only after a row has been read.
     */
    private Integer cursorIndex;
    /**
     * Elements produced so far; getRowDataToElement pre-increments it, so the first element gets
     * sequence number 1.
     */
    private int count;


    /**
     * Order matters: setFields reads the workbook, so it must be set first; unreadable data raises
     * ServerException, and a missing header row raises ValidationException.
     */
    public ExcelReader(InputStream data) {
        this.workbook = setWorkbook(data);
        this.fields = setFields();
        this.cursorIndex = FIRST_ELEMENT_INDEX;
    }

    @Override
    public boolean hasNext() {
        // getLastRowNum is the zero-based index of the last row: with a header and 3 data rows it
        // is 3, so cursors 1 to 3 pass and 4 stops; a sheet with only a header is empty from the
        // start.
        return (workbook.getSheetAt(FIRST_INDEX).getLastRowNum()) >= cursorIndex;
    }

    @Override
    public Element getNext() {
        // Does not check hasNext: past the last row getRow gives null and the element holds only
        // null values, so callers check first.
        Element element = getRowDataToElement();
        cursorIndex++;
        return element;
    }

    @Override
    public List<Element> getArrayElements(int numOfElements) {
        List<Element> elements = new ArrayList<>();

        // Stops early when rows run out, so the list can be shorter than numOfElements; zero or a
        // negative count gives an empty list.
        for (int i = 0; i < numOfElements && hasNext(); i++) {
            elements.add(getRowDataToElement());
            cursorIndex++;
        }

        return elements;
    }

    @Override
    public ListElement getArrayElements() {
        // The last row index equals the number of data rows below the header, so on a fresh reader
        // this takes every row; if some were already consumed, hasNext ends the loop sooner.
        return new ListElement(ROOT_ARRAY_ELEMENT_NAME, null, getArrayElements(workbook.getSheetAt(FIRST_INDEX).getLastRowNum()));
    }

    private Workbook setWorkbook(InputStream data) {
        try {
            return WorkbookReader.readXSSFWorkbook(data);
        } catch (IOException e) {
            throw new ServerException(CAN_NOT_CREATE_WORKBOOK_FROM_DATA_ERROR_MESSAGE, e);
        }
    }

    private Element getRowDataToElement() {

        Row currentRow = getCurrentRow();

        List<Element> valueElements = new ArrayList<>();

        // Fields come in the map's iteration order, which Collectors.toMap does not bind to column
        // order.
        for (Map.Entry<Integer, String> field : fields.entrySet()) {
            // an undefined row is treated as a row of empty cells
            Cell cell = currentRow == null ? null : currentRow.getCell(field.getKey());
            if (Objects.isNull(cell)) {
                valueElements.add(new ValueElement(field.getValue(), null, null));
            } else {
                valueElements.add(new ValueElement(field.getValue(), null, ExcelUtils.getCellValue(cell)));
            }
        }

        return new ObjectElement("", valueElements, null, ++count);
    }

    private Row getCurrentRow() {
        return workbook.getSheetAt(FIRST_INDEX).getRow(cursorIndex);
    }

    /**
     * Used only for header cells: a formula yields its formula text, not its result, and blank or
     * error cells yield an empty string that setFields then drops.
     */
    private String getStringValueFromCell(Cell cell) {
        switch (cell.getCellType()) {
            case STRING:
                return cell.getRichStringCellValue().getString();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return CastUtils.getStringValue(cell.getDateCellValue());
                } else {
                    return CastUtils.getStringValue(cell.getNumericCellValue());
                }
            case BOOLEAN:
                return CastUtils.getStringValue(cell.getBooleanCellValue());
            case FORMULA:
                return CastUtils.getStringValue(cell.getCellFormula());
            default:
                return "";
        }
    }

    private Map<Integer, String> setFields() {
        if (Objects.isNull(workbook.getSheetAt(FIRST_INDEX))) {
            throw new ValidationException(MAIN_SHEET_NOT_FOUND_ERROR_MESSAGE);
        }
        if (Objects.isNull(workbook.getSheetAt(FIRST_INDEX).getRow(FIRST_INDEX))) {
            throw new ValidationException(FIRST_ROW_IS_EMPTY_ERROR_MESSAGE);
        }

        Row firstRow = workbook.getSheetAt(FIRST_INDEX).getRow(FIRST_INDEX);

        // Streams the header row's stored cells in sequence; one row cannot repeat a column index,
        // so toMap never meets a duplicate key.
        return StreamSupport.stream(firstRow.spliterator(), false)
                .filter(c -> Boolean.FALSE.equals(getStringValueFromCell(c).isEmpty()))
                .collect(Collectors.toMap(Cell::getColumnIndex, this::getStringValueFromCell));
    }

}
