/*
 * Finds the storage format from the file's leading bytes and sends it down one of two paths. An
 * OLE2 container (xls) is loaded as an HSSFWorkbook and asked for each sheet's physical row count.
 * Anything else is opened as an OPC package and handed to getMetadata(OPCPackage), which streams
 * each sheet part and counts its row elements with StAX. All three public methods report failure
 * as ServerException. The File and byte[] entry points pass a ServerException on unchanged and
 * wrap any other exception.
 */
package ru.ip.server.office.metadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

import ru.ip.server.exception.ServerException;

/**
 * Reads the sheet names and row counts of an Excel file without building the workbook: the sheets
 * of an xlsx are streamed and their row elements counted, so an oversized file can be refused
 * before it is loaded. An xls file is small by its format and is read whole.
 */
public class WorkbookMetadataService {

    public WorkbookMetadata getMetadata(File excelFile) {
        try {
            // The check reads only the header bytes. An unrecognised format also falls through to
            // OPCPackage.open, and the exception that open throws ends up as the ServerException
            // below.
            if (FileMagic.valueOf(excelFile) == FileMagic.OLE2) {
                return getXlsMetadata(Files.readAllBytes(excelFile.toPath()));
            }
            // Opened read-only, and try-with-resources closes the package once the metadata has
            // been read.
            try (OPCPackage opcPackage = OPCPackage.open(excelFile, PackageAccess.READ)) {
                return getMetadata(opcPackage);
            }
        } catch (ServerException e) {
            // getMetadata(OPCPackage) already wraps its own failures, so rethrowing here keeps
            // them from being wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new ServerException("Не удалось прочитать файл Excel " + excelFile.getName(), e);
        }
    }

    public WorkbookMetadata getMetadata(byte[] excelFileData) {
        try {
            if (FileMagic.valueOf(excelFileData) == FileMagic.OLE2) {
                return getXlsMetadata(excelFileData);
            }
            // Opening from a stream reads the whole package into memory before any sheet is
            // counted.
            try (OPCPackage opcPackage = OPCPackage.open(new ByteArrayInputStream(excelFileData))) {
                return getMetadata(opcPackage);
            }
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException("Не удалось прочитать файл Excel", e);
        }
    }

    public WorkbookMetadata getMetadata(OPCPackage opcPackage) {
        WorkbookMetadata metadata = new WorkbookMetadata();
        try {
            // The cast gives access to getSheetName, which names the sheet most recently returned
            // by next().
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) new XSSFReader(opcPackage).getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream sheetData = sheets.next()) {
                    // sheetData was obtained by next() in the try header, so getSheetName here
                    // names that same sheet.
                    metadata.addSheet(new SheetMetadata(sheets.getSheetName(), countRows(sheetData)));
                }
            }
        } catch (Exception e) {
            throw new ServerException("Не удалось прочитать файл Excel", e);
        }
        return metadata;
    }

    private WorkbookMetadata getXlsMetadata(byte[] excelFileData) throws Exception {
        WorkbookMetadata metadata = new WorkbookMetadata();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(excelFileData))) {
            for (Iterator<Sheet> it = workbook.sheetIterator(); it.hasNext(); ) {
                Sheet sheet = it.next();
                // Counts only rows that exist in the file, not the last row index: rows 0 and 9
                // alone give 2.
                metadata.addSheet(new SheetMetadata(sheet.getSheetName(), sheet.getPhysicalNumberOfRows()));
            }
        }
        return metadata;
    }

    private int countRows(InputStream sheetData) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // With DTD support off, a DOCTYPE in the sheet XML is not processed and no external entity
        // is loaded.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(sheetData);
        int rows = 0;
        try {
            while (reader.hasNext()) {
                // Matches by local name, so any namespace prefix counts. A sheet part with three
                // row elements gives 3, and rows never written to the XML are not counted.
                if (reader.next() == XMLStreamConstants.START_ELEMENT && "row".equals(reader.getLocalName())) {
                    rows++;
                }
            }
        } finally {
            // Closing the StAX reader does not close the underlying stream; the caller's
            // try-with-resources closes it.
            reader.close();
        }
        return rows;
    }
}
