package ru.ip.server.office.word.repeat.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.office.word.repeat.RepeatZonesPatternHelper;

public class RepeatTableZonesEngine {
    private final XWPFTable table;
    private final LinkedList<RepeatTableZone> zones = new LinkedList<>();
    private final Map<String, WordExportEntityDTO> params;

    public RepeatTableZonesEngine(XWPFTable table, WordExportEntityDTO entry) {
        this.table = table;
        this.params = new HashMap<>();
        this.params.put(CodeExecutorVariable.RECORD.getVarName(), entry);
    }

    public RepeatTableZonesEngine(XWPFTable table, Map<String, WordExportEntityDTO> params) {
        this.table = table;
        this.params = params;
    }

    public void process() {
        for(XWPFTableRow row : new ArrayList<>(table.getRows())) {
            processRow(row);
        }
        if (Boolean.FALSE.equals(zones.isEmpty())) {
            throw new IllegalStateException("Repeat zone open tag has no matching close tag");
        }
    }

    private void processRow(XWPFTableRow row) {
        // ищем теги
        if (findZoneTag(row)) return;

        // строка внутри открытой зоны переносится в эту зону
        addElementToZone(row);
    }

    private boolean findZoneTag(XWPFTableRow row) {
        String rowText = row.getTableCells().stream().map(XWPFTableCell::getText).collect(Collectors.joining());

        return findOpenZoneTag(rowText, row) || findCloseZoneTag(rowText, row);
    }

    private boolean findOpenZoneTag(String rowText, XWPFTableRow row) {
        return RepeatZonesPatternHelper.findOpenedTableZoneProperties(rowText)
                .map(properties -> {
                    if (Boolean.FALSE.equals(zones.isEmpty())) {
                        // если стэек не пуст, то это вложенная зона, значит мы и ее в свою очередь добавляем, удаляя
                        addElementToZone(row);
                    } else {
                        // если стэк пуст, добавлять ничего в стэек не надо, а просто удаляем
                        removeElement(row);
                    }

                    zones.add(new RepeatTableZone(properties));

                    return true;
                }).orElse(false);
    }

    private boolean findCloseZoneTag(String rowText, XWPFTableRow row) {
        return RepeatZonesPatternHelper.findClosedZoneName(rowText)
                .map(tokenName -> {
                    RepeatTableZone lastZone = zones.pollLast();
                    if (Objects.isNull(lastZone)) {
                        throw new LocalizedValidationException("ExcelRepeatZones.unexpectedCloseZone", tokenName);
                    }

                    lastZone.close(tokenName);
                    zones.addFirst(lastZone);

                    if (allClosed()) { // ситуация, когда дошли до последней зоны, окончания цикла
                        fillTable(row, tokenName);
                    } else {
                        addElementToZone(row);
                    }

                    return true;
                }).orElse(false);
    }

    private void fillTable(XWPFTableRow lastRow, String mainTokenName) {
        new RepeatTableZonesFiller(table, zones, lastRow, mainTokenName, params).fill();
        removeElement(lastRow); // удаляем строку с закрывающим тегом
        zones.clear();
    }

    private void addElementToZone(XWPFTableRow row) {
        // копируем строку в последнюю открытую зону и удаляем ее из таблицы
        if (Boolean.FALSE.equals(zones.isEmpty())) {
            zones.getLast().addZoneElement(row);
            removeElement(row);
        }
    }

    private void removeElement(XWPFTableRow row) {
        int position = findElementPosition(row);
        table.removeRow(position);
    }

    /**
     * Метод находит актуальную позицию переданной строки в списке строк таблицы
     * @param row {@link XWPFTableRow}, строка
     * @return позиция в списке строк или -1, если строка не найдена
     */
    private int findElementPosition(XWPFTableRow row) {
        List<XWPFTableRow> tableRows = table.getRows();

        for (int i = 0; i < tableRows.size(); i++) {
            if (tableRows.get(i) == row) return i;
        }

        return -1;
    }

    /**
     * Метод определяет, что все зоны в стэке закрыты. Таким образом понимаем, что это последняя зона
     * @return {@link Boolean}, состояние последней зоны
     */
    private boolean allClosed() {
        return zones.stream()
                .allMatch(RepeatTableZone::isClosed);
    }

}
