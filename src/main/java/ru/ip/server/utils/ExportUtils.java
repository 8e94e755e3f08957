/*
 * Builds Excel, Word, PDF and zipped JSON exports through the office and unload engines, then
 * writes each result to a file, registers it as an attachment, or queues it as a client download
 * through ContextUtils. Record and list exports can use a document template record from
 * sys_docformtemplate, found by getDocTemplate; without one, they fall back to display settings.
 * The normalizeFileName helper gives download names a default extension. Several paths also insert
 * a row into sys_file_download_log through logExport. All members are static; the helpers hold no
 * shared state and read the workspace and user from ContextUtils.
 */
package ru.ip.server.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.office.DisplayExcelExportEngine;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.ExcelExportEngine;
import ru.ip.server.office.FileTypeConvertor;
import ru.ip.server.office.WorkbookReader;
import ru.ip.server.office.excel.ExcelRepeatZonesEngine;
import ru.ip.server.office.loop.ExcelDataHolder;
import ru.ip.server.office.loop.ExcelTemplateLoopFiller;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.search.SearchEngine;
import ru.ip.server.security.User;
import ru.ip.server.support.transport.UnloadExportEngine;

/**
 * Sonar rule S1192 flags repeated string literals; keys such as "docFormat", "templateFile",
 * "fileNameTemplate" and "xlsx" recur across the methods below.
 */
@SuppressWarnings(value = {"squid:S1192", "java:S1192"})
public class ExportUtils {

    // Private and empty, so the class cannot be instantiated; every member is static.
    private ExportUtils() {

    }

    //формирование файла Excel для отображения
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(String tableName, String query) throws IOException {
        // Passes null for fieldNames, which leaves the choice of columns to
        // ExcelExportEngine.exportTableData.
        return exportTableDataToExcelOutputStream(tableName, query, null);
    }

    //формирование файла Excel для отображения
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(String tableName, String query, List<String> fieldNames) throws IOException {
        // The table name is resolved to a cached EntityDescription because the engine takes the
        // entity type id, not the name.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        ExcelExportEngine eee = new ExcelExportEngine();
        // Display mode is switched on before exportTableData runs, so it applies to the data being
        // written.
        eee.setUseDisplayMode(true);
        eee.exportTableData(eDescription.getEntityTypeId(), query, fieldNames);
        return eee.getByteArrayOutputStream();
    }

    //формирование файла Excel для отображения
    public static ByteArrayOutputStream exportTableDataToExcelOutputStream(EntityDTO searchEntity) throws IOException {
        // The query is built from the search entity's field values by SearchEngine, and the
        // entity's own table name picks the description.
        return exportTableDataToExcelOutputStream(searchEntity.getTableName(), SearchEngine.createQueryByEntity(searchEntity), null);
    }

    //формирование файла Excel для отображения через DisplayDescription и сохранения в Attachment
    public static Integer exportDisplayListDataToAttachment(String viewName, Map<String, Object> filterFields, Map<String, Object> queryFields, String excelFileName) throws IOException {
        // A null view name is rejected first; an unknown name is rejected next, and the message
        // includes the current workspace id.
        if (viewName == null) {
            throw new IllegalArgumentException("ViewName cant be null");
        }
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(viewName);
        if (dDescription == null) {
            throw new IllegalArgumentException("DisplayDescription with name='" + viewName + "' not found in current workspace=" + ContextUtils.getWorkspaceId());
        }

        DisplayExcelExportEngine displayExcelExportEngine = new DisplayExcelExportEngine();
        displayExcelExportEngine.exportDisplayData(dDescription, filterFields, queryFields);
        // The name is normalized after the export runs; for example, "Orders" becomes
        // "Orders.xlsx", while "Orders.xlsx" is kept as is.
        excelFileName =  normalizeFileName(CommonUtils.nullSub(excelFileName, dDescription.getDisplayName()), Collections.singletonList("xlsx"), "xlsx");
        byte[] data = displayExcelExportEngine.getByteArrayOutputStream().toByteArray();
        AttachmentService attachmentService = new AttachmentService();
        // The log row is inserted before the attachment is registered, so an export whose
        // registration fails is still logged.
        logExport(excelFileName, data, dDescription.getDisplayId());
        return attachmentService.registerAttachment(new AttachmentFile(excelFileName, data));

    }

    //формирование файла Excel для отображения в контроле Subgrid
    public static ByteArrayOutputStream exportSubgridDataToExcelOutputStream(EntityDTO entity, Integer fieldFormatId) throws IOException {
        FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
        // The subgrid's lookup entity and lookup query come from the field format, and the query's
        // variables are resolved against the parent entity before export.
        return exportTableDataToExcelOutputStream(fFormat.getLookupEntity(), JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), entity), null);
    }

    //формирование кэшированной таблицы в Excel-файл
    public static void exportTableDataToExcelFile(String tableName, String query, String fullFileName) throws IOException {
        // Uses the overload without field names, so the column choice is the engine's default.
        ByteArrayOutputStream bos = exportTableDataToExcelOutputStream(tableName, query);
        writeToFile(bos, fullFileName);
    }

    public static void exportTableDataToExcelFile(String tableName, String query, List<String> fieldNames, String fullFileName) throws IOException {
        ByteArrayOutputStream bos = exportTableDataToExcelOutputStream(tableName, query, fieldNames);
        writeToFile(bos, fullFileName);
    }


    // Builds the whole workbook in memory first and then copies it to disk in one writeTo call.
    private static void writeToFile(ByteArrayOutputStream bos, String fullFileName) throws IOException {
        // FileOutputStream creates or truncates the target file, and try-with-resources closes it
        // even when writeTo throws.
        try (FileOutputStream fos = new FileOutputStream(fullFileName)) {
            bos.writeTo(fos);
        }
    }


    //формирование файла логического экспорта в Json и сохранение его во вложение (zip)
    public static Integer saveLogicExportToAttachment(EntityDTO exportData) throws IOException {
        // An empty export record yields 0 instead of an attachment id, and no script runs and
        // nothing is stored.
        if (CommonUtils.isEmpty(exportData)) {
            return 0;
        }
        UnloadExportEngine lee = new UnloadExportEngine();
        lee.processExportScript(exportData);
        // The name has the form "<normalized displayName>_yyyy-MM-dd_HH-mm-ss.json"; the timestamp
        // keeps repeated exports of the same display apart.
        String fileName = OSUtils.normalizeFileName(exportData.getAsString("displayName")) + "_"
                + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd_HH-mm-ss") + ".json";
        AttachmentService attachmentService = new AttachmentService();
        // The JSON is zipped in memory under the .json name, and the attachment itself is named
        // with an extra ".zip" suffix.
        byte[] bytes = ZipUtils.zipInMemory(lee.getUnloadJson().getBytes(), fileName);
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(fileName + ".zip", bytes));
        // The new attachment id is written back to the export record's exportResultId field and
        // persisted, so the record points to its result.
        exportData.set("exportResultId", attachmentId);
        exportData.doUpdate();
        return attachmentId;
    }

    //формирование файла Word-отчета по шаблону, загруженному в displaySettings экранной формы.
    public static java.io.ByteArrayOutputStream exportRecordToWord(EntityDTO entityDTO) throws IOException {
        // Uses the Word template from display settings; exportRecordToWordByTemplate is the
        // variant that takes a named template instead.
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new IllegalArgumentException("Экспортируемая запись не может быть пустой (record == null)");
        }
        DisplayWordExportEngine dwee = new DisplayWordExportEngine();
        dwee.exportDisplayData(entityDTO);
        return dwee.getByteArrayOutputStream();
    }

    public static java.io.ByteArrayOutputStream exportRecordToWordPDF(EntityDTO entityDTO) throws IOException, InterruptedException {
        // The Word output is built fully first and then converted; the conversion is why
        // InterruptedException appears in the signature.
        return FileTypeConvertor.convertWordToPdf(exportRecordToWord(entityDTO));
    }

    //формирование файла Word-отчета по шаблону, загруженному в displaySettings экранной формы и сохранение его как вложение
    public static void exportRecordToWordAttachment(EntityDTO entityRecord, String attachFieldName, String attachFileName) throws IOException {
        exportRecordToWordAttachment(entityRecord, attachFieldName, attachFileName, null);
    }

    // Checks run in order: record, field name, file name, field existence, then the field's widget
    // type. The Word document is generated only after all of them pass.
    public static void exportRecordToWordAttachment(EntityDTO entityRecord, String attachFieldName, String attachFileName, String template) throws IOException {
        if (CommonUtils.isEmpty(entityRecord)) {
            throw new IllegalArgumentException("Экспортируемая запись не может быть пустой (record == null)");
        }
        if (CommonUtils.isEmpty(attachFieldName)) {
            throw new IllegalArgumentException("Имя поля для сохранения вложения не может быть пустым (attachFieldName == null)");
        }
        if (CommonUtils.isEmpty(attachFileName)) {
            throw new IllegalArgumentException("Не передано имя экспортируемого вложения (attachFileName == null)");
        }
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityRecord.getEntityTypeId());
        EntityField eField = eDescription.getEntityFieldOrThrowException(attachFieldName);
        FieldFormat fFormat = eField.getFieldFormat();
        // Only ATTACHMENT and ATTACHMENT_LIST fields are accepted; any other widget type throws
        // before any document is produced.
        if (!WidgetType.ATTACHMENT.equals(fFormat.getWidgetType()) && !WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType())) {
            throw new IllegalArgumentException("Поле " + attachFieldName + " таблицы не является полем типа " + WidgetType.ATTACHMENT + "/" + WidgetType.ATTACHMENT_LIST);
        }
        ByteArrayOutputStream exportedData;
        // A null template uses the display-settings template; any non-null name goes to
        // exportRecordToWordByTemplate.
        if (Objects.isNull(template)) {
            exportedData = exportRecordToWord(entityRecord);
        } else {
            exportedData = exportRecordToWordByTemplate(entityRecord, template);
        }
        AttachmentService attachmentService = new AttachmentService();
        Integer attachmentId = attachmentService.registerAttachment(new AttachmentFile(attachFileName, exportedData.toByteArray()));

        // The log is tied to the display settings of the entity's DETAILS view.
        logExport(attachFileName, exportedData.toByteArray(), SystemUtils.getDisplaySettingsIdByEntityTypeId(entityRecord.getEntityTypeId(), ViewType.DETAILS));
        // For ATTACHMENT, the id is linked through EntityAttachment with the record key and field
        // id, and the record is not updated. For ATTACHMENT_LIST, the id is stored in the field
        // and the record is updated with doUpdate.
        if (WidgetType.ATTACHMENT.equals(fFormat.getWidgetType())) {
            EntityAttachment.addAttachment(eDescription.getEntityTypeId(), entityRecord.getKeyValue(), eField.getEntityFieldId(), attachmentId);
        } else {
            entityRecord.set(attachFieldName, attachmentId);
            entityRecord.doUpdate();
        }
    }

    //формирование файла Word-отчета по шаблону, загруженному в displaySettings экранной формы и запись его в файл
    public static void exportRecordToWord(EntityDTO entityDTO, String outputFileName) throws IOException {
        // The same as exportRecordToWord, but the bytes go to outputFileName through writeToFile;
        // nothing is logged.
        writeToFile(exportRecordToWord(entityDTO), outputFileName);
    }


    //пересылка сформированного файла на клиента как ClientAttachmentDTO
    public static void sendFileToClient(File file) throws IOException {
        // Only queues the file in the current context for download; the file is not read here.
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(file));
    }

    public static void downloadTemplate(String templateFileName) throws IOException {
        // FilenameUtils.concat joins the workspace's templates directory with the given name, and
        // that file is sent unchanged.
        String fullFileName = FilenameUtils.concat(SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId()), templateFileName);
        sendFileToClient(new File(fullFileName));
    }

    public static void downloadWordRecord(EntityDTO entityDTO, String outFileName) throws IOException {
        // None of the Word or PDF download methods call logExport, unlike the Excel template
        // downloads below.
        byte[] wordData = exportRecordToWord(entityDTO).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                normalizeFileName(outFileName, Arrays.asList("doc", "docx"), "docx"),
                wordData
        ));
    }

    public static void downloadWordPDFRecord(EntityDTO entityDTO, String outFileName) throws IOException, InterruptedException {
        // The PDF bytes come from exportRecordToWordPDF, and the name is forced to end in ".pdf".
        byte[] wordData = exportRecordToWordPDF(entityDTO).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                normalizeFileName(outFileName, Collections.singletonList("pdf"), "pdf"),
                wordData
        ));
    }

    public static void downloadWordRecord(EntityDTO entityDTO, String outFileName, String templateFileName) throws IOException {
        // The same flow as the two-argument overload, but the document is filled from the named
        // template file.
        byte[] wordData = exportRecordToWordByTemplate(entityDTO, templateFileName).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                normalizeFileName(outFileName, Arrays.asList("doc", "docx"), "docx"),
                wordData
        ));
    }


    public static void downloadWordPDFRecord(EntityDTO entityDTO, String outFileName, String templateFileName) throws IOException, InterruptedException {
        // Fills the named Word template, converts the result to PDF, and gives the download a
        // ".pdf" name.
        byte[] wordData = exportRecordToWordPDFByTemplate(entityDTO, templateFileName).toByteArray();
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                normalizeFileName(outFileName, Collections.singletonList("pdf"), "pdf"),
                wordData
        ));
    }


    // -- exportRecordXxxByTemplate --
    public static ByteArrayOutputStream exportRecordToWordByTemplate(EntityDTO entityDTO, String templateFileName) throws IOException {
        // Setting the template name before exportDisplayData makes the engine fill that template
        // instead of the display-settings one.
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new IllegalArgumentException("exportToWord: record is null.");
        }
        DisplayWordExportEngine dwee = new DisplayWordExportEngine();
        dwee.setExportTemplateName(templateFileName);
        dwee.exportDisplayData(entityDTO);
        return dwee.getByteArrayOutputStream();
    }

    public static ByteArrayOutputStream exportRecordToWordPDFByTemplate(EntityDTO entityDTO, String templateFileName) throws IOException, InterruptedException {
        return FileTypeConvertor.convertWordToPdf(exportRecordToWordByTemplate(entityDTO, templateFileName));
    }

    // An empty name becomes "export.<default>". A name with no allowed extension gets the default
    // appended. For example, with allowed {doc, docx}, "act" becomes "act.docx", "act.doc" is
    // kept, and "act.txt" becomes "act.txt.docx".
    private static String normalizeFileName(String fileName, List<String> allowedExtensions, String defaultExtension) {
        if (CommonUtils.isEmpty(fileName)) {
            return "export." + defaultExtension;
        } else {
            if (!FilenameUtils.isExtension(fileName, allowedExtensions)) {
                return fileName + "." + defaultExtension;
            } else {
                return fileName;
            }
        }
    }

    // A non-null template record drives ExcelTemplateLoopFiller directly; otherwise the template
    // is chosen by templateName.
    public static void downloadExcelFileByTemplate(EntityDTO template, String templateName, String outFileName, ExcelDataHolder data) {
        byte[] excelData = exportDataToExcelFileByTemplate(template, templateName, data).toByteArray();
        String fileName = normalizeFileName(outFileName, Collections.singletonList("xlsx"), "xlsx");
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                fileName,
                excelData
        ));
        // With no template record, the entity type id is null, and that null is what reaches
        // getDisplaySettingsIdByEntityTypeId for the log.
        Integer entityTypeId = Optional.ofNullable(template).map(EntityDTO::getEntityTypeId).orElse(null);
        logExport(fileName, excelData, SystemUtils.getDisplaySettingsIdByEntityTypeId(entityTypeId, ViewType.DETAILS));
    }

    public static void downloadExcelFileByTemplate(String templateName, String outFileName, ExcelDataHolder data) {
        byte[] excelData = exportDataToExcelFileByTemplate(templateName, data).toByteArray();
        String fileName = normalizeFileName(outFileName, Collections.singletonList("xlsx"), "xlsx");
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(
                fileName,
                excelData
        ));
        // Nothing ties this export to a display, so the log row gets a null display id.
        logExport(fileName,excelData,null);
    }

    public static ByteArrayOutputStream exportDataToExcelFileByTemplate(String templateName, ExcelDataHolder data) {
        // The filler does its work when constructed; the result is read straight from its output
        // stream.
        return new ExcelTemplateLoopFiller(templateName, data).getByteArrayOutputStream();
    }

    // Prefers the template record when one is given and ignores templateName in that case.
    public static ByteArrayOutputStream exportDataToExcelFileByTemplate(EntityDTO template, String templateName, ExcelDataHolder data) {
        if (template != null) {
            return new ExcelTemplateLoopFiller(template, data).getByteArrayOutputStream();
        } else {
            return exportDataToExcelFileByTemplate(templateName, data);
        }
    }

    // The template is looked up here, and again in getExportFileData and getFilenameWithExtension.
    // Because a missing template throws here, the no-template branches in those helpers are never
    // reached from this method.
    public static void exportRecordByDocTemplate(EntityDTO entityDTO, String docTemplateShortName) throws IOException, InterruptedException {
        EntityDTO docTemplate = getDocTemplate(docTemplateShortName);
        if (docTemplate == null) {
            throw new ValidationException(String.format("Шаблон печатной формы %s не найден", docTemplateShortName));
        }
        byte[] fileData = getExportFileData(entityDTO, docTemplateShortName);
        String outFileName = getFilenameWithExtension(entityDTO, docTemplateShortName);
        ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(outFileName, fileData));

        // The display of the entity's DETAILS view is resolved only to supply the display id for
        // the log row.
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(SystemUtils.getDisplaySettingsIdByEntityTypeId(entityDTO.getEntityTypeId(), ViewType.DETAILS));
        logExport(outFileName, fileData, displayDescription.getDisplayId());
    }

    // Without a template record, a template is generated from the DETAILS display settings and
    // filled. With one, the stored template file is filled, and the result is converted to PDF
    // when docFormat is "pdf" in any case.
    public static byte[] getExportFileData(EntityDTO entityDTO, String docTemplateShortName) throws IOException, InterruptedException {

        EntityDTO docTemplate = getDocTemplate(docTemplateShortName);
        Integer displayDescriptionId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityDTO.getEntityTypeId(), ViewType.DETAILS);
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayDescriptionId);
        DisplayWordExportEngine exportEngine = new DisplayWordExportEngine();
        if (docTemplate == null) {
            //экспорт запись в документ по шаблону на основе настроек из displaySetting
            exportEngine.generateExportTemplate(displayDescriptionId);
            exportEngine.exportDisplayData(displayDescription, entityDTO);
            return exportEngine.getByteArrayOutputStream().toByteArray();
        } else {
            //экспорт записи в документ по шаблону
            AttachmentService attachmentService = new AttachmentService();
            // The template record's templateFile field holds an attachment id; the template bytes
            // are loaded from that attachment.
            AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));
            String extension = docTemplate.getAsString("docFormat");
            // The template is read from memory, and try-with-resources closes the stream after the
            // export and any conversion.
            try (InputStream inputStream = new ByteArrayInputStream(attachmentFile.getData())) {
                exportEngine.setExportTemplateDocument(inputStream);
                exportEngine.exportDisplayData(entityDTO);
                ByteArrayOutputStream outputStream = exportEngine.getByteArrayOutputStream();
                if ("pdf".equalsIgnoreCase(extension)) {
                    return FileTypeConvertor.convertWordToPdf(outputStream).toByteArray();
                } else {
                    return outputStream.toByteArray();
                }
            }
        }
    }


    // Without a template, the name is "<shortName>.docx". Otherwise fileNameTemplate, or
    // "<localized entity name> No <id>", has its tokens replaced from the record's fields, and
    // docFormat, or "docx" by default, is appended.
    public static String getFilenameWithExtension(EntityDTO entityDTO, String docTemplateShortName) {
        EntityDTO docTemplate = getDocTemplate(docTemplateShortName);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        if (docTemplate == null) {
            return docTemplateShortName + ".docx";
        } else {
            String fileNameTemplate = Optional.ofNullable(docTemplate.getAsString("fileNameTemplate"))
                    .orElse(LocalizationService.getInstance().getLocalizedName(entityDescription) + " No " + entityDTO.getId());
            String outFileName = TokenUtils.replaceTokens(fileNameTemplate, entityDTO.getFieldList());
            String extension = Optional.ofNullable(docTemplate.getAsString("docFormat")).orElse("docx");
            return outFileName + "." + extension;
        }
    }

    public static void exportRecordListByDocTemplate(String displayViewName, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException, InterruptedException {
        // Resolves the display by view name and delegates.
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayViewName);
        exportRecordListByDocTemplate(displayDescription, filterFields, queryFields);
    }

    // The doc template is looked up by the display's view name. Without one, a plain Excel export
    // is downloaded under the display's export file name. With one, the stored template is filled
    // and can be converted to PDF.
    public static void exportRecordListByDocTemplate(DisplayDescription displayDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException, InterruptedException {


        DisplayExcelExportEngine excelExportEngine = new DisplayExcelExportEngine();
        EntityDTO docTemplate = getDocTemplate(displayDescription.getViewName());
        if (docTemplate == null) {
            excelExportEngine.exportDisplayData(displayDescription, filterFields, queryFields);
            byte[] exportData = excelExportEngine.getByteArrayOutputStream().toByteArray();
            // In this branch the download is queued before logging; the template branch logs
            // first.
            ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(displayDescription.getExportFileName(), exportData));
            logExport(displayDescription.getExportFileName(), exportData, displayDescription.getDisplayId());
        } else {
            // docFormat defaults to "xlsx" here, while the Word path defaults to "docx".
            String extension = Optional.ofNullable(docTemplate.getAsString("docFormat")).orElse("xlsx");
            AttachmentService attachmentService = new AttachmentService();
            AttachmentFile attachmentFile = attachmentService.getAttachmentFile(docTemplate.getAsInteger("templateFile"));
            // The template document must be set before exportDisplayData so the data is written
            // into it.
            excelExportEngine.setDocument(new ByteArrayInputStream(attachmentFile.getData()));
            excelExportEngine.exportDisplayData(displayDescription, filterFields, queryFields);

            String fileNameTemplate = Optional.ofNullable(docTemplate.getAsString("fileNameTemplate"))
                    .orElse(displayDescription.getExportFileName());
            // Tokens are replaced from queryFields, not from record fields, because a list export
            // has no single record.
            String exportFileName = TokenUtils.replaceTokens(fileNameTemplate, queryFields);
            byte[] exportData;
            if ("pdf".equalsIgnoreCase(extension)) {
                exportData = FileTypeConvertor.convertExcelToPdf(excelExportEngine.getByteArrayOutputStream()).toByteArray();
            } else {
                exportData = excelExportEngine.getByteArrayOutputStream().toByteArray();
            }
            // The same "<name>.<extension>" string is used for both the log row and the download.
            logExport(exportFileName + "." + extension, exportData, displayDescription.getDisplayId());

            ContextUtils.addDownloadAttachment(new ClientAttachmentDTO(exportFileName + "." + extension, exportData));
        }
    }

    // If the workspace has a sys_docformtemplate description, it selects the active record whose
    // systemname matches. Optional.map turns a null getRecord result into an empty Optional, so
    // the short-name lookup runs both when the description is absent and when no record matches.
    public static EntityDTO getDocTemplate(String templateName) {
        return EntityDescriptionCache.getInstance().findEntityDescription(ContextUtils.getWorkspaceId(), "sys_docformtemplate")
                .map(ed -> QueryUtils.select().from(ed).where("isActive=1 and systemname=:sn")
                        .bind("sn", templateName).getRecord())
                .orElseGet(() -> QueryUtils.getRecordByShortName("sys_docformtemplate", templateName));
    }

    //логгируем сохранения файла
    public static void logExport(String filename, byte[] fileData, Integer displayId) {

        // A new log record is built on the sys_file_download_log description and inserted; nothing
        // updates an earlier row.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("sys_file_download_log");
        EntityDTO logRecord = new EntityDTO(entityDescription);
        User user = ContextUtils.getCurrentUser();
        // With no current user, downloaded_user is left unset and the row is still inserted.
        if (user != null) {
            logRecord.set("downloaded_user", user.getUserId());
        }
        logRecord.set("download_date", new Date());
        logRecord.set("file_name", filename);
        // Integer division stores whole kilobytes rounded down; for example, 1500 bytes gives 1
        // and 1023 bytes gives 0.
        logRecord.set("file_size", fileData.length / 1024);
        logRecord.set("display", displayId);
        logRecord.set("workspaceid", ContextUtils.getWorkspaceId());
        logRecord.doInsert();
    }


    public static void exportRecordListByExcelRepeatZones(String displayViewName) throws IOException {
        // Empty maps mean no filter and no query values are passed to the data fetch.
        exportRecordListByExcelRepeatZones(displayViewName, Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * Репорт объекта DisplayDescription через ExcelRepeatZonesEngine
     *
     * @param displayViewName название DisplayDescription
     * @param filterFields    фильтр запроса данных
     * @param queryFields     запрос данных (query)
     */
    public static void exportRecordListByExcelRepeatZones(String displayViewName, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException {
        // Resolves the display by view name and delegates to the DisplayDescription overload.
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(displayViewName);
        exportRecordListByExcelRepeatZones(displayDescription, filterFields, queryFields);
    }

    /**
     * Репорт объекта DisplayDescription через ExcelRepeatZonesEngine
     *
     * @param dDescription DisplayDescription
     * @param filterFields фильтр запроса данных
     * @param queryFields  запрос данных (query)
     */
    public static void exportRecordListByExcelRepeatZones(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields) throws IOException {

        // Without an Excel export template on the display, the method returns without any download
        // or log row.
        EntityDTO excelTemplate = dDescription.getExcelExportTemplate();
        if (excelTemplate != null) {
            // Unlike the doc-template paths, the fileNameTemplate value here has no tokens
            // replaced, and ".xlsx" is always appended.
            String fileName = excelTemplate.getAsString("fileNameTemplate") + ".xlsx";
            AttachmentService attachmentService = new AttachmentService();
            byte[] fileData = attachmentService.getAttachmentFile(excelTemplate.getAsInteger("templateFile")).getData();

            // The template bytes are opened as an XSSF workbook, and try-with-resources closes the
            // workbook once the download is queued.
            try (XSSFWorkbook workbook = WorkbookReader.readXSSFWorkbook(fileData)) {
                List<EntityDTO> entities = DisplayExcelExportEngine.getDisplayData(dDescription, filterFields, queryFields);
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());
                // Each fetched entity is given the display's entity description before
                // ExcelRepeatZonesEngine reads them.
                entities.forEach(entityDTO -> entityDTO.setEntityDescription(entityDescription));
                new ExcelRepeatZonesEngine(workbook, entities).process();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The filled workbook is written to memory before it is queued; this path does not
                // call logExport.
                workbook.write(baos);
                ContextUtils.addDownloadAttachment(fileName, baos.toByteArray());
            }
        }
    }
}
