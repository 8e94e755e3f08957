/*
 * Expands a closed repeat table zone into concrete rows of a Word table, recursing into nested
 * zones. The constructor indexes the zones by name, pushes the outermost zone onto a token stack
 * and loads its data. fill() then repeats the zone once per data item. In row mode it adds
 * enriched copies of the zone's rows before the closing-tag row; in column mode it adds each
 * item's cells side by side into new rows. Nested opening tags push their zone and call fill()
 * recursively, sharing params and data. After column output, the outermost call rebuilds the table
 * grid and cell spans.
 */
package ru.ip.server.office.word.repeat.table;

import java.math.BigInteger;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.office.word.repeat.RepeatZoneElementType;
import ru.ip.server.office.word.repeat.RepeatZonesPatternHelper;
import ru.ip.server.office.word.repeat.consumer.RepeatZoneDataConsumerByCode;
import ru.ip.server.office.word.repeat.consumer.RepeatZoneDataConsumerByField;

public class RepeatTableZonesFiller {
    /**
     * Suffix of the parameter that holds the current item: while zone "orders" repeats, each item
     * is visible as "orders_entry".
     */
    private static final String ENTRY_PREFIX = "_entry";

    /**
     * Таблица
     */
    private final XWPFTable table;

    /**
     * Ссылка на последнюю строку, то есть на строку с закрывающим тегом
     */
    private final XWPFTableRow lastRow;

    /**
     * Зоны по имени
     */
    private final Map<String, RepeatTableZone> zones;

    /**
     * Данные
     */
    private final LinkedHashMap<String, Queue<WordExportEntityDTO>> data = new LinkedHashMap<>();

    /**
     * Параметры, доступные из кода
     */
    private final Map<String, WordExportEntityDTO> params;

    /**
     * Стэк токенов
     */
    private final Deque<String> tokenStack = new LinkedList<>();

    /**
     * Флаг, что сетка таблицы была изменена
     */
    private boolean isGridChanged = false;

    public RepeatTableZonesFiller(XWPFTable table,
                                  Queue<RepeatTableZone> zones,
                                  XWPFTableRow lastRow,
                                  String mainToken,
                                  Map<String, WordExportEntityDTO> params) {
        this.table = table;
        this.lastRow = lastRow;
        // Zone names must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        this.zones = zones.stream().collect(Collectors.toMap(RepeatTableZone::getName, Function.identity()));
        this.params = params;

        tokenStack.add(mainToken);
        // mainToken must name one of the zones. Its data is fetched here, before fill() runs.
        putData(this.zones.get(mainToken).getProperties());
    }

    /**
     * Метод выполняет заполнение таблицы
     */
    public void fill() {
        // берем последнюю зону из стэка
        String currentZone = tokenStack.getLast();
        // The queue is consumed by polling, so the zone has no data left once this call ends.
        Queue<WordExportEntityDTO> dataQueue = data.get(currentZone);
        RepeatTableZone tableZone = zones.get(currentZone);

        // если заполнение производится по строкам
        if (tableZone.getProperties().getFillType().equals(RepeatTableZoneFillType.ROW)) {
            while (Boolean.FALSE.equals(dataQueue.isEmpty())) {
                WordExportEntityDTO poll = dataQueue.poll();
                // The item stays in the shared params while the zone's rows are processed, so
                // nested zones' code and field lookups can read it. It is removed before the next
                // item.
                params.put(currentZone + ENTRY_PREFIX, poll);

                tableZone.getElements().forEach(this::processRow);

                params.remove(currentZone + ENTRY_PREFIX);
            }
        }

        // если заполнение производится по колонкам
        if (tableZone.getProperties().getFillType().equals(RepeatTableZoneFillType.COLUMN)) {
            // добавляем к таблице новые строки по количеству элементов
            List<XWPFTableRow> newRows = tableZone.getElements().stream()
                    .filter(r -> Boolean.FALSE.equals(dataQueue.isEmpty()))
                    .map(r -> table.insertNewTableRow(getRowPosition(lastRow, table)))
                    .collect(Collectors.toList());

            // The new rows were inserted only if the queue held data; with an empty queue, the
            // filter above drops them all. size is the item count used to split widths: a
            // 3000-wide cell with 3 items gives 1000 per copy.
            int size = dataQueue.size();

            while (Boolean.FALSE.equals(dataQueue.isEmpty())) {
                WordExportEntityDTO poll = dataQueue.poll();
                params.put(currentZone + ENTRY_PREFIX, poll);

                // для каждой строки
                for (int i = 0; i < tableZone.getElements().size(); i++) {
                    // копируем строки
                    List<XWPFTableRow> copiedRows = tableZone.getElements().stream()
                            .map(r -> new XWPFTableRow((CTRow) r.getCtRow().copy(), table))
                            .collect(Collectors.toList());
                    // обрабатываем vMerge
                    copiedRows.stream()
                            .flatMap(r -> r.getTableCells().stream())
                            .map(XWPFTableCell::getCTTc)
                            .forEach(c -> {
                                // Under OOXML, a vMerge without a value already means continue.
                                // Here that value is written explicitly on each copy.
                                if (c.isSetTcPr() && c.getTcPr().isSetVMerge() && Objects.isNull(c.getTcPr().getVMerge().getVal())) {
                                    c.getTcPr().getVMerge().setVal(STMerge.CONTINUE);
                                }
                            });

                    // заполняем данными
                    copiedRows.forEach(r ->
                            r.getTableCells()
                                    .stream()
                                    .flatMap(c -> c.getParagraphs().stream())
                                    .map(RepeatZoneElementType.PARAGRAPH::normalizeParagraphTokensInText)
                                    .forEach(p -> RepeatZoneElementType.PARAGRAPH.enrichParagraph(p, params))
                    );

                    // каждую ячейку добавляем в нужную строку
                    for (XWPFTableCell tableCell : copiedRows.get(i).getTableCells()) {
                        // создаем новую ячейку
                        XWPFTableCell newCell = newRows.get(i).addNewTableCell();
                        // задаем ей значение старой ячейки
                        XmlObject copy = tableCell.getCTTc().copy();
                        // The new cell takes the whole enriched cell XML. Its width is set
                        // afterwards, replacing the copied width.
                        newCell.getCTTc().set(copy);
                        // высчитываем ширину, которую занимает ячейка
                        int width = tableCell.getWidth() / size;
                        newCell.setWidth(String.valueOf(width));

                        // The flag outlives nested fill() calls and is acted on only when the
                        // token stack is empty, so a column zone nested in a row zone still
                        // triggers the grid rebuild.
                        isGridChanged = true;
                    }
                }

                params.remove(currentZone + ENTRY_PREFIX);
            }
        }

        // удаляем ключ
        data.remove(currentZone);

        // удаляем ключ из стэка
        tokenStack.removeLast();

        // если последнее, то меняем сетку
        if (isGridChanged && tokenStack.isEmpty()) {
            // alignTheGrid first splits grid columns so that cell edges fall on column boundaries.
            // setCellSpans then recomputes each cell's gridSpan against that grid.
            alignTheGrid();
            setCellSpans();
        }
    }

    /**
     * For each row, walks the grid columns from the left, subtracting their widths until one
     * exactly matches the cell's remaining width. Example: a 2000-wide cell over columns of 1200
     * and 800 subtracts 1200 (spanCount 1), then matches 800, which gives gridSpan 2.
     */
    private void setCellSpans() {
        // нужно обновить информацию об объединениях ячеек по горизонтали
        for (XWPFTableRow tableRow : table.getRows()) {
            int gridIndex = 0;

            for (XWPFTableCell tableCell : tableRow.getTableCells()) {
                BigInteger notCoveredWidth = BigInteger.valueOf(tableCell.getWidth());

                BigInteger spanCount = BigInteger.ZERO;

                // The loop also ends once the remaining width drops below zero; in that case
                // gridSpan is left unchanged.
                while (Boolean.FALSE.equals(notCoveredWidth.compareTo(BigInteger.ZERO) <= 0)) {
                    CTTblGridCol gridCol = table.getCTTbl().getTblGrid().getGridColArray(gridIndex);

                    if (gridCol.getW().equals(notCoveredWidth)) {
                        notCoveredWidth = BigInteger.ZERO;

                        gridIndex++;

                        CTTcPr ctTcPr = tableCell.getCTTc().isSetTcPr() ? tableCell.getCTTc().getTcPr() : tableCell.getCTTc().addNewTcPr();
                        CTDecimalNumber ctDecimalNumber = ctTcPr.isSetGridSpan() ? ctTcPr.getGridSpan() : ctTcPr.addNewGridSpan();
                        ctDecimalNumber.setVal(spanCount.add(BigInteger.ONE));
                    } else {
                        notCoveredWidth = notCoveredWidth.subtract((BigInteger) gridCol.getW());
                        gridIndex++;
                        spanCount = spanCount.add(BigInteger.ONE);
                    }
                }
            }
        }
    }

    /**
     * Makes grid column boundaries follow cell widths, row by row. Example: a 2000-wide column
     * under a cell with 1200 still to cover becomes two columns of 1200 and 800. The cell's span
     * ends at the first of them, and the 800 column is left for the next cell.
     */
    private void alignTheGrid() {

        for (XWPFTableRow row : table.getRows()) {
            int nextGridIndex = 0;

            for (XWPFTableCell cell : row.getTableCells()) {
                // still need to fill up this cell
                BigInteger notCoveredWidth = BigInteger.valueOf(cell.getWidth());

                BigInteger spanCount = BigInteger.ONE;

                while (Boolean.FALSE.equals(notCoveredWidth.equals(BigInteger.ZERO))) {
                    CTTblGridCol gridCol = table.getCTTbl().getTblGrid().getGridColArray(nextGridIndex);

                    // the width of the grid column equals the remaining cell width
                    if (gridCol.getW().equals(notCoveredWidth)) {
                        // move to the next column
                        nextGridIndex++;

                        // we are done with this cell
                        setSpan(cell, spanCount);
                        notCoveredWidth = BigInteger.ZERO;
                    } else if (((BigInteger) gridCol.getW()).compareTo(notCoveredWidth) > 0) {
                        // the current width is bigger than the remaining cell witdh
                        // split the current grid according to the specified cell size
                        BigInteger subtract = ((BigInteger) gridCol.getW()).subtract(notCoveredWidth);

                        // The column is replaced by one of the remaining width, and the leftover
                        // is inserted right after it, so the total grid width is unchanged.
                        table.getCTTbl().getTblGrid().removeGridCol(nextGridIndex);
                        CTTblGridCol ctTblGridCol = table.getCTTbl().getTblGrid().insertNewGridCol(nextGridIndex);
                        ctTblGridCol.setW(notCoveredWidth);

                        nextGridIndex++;

                        // now this cell is covered
                        setSpan(cell, spanCount);
                        notCoveredWidth = BigInteger.ZERO;

                        // move to the next and create a new cell
                        CTTblGridCol ctTblGridCol2 = table.getCTTbl().getTblGrid().insertNewGridCol(nextGridIndex);
                        ctTblGridCol2.setW(subtract);
                    } else if (((BigInteger) gridCol.getW()).compareTo(BigInteger.valueOf(cell.getWidth())) < 0) {
                        // move to the next column, space is still needed
                        nextGridIndex++;

                        spanCount = spanCount.add(BigInteger.ONE);
                        notCoveredWidth = notCoveredWidth.subtract((BigInteger) gridCol.getW());
                    }
                }

            }
        }

    }

    /**
     * Creates tcPr and gridSpan when they are absent, so any cell can receive a span.
     */
    private void setSpan(XWPFTableCell cell, BigInteger spanCount) {
        CTTcPr ctTcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTDecimalNumber ctDecimalNumber = ctTcPr.isSetGridSpan() ? ctTcPr.getGridSpan() : ctTcPr.addNewGridSpan();
        ctDecimalNumber.setVal(spanCount);
    }

    /**
     * Tag rows never reach the table: an opening tag runs its nested zone instead, and a closing
     * tag is dropped. Other rows are copied, so the stored template is left as is for the next
     * item.
     */
    private void processRow(XWPFTableRow row) {
        if(checkZoneTag(row)) return;

        XWPFTableRow newRow = new XWPFTableRow((CTRow) row.getCtRow().copy(), table);

        newRow.getTableCells().stream()
                .flatMap(c -> c.getParagraphs().stream())
                .map(RepeatZoneElementType.PARAGRAPH::normalizeParagraphTokensInText)
                .forEach(p -> RepeatZoneElementType.PARAGRAPH.enrichParagraph(p, params));

        // Inserting at the closing-tag row's current index places each new row just before it, so
        // rows come out in processing order.
        table.addRow(newRow, getRowPosition(lastRow, table));
    }

    /**
     * Finds the row by equals and returns -1 if it is absent. lastRow stays in the table while
     * filling and is removed afterwards by the engine.
     */
    private static int getRowPosition(XWPFTableRow row, XWPFTable table) {
        for (int i = 0; i < table.getRows().size(); i++) {
            if (table.getRow(i).equals(row)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Метод проверяет строку таблицы на наличие тега начала или окончания зоны повтора
     * @param row {@link XWPFTableRow}, строка таблицы
     * @return {@link Boolean}, признак, что строка является тегом
     */
    private boolean checkZoneTag(XWPFTableRow row) {
        String rowText = row.getTableCells().stream().map(XWPFTableCell::getText).collect(Collectors.joining());
        return checkOpenZone(rowText) || checkCloseZone(rowText);
    }

    private boolean checkOpenZone(String rowText) {
        return RepeatZonesPatternHelper.findOpenedTableZoneProperties(rowText)
                .map(properties -> {
                    putData(properties);

                    tokenStack.add(properties.getName());

                    // The nested fill() consumes this zone's data and pops its name before
                    // returning, so the outer loop resumes with its own zone on top.
                    fill();

                    return true;
                })
                .orElse(false);
    }

    private boolean checkCloseZone(String rowText) {
        return RepeatZonesPatternHelper.findClosedZoneName(rowText).isPresent();
    }

    /**
     * Метод выполняет добавление данных для повтора зоны
     * @param properties {@link RepeatTableZoneProperties}, свойства зоны
     */
    private void putData(RepeatTableZoneProperties properties) {
        // A parameter/subgrid pair takes precedence over code. A zone with neither gets an empty
        // queue and outputs no rows. Data is fetched with the current params, so a nested zone's
        // data can depend on its outer zone's "_entry" item.
        data.put(properties.getName(),
                properties.getParamSubgridPair()
                        .map(p -> new RepeatZoneDataConsumerByField(p.getParamName(), p.getSubgridFieldName(), params))
                        .map(RepeatZoneDataConsumerByField::consumeData)
                        .orElseGet(() -> properties.getCode()
                                .map(code -> new RepeatZoneDataConsumerByCode(code, params))
                                .map(RepeatZoneDataConsumerByCode::consumeData)
                                .orElseGet(LinkedList::new)
                        )
        );
    }
}
