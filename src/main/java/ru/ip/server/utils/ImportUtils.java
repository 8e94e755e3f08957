/*
 * Runs data imports from uploaded files. Excel data goes straight to LogicImportEngine, either as
 * raw bytes or from an attachment looked up by id. importLogicData works on an IMPORTDATA record:
 * it marks the record in progress, loads and if needed unzips its file, runs UnloadImportEngine
 * and writes the final status and log back. One AttachmentService instance serves all calls.
 */
package ru.ip.server.utils;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.LogicImportEngine;
import ru.ip.server.logging.Log;
import ru.ip.server.support.transport.UnloadImportEngine;
import ru.ip.server.support.transport.UnloadImportStatus;

public class ImportUtils {
  private static final Log log = Log.getLogger(ImportUtils.class);
  private static final AttachmentService ATTACHMENT_SERVICE = new AttachmentService();

  private ImportUtils() {
  }

  /**
   * Импорт данных, подготовленных в рамках настроечной выгрузки, из заданного excel-файла.
   */
  public static void importLogicDataFromExcelFile(byte[] data) throws IOException {
    LogicImportEngine lie = new LogicImportEngine(data);
    lie.importData();
  }

  public static void importLogicDataFromExcelFile(Integer attachmentId) throws IOException {
    if (attachmentId == null) {
      // Only a warning is logged; the lookup below still runs with the null id.
      log.warn("Attachment with ID: IS NULL");
    }
    AttachmentFile attachmentFile = ATTACHMENT_SERVICE.getAttachmentFile(attachmentId);
    importLogicDataFromExcelFile(attachmentFile.getData());
  }

  /**
   * Загружает логические данные в формате json или zip из файла, указанного в записи IMPORTDATA.
   */
  public static void importLogicData(EntityDTO importRecord) throws IOException {
    // A null record or a record from any other table is ignored without error.
    if (importRecord == null || !"IMPORTDATA".equalsIgnoreCase(importRecord.getTableName())) {
      return;
    }
    if (importRecord.isFieldEmpty("IMPORTFILEID")) {
      throw new IllegalArgumentException("Укажите файл для импорта");
    }

    // Status and a cleared log are saved before the work starts, so a record still showing
    // IN_PROGRESS marks a run that has not finished.
    importRecord.set("status", UnloadImportStatus.IN_PROGRESS);
    importRecord.set("importLog", null);
    importRecord.doUpdate();

    try {
      AttachmentFile attachmentFile = ATTACHMENT_SERVICE.getAttachmentFile(importRecord.getAsInteger("IMPORTFILEID"));
      String attachmentName = attachmentFile.getFileName();
      byte[] data = attachmentFile.getData();

      // The extension match ignores case, so "ZIP" is unpacked too. After unpacking, the
      // inner file's name and data replace the archive's.
      if (FilenameUtils.getExtension(attachmentName).equalsIgnoreCase("zip")) {
        AttachmentFile unzippedAttachmentFile = ZipUtils.unzipAttachment(data);
        attachmentName = unzippedAttachmentFile.getFileName();
        data = unzippedAttachmentFile.getData();
      }

      UnloadImportEngine unloadImportEngine = new UnloadImportEngine(attachmentName, data);
      // A missing ignoreBrokenLinks value is treated as false.
      unloadImportEngine.setIgnoreBrokenLinks(importRecord.getAsBooleanNullSub("ignoreBrokenLinks", false));
      unloadImportEngine.importData();
      // Errors the engine records without throwing give WITH_ERRORS; only thrown exceptions reach
      // FAILED below.
      importRecord.set("status", unloadImportEngine.isHasErrors() ? UnloadImportStatus.WITH_ERRORS : UnloadImportStatus.SUCCESS);
      importRecord.set("importLog", unloadImportEngine.getImportLog());
      importRecord.doUpdate();
    } catch (Exception e) {
      log.error("Failed to load data from .json file", e);
      importRecord.set("status", UnloadImportStatus.FAILED);
      // The stored log holds the cause message followed by the full stack trace.
      importRecord.set("importLog", ExceptionUtils.getCauseMessage(e) + "\nStackTrace:\n" + ExceptionUtils.getStackTrace(e));
      importRecord.doUpdate();
    }
  }
}
