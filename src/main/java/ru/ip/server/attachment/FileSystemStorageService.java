/*
 * Stores attachment bytes as files under the data path, then the workspace folder, then
 * "attachments", then the short name. Each public method resolves that path through getOSLocation,
 * which rejects short names escaping the directory. Write and read failures, including a rejected
 * name, are wrapped in ServerException; removeFile lets a rejected name surface as
 * IllegalArgumentException.
 */
package ru.ip.server.attachment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;

public class FileSystemStorageService extends AbstractStorageService {

    private final Integer workspaceId;

    public FileSystemStorageService(Integer workspaceId, String attachmentDataPath) {
        super(attachmentDataPath);
        this.workspaceId = workspaceId;
    }

    @Override
    public String registerFile(AttachmentFile attachmentFile) {
        try {
            String shortName = getShortName(attachmentFile.getFileName());
            String origLocation = getOSLocation(shortName);
            // FileUtils creates missing parent directories and replaces an existing file.
            FileUtils.writeByteArrayToFile(new File(origLocation), attachmentFile.getData());
            return shortName;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public String registerFileByShortName(AttachmentFile attachmentFile) {
        try {
            String origLocation = getOSLocation(attachmentFile.getShortName());
            // Reusing a short name overwrites the file, which is how a new version replaces the
            // old bytes.
            FileUtils.writeByteArrayToFile(new File(origLocation), attachmentFile.getData());
            return attachmentFile.getShortName();
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public AttachmentFile getFile(String attachShortName, String attachmentDisplayName) {
        try {
            String loc = getOSLocation(attachShortName);
            return new AttachmentFile(attachmentDisplayName, attachShortName, Files.readAllBytes(Paths.get(loc)));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public boolean removeFile(String attachmentShortName) {
        String origLocation = getOSLocation(attachmentShortName);
        File file = new File(origLocation);
        // False when the file does not exist or could not be deleted; no exception is thrown for
        // that.
        return file.delete();
    }

    private String getOSLocation(String shortName) {
        String wsFolder = FilenameUtils.concat(SystemProperties.getWorkspaceFolderName(getWorkspaceId()), "attachments");
        String wsPath = FilenameUtils.concat(getAttachmentDataPath(), wsFolder);
        String location = FilenameUtils.concat(wsPath, shortName);
        // FilenameUtils.concat returns null when the joined path cannot be normalized, for example
        // when ".." climbs above the root of the prefix.
        if (location == null) {
            throw new IllegalArgumentException("Invalid attachment short name: " + shortName);
        }
        Path basePath = Paths.get(wsPath).normalize();
        Path filePath = Paths.get(location).normalize();
        // concat ignores the base when the name is absolute and resolves ".." segments, so the
        // prefix test rejects names such as "../x" or "/etc/x"; the equality test rejects an empty
        // name pointing at the directory itself.
        if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            throw new IllegalArgumentException("Invalid attachment short name: " + shortName);
        }
        return location;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }
}
