/*
 * Contract for attachment storage backends: write under a new or given short name, read back, and
 * remove by short name.
 */
package ru.ip.server.attachment;

public interface StorageService {

    String registerFile(AttachmentFile attachmentFile);

    String registerFileByShortName(AttachmentFile attachmentFile); // NOSONAR

    AttachmentFile getFile(String attachmentShortName, String attachmentDisplayName);

    boolean removeFile(String attachmentShortName);

}
