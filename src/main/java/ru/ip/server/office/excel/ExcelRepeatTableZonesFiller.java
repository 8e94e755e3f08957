/*
 * Expands repeat zones of a sheet template. For each data entry of a zone it writes a fresh copy
 * of the zone's template rows below a fixed anchor row, either stacking copies downward (row fill)
 * or placing them side by side in the same rows (column fill), and replaces tokens in the copied
 * cells from a shared parameter map. fill works on the zone on top of a name stack. When a copied
 * row holds an opening tag, that nested zone is loaded, pushed and filled at once by a recursive
 * fill, so its rows land inside the current copy. While a copy is written, its entry sits in the
 * caller's parameter map under the zone name plus a suffix and is removed afterwards; the running
 * row offset is returned.
 */
package ru.ip.server.office.excel;

import static java.lang.Boolean.FALSE;
import static java.util.Objects.nonNull;
import static java.util.Optional.of;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;
import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.ExcelUtils.copyCellValue;
import static ru.ip.server.utils.ExcelUtils.getCellValue;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.regex.Matcher;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.ExcelExportEntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.office.excel.consumer.ExcelRepeatZoneConsumerByCode;
import ru.ip.server.office.excel.consumer.ExcelRepeatZoneConsumerByField;
import ru.ip.server.office.word.repeat.RepeatZoneTokenInformation;
import ru.ip.server.office.word.repeat.RepeatZonesPatternHelper;
import ru.ip.server.office.word.repeat.table.RepeatTableZoneFillType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * формирование таблицы с учетом повторяющихся секций
 */
public class ExcelRepeatTableZonesFiller {



    /**
     * Appended to a zone name to form the params key for the entry being written; for example,
     * zone "items" puts its current entry under "items_entry" so cell tokens can reach it.
     */
    private static final String ENTRY_PREFIX = "_entry";
    private final XSSFSheet table;
    /**
     * Anchor row: every inserted row is placed at this row's index plus shift.
     */
    private final XSSFRow lastRow;
    private final Map<String, ExcelRepeatZone> zones;
    /**
     * Pending entries for each zone name. putData loads them when a zone opens and fill removes
     * them when it finishes, so a nested zone that is met again under the next outer entry is
     * loaded afresh.
     */
    private final LinkedHashMap<String, Queue<ExcelExportEntityDTO>> data = new LinkedHashMap<>();
    private final Map<String, ExcelExportEntityDTO> params;
    /**
     * Names of the zones being filled, outermost first; fill works on the last one, and opening a
     * nested zone pushes onto it.
     */
    private final Deque<String> tokenStack = new LinkedList<>();
    /**
     * Count of rows inserted below lastRow so far, nested zones included; insertRow increments it
     * before use.
     */
    private int shift = 0;
    /**
     * Column offset of the copy being written in a column-filled zone; it is 0 during the first
     * copy, which is also the only copy that inserts rows.
     */
    private int horizontalShift = 0;
    /**
     * Rightmost column index written by the current copy, including the right edge of any merged
     * region it creates; it is used to place the next copy.
     */
    private int rightestCellColumn = 0;

    /**
     * @param table         сама таблица
     * @param zones         секции
     * @param lastRow       строка, после которой вставляются заполненные строки
     * @param mainToken     имя секции
     * @param outerParams   параметры
     */
    public ExcelRepeatTableZonesFiller(XSSFSheet table, Queue<ExcelRepeatZone> zones,
                                       XSSFRow lastRow, String mainToken, Map<String, ExcelExportEntityDTO> outerParams) {
        this.table = table;
        this.lastRow = lastRow;
        this.zones = zones.stream()
                .collect(toMap(ExcelRepeatZone::getName, identity()));
        this.params = outerParams;

        tokenStack.add(mainToken);
        putData(this.zones.get(mainToken).getProperties());
    }


    /**
     * заполнение очередным значением секции
     * @return смещение по строкам
     */
    public int fill() {

        // Reads the top zone without popping it, so nested fills started from its rows push above
        // it; it is popped only after all its entries are written.
        String currentZone = tokenStack.getLast();
        Queue<ExcelExportEntityDTO> dataQueue = data.get(currentZone);

        ExcelRepeatZone tableZone = zones.get(currentZone);

        // A fill type other than ROW or COLUMN writes nothing, but the zone's data and its stack
        // entry are still dropped below.
        if (tableZone.getProperties().getFillType().equals(RepeatTableZoneFillType.ROW)) {
            processRowZone(dataQueue, currentZone, tableZone);
        } else if (tableZone.getProperties().getFillType().equals(RepeatTableZoneFillType.COLUMN)) {
            processColumnZone(tableZone, dataQueue, currentZone);
        }

        data.remove(currentZone);

        tokenStack.removeLast();

        // This is the running total since construction, not only the rows this call added.
        return shift;
    }

    private void processColumnZone(ExcelRepeatZone tableZone, Queue<ExcelExportEntityDTO> dataQueue, String currentZone) {

        // The column span is read once per zone, from the template rows, before any copy is
        // written.
        ExcelRepeatHorizontalZoneProperties properties = new ExcelRepeatHorizontalZoneProperties(tableZone);

        // Row offset where this zone starts; every copy except the last rewinds to it, so all
        // copies share the same rows.
        int shiftBefore = shift;

        rightestCellColumn = 0;
        // An empty queue writes nothing and leaves shift unchanged.
        while (Boolean.FALSE.equals(dataQueue.isEmpty())) {
            ExcelExportEntityDTO poll = dataQueue.poll();
            params.put(currentZone + ENTRY_PREFIX, poll);

            tableZone.getElements().forEach(row -> this.processRowHorizontal(row, properties));

            // After the last entry, shift is left at the end of the copy, so later rows go below
            // it.
            if (!dataQueue.isEmpty()) {
                shift = shiftBefore;
            }

            // Moves the next copy just past this one. Example: the zone opens at column 2 and the
            // first copy reaches column 4, so horizontalShift becomes 4-2+1 = 3 and the second
            // copy starts at column 5; if that copy ends at 7, the shift becomes 6 and the third
            // copy starts at column 8.
            horizontalShift = Math.max(horizontalShift, rightestCellColumn - properties.getMinColumnNum() + 1);
            rightestCellColumn = 0;
            params.remove(currentZone + ENTRY_PREFIX);
        }

        // Reset so that later row zones and the next column zone start unshifted.
        horizontalShift = 0;
    }

    private void processCellsLeftOfColumnZone(int maxColumnIndex, XSSFRow srcRow, XSSFRow dstRow) {

        for (Cell srcCell : srcRow) {
            // Copies only the cells left of the zone's opening column, so the fixed text before
            // the zone appears in each new row. The caller runs this only while horizontalShift is
            // 0, so the added offset is 0 here.
            if (srcCell.getColumnIndex() < maxColumnIndex) {
                XSSFCell dstCell = dstRow.createCell(srcCell.getColumnIndex() + horizontalShift);

                copyCellProperties(srcCell, dstCell);
                copyCellValue(srcCell, dstCell);
                enrichCell(dstCell, params);
            }
        }
    }

    private void processRowZone(Queue<ExcelExportEntityDTO> dataQueue, String currentZone, ExcelRepeatZone tableZone) {
        // Each entry writes a full copy of the zone's rows below the previous copy; the entry is
        // visible to tokens only while its own copy is written.
        while (Boolean.FALSE.equals(dataQueue.isEmpty())) {
            ExcelExportEntityDTO poll = dataQueue.poll();
            params.put(currentZone + ENTRY_PREFIX, poll);

            tableZone.getElements().forEach(this::processRow);

            params.remove(currentZone + ENTRY_PREFIX);
        }
    }

    private void processRow(XSSFRow row) {

        // Rows holding an opening or closing tag are never copied; for an opening tag,
        // checkZoneTag has already filled the nested zone as a side effect.
        if (row == null || checkZoneTag(row)) {
            return;
        }

        XSSFRow newRow = insertRow();
        // Cells must be created first, because copyRowValues writes into the cells already present
        // in newRow at the shifted column rather than creating them.
        copyFullRowProperties(row, newRow);
        copyRowValues(row, newRow);

        // Only cells with text are enriched and counted toward rightestCellColumn.
        for (Cell cell : newRow) {
            if (cell != null && !isEmpty(getCellValue(cell))) {
                rightestCellColumn = Math.max(rightestCellColumn, cell.getColumnIndex());
                enrichCell((XSSFCell) cell, params);
            }
        }
    }

    private void processRowHorizontal(XSSFRow row, ExcelRepeatHorizontalZoneProperties properties) {

        if (row == null || checkZoneTag(row)) {
            return;
        }

        // With a non-zero horizontalShift, this returns the row made by the first copy instead of
        // inserting one.
        XSSFRow newRow = insertRow();
        // Copies template columns min..max into the columns starting at min + horizontalShift.
        // Properties are copied first, since they create the destination cells that the value copy
        // writes into.
        copyRowProperties(row, newRow, properties.getMinColumnNum(), properties.getMaxColumnNum(), properties.getMinColumnNum() + horizontalShift);
        copyRowValues(row, newRow, properties.getMinColumnNum(), properties.getMaxColumnNum(), properties.getMinColumnNum() + horizontalShift);

        if (horizontalShift == 0) {
            processCellsLeftOfColumnZone(properties.getMinColumnNum(), row, newRow);
        }

        // Unlike processRow, every existing cell in the copied range counts toward
        // rightestCellColumn, whether or not it is empty.
        for (int i = properties.getMinColumnNum(); i <= properties.getMaxColumnNum(); ++i) {
            Cell cell = newRow.getCell(i + horizontalShift);
            if (cell != null) {
                rightestCellColumn = Math.max(rightestCellColumn, cell.getColumnIndex());
                enrichCell(newRow.getCell(i + horizontalShift), params);
            }
        }

    }

    /**
     * Вставка строки с учетом смещения
     */
    private XSSFRow insertRow() {
        // Later copies of a column zone reuse the rows the first copy created; processColumnZone
        // rewinds shift, so the same row sequence is walked again.
        if (horizontalShift != 0) {
            return table.getRow(lastRow.getRowNum() + ++shift);
        }
        // Example: with lastRow at index 10, shift 0 and sheet last row 20, the target becomes 11,
        // rows 11..20 move down to 12..21, and row 11 is created empty. When the target lies past
        // the last row, nothing needs moving.
        if (lastRow.getRowNum() + ++shift <= table.getLastRowNum()) {
            table.shiftRows(lastRow.getRowNum() + shift, table.getLastRowNum(), 1);
        }
        return table.createRow(lastRow.getRowNum() + shift);
    }

    /**
     * Копирует строку дублирования
     * @param srcRow строка дублирования
     * @param dstRow строка для подстановки значений
     */
    private void copyRowValues(XSSFRow srcRow, XSSFRow dstRow) {
        // Relies on copyFullRowProperties having already created each destination cell.
        for (Cell srcCell : srcRow) {
            copyCellValue(srcCell, dstRow.getCell(srcCell.getColumnIndex() + horizontalShift));
        }
    }

    private void copyRowValues(XSSFRow srcRow, XSSFRow dstRow, int fromSrc, int toSrc, int fromDst) {
        // Maps source column i to fromDst + (i - fromSrc): with fromSrc 2, toSrc 4 and fromDst 5,
        // columns 2, 3 and 4 go to 5, 6 and 7. Null source cells are skipped, matching
        // copyRowProperties, which creates destination cells only for non-null ones.
        for (int i = fromSrc; i <= toSrc; ++i) {
            Cell srcCell = srcRow.getCell(i);
            if (srcCell != null) {
                copyCellValue(srcCell, dstRow.getCell(fromDst + (i - fromSrc)));
            }
        }
    }

    private void copyRowProperties(XSSFRow srcRow, XSSFRow dstRow, int fromSrc, int toSrc, int fromDst) {
        if (nonNull(srcRow)) {
            dstRow.setRowStyle(srcRow.getRowStyle());
            dstRow.setHeight(srcRow.getHeight());
            for (int i = fromSrc; i <= toSrc; ++i) {
                Cell srcCell = srcRow.getCell(i);
                if (srcCell != null) {
                    Cell dstCell = dstRow.createCell(fromDst + (i - fromSrc));
                    // The destination column takes the template column's width, so shifted copies
                    // keep the layout.
                    table.setColumnWidth(dstCell.getColumnIndex(), table.getColumnWidth(srcCell.getColumnIndex()));
                    copyCellProperties(srcCell, dstCell);
                }
            }
        }
    }

    /**
     * Копирует стиль ячейки; если исходная ячейка входит в объединение, а целевая ещё нет,
     * создаёт такое же объединение от целевой ячейки
     * @param srcCell исходная ячейка
     * @param dstCell целевая ячейка
     */
    private void copyCellProperties(Cell srcCell, Cell dstCell) {
        // Uses the first merged region found that holds each cell.
        Optional<CellRangeAddress> optionalSrcRegion = table.getMergedRegions().stream()
                .filter(r -> r.isInRange(srcCell)).findAny();
        Optional<CellRangeAddress> optionalDstRegion = table.getMergedRegions().stream()
                .filter(r -> r.isInRange(dstCell)).findAny();

        // The check on the destination stops a second cell of the same source region, which falls
        // inside the region just added, from adding it again. Example: a source region covering
        // rows 2-3 and columns 1-2, with the destination cell at row 11, column 5, gives rows
        // 11-12 and columns 5-6.
        if (optionalSrcRegion.isPresent() && !optionalDstRegion.isPresent()) {
            CellRangeAddress srcAddress = optionalSrcRegion.get();
            CellRangeAddress dstAddress = srcAddress.copy();
            dstAddress.setFirstRow(dstCell.getRowIndex());
            dstAddress.setLastRow(dstCell.getRowIndex() + srcAddress.getLastRow() - srcAddress.getFirstRow());
            dstAddress.setFirstColumn(dstCell.getColumnIndex());
            dstAddress.setLastColumn(dstCell.getColumnIndex() + srcAddress.getLastColumn() - srcAddress.getFirstColumn());
            // Counting the merged region's right edge keeps the next horizontal copy from starting
            // inside this region.
            rightestCellColumn = Math.max(rightestCellColumn, dstCell.getColumnIndex() +
                    srcAddress.getLastColumn() - srcAddress.getFirstColumn());
            table.addMergedRegion(dstAddress);
        }

        CellStyle sourceStyle = srcCell.getCellStyle();

        dstCell.setCellStyle(sourceStyle);
    }

    private void copyFullRowProperties(XSSFRow srcRow, XSSFRow dstRow) {
        if (nonNull(srcRow)) {
            dstRow.setRowStyle(srcRow.getRowStyle());
            dstRow.setHeight(srcRow.getHeight());
            for (Cell srcCell : srcRow) {

                // Creates one destination cell for every source cell, shifted by horizontalShift,
                // so that copyRowValues can fill it.
                Cell dstCell = dstRow.createCell(srcCell.getColumnIndex() + horizontalShift);

                copyCellProperties(srcCell, dstCell);
            }
        }
    }


    /**
     * Заменяет токены на значения
     */
    private void enrichCell(XSSFCell cell, Map<String, ExcelExportEntityDTO> params) {

        // Keeps only tokens whose property is a params key. It splits them by whether the named
        // field of that entity has an attachment format; a token without a field, or an entity
        // without a description, counts as non-attachment.
        Map<Boolean, List<RepeatZoneTokenInformation>> tokens = RepeatZonesPatternHelper.findRepeatZoneTokens(getCellValue(cell))
                .stream().filter(t -> params.containsKey(t.getProperty()))
                .collect(groupingBy(t -> params.get(t.getProperty()).getEntityDescription()
                        .filter(ed -> t.getField().isPresent())
                        .map(ed -> ed.getEntityField(t.getField().get()))
                        .map(EntityField::getFieldFormat)
                        .map(FieldFormat::isAttachment)
                        .orElse(false)));

        // Only the non-attachment group is replaced; attachment tokens stay in the text.
        for (RepeatZoneTokenInformation token : tokens.getOrDefault(false, Collections.emptyList())) {
            EntityDTO entityDTO = params.get(token.getProperty());
            // A field the entity has gives its display value, with null as empty. A token naming
            // no field takes the first non-null value of the entity's field list as a string. A
            // field the entity lacks gives an empty string.
            String tokenDisplayValue = token.getField()
                    .filter(entityDTO::hasField)
                    .map(f -> CommonUtils.nullSub(entityDTO.getDisplayValue(f), ""))
                    .orElseGet(() -> of(entityDTO)
                            .filter(e -> FALSE.equals(token.getField().isPresent()))
                            .flatMap(e -> e.getFieldList().values().stream().filter(Objects::nonNull).findFirst())
                            .map(CastUtils::getStringValue)
                            .orElse(""));

            // The token's replace string is used as a regex, and quoteReplacement keeps $ and \ in
            // the value literal. The cell text is re-read on each pass, so replacements
            // accumulate.
            cell.setCellValue(getCellValue(cell)
                    .replaceAll(token.getReplace(), Matcher.quoteReplacement(tokenDisplayValue)));
        }

        // Calculation tokens are handled after plain tokens; each is evaluated against a copy of
        // params and replaced as literal text.
        for (String calculationToken : TokenUtils.getCalculationTokens(getCellValue(cell))) {
            String calculatedTokenValue = TokenUtils.getCalculatedTokenValue(calculationToken,
                    params.entrySet().stream().collect(toMap(Map.Entry::getKey, Map.Entry::getValue)));
            cell.setCellValue(getCellValue(cell)
                    .replace(TokenUtils.makeToken(calculationToken), calculatedTokenValue));
        }
    }

    /**
     * Проверяет, содержит ли строка токен открытия или закрытия секции
     * @param row строка дублирования
     * @return правда/ложь
     */
    private boolean checkZoneTag(XSSFRow row) {
        // A tag may sit in any cell, so all cell texts are joined, with nulls as empty, before
        // matching.
        StringBuilder text = new StringBuilder();
        for (Cell cell : row) {
            text.append(Optional.ofNullable(getCellValue(cell)).orElse(""));
        }
        // The open check runs first and, when it matches, fills the nested zone and skips the
        // close check.
        return checkOpenZone(text.toString()) || checkCloseZone(text.toString());
    }

    /**
     * Проверка на открытие секции
     * @param rowText "Текст" в строке
     * @return правда/ложь
     */
    private boolean checkOpenZone(String rowText) {
        // The nested zone's data is loaded now, while params still holds the outer zone's current
        // entry, so its source can depend on that entry. The recursive fill advances shift, so the
        // outer copy continues below the nested rows.
        return ExcelRepeatZonesPatternHelper.findOpenedTableZoneProperties(rowText)
                .map(properties -> {
                    putData(properties);
                    tokenStack.add(properties.getName());

                    fill();
                    return true;
                }).orElse(false);
    }

    /**
     * Проверка на закрытие секции
     * @param rowText "Текст"
     * @return правда/ложь
     */
    private boolean checkCloseZone(String rowText) {
        return ExcelRepeatZonesPatternHelper.findClosedZoneName(rowText).isPresent();
    }

    /**
     * Сборка данных для секции
     * @param properties свойства очередной секции
     */
    private void putData(ExcelRepeatZoneProperties properties) {
        // Data sources are tried in order: a param/subgrid-field pair, then a selection code,
        // otherwise an empty queue, in which case the zone writes no rows. Loading a zone name
        // again replaces its earlier queue.
        data.put(properties.getName(), properties.getParamSubgridPair()
                .map(p -> new ExcelRepeatZoneConsumerByField(p.getParamName(), p.getSubgridFieldName(), params))
                .map(ExcelRepeatZoneConsumerByField::consumeData)
                .orElseGet(() -> properties.getCode()
                        .map(code -> new ExcelRepeatZoneConsumerByCode(code, params))
                        .map(ExcelRepeatZoneConsumerByCode::consumeData)
                        .orElseGet(LinkedList::new)));
    }

    private int getFirstNotEmptyColumnNumber(XSSFRow row) {

        // Finds the smallest column whose string value is non-empty, or returns 0 when the row has
        // none.
        int minCol = Integer.MAX_VALUE;
        for (Cell cell : row) {
            if (!isEmpty(cell.getStringCellValue())) {
                minCol = Math.min(minCol, cell.getColumnIndex());
            }
        }

        return minCol == Integer.MAX_VALUE ? 0 : minCol;
    }

}
