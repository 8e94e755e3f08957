/*
 * Base for storage backends: holds the configured data path and derives the stored name of a new
 * file from a generated id plus the original extension.
 */
package ru.ip.server.attachment;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.utils.CommonUtils;

public abstract class AbstractStorageService implements StorageService {

    private final String attachmentDataPath;

    AbstractStorageService(String attachmentDataPath) {
        this.attachmentDataPath = attachmentDataPath;
    }

    public String getAttachmentDataPath() {
        return attachmentDataPath;
    }

    /**
     * Example: "report.pdf" yields the id followed by ".pdf", while "README" has an empty
     * extension and yields the bare id.
     */
    protected String getShortName(String displayName) {
        String extension = FilenameUtils.getExtension(displayName);
        String shortName = CommonUtils.getRandomUUIDAsString();
        if (extension != null && !extension.isEmpty()) {
            shortName = shortName + "." + extension;
        }
        return shortName;
    }
}
