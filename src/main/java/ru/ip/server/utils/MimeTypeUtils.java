/*
 * Resolves a MIME type for a file by trying the JDK's name-based guess first, then a small
 * built-in map of office, PDF and RAR extensions. For attachments, it finally sniffs the file
 * bytes. Each step runs only when the previous one yields null or empty, and null comes back when
 * all of them fail.
 */
package ru.ip.server.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.logging.Log;

public class MimeTypeUtils {

    private static final Log log = Log.getLogger(MimeTypeUtils.class.getName());
    /**
     * Fallback table keyed by lower-case extension, made unmodifiable once the static block has
     * filled it.
     */
    private static final Map<String, String> EXTENSION_TYPE_MAP;

    static {
        Map<String, String> typeMap = new HashMap<>();
        typeMap.put("doc", "application/msword");
        typeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        typeMap.put("xls", "application/vnd.ms-excel");
        typeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        typeMap.put("ppt", "application/vnd.ms-powerpoint");
        typeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        typeMap.put("pdf", "application/pdf");
        typeMap.put("rar", "application/vnd.rar");
        EXTENSION_TYPE_MAP = Collections.unmodifiableMap(typeMap);
    }

    private MimeTypeUtils() {
    }

    /**
     * Example: for Report.DOCX, if the JDK table has no entry, the extension DOCX is lowercased to
     * docx and found in the local map.
     */
    public static String getMimeTypeByFileName(String fileName) {
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null || mimeType.isEmpty()) {
            return getTypeFromLocalMapping(FilenameUtils.getExtension(fileName));
        }
        return mimeType;
    }

    public static String getMimeTypeByAttachmentFile(AttachmentFile attachmentFile) {
        if (attachmentFile == null) {
            return null;
        }
        String mimeType = getMimeTypeByFileName(attachmentFile.getFileName());
        if (mimeType != null && !mimeType.isEmpty()) {
            return mimeType;
        }
        log.warn("mimeType is null for fileName " + attachmentFile.getFileName());
        // The buffered wrapper gives the mark/reset support guessContentTypeFromStream needs to
        // read the header and rewind; null data fails during resource setup and is caught,
        // returning null.
        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(attachmentFile.getData());
                InputStream is = new BufferedInputStream(bais)
        ) {
            return URLConnection.guessContentTypeFromStream(is);
        } catch (Exception e) {
            log.error("Failed getMimeTypeByAttachmentFile with name: " + attachmentFile.getFileName());
            return null;
        }
    }

    /**
     * A null extension yields null; an empty one, from a name without a dot, misses the map and
     * also yields null.
     */
    private static String getTypeFromLocalMapping(String extension) {
        return Optional.ofNullable(extension)
                .map(ext -> EXTENSION_TYPE_MAP.get(ext.toLowerCase()))
                .orElse(null);
    }
}
