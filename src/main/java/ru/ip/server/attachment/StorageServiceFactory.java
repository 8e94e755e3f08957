/*
 * Builds a storage backend per call: the provider type and data path come from SystemProperties
 * and the workspace from the argument or the current context. Each call returns a new instance,
 * though S3 instances share cached clients.
 */
package ru.ip.server.attachment;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.ContextUtils;

public class StorageServiceFactory {

    private StorageServiceFactory() {

    }

    public static StorageService getStorageService() {
        return getStorageService(ContextUtils.getWorkspaceId());
    }

    public static StorageService getStorageService(Integer workspaceId) {
        return getStorageService(SystemProperties.getInstance().getAttachmentStorageProvider(), workspaceId, SystemProperties.getInstance().getAttachmentDataPath());
    }

    public static StorageService getStorageService(StorageType storageType, Integer workspaceId, String storagePath) {
        if (StorageType.FILE_SYSTEM.equals(storageType)) {
            return new FileSystemStorageService(workspaceId, storagePath);
        } else if (StorageType.S3.equals(storageType)) {
            return new S3StorageService(workspaceId, storagePath);
        } else {
            // Also reached when storageType is null, since equals on the constant is then false.
            throw new IllegalArgumentException("No StorageService for storageType=" + storageType);
        }

    }
}
