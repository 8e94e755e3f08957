/*
 * Checks that an Excel file, given as a file, bytes or an OPC package, stays within a total row
 * limit. Every input form first becomes workbook metadata, which is then checked against the
 * config. Overloads without a config build a default one from the system properties.
 */
package ru.ip.server.office;

import java.io.File;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.opc.OPCPackage;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.office.metadata.SheetMetadata;
import ru.ip.server.office.metadata.WorkbookMetadata;
import ru.ip.server.office.metadata.WorkbookMetadataService;

public class WorkbookValidationService {

    private final WorkbookMetadataService workbookMetadataService = new WorkbookMetadataService();

    public void validateFile(File excelFile) {
        validateFile(excelFile, new WorkbookValidationConfig());
    }

    public void validateFile(byte[] excelFileData) {
        validateFile(excelFileData, new WorkbookValidationConfig());
    }

    public void validateFile(OPCPackage opcPackage) {
        validateFile(opcPackage, new WorkbookValidationConfig());
    }

    public void validateFile(File excelFile, WorkbookValidationConfig validationConfig) {
        validateWorkbookMetadata(workbookMetadataService.getMetadata(excelFile), validationConfig);
    }

    public void validateFile(byte[] excelFileData, WorkbookValidationConfig validationConfig) {
        validateWorkbookMetadata(workbookMetadataService.getMetadata(excelFileData), validationConfig);
    }

    public void validateFile(OPCPackage opcPackage, WorkbookValidationConfig validationConfig) {
        validateWorkbookMetadata(workbookMetadataService.getMetadata(opcPackage), validationConfig);
    }

    private void validateWorkbookMetadata(WorkbookMetadata workbookMetadata, WorkbookValidationConfig validationConfig) {
        // Row counts of all sheets are summed, e.g. sheets of 600 and 500 rows give 1100.
        int totalCount = workbookMetadata.getSheetsMetadata().stream().map(SheetMetadata::getRowsCount).reduce(0, Integer::sum);
        // The check is strict, so a total equal to the limit passes. With 1100 rows and a limit of
        // 1000 it throws, and a null limit throws a NullPointerException on unboxing.
        if (totalCount > validationConfig.getTotalMaxRowsCount()) {
            throw new ValidationException("Превышено максимальное кол-во строк для всех листов Excel файла в " + validationConfig.getTotalMaxRowsCount() + " строк " +
                "(строк в файле: " + totalCount + ") см. листы:\n" +
                getSheetRowInfo(workbookMetadata));
        }
    }

    private String getSheetRowInfo(WorkbookMetadata workbookMetadata) {
        // Lists sheets from most to fewest rows, one "name: count" per line, e.g. "A: 600" before
        // "B: 500".
        return workbookMetadata.getSheetsMetadata().stream().sorted(Comparator.comparing(SheetMetadata::getRowsCount).reversed())
            .map(s -> s.getName() + ": " + s.getRowsCount()).collect(Collectors.joining("\n"));
    }
}
