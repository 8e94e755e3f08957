package ru.ip.server.office;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Предназначен для чтения Excel xlsx файлов.
 * Формат 2007+. Возвращаемый объект XSSFWorkbook.
 * На основании XSSFWorkbook легко получить из экселя лист, строки и ячейки.
 *
 */
public class WorkbookReader {

    private static final WorkbookValidationService WORKBOOK_VALIDATION_SERVICE = new WorkbookValidationService();

    private WorkbookReader() {
    	
    }

    /**
     * The row-limit check runs on the raw bytes before parsing, so an oversized file is rejected
     * before a workbook is built.
     */
    public static XSSFWorkbook readXSSFWorkbook(byte[] excelData) throws IOException {
        WORKBOOK_VALIDATION_SERVICE.validateFile(excelData);
        try (InputStream inputStream = new ByteArrayInputStream(excelData)) {
            return new XSSFWorkbook(inputStream);
        }
    }

    public static XSSFWorkbook readXSSFWorkbook(InputStream excelDataInputStream) throws IOException {
        // The whole stream is read into memory. The stream is not closed here.
        return readXSSFWorkbook(IOUtils.toByteArray(excelDataInputStream));
    }

    public static XSSFWorkbook readXSSFWorkbook(File excelFile) throws IOException {
        // The whole file is read into memory before validation.
        return readXSSFWorkbook(Files.readAllBytes(excelFile.toPath()));
    }

    /**
     * Предназначен для чтения Excel xls файлов.
     * Формат 97-2003. Возвращаемый объект HSSFWorkbook.
     * На основании HSSFWorkbook легко получить из экселя лист, строки и ячейки.
     */
    public static HSSFWorkbook readHSSFWorkbook(byte[] excelData) throws IOException  {
        // The same row-limit check runs before the xls file is parsed.
        WORKBOOK_VALIDATION_SERVICE.validateFile(excelData);
        try (InputStream inputStream = new ByteArrayInputStream(excelData)) {
            return new HSSFWorkbook(inputStream);
        }
    }

    public static HSSFWorkbook readHSSFWorkbook(InputStream excelDataInputStream) throws IOException {
        return readHSSFWorkbook(IOUtils.toByteArray(excelDataInputStream));
    }
}
