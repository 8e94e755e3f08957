/*
 * Builds zip archives and unpacks them with java.util.zip and Apache Commons Compress. A directory
 * tree can be zipped to a file, or to bytes through a temporary file. A single byte array or a
 * list of attachments is zipped in memory. unzipAttachment reads back only the first entry of an
 * archive. IO failures in the in-memory methods are wrapped in ServerException, while the
 * file-based methods throw IOException.
 */
package ru.ip.server.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.entity.Attachment;
import ru.ip.server.exception.ServerException;

public class ZipUtils {

    private ZipUtils() {
    }

    public static void zipFile(String directoryPath, String outZipFilePath) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(outZipFilePath); ZipOutputStream zipOut = new ZipOutputStream(fos)) {
            File fileToZip = new File(directoryPath);
            // The top-level entry takes the directory's own name, so its contents sit under that
            // folder in the archive.
            zipFile(fileToZip, fileToZip.getName(), zipOut);
        }
    }

    public static byte[] zipAndGetByteArray(String directoryPath) throws IOException {
        // A random UUID name under java.io.tmpdir. The finally block deletes the file even when
        // zipping or reading fails.
        String tempFile = FilenameUtils.concat(System.getProperty("java.io.tmpdir"), CommonUtils.getRandomUUIDAsString() + ".zip");
        try {
            zipFile(directoryPath, tempFile);
            return Files.readAllBytes(Paths.get(tempFile));
        } finally {
            Files.deleteIfExists(Paths.get(tempFile));
        }
    }

    public static AttachmentFile unzipAttachment(byte[] zippedData) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(zippedData);
             ArchiveInputStream archiveInputStream = new ZipArchiveInputStream(inputStream);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // Only the first entry is read, and any later entries are ignored; an archive with no
            // entries raises ServerException.
            ArchiveEntry entry = archiveInputStream.getNextEntry();
            if (entry == null) {
                throw new ServerException("Ошибка разархивации: архив пуст");
            }
            String fileName = entry.getName();
            // Reads only up to the end of the current entry, because the archive stream reports
            // end of input at each entry boundary.
            IOUtils.copy(archiveInputStream, outputStream);
            byte[] data = outputStream.toByteArray();
            return new AttachmentFile(fileName, data);
        } catch (IOException e) {
            throw new ServerException("Ошибка разархивации", e);
        }
    }

    public static byte[] zipInMemory(byte[] data, String filename) {
        try (
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)
        ) {
            zipOutputStream.putNextEntry(new ZipEntry(filename));
            zipOutputStream.write(data);
            zipOutputStream.closeEntry();
            // Closing first writes the central directory into the buffer before the bytes are
            // taken. The second close from try-with-resources then has no effect.
            zipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new ServerException("Ошибка при zip архивации", e);
        }
    }

    public static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        // A hidden file is left out, and so is a hidden directory with everything under it.
        if (fileToZip.isHidden()) {
            return;
        }
        if (fileToZip.isDirectory()) {
            // Directory entries need a trailing slash; for example, docs becomes the entry docs/.
            if (fileName.endsWith("/")) {
                zipOut.putNextEntry(new ZipEntry(fileName));
            } else {
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
            }
            zipOut.closeEntry();
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                // Child entry names are built as parent/child, e.g. docs/a.txt, recursing to any
                // depth.
                zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
        } else {
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOut.putNextEntry(zipEntry);
                // Copies in 1024-byte chunks until read returns -1. The entry is closed by the
                // next putNextEntry or by finishing the stream.
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
            }
        }
    }

    public static byte[] zipAttachments(List<Attachment> attachmentList) {
        try (
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)
        ) {
            for (Attachment attachment : attachmentList) {
                // putNextEntry closes the previous entry. A repeated display name makes
                // ZipOutputStream throw ZipException, which surfaces as ServerException.
                zipOutputStream.putNextEntry(new ZipEntry(attachment.getDisplayName()));
                zipOutputStream.write(attachment.getData());
            }
            zipOutputStream.closeEntry();
            // Closed before toByteArray so that the central directory is part of the returned
            // bytes.
            zipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw new ServerException("Ошибка при zip архивации", e);
        }
    }
}
