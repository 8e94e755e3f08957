package ru.ip.server.office.excel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.ExcelExportEntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExcelUtils;

/**
 * Движок для поиска и замены повторяющихся частей в выгружаемой форме.
 */
public class ExcelRepeatZonesEngine {
  /**
   *  Excel файл, в котором необходимо выполнить поиск повторяющихся частей и произвести замену и заполнение данными
   */
  private final XSSFWorkbook workbook;

  /**
   *  Список отктрытых зон
   *  invariant: на всех итерациях первая зона является внешней по отношению к последней
   *  <p>Запись, открывающая зону, имеет следующую структуру:</p> <p><i>&lt;repeat_&lt;name&gt; &lt;
   *     &lt;data record param name&gt;&lt;.field name&gt;?&gt; | &lt;localizable code&gt; &gt;
   *</i></p>
   *  <p>Пример:</p> <p><i>&lt;repeat_x, testVar.x&gt;</i>.</p> <p><i>&lt;repeat_y, getListOfOrderLines()&gt;</i>.</p>
   */
  private final LinkedList<ExcelRepeatZone> zones = new LinkedList<>();
  /** Дата сет для подстановки данных по обрабатываемым записям */
  private final Map<String, ExcelExportEntityDTO> params;
  /** Смещение текущей обрабатываемой строки из-за раскрытия таблицы данных для записей детейла */
  private int shift = 0;

  private int firstZoneStartRowNum = -1;

  private XSSFSheet sheet;

  /**
   * Конструктор
   *
   * @param workbook документ, в котором необходимо выполнить поиск повторяющихся частей и произвести замену
   *     и заполнение данными
   * @param entry дата сет для подстановки данных по обрабатываемым записям
   */
  public ExcelRepeatZonesEngine(XSSFWorkbook workbook, List<EntityDTO> entry) {
    this.workbook = workbook;
    // конструирование дата сета
    params = new HashMap<>();
    params.put("records", new ExcelExportEntityDTO(entry));
  }

  /**
   * Конструктор, принимающий уже подготовленный мап параметров
   *
   * @param workbook документ, в котором необходимо выполнить поиск повторяющихся частей и произвести замену
   *     и заполнение данными
   * @param params дата сет для подстановки данных по обрабатываемым записям
   */
  public ExcelRepeatZonesEngine(XSSFWorkbook workbook, Map<String, ExcelExportEntityDTO> params) {
    this.workbook = workbook;
    this.params = params;
  }

  /** Поиск зон и выполнение заполнения на всех листах книги */
  public void process() {
    Iterator<Sheet> sheetIterator = workbook.iterator();
    while (sheetIterator.hasNext()) {
      XSSFSheet next = (XSSFSheet) sheetIterator.next();
      processSheet(next);
      zones.clear();
    }
  }

  public void processSheet(XSSFSheet sheet) {
    this.sheet = sheet;
    shift = 0;
    int i = 0;
    // обработка документа построчно
    while (i + shift < sheet.getLastRowNum() + 1) {
      Optional.ofNullable(sheet.getRow(i + shift)).ifPresent(this::processRow);
      i++;
    }
  }

  /**
   *  Обработка строки: проверка ячеек строки на наличие тега открытия, закрытия или содержимого зоны
   * @param row обрабатываемая строка
   */
  private void processRow(XSSFRow row) {
    // поиск открытия или закрытия зоны или добавления строки к зоне
    if (findZoneTag(row)) {
      return;
    }
    // добавление строки к зоне (если есть открытая зона)
    addElementToZone(row);
  }

  /**
   * Поиск в ячейках тега-открытия зоны
   * @param row обрабатываемая строка
   */
  private boolean findZoneTag(XSSFRow row) {
    boolean allEmpty = true;
    for (Cell cell : row) {
      String cellValue = ExcelUtils.getCellValue(cell);
      if (!CommonUtils.isEmpty(cellValue)) {
        allEmpty = false;
      }

      if (findOpenZoneTag(cellValue, (XSSFCell) cell) || findCloseZoneTag(cellValue, (XSSFCell) cell)) {
        return true;
      }
    }
    return allEmpty;
  }

  /**
   * Поиск в значении ячейки тега-открытия зоны
   * @param cellValue текст, в котором необходимо выполнить поиск
   * @param cell ячейка, из которой извлечён текст
   */
  private boolean findOpenZoneTag(String cellValue, XSSFCell cell) {
    return ExcelRepeatZonesPatternHelper.findOpenedTableZoneProperties(cellValue)
        .map(
            openedZoneProperties -> {
              // текст строки соответствует паттеру открытия блока
              ExcelRepeatZone newZone = new ExcelRepeatZone(openedZoneProperties);
              newZone.setOpenRowPosition(cell.getRowIndex());
              newZone.setOpenColumnPosition(cell.getColumnIndex());
              if (Boolean.FALSE.equals(zones.isEmpty())) {
                // если зона является не первой, значит это зона-элемент, её
                // необходимо добавить к открытой зоне. Если данная зона является
                // первой, значит она зона-таблица
                addElementToZone(cell.getRow());
              } else {
                firstZoneStartRowNum = cell.getRowIndex();
                sheet.removeRow(cell.getRow());
              }
              zones.add(newZone);
              return true;
            })
        .orElse(false);
  }

  /**
   * Поиск в значении ячейки тега-закрытия зоны
   * @param cellValue текст, в котором необходимо выполнить поиск
   * @param cell ячейка, из которой извлечён текст
   */
  private boolean findCloseZoneTag(String cellValue, XSSFCell cell) {
    return ExcelRepeatZonesPatternHelper.findClosedZoneName(cellValue)
        .map(
            tokenName -> {
              ExcelRepeatZone lastZone = zones.pollLast();
              if (Objects.isNull(lastZone)) {
                throw new LocalizedValidationException(
                    "ExcelRepeatZones.unexpectedCloseZone", tokenName);
              }
              lastZone.setCloseRowPosition(cell.getRowIndex());
              lastZone.close(tokenName);
              zones.addFirst(lastZone);
              // Если данная зона является корневой, производим обработку всех зон
              if (allClosed()) {
                fillTable(cell.getRow(), tokenName);
              } else {
                addElementToZone(cell.getRow());
              }
              return true;
            })
        .orElse(false);
  }

  /** Действия по закрытым всем зонам */
  private void fillTable(XSSFRow lastRow, String mainTokenName) {
    // Замена тега открытия таблицы на ее раскрытое представление, заполнение таблицы данными
    ExcelRepeatTableZonesFiller filler =
        new ExcelRepeatTableZonesFiller(sheet, zones, lastRow, mainTokenName, params);
    shift += filler.fill();
    int lastZoneRowNum = lastRow.getRowNum();

    // Удаляем строки заглушки из шаблона
    removeTemplateMergedRegions(lastZoneRowNum);
    removeTemplateRows(lastZoneRowNum);
    shiftCompletedRowsUp(lastZoneRowNum);

    zones.clear();
  }

  private void removeTemplateMergedRegions(int lastZoneRowNum) {
    List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
    // итерируемся с конца, чтобы удаление региона в середине не влияло на изменение индексов
    // последующих регионов
    for (int i = mergedRegions.size() - 1; i >= 0; i--) {
      CellRangeAddress cellRangeAddress = mergedRegions.get(i);
      if (cellRangeAddress.getFirstRow() <= lastZoneRowNum
          && cellRangeAddress.getLastRow()
              >= firstZoneStartRowNum) { // Проверяем, пересекается ли регион с нашими строками
        sheet.removeMergedRegion(i);
      }
    }
  }

  private void removeTemplateRows(int lastZoneRowNum) {
    for (int i = firstZoneStartRowNum + 1; i <= lastZoneRowNum; i++) {
      Row row = sheet.getRow(i);
      if (row != null) {
        sheet.removeRow(sheet.getRow(i));
      }
    }
  }

  private void shiftCompletedRowsUp(int lastZoneRowNum) {
    if (firstZoneStartRowNum != -1 && lastZoneRowNum + 1 <= sheet.getLastRowNum()) {
      shift -= (lastZoneRowNum - firstZoneStartRowNum + 1);
      sheet.shiftRows(
          lastZoneRowNum + 1,
          sheet.getLastRowNum(),
          -(lastZoneRowNum - firstZoneStartRowNum + 1));
    }
  }

  /**
   * Добавление строки к зоне
   * @param row строка, которую необходимо добавить к зоне-таблице
   */
  private void addElementToZone(XSSFRow row) {
    if (Boolean.FALSE.equals(zones.isEmpty())) {
      zones.getLast().addZoneElement(row);
    }
  }

  /** Закрыты ли все зоны в очереди */
  private boolean allClosed() {
    return zones.stream().allMatch(ExcelRepeatZone::isClosed);
  }
}
