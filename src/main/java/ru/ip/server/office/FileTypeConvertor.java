/*
 * Converts Word or Excel content to PDF with headless LibreOffice, run through the external app
 * manager. The input is saved to a temp folder under a random name. The conversion writes a PDF
 * beside it, and that PDF is read back into memory. Both temp files are then deleted whether or
 * not the conversion succeeded.
 */
package ru.ip.server.office;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import ru.ip.server.external.ExternalAppManager;
import ru.ip.server.external.ExternalAppType;
import ru.ip.server.logging.Log;
import ru.ip.server.threadpool.LibreOfficeRunnableTask;
import ru.ip.server.threadpool.RunnableTask;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.OSUtils;

public class FileTypeConvertor {

	/**
	 * Format takes the source file path and then the PDF path.
	 */
	private static final String DOCUMENT_HAS_BEEN_CONVERTED = "Document %s has been converted to %s";
    private final static Log log = Log.getLogger(FileTypeConvertor.class);	

	private FileTypeConvertor() {
		
	}

    private static String getTempFolderPath() {
        // The IPTmp subfolder of the JVM temp directory is created on every call, so it is present
        // even if removed between conversions.
        String tempFolderPath = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), "IPTmp");
        OSUtils.createDirectory(tempFolderPath);
        return tempFolderPath;
    }	
    
    public static ByteArrayOutputStream convertWordToPdf(ByteArrayOutputStream file) throws IOException, InterruptedException {
        // Only Word conversion prefixes the command with "timeout 300s ", so the shell timeout
        // utility stops LibreOffice after 300 seconds.
        return convertToPdf(file, ".docx", "timeout 300s ");
    }	
    
    private static String getConvertTaskId(String tempName) {
        // The id is unique per conversion because it embeds the random temp name.
        return "libreoffice_to_pdf_" + tempName;
    }
    
    public static ByteArrayOutputStream convertExcelToPdf(ByteArrayOutputStream file) throws IOException, InterruptedException {
        // The empty prefix runs the LibreOffice command without a time limit.
        return convertToPdf(file, ".xlsx", "");
    }	
    
    /**
     * Saves the file under a temp name with the given extension, converts it with the command
     * prefix put before "libreoffice", and deletes both temp files whatever the outcome.
     */
    private static ByteArrayOutputStream convertToPdf(ByteArrayOutputStream file, String extension, String commandPrefix) throws IOException, InterruptedException {
        // A UUID-based name keeps parallel conversions from overwriting each other's files in the
        // shared folder.
        String tempName = generateTempFileName();
        String tempFolder = getTempFolderPath();
            String tempOfficeFileName = FilenameUtils.concat(tempFolder, tempName + extension);
        String tempPdfName = FilenameUtils.concat(tempFolder, tempName + ".pdf");
        try {
            saveFileToTempDirectory(file, tempOfficeFileName);

            // LibreOffice names its output after the input base name in the given outdir, which is
            // why tempPdfName is built from the same tempName.
            String convertCommand = commandPrefix + "libreoffice --headless --convert-to pdf " + tempOfficeFileName + " --outdir "
                    + tempFolder;
            RunnableTask convertTask = new LibreOfficeRunnableTask(convertCommand, tempFolder);
            ExternalAppManager.getInstance().runApp(ExternalAppType.LIBRE_OFFICE, getConvertTaskId(tempName), convertTask);
        
            log.info(String.format(DOCUMENT_HAS_BEEN_CONVERTED, tempOfficeFileName, tempPdfName));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // The PDF is read right after runApp returns; if it is not there, opening it throws an
            // IOException and the finally block still cleans up.
            try (InputStream inputStream = Files.newInputStream(Paths.get(tempPdfName))) {
                IOUtils.copy(inputStream, result);
            }
            return result;
        } finally {
            FileUtils.deleteQuietly(new File(tempOfficeFileName));
            FileUtils.deleteQuietly(new File(tempPdfName));
        }
    }
    
	private static void saveFileToTempDirectory(ByteArrayOutputStream baos, String tempFileName) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(tempFileName)) {
			// Copies the whole in-memory buffer to the file before LibreOffice reads it.
			baos.writeTo(fos);
            baos.close();
		}
	}    
	
	public static String generateTempFileName() {
		return "tmp_file_" + CommonUtils.getRandomUUIDAsString();
	}	
}
