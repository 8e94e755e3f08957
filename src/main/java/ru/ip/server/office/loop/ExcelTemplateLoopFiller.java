package ru.ip.server.office.loop;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.office.WorkbookReader;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Сервис-помощник для преобразования данных в эксель таблицу
 * на основе шаблона по хранилищу ключей
 */
public class ExcelTemplateLoopFiller {

    private final Workbook workbook;

    private final Sheet templateMainSheet;
    private final ExcelDataHolder excelDataHolder;

    public ExcelTemplateLoopFiller(String templateName, ExcelDataHolder excelDataHolder) {
        if (templateName == null) {
            throw new IllegalArgumentException("templateName can't be null");
        }
        // The template file is resolved under the templates path of the current workspace.
        String templatesPath = SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId());
        try (FileInputStream templateStream = new FileInputStream(FilenameUtils.concat(templatesPath, templateName))) {
            this.workbook = WorkbookReader.readXSSFWorkbook(templateStream);
        } catch (FileNotFoundException e) {
            throw new ServerException("Файл с именем " + templateName + " не найден.", e);
        } catch (IOException e) {
            throw new ServerException("Не удалось преобразовать файл в word", e);
        }
        // Only the first sheet of the template is processed.
        this.templateMainSheet = workbook.getSheetAt(0);
        this.excelDataHolder = excelDataHolder;
    }

    public ExcelTemplateLoopFiller(EntityDTO docTemplate, ExcelDataHolder excelDataHolder) {
        AttachmentService attachmentService = new AttachmentService();
        // The template is read from the attachment whose id is in the "templateFile" field.
        AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));

        try {
            this.workbook = WorkbookReader.readXSSFWorkbook(attachmentFile.getData());
        } catch (IOException e) {
            throw new ServerException("Failed open templateFile for " + docTemplate.getTableName());
        }

        this.templateMainSheet = workbook.getSheetAt(0);
        this.excelDataHolder = excelDataHolder;
    }

    /**
     * Процесс заполнения шаблона
     *
     * @return изменённый шаблон
     */
    public ByteArrayOutputStream getByteArrayOutputStream() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        findAndCopyLoopZone();
        cleanEmptyTags();
        // Order matters: loop zones are expanded first because that rewrites two-part tags into
        // the four-part paths the later steps need. Empty rows are then removed, and only after
        // that are values written. Each step changes the workbook in place, so a second call works
        // on an already filled sheet.
        fillDataTagValues();
        try {
            workbook.write(os);
            os.close();
            return os;
        } catch (IOException e) {
            throw new ServerException("Не удалось получить данные из заполненного шаблона");
        }
    }

    /**
     * Очистка лишних полей в таблице и соответсвующих им строк
     */
    private void cleanEmptyTags() {
        int totalShift = 0;
        //нужно по всем строкам
        for (int r = 0; r - totalShift <= templateMainSheet.getLastRowNum(); r++) {
            // Reads the row at r minus all rows removed so far.
            Row row = templateMainSheet.getRow(r - totalShift);
            if (Objects.isNull(row)) {
                continue;
            }
            for (int c = 0; c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                if (Objects.isNull(cell)) {
                    continue;
                }
                String stringCellValue = getStringValueFromCell(cell);
                Matcher matcher = getDataTagMatcher(stringCellValue);
                if (matcher.find()) {
                    String[] split = getDataTagPath(stringCellValue, matcher);
                    //если в пути невозможно закрыть все хранилища данных для проверки
                    if (split.length > 1 && (
                            !excelDataHolder.containsKey(split[0]) ||
                                    !excelDataHolder.getLoopData(split[0]).containsKey(split[1])) ||
                            //или в пути невозможно закрыть все хранилища данных для проверки
                            split.length > 2 &&
                                    !excelDataHolder.getLoopData(split[0]).getLDataSet(split[1]).containsKey(split[2]) ||
                            //или данные для текущего блока пустые
                            split.length > 3 && excelDataHolder.getLoopData(split[0])
                                    .getLDataSet(split[1])
                                    .getLDataSet(split[2])
                                    .getDataWithStyle(split[3], cell.getCellStyle(), workbook).isEmpty()) {
                        //то выполняем удаление строки

                        //определяем границу строки
                        int lastRow = row.getRowNum();
                        // Widens the removal to the bottom row of any merged region that touches a
                        // cell of the tagged row, so a merged block goes away whole. For example,
                        // a cell merged over rows 10 to 12 gives lastRow 12 and removes 3 rows.
                        for (int mRow = lastRow; mRow < lastRow + 1; mRow++) {
                            Row mergeRow = templateMainSheet.getRow(mRow);
                            if (Objects.isNull(mergeRow)) {
                                //если строка пустая тоже пропускаем
                                continue;
                            }
                            for (int mCell = 0; mCell < mergeRow.getLastCellNum(); mCell++) {
                                Cell mergeCell = mergeRow.getCell(mCell);
                                if (Objects.isNull(mergeCell)) {
                                    continue;
                                }
                                Optional<CellRangeAddress> optionalMergeRegion = templateMainSheet
                                        .getMergedRegions().stream()
                                        .filter(e -> e.isInRange(mergeCell)).findAny();
                                if (optionalMergeRegion.isPresent()) {
                                    int maxRow = optionalMergeRegion.get().getLastRow();
                                    if (maxRow > lastRow) {
                                        lastRow = maxRow;
                                    }
                                }
                            }
                        }
                        int reverseShiftCount = lastRow - row.getRowNum() + 1;
                        totalShift += reverseShiftCount;
                        // A negative shift moves the rows below up over the removed rows. The
                        // break then leaves the rest of this row's cells unchecked.
                        int firstRemovedRow = row.getRowNum();
                        int firstKeptRow = firstRemovedRow + reverseShiftCount;
                        if (firstKeptRow > templateMainSheet.getLastRowNum()) {
                            //если ниже нет строк, то просто удаляем строки
                            for (int d = firstKeptRow - 1; d >= firstRemovedRow; d--) {
                                Row removedRow = templateMainSheet.getRow(d);
                                if (Objects.nonNull(removedRow)) {
                                    templateMainSheet.removeRow(removedRow);
                                }
                            }
                        } else {
                            templateMainSheet.shiftRows(firstKeptRow,
                                    templateMainSheet.getLastRowNum(), -reverseShiftCount);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Метод заполнения полей дата тегов значениями из хранилища
     */
    //todo подумать как вытащить в отдельный метод поиск по строкам дататегов
    private void fillDataTagValues() {
        // The bound is taken once, so the loop counts template rows. totalShift adds the rows
        // inserted by duplication, so r + totalShift points to the same template row after the
        // sheet has grown.
        int lastRowNum = templateMainSheet.getLastRowNum();
        int totalShift = 0; // сколько всего строк смещено

        // обходим по всем строкам
        for (int r = 0; r < lastRowNum + 1; r++) {
            Row row = templateMainSheet.getRow(r + totalShift);
            // Counts rows already inserted for this row, which all tag cells in the row share. For
            // example, if one cell has 3 values, 2 rows are inserted. A later cell with 5 values
            // then inserts only 5-1-2 = 2 more, starting 2 rows lower.
            int shiftCount = 0; // сколько смещено дублированием строк данных
            if (!Objects.isNull(row)) {
                short lastCellNum = row.getLastCellNum();
                // обходим по всем ячейкам строки
                for (int c = 0; c < lastCellNum; c++) {
                    Cell cell = row.getCell(c);
                    if (Objects.isNull(cell)) {
                        continue; // если ячейка пустая, то пропускаем
                    }
                    String stringCellValue = getStringValueFromCell(cell);
                    Matcher matcher = getDataTagMatcher(stringCellValue);
                    if (matcher.find()) {
                        String[] split = getDataTagPath(stringCellValue, matcher);
                        //если длина пути не равна 4, то в нем нет столько элементов, или же ключ пути неизвестный пропускаем
                        if (split.length != 4 || !excelDataHolder.containsKey(split[0])
                                || !excelDataHolder.getLoopData(split[0]).containsKey(split[1])) {
                            continue;
                        }
                        //то получаем данные, которые в хранилище по пути
                        List<ExcelDataEntry> heldData = excelDataHolder.getLoopData(split[0])
                                .getLDataSet(split[1])
                                .getLDataSet(split[2])
                                .getDataWithStyle(split[3], cell.getCellStyle(), workbook);

                        if ((heldData.size() > 1) && (heldData.size() - 1 > shiftCount)) { //если данных больше чем одно и количество заполняемых строк больше чем количество смещённых строк, надо блоки данных, в которых данных больше чем 1
                            // размножаем
                            int firstRowIndex = cell.getRowIndex() + 1 + shiftCount; // определяем с какой строки начать дупликацию
                            int shiftSize = heldData.size() - 1 - shiftCount; //определяем, сколько строк надо продублировать
                            // When the tag row is the last row, there is nothing below to move.
                            if (templateMainSheet.getLastRowNum() != row.getRowNum()) {
                                templateMainSheet.shiftRows(firstRowIndex, templateMainSheet.getLastRowNum(),
                                        shiftSize);//то смещаем все строки вниз
                            }
                            for (int i = firstRowIndex; i < firstRowIndex + shiftSize; i++) {
                                // Only style, height and merges are copied into the new rows;
                                // values are written by the loop below.
                                copyFullRowProperties(row.getRowNum(), i);
                            }
                            //теперь надо запомнить сколько мы сместили паросто и всего
                            shiftCount += shiftSize;
                            totalShift += shiftSize;
                        }
                        //и теперь заполняем данными и мержим их по условию
                        CellRangeAddress mergeRegion = null;
                        for (int i = 0; i < heldData.size(); i++) {
                            // A star tag is detected only when the cell text starts with "[*". A
                            // repeat of the previous value is not written; it starts or extends a
                            // vertical merge from the row above. For example, values A, A, A, B
                            // from row 5 merge rows 5 to 7 and put B in row 8.
                            if (stringCellValue.startsWith("[*") //когда это ключ * и рядом лежат одинаковые данные, то их нужно объединить в пределах равно лежащих данных
                                    && i > 0
                                    && CommonUtils.isSame(heldData.get(i).getValue(),
                                    heldData.get(i - 1).getValue())) {
                                if (Objects.isNull(mergeRegion)) {
                                    mergeRegion = new CellRangeAddress(i + cell.getRowIndex() - 1,
                                            i + cell.getRowIndex(),
                                            cell.getColumnIndex(),
                                            cell.getColumnIndex());
                                } else {
                                    mergeRegion.setLastRow(i + cell.getRowIndex());
                                }
                            } else { //когда не звездочка или нет данных выше, то их заполняем
                                Cell loopCell = templateMainSheet.getRow(i + cell.getRowIndex())
                                        .getCell(cell.getColumnIndex());

                                //начальная и конечная точка в заготовке, по которой мы найдём кусок текста от начала до конца, но не включительно
                                int startDataTag = stringCellValue.indexOf("[", matcher.start());
                                int endDataTag = stringCellValue.indexOf("]", matcher.start()) + 1;
                                //если наш текст состоял только из самого тега, то просто весь текст меняем на значение и стиль
                                if (startDataTag == 0 && endDataTag == stringCellValue.length()) {
                                    setCellValue(loopCell, heldData.get(i).getValue());
                                    loopCell.setCellStyle(heldData.get(i).getStyle());
                                } else {
                                    //иначе заменяем тег от открывающей квадратной скобки до закрывающей на значение, сохраняя текст до и после него
                                    String stringValue = Objects.isNull(heldData.get(i).getValue()) ? "" : CastUtils.getStringValue(heldData.get(i).getValue());
                                    String cellValue = stringCellValue.substring(0, startDataTag) + stringValue + stringCellValue.substring(endDataTag);
                                    setCellValue(loopCell, cellValue);
                                }
                            }

                            //выполняем объединение ячеек
                            if (Objects.nonNull(mergeRegion) &&
                                    (Boolean.FALSE.equals(CommonUtils.isSame(heldData.get(i).getValue(),
                                            heldData.get(i - 1).getValue())) ||
                                            i == heldData.size() - 1)) {
                                templateMainSheet.addMergedRegion(mergeRegion);
                                mergeRegion = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Метод, ищущий поиск повторяющиеся зон-шаблонов
     */
    //todo подумать как вытащить в отдельный метод поиск по строкам только целых лупов
    //todo разбить сдесь для понимания все что происходит
    private void findAndCopyLoopZone() {
        //признак того, что начало зоны лупа найдено и ищется её конец
        boolean isStarted = false;
        // ключ хранилища данных
        String currentLoopTag = null;
        // начальная индексация
        Integer startLoopZone = null;
        for (int i = 0; i < templateMainSheet.getLastRowNum() + 1; i++) { //обходим по нумерации строк, а не по самим строкам
            Row row = templateMainSheet.getRow(i); //получаем текущую строку по ее интексу
            if (Objects.isNull(row)) {
                continue; //если строка пустая, то пропускаем ее
            }
            // первое поле нужно, чтобы вытащить оттуда наш тэг датасета
            Cell cell = row.getCell(0);
            if (Objects.isNull(cell)) {
                continue; //если поле пустое, то пропускаем ее
            }
            String firstCellValue = getStringValueFromCell(cell);
            Optional<String> optionalLoopTag = findLoopTag(firstCellValue); //ищем датасет

            if (!isStarted) { // если не начинали, а теперь начинаем
                if (optionalLoopTag.isPresent()) { // если датасет найден
                    isStarted = true; // ставим начато
                    currentLoopTag = optionalLoopTag.get(); // текущий ключ хранилища данных равен ключу данного лупа
                    startLoopZone = row.getRowNum(); // запоминаем индекс строки, с которой начинается шаблон
                }
            } else { // до этого процесс шаблона был начат
                // Only a row whose first cell holds the same tag closes the zone. A different tag
                // inside an open zone is ignored.
                if (optionalLoopTag.isPresent() && optionalLoopTag.get().equals(currentLoopTag)) { // если обнаружен тег и он равен текущему ключу
                    int loopSize = excelDataHolder.getLoopData(currentLoopTag).loopSize(); //считаем его размер в хранилище
                    int endLoopZone = row.getRowNum(); // понимаем, какая текущая строка
                    // Counts the rows needed for the extra blocks. For example, a zone in rows 4
                    // to 6 with loopSize 4 gives 3 * 3 = 9. Rows from 7 move down to 16, and the
                    // copies fill rows 7 to 15.
                    int shift = (endLoopZone - startLoopZone + 1) * (loopSize - 1); //вычисляем смещение, сколько строк мы смещаем всего

                    int firstRowNum = endLoopZone + 1; // первая смещаемная строка
                    int lastRowNum = templateMainSheet.getLastRowNum(); // последняя смещаемая строка

                    if (loopSize > 1) { // если повторений больше одного
                        templateMainSheet.shiftRows(firstRowNum, lastRowNum, shift); //смещаем все остальные строки
                    }
                    //теперь начинаем удлинять шаблон
                    cleanCellLoopTag(startLoopZone, currentLoopTag); //удаляем поле дата таг
                    cleanCellLoopTag(endLoopZone, currentLoopTag); //удаляем поле дата таг

                    // The original zone is the first block, so only loopSize - 1 copies are made.
                    copyLoopStyle(startLoopZone, endLoopZone, firstRowNum, loopSize - 1); //создаем блоки лупа в освободившихся после смещения строках
                    enrichLoopValues(startLoopZone, endLoopZone, currentLoopTag); //дополняем дата теги в блоках лупа путями к хранилищам
                    // Skips the inserted copies. With the figures above, i becomes 6 + 9 = 15, and
                    // the loop step moves on to row 16, the first row after the copies.
                    i += shift; // то определяем на сколько смещаемся в оригинальной таблице, тк мы смещаем строки добавленные
                    isStarted = false;
                    currentLoopTag = null;
                }
            }
        }
    }

    /**
     * Второй этап размножения шаблонов.
     * Заполняет для внутренней логики именами хранилищ значения которые будут братся из кода дата теги
     *
     * @param startLoopZone стартовая зона
     * @param endLoopZone   конечная зона
     * @param loopTag       тэг повторяющегося шаблона
     */
    //todo тут похоже хардкодно обзываются ключи в датасетах
    private void enrichLoopValues(int startLoopZone, int endLoopZone, String loopTag) {
        ExcelDataLoop loopData = excelDataHolder.getLoopData(loopTag); //получаем данные лупа по ключу лупа
        List<String> loopNameSet = loopData.getLoopNameSet();
        int dataSetIndex = 0;
        int loopZoneSize = endLoopZone - startLoopZone + 1; // запоминаем размер шаблона
        int lastLoopRow = startLoopZone + loopZoneSize * loopData.loopSize(); //определяем до какой строки нужно обходить, упираясь в последний лупедайшн
        // Each block of loopZoneSize rows is tied to the next name in loopNameSet, so the list
        // must hold a name for every block. For example, a start of 4 with 3 rows and loopSize 4
        // walks rows 4 to 15 and moves to the next name after rows 6, 9 and 12.
        for (int i = startLoopZone, count = 1; i < lastLoopRow; i++, count++) {
            Row row = templateMainSheet.getRow(i); //получаем текущую строку
            if (Objects.nonNull(row)) { //проверяем на наличее данных в строке
                for (Cell cell : row) { //обходим по полям каждой строки
                    String stringCellValue = getStringValueFromCell(cell);
                    Matcher matcher = getDataTagMatcher(stringCellValue);
                    if (matcher.find()) { //проверяем на наличее дататегов внутри самого поля
                        String[] dataTagPath = getDataTagPath(stringCellValue, matcher); //разбиваем на пути ключей хранилищ
                        // Only two-part tags whose first part is a key of this block's data set
                        // are rewritten. "[key.field]" becomes "[loopTag.name.key.field]".
                        if (dataTagPath.length == 2 && //проверяем длины путей
                                loopData.getLDataSet(loopNameSet.get(dataSetIndex)).containsKey(dataTagPath[0])) { //проверяем равенство первого пути текущему хранилищу лупа
                            int startDataTag = stringCellValue.startsWith("[*") ?
                                    stringCellValue.indexOf("[*", matcher.start()) + 2 :
                                    stringCellValue.indexOf("[", matcher.start()) + 1;
                            //аккуратно заменяем путь в старом датаьаге с учетом присутствия в нем звезды * на новый путь который состоит из уровня лупа, имени лупа и таргета пути
                            String enrichedTaggedValue = stringCellValue.substring(0, startDataTag) +
                                    loopTag + "." + loopNameSet.get(dataSetIndex) + "." +
                                    stringCellValue.substring(startDataTag);
                            setCellValue(cell, enrichedTaggedValue);
                        }
                    }
                }
            }
            if (count % loopZoneSize == 0) { // максимальная строка равна размеру лупзоны так в каждом потоке шаблона
                dataSetIndex++; // и записывать нужно лишь в следующий набла
            }
        }
    }

    /**
     * Метод разбивающий строку тэга на массив подпутей
     *
     * @param stringCellValue строка с тэгом
     * @param matcher         искалка начала и конца тэга
     * @return массив подпутей
     */
    //todo тут хардкодно обзываются ключи в датасетах
    private String[] getDataTagPath(String stringCellValue, Matcher matcher) {
        /*
         * Пытаемся разбить на части размывка строки. Случай двот:
         * 1. [путь.путь]
         * 2. [*путь.путь]
         * Если в нём первое условие то проверка начинается с индекса тега + 1, иначе индекс тега +2
         */
        int startDataTag = stringCellValue.startsWith("[*") ?
                stringCellValue.indexOf("[*", matcher.start()) + 2 :
                stringCellValue.indexOf("[", matcher.start()) + 1;
        int endDataTag = stringCellValue.indexOf("]", matcher.start());//находит весь путь
        String substring = stringCellValue.substring(startDataTag, endDataTag); //вырезает путь, затем он разбивается по точкам
        return substring.split("\\.");
    }

    /**
     * Вытаскивает искатель начала конца тэга
     *
     * @param stringCellValue строка с тэгами
     * @return искалку тэга
     */
    private static Matcher getDataTagMatcher(String stringCellValue) {
        // Needs at least one character between the brackets, so "[]" is not a tag. The pattern is
        // compiled again on every call.
        Pattern pattern = Pattern.compile(".*\\[.+].*");
        return pattern.matcher(stringCellValue);
    }

    /**
     * Удаляет ключ конкретного тега
     *
     * @param rowIndex номер строки, в первой ячейке которой находится тэг
     * @param tag    тэг
     */
    private void cleanCellLoopTag(int rowIndex, String tag) {
        Cell cell = templateMainSheet.getRow(rowIndex).getCell(0);
        String cleanedValue = getStringValueFromCell(cell).replaceFirst("^\\{" + tag + "}", "");
        setCellValue(cell, cleanedValue);
    }

    /**
     * Заполняет строки начиная с firstRowNum свойствами и данными строк от startLoopRow до endLoopZone
     *
     * @param startLoopRow начальная нумерация строки в повторяющейся области
     * @param endLoopZone  конечная нумерация строки в повторяющейся области
     * @param firstRowNum  первая нумерация
     * @param loopSize     нужный нам размер повторений
     */
    private void copyLoopStyle(int startLoopRow, int endLoopZone, int firstRowNum, int loopSize) {
        for (int l = 0; l < loopSize; l++) {
            for (int i = startLoopRow; i < endLoopZone + 1; i++) {
                // Properties are copied first because that creates the destination cells that
                // copyFullRowData writes into.
                copyFullRowProperties(i, firstRowNum);
                copyFullRowData(i, firstRowNum);
                firstRowNum++;
            }
        }
    }

    /**
     * Ищет ключ лупа
     *
     * @param firstCellValue строка с ключом
     * @return ключ лупа, если он есть в хранилище
     */
    private Optional<String> findLoopTag(String firstCellValue) {
        // The key must start the cell, and ".+}" is greedy, so the key runs to the last '}'. For
        // "{a}x{b}" that key is "a}x{b". A key is returned only if the holder knows it.
        Pattern compile = Pattern.compile("^\\{.+}");
        Matcher matcher = compile.matcher(firstCellValue);
        if (matcher.find()) {
            String potentialLoopKey = firstCellValue.substring(1, matcher.end() - 1);
            if (excelDataHolder.containsKey(potentialLoopKey)) {
                return Optional.of(potentialLoopKey);
            }
        }
        return Optional.empty();
    }

    /**
     * Помогает перенести все данные из строки с одним порядковым номером(srcRowIndex) на строку с другим
     * порядковым номером(dstRowIndex)
     *
     * @param srcRowIndex строка, данные которой нужно скопировать
     * @param dstRowIndex строка, на которую нужно перенести данные
     */
    private void copyFullRowData(Integer srcRowIndex, Integer dstRowIndex) {
        Row srcRow = templateMainSheet.getRow(srcRowIndex);
        if (Objects.nonNull(srcRow)) { //по всем заполненным ячейкам обходим
            // Number and date cells keep their numeric value; other values are carried over as
            // text from getStringValueFromCell.
            for (Cell cell : srcRow) {
                Cell dstCell = templateMainSheet.getRow(dstRowIndex).getCell(cell.getColumnIndex());
                if (cell.getCellType() == CellType.NUMERIC) {
                    dstCell.setCellValue(cell.getNumericCellValue());
                } else {
                    setCellValue(dstCell, getStringValueFromCell(cell)); //мы вытаскиваем поле в исходнике и запиывываем в цель
                }
            }
        }
    }

    /**
     * Метод,переносящий со строки с одним порядковым номером(srcRowIndex) на строку с другим порядковым
     * номером(dstRowIndex) все свойства кроме данных
     *
     * @param srcRowIndex строка, свойства которой нужно скопировать
     * @param dstRowIndex строка, на которую нужно скопировать свойства
     */
    private void copyFullRowProperties(Integer srcRowIndex, Integer dstRowIndex) {
        Row srcRow = templateMainSheet.getRow(srcRowIndex);
        if (Objects.nonNull(srcRow)) {
            // createRow gives a fresh row, so cells already at dstRowIndex are dropped.
            Row dstRow = templateMainSheet.createRow(dstRowIndex); //создаём строку нужного нам порядка
            dstRow.setRowStyle(srcRow.getRowStyle()); //копируем стиль и высоту исходной строки
            dstRow.setHeight(srcRow.getHeight());
            for (Cell srcCell : srcRow) { //все свойства пересобираем
                Cell dstCell = dstRow.createCell(srcCell.getColumnIndex());
                Optional<CellRangeAddress> optionalSrcRegion = templateMainSheet.getMergedRegions().stream()
                        .filter(r -> r.isInRange(srcCell)).findAny();
                Optional<CellRangeAddress> optionalDstRegion = templateMainSheet.getMergedRegions().stream()
                        .filter(r -> r.isInRange(dstCell)).findAny();
                // A region is copied only if the destination cell is not already merged. Other
                // cells of the same source region then find the region already added, and
                // overlapping merges are avoided. The copy keeps its size, so B5:D6 copied to row
                // 9 becomes B9:D10.
                if (optionalSrcRegion.isPresent() && !optionalDstRegion.isPresent()) {
                    CellRangeAddress srcAddress = optionalSrcRegion.get();
                    CellRangeAddress dstAddress = srcAddress.copy();
                    dstAddress.setFirstRow(dstCell.getRowIndex());
                    dstAddress.setLastRow(dstCell.getRowIndex() + srcAddress.getLastRow() - srcAddress.getFirstRow());
                    dstAddress.setFirstColumn(dstCell.getColumnIndex());
                    dstAddress.setLastColumn(dstCell.getColumnIndex() + srcAddress.getLastColumn()
                            - srcAddress.getFirstColumn());
                    templateMainSheet.addMergedRegion(dstAddress);
                }
                dstCell.setCellStyle(srcCell.getCellStyle());
            }
        }
    }

    /**
     * Устанавливает конкретной ячейке значения в зависимости от того число это тип или строка
     *
     * @param cell  поле в строке
     * @param value значение
     */
    private void setCellValue(Cell cell, Object value) {
        if (Objects.isNull(value)) {
            cell.setBlank();
        }
        // Typed numeric or date values are written only when the style has a data format other
        // than 0, the General format. Otherwise the value is stored as a string.
        if (cell.getCellStyle().getDataFormat() > 0) {
            if (value instanceof Number) {
                cell.setCellValue(CastUtils.getDoubleValue(value));
                cell.setCellType(CellType.NUMERIC);
            } else if (value instanceof Date || value instanceof DateTime) {
                cell.setCellValue(CastUtils.getDateTimeValue(value));
                cell.setCellType(CellType.NUMERIC);
            } else {
                cell.setCellValue(CastUtils.getStringValue(value));
            }
        } else {
            cell.setCellValue(CastUtils.getStringValue(value));
        }
    }

    /**
     * Получает строковое значения из ячейки в зависимости от типа ячейки
     *
     * @param cell ячейка в строке
     * @return строка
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
            // For formulas this returns the formula text, not its result. Blank and error cells
            // give an empty string.
            case FORMULA:
                return CastUtils.getStringValue(cell.getCellFormula());
            default:
                return "";
        }
    }

}
