package ru.ip.server.office;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.ExcelExportEntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.ViewRestService;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.ExportUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.TextUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Fills sheet 0 of an xlsx template with display records. The template's last row holds field
 * tokens, and the styles of its cells are reused for every data row.
 */
public class DisplayExcelExportEngine extends ExcelEngine {

    /**
     * Префикс для поиска шаблонов для экспорта по имени.
     */
    public static final String DISPLAY_EXPORT_TEMPLATE_PREFIX = "display_export_template_";

    private static final Log log = Log.getLogger(DisplayExcelExportEngine.class.getName());

    private String exportTemplateName;
    /**
     * Set only by setExportTemplateDocument. Once true, setTemplateDocument leaves the loaded
     * document as it is.
     */
    private boolean isTemplateSet = false;

    /**
     * Мапа для сохранения стилей ячеек шаблона. Порядок ключей должен соответствовать
     * порядку полей в шаблоне.
     */
    private LinkedHashMap<String, XSSFCellStyle> fieldStyleMap;

    public DisplayExcelExportEngine() {
        super();
        // Only this constructor sets the default user format settings; the workbook constructor
        // does not set them here.
        setDataFormatSettings(DataFormatSettings.getDefaultUserFormatSettings());
    }

    public DisplayExcelExportEngine(XSSFWorkbook workbook) {
        super (workbook);
    }

    public static Optional<ExcelSubgridDisplayData> getSubgridData(
            ExcelExportEntityDTO record, EntityDescription eDescription, String virtualFieldName, List<String> queryColumnNames, boolean isFullFieldData
    ) {
        EntityField vField = eDescription.getEntityField(virtualFieldName);
        // Returns empty rather than failing when the field is missing, is not virtual, or is not a
        // virtual join.
        if (vField == null) {
            log.info("Поле '" + virtualFieldName + "' не найдено в описании сущности " + eDescription.getEntityTypeId());
            return Optional.empty();
        }
        FieldFormat fFormat = vField.getFieldFormat();
        if (!vField.isVirtual()) {
            log.info("Поле '" + virtualFieldName + "' не является виртуальным.");
            return Optional.empty();
        }
        if (fFormat.isVirtualJoin()) {
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            DisplayDescription lookupDisplayDescription;
            if (fFormat.getLookupViewName() != null) {
                lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(fFormat.getLookupViewName());
            } else {
                // Without a lookup view name, the default LIST display of the lookup entity is
                // used.
                log.warn("Lookup Display Description calculated as default View List");
                Integer defaultListId = SystemUtils.getDisplaySettingsIdByEntityTypeId(lookupEntityDescription.getEntityTypeId(), ViewType.LIST);
                lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(defaultListId);
            }

            // An empty queryColumnNames is filled in place with the visible columns of the lookup
            // list form. The caller's list must therefore be mutable, and it receives the chosen
            // columns. If no column is visible, a ServerException is thrown.
            if (CommonUtils.isEmpty(queryColumnNames)) {
                ListForm lForm = new ListForm(lookupDisplayDescription.getUserSettingsLocalizedBaseFormDefinition());
                queryColumnNames.addAll(lForm.takeVisibleColumnNames());

                if(CommonUtils.isEmpty(queryColumnNames)) {
                    throw new ServerException("Для дисплея " + lookupDisplayDescription.getViewName() + "(" + lookupDisplayDescription.getDisplayId() + ") не определена форма просмотра списка или все ее поля невидимы (см поле " + vField.getFieldName() + " (" + vField.getEntityFieldId() + ") и формат " + fFormat.getFieldFormatId() + ")");
                }
            }

            // A copy, so the added _format columns go only into the query and not into the
            // caller's list.
            ArrayList<String> fields = new ArrayList<>(queryColumnNames);
            // Добавляем в выборку _format`ы всех полей, где они есть и еще не присутствуют
            List<String> complexFields = lookupEntityDescription.getFieldList().entrySet()
                    .stream()
                    .filter(e -> e.getValue().getFieldFormat().getWidgetType().equals(WidgetType.COMPLEX))
                    .filter(e -> lookupEntityDescription.getFieldList().containsKey(e.getKey()+"_format"))
                    .filter(e -> queryColumnNames.contains(e.getKey()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // For example, queryColumnNames [amount], where amount is a COMPLEX field and the
            // entity has amount_format, gives fields [amount, amount_format]. If amount_format is
            // already requested, it is not added twice.
            complexFields.stream()
                    .filter(lookupEntityDescription::hasField)
                    .filter(queryColumnNames::contains)
                    .filter(cf -> Boolean.FALSE.equals(queryColumnNames.contains(cf+"_format")))
                    .forEach(name -> fields.add(name+"_format"));

            SimpleQuery simpleQuery = QueryUtils.select(fields)
                    .from(lookupEntityDescription)
                    .where(JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record));

            // Sort order comes from the user-settings order fields of the lookup display, joined
            // with ", ".
            simpleQuery.orderBy(org.apache.commons.lang3.StringUtils.join(lookupDisplayDescription.getUserSettingsOrderByFields(), ", "));

            if (lookupEntityDescription.isQuerySourceType()) {
                // Для сущностей-запросов передаем поля поиска дисплея
                simpleQuery.setDisplayData(new DisplaySearchFields(lookupDisplayDescription.getDisplayId(), record.getFieldList()));
            }

            // Если поля содержат Complex или значения лукапа должны быть заполнены
            QueryType queryType = Boolean.FALSE.equals(complexFields.isEmpty()) || isFullFieldData
                    ? QueryType.DEFAULT_DISPLAY
                    : QueryType.DISPLAY;

            // DEFAULT_DISPLAY is used when a COMPLEX column with a _format field is selected or
            // isFullFieldData is true; otherwise DISPLAY is used.
            List<EntityDTO> recordList = simpleQuery.getRecordList(queryType);
            return Optional.of(new ExcelSubgridDisplayData(lookupEntityDescription, recordList));
        }
        return Optional.empty();
    }

    /**
     * Установка имени файла шаблона.
     * @param tplName имя файла (полное имя, включая путь)
     */
    public void setExportTemplateName(String tplName) {
        this.exportTemplateName = tplName;
    }

    /**
     * Установка файла шаблона из потока. Файл в дальнейшем не будет перезаписан.
     * @param inputStream поток файла Excel c разметкой
     */
    public void setExportTemplateDocument(InputStream inputStream) throws IOException {
        setDocument(inputStream);
        isTemplateSet = true;
    }

    /**
     * Удаление последней строки (строки с названием полей) в файле экспорта и запоминание в мапе стилей ячеек.
     */
    private void setExportFieldNames() {
        // Получаем последнюю строку листа, которая содержит названия полей.
        XSSFSheet sheet = getSheet(0);
        fieldStyleMap = new LinkedHashMap<String, XSSFCellStyle>();
        // Sheet 0 must have a last row with one field token per cell. Its styles, keyed by token
        // name in column order, define the data columns. A repeated token keeps its first position
        // but takes the later cell's style.
        XSSFRow lastRow = sheet.getRow(sheet.getLastRowNum());
        for (int c = lastRow.getFirstCellNum(); c < lastRow.getLastCellNum(); ++c) {
            XSSFCell cell = lastRow.getCell(c);
            fieldStyleMap.put(TokenUtils.getTokenName(ExcelUtils.getCellValue(cell)), cell.getCellStyle());
        }
        // Removing the row keeps the token row itself out of the exported data.
        sheet.removeRow(lastRow); // Удаляем последнюю строку (содержащую названия полей)
    }

    /**
     * Возвращает имя шаблона экспорта по умолчанию.
     * @param viewName Название дисплея
     * @return Имя шаблона экспорта по умолчанию
     */
    public static String getDefaultTemplateName(String viewName) {
        // For example, a view name that getValidFileName leaves unchanged, such as orders, gives
        // display_export_template_orders.xlsx.
        return new StringBuilder().append(DISPLAY_EXPORT_TEMPLATE_PREFIX)
                                  .append(TextUtils.getValidFileName(viewName))
                                  .append(".xlsx")
                                  .toString();
    }

    /**
     * Возвращает информацию о файле шаблона для экспорта по умолчанию.
     * @param viewName Название дисплея
     * @return Информация о файле шаблона для экспорта по умолчанию
     */
    public static EntityDTO getDefaultTemplate(String viewName) {
        // Same name as getDefaultTemplateName, but without the .xlsx extension.
        return ExportUtils.getDocTemplate(new StringBuilder().append(DISPLAY_EXPORT_TEMPLATE_PREFIX)
                .append(TextUtils.getValidFileName(viewName))
                .toString());
    }

    /**
     * Подготовка экспорт-шаблона по умолчанию c переданным displayId для дисплея
     * @param displayId идентификатор дисплея
     */
    public void generateEntityExportTemplate(Integer displayId) {
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        generateEntityExportTemplate(dDescription);
    }

    /**
     * Подготовка экспорт-шаблона по умолчанию c переданным коротким именем дисплея
     * @param displayShortName Короткое имя дисплея
     */
    public void generateEntityExportTemplate(String displayShortName) {
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayShortName);
        generateEntityExportTemplate(dDescription);
    }

    /**
     * Подготовка стандартного шаблона экспорта для переданного дисплея. Шаблон содержит заголовок
     * и строку с названиями полей.
     * @param dDescription описание дисплея
     */
    public void generateEntityExportTemplate(DisplayDescription dDescription) {
        // Получение описания сущности
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());

        // Создаем лист с именем дисплея
        XSSFSheet sheet = getSheet(getSheetName(dDescription.getDisplayName()));

        // Заголовки таблицы
        List<String> fieldNames;
        try {
            fieldNames = dDescription.getUserSettingsDisplayFields();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.warn("Failed export columnNames from BaseFormDefinition for displayId=" + dDescription.getDisplayId() + ": " + ExceptionUtils.getCauseMessage(e));
            fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
        }
        List<String> fieldCaptions = EntityTypeUtils.getCaptionList(eDescription, fieldNames);

        // Заполняем страницу названиями полей
        addHeader(sheet, fieldCaptions, 0);
        addRow(sheet, fieldNames);
    }

    /**
     * Установка документа шаблона перед экспортом; шаблон по умолчанию генерируется,
     * если он не существует
     * @param dDescription описание дисплея
     */
    public void setTemplateDocument(DisplayDescription dDescription) throws IOException {
        // Если шаблон уже установлен из потока, пропускаем
        if (isTemplateSet) {
            // Sources are tried in this order: a stream template, an existing file at
            // exportTemplateName, the default-named file in the workspace templates path, and
            // finally a generated template.
            return;
        }
        // Если передали полный путь к шаблону, устанавливаем его
        if (exportTemplateName != null && OSUtils.checkFileExists(exportTemplateName)) {
            File tplFile = new File(exportTemplateName);
            if (tplFile.exists() && tplFile.isFile()) {
                setDocument(exportTemplateName);
                return;
            }
        }

        // Если нет переданного шаблона, ищем шаблон по имени по умолчанию
        String fileName = getDefaultTemplateName(dDescription.getViewName());
        String fullFileName = FilenameUtils.concat(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()), fileName);
        File tFile = new File(fullFileName);
        if (tFile.exists() && tFile.isFile()) {
            // Если есть шаблон с именем по умолчанию, загружаем его
            setDocument(fullFileName);
        } else {
            // Если нет шаблона с именем по умолчанию, генерируем такой шаблон
            log.info("Template File '" + fullFileName + "' not found. Creating default Report Template.");
            generateEntityExportTemplate(dDescription);
        }
    }

    /**
     * Заполнение xlsx-файла из массива данных. Файл должен быть предварительно загружен, в нем
     * может содержаться оформление заголовка таблицы.
     * @param dDescription Описание дисплея
     * @param filterFields Поля фильтрации списка
     * @param queryFields Поля для поиска записей
     */
    public void exportDisplayData(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException {
        // Order matters. The template must be loaded before tokens are replaced. Token replacement
        // skips the last row, and setExportFieldNames then reads and removes that row before data
        // is added.
        setTemplateDocument(dDescription);
        setTemplateFields(dDescription, queryFields);
        setExportFieldNames();
        try {
            List<EntityDTO> tableData = getDisplayData(dDescription, filterFields, queryFields);
            XSSFSheet sheet = getSheet(0);
            // Заполняем xlsx-файл записями
            for (EntityDTO dataRow : tableData) {
                addColoredRow(sheet, fieldStyleMap, dataRow);
            }

        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("Unable to Export exportDisplayData for displayId=" + dDescription.getDisplayId() + " data: " + ExceptionUtils.getCauseMessage(e));
            throw new ServerException("Unable to Export exportDisplayData for displayId=" + dDescription.getDisplayId() + " data: " + ExceptionUtils.getCauseMessage(e));
        }
        setPrintArea(0);
    }


    /**
     * Возвращает данные дисплея для экспорта.
     * @param dDescription Описание дисплея
     * @param filterFields Поля фильтрации списка
     * @param queryFields Поля поиска записей в списке
     * @return Список записей в дисплее
     */
    public static List<EntityDTO> getDisplayData(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) {
        // Null maps are treated as empty.
        if (Objects.isNull(filterFields)) {
            filterFields = new HashMap<>();
        }
        if (Objects.isNull(queryFields)) {
            queryFields = new HashMap<>();
        }

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());
        String filterQuery = ViewRestService.getQueryByFilterMap(eDescription, filterFields);
        String searchQuery = ViewRestService.getQueryBySearchMap(dDescription, queryFields);
        // The filter query, the search query and the display's own filter query are combined with
        // AND.
        SimpleQuery qb = new SimpleQuery().select()
                  .from(eDescription)
                  .where(filterQuery)
                  .andWhere(searchQuery)
                  .andWhere(dDescription.getFilterQuery())
                  .setDisplayData(new DisplaySearchFields(dDescription, queryFields));
        return qb.getRecordList(QueryType.DISPLAY);
    }

    /**
     * Заменяет в шаблоне токены на соответствующие значения из searchFields, остальные токены остаются без изменений.
     * @param searchFields Поля, заданные в запросе для экспорта
     */
    private void setTemplateFields(DisplayDescription dDescription, Map<String, Object> searchFields) {
        XSSFSheet sheet = getSheet(0);
        int templateRowCount = sheet.getLastRowNum();
        // The loop stops before getLastRowNum, so the field-token row read later by
        // setExportFieldNames is never substituted. For example, with rows 0–3, only rows 0–2 are
        // processed.
        for (int r = 0; r < templateRowCount; r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            int cellCount = row.getLastCellNum();
            for (int c = 0; c < cellCount; c++) {
                Cell cell = row.getCell(c);
                // Formula cells are skipped so their formulas survive. Every other non-null cell
                // is written back as a string, even when no token matched.
                if (cell == null || cell.getCellType() == CellType.FORMULA) {
                    continue;
                }
                String cellValue = ExcelUtils.getCellValue(cell);
                List<String> tokens = TokenUtils.getFieldTokens(cellValue);
                for (String token : tokens) {
                    // Tokens are converted to system case both for the lookup in searchFields and
                    // for building the replaced token.
                    token = CommonUtils.toSystemCase(token);
                    if (searchFields != null && searchFields.containsKey(token)) {
                        Object tokenValue = searchFields.get(token);
                        if (dDescription.getSearchField(token) != null) {
                            FieldFormat fFormat = dDescription.getSearchField(token).getFieldFormat();
                            // For a search field with a display value, the raw value is replaced
                            // by its display form before substitution.
                            if (fFormat.hasDisplayValue()) {
                                tokenValue = fFormat.getLookupValueDisplay(tokenValue);
                            }
                        }
                        cellValue = CommonUtils.replaceIfNotNull(cellValue, TokenUtils.makeToken(token), TokenUtils.getTokenDisplayValue(tokenValue));
                    } else {
                        // An unmatched token stays in the cell unchanged.
                        log.warn("token " + token + " not found in searchFields=" + searchFields);
                    }
                }
                cell.setCellValue(cellValue);
            }
        }
    }

}
