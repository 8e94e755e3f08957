package ru.ip.server.office.loop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A level of the data of an ExcelDataHolder: named data sets, each again an ExcelDataLoop, in the
 * order they were added, and the values of its own fields, one list a field. A loop's data sets
 * are its blocks; a block's data sets hold the field values that fill the rows.
 */
public class ExcelDataLoop {

    private final Map<String, ExcelDataLoop> dataSets = new LinkedHashMap<>();
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public ExcelDataLoop addDataSet(String name, ExcelDataLoop dataSet) {
        dataSets.put(name, dataSet);
        return this;
    }

    public ExcelDataLoop addValue(String fieldName, Object value) {
        values.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(value);
        return this;
    }

    public boolean containsKey(String name) {
        return dataSets.containsKey(name);
    }

    public ExcelDataLoop getLDataSet(String name) {
        return dataSets.get(name);
    }

    public int loopSize() {
        return dataSets.size();
    }

    public List<String> getLoopNameSet() {
        return new ArrayList<>(dataSets.keySet());
    }

    /**
     * The values of the field, each with the style of the template cell that the values fill; an
     * unknown field gives an empty list.
     */
    public List<ExcelDataEntry> getDataWithStyle(String fieldName, CellStyle style, Workbook workbook) {
        return values.getOrDefault(fieldName, Collections.emptyList()).stream()
                .map(v -> new ExcelDataEntry(v, style))
                .collect(Collectors.toList());
    }
}
