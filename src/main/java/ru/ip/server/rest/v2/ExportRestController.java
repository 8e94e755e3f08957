/*
 * Exports a display's data as an Excel file through a POST endpoint. The public method resolves
 * the display description from the cache by id or name, and the private overload then picks one of
 * three paths. The first fills an attached xlsx template through repeat zones. The second runs the
 * display's configured code to build an ExcelDataHolder, which is rendered with a default
 * template. The third falls back to the record-list document-template export. The JSON response
 * carries only success or error.
 */
package ru.ip.server.rest.v2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.office.DisplayExcelExportEngine;
import ru.ip.server.office.WorkbookReader;
import ru.ip.server.office.excel.ExcelRepeatZonesEngine;
import ru.ip.server.office.loop.ExcelDataHolder;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExportUtils;

@Path("/v2/export")
public class ExportRestController implements ApiV2RestController {
    private final static Log log = Log.getLogger(ExportRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/view/{displaySettingsIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportDisplay(@PathParam("displaySettingsIdOrName") String displayIdOrName,
                                  DisplayDataRequest request) {
        try {
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // The request's filter map becomes filterFields and its searchFields map becomes
            // queryFields for the overload below.
            return exportDisplay(dDescription, request.getFilter(), request.getSearchFields());
        } catch (InterruptedException e) {
            // The interrupt flag is restored because the exception is swallowed into an error
            // response and would otherwise be lost.
            Thread.currentThread().interrupt();
            log.error("Failed to export display", e);
            return toErrorResponse(e);
        } catch (Exception e) {
            log.error("Failed to export display", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Экспорт данных в excel по заданным критериям
     *
     * @param dDescription -- отображение
     * @param filterFields -- поля фильтрации
     * @param queryFields  -- общая строка поиска
     */
    private Response exportDisplay(DisplayDescription dDescription, Map<String, Object> filterFields, Map<String, Object> queryFields)
            throws IOException, InterruptedException {
        // Stays empty, so every branch returns the same bare success response.
        BaseServerResponse baseServerResponse = new BaseServerResponse();
        EntityDTO excelTemplate = dDescription.getExcelExportTemplate();
        if (excelTemplate != null) {
            // For example, a fileNameTemplate of "report" gives "report.xlsx".
            String fileName = excelTemplate.getAsString("fileNameTemplate") + ".xlsx";
            AttachmentService attachmentService = new AttachmentService();
            // The template bytes are fetched by the integer attachment id stored in the
            // templateFile field.
            byte[] fileData = attachmentService.getAttachmentFile(excelTemplate.getAsInteger("templateFile"))
                    .getData();

            // The try-with-resources closes the workbook after writing and also when filling
            // fails.
            try (XSSFWorkbook workbook = WorkbookReader.readXSSFWorkbook(fileData)) {
                List<EntityDTO> entities = DisplayExcelExportEngine.getDisplayData(dDescription, filterFields, queryFields);
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId());
                // Each fetched entity is bound to the description of the display's entity type
                // before the repeat-zone engine sees it.
                entities.forEach(entityDTO -> entityDTO.setEntityDescription(entityDescription));

                // Fills the workbook in place, so it must run before the workbook is written.
                new ExcelRepeatZonesEngine(workbook, entities).process();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                workbook.write(baos);

                // The filled workbook is registered as a download under the template-derived name.
                ContextUtils.addDownloadAttachment(fileName, baos.toByteArray());
            }
        }
        else if (dDescription.getExcelDataHolderCode().isPresent()){
            EntityDTO defaultTemplate = DisplayExcelExportEngine.getDefaultTemplate(dDescription.getViewName());
            String defaultTemplateName = DisplayExcelExportEngine.getDefaultTemplateName(dDescription.getViewName());
            // The display name is used unless CommonUtils.isEmpty reports it empty, and
            // Boolean.TRUE.equals treats a null result as not empty; for example, an empty display
            // name with view "orders" gives "orders.xlsx".
            String outputFileName = (Boolean.TRUE.equals(CommonUtils.isEmpty(dDescription.getDisplayName())) ? dDescription.getViewName() : dDescription.getDisplayName()) + ".xlsx";

            ServerDTO serverDTO = new ServerDTO();
            // The filter fields, the query fields and the fetched table data are exposed to the
            // evaluated code as named variables.
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.FILTER_FIELDS.getVarName(), filterFields);
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.QUERY_FIELDS.getVarName(), queryFields);
            serverDTO.set(CodeExecutorConstants.EXCEL_EXPORT_VAR.TABLE_DATA.getVarName(), DisplayExcelExportEngine.getDisplayData(dDescription, filterFields, queryFields));
            // A null result, or one that is not an ExcelDataHolder, becomes an empty Optional.
            Optional<ExcelDataHolder> optionalExcelDataHolder = Optional.ofNullable(JavaInterpreter.evalBase(dDescription.getExcelDataHolderCode().get(),
                            serverDTO, CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName()))
                    .filter(ExcelDataHolder.class::isInstance)
                    .map(ExcelDataHolder.class::cast);

            if (!optionalExcelDataHolder.isPresent()) {
                // The message says the code of the 'Data for Excel export' field must return an
                // ExcelDataHolder object.
                throw new ValidationException("Код поля 'Данные для экспорта в excel' должен возвращать объект ExcelDataHolder");
            }
            ExportUtils.downloadExcelFileByTemplate(defaultTemplate, defaultTemplateName, outputFileName, optionalExcelDataHolder.get());
        }
        else {
            // With neither a template nor code, the export falls back to the display's document
            // template.
            ExportUtils.exportRecordListByDocTemplate(dDescription, filterFields, queryFields);
        }
        return toSuccessResponse(baseServerResponse);
    }
}
