/*
 * Wraps one attachment record (an EntityDTO) together with its file content. The content either
 * comes from bytes given to a constructor, for a new unsaved attachment, or is fetched lazily from
 * the workspace's StorageService by the record's shortName and then cached. doInsert registers
 * in-memory content with storage and writes the record with the returned storage id as its
 * shortName. doDelete only marks the record inactive.
 */
package ru.ip.server.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.StorageService;
import ru.ip.server.attachment.StorageServiceFactory;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class Attachment {
	public static final String ATTACHMENT_ID = "attachmentId";
	public static final String DISPLAY_NAME = "displayName";
	private static final Log log = Log.getLogger(Attachment.class);

	/**
	 * Backs every getter. For attachments created from bytes it has no ID until doInsert runs.
	 */
	private final EntityDTO attachmentInfo;
	/**
	 * Cached content, null until a constructor supplies it or the first getAttachmentFile call
	 * loads it.
	 */
	private AttachmentFile attachmentFile;

	@Deprecated
	public Attachment(Integer attachmentId) {
		// Loads the record by ID and throws IllegalArgumentException when no row, or an empty one,
		// comes back.
		this.attachmentInfo = QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereId(attachmentId).getRecord();
		if ((this.attachmentInfo == null) || this.attachmentInfo.isEmpty()) {
			throw new IllegalArgumentException("Attachment with ID " + attachmentId + " not found");
		}
	}

	public Attachment(EntityDTO attachmentInfo) {
		this.attachmentInfo = attachmentInfo;
	}

	public Attachment(String displayName, byte[] data) {
		this.attachmentInfo = new EntityDTO(EntityNameConstants.ATTACHMENT);
		this.attachmentInfo.set(DISPLAY_NAME, displayName);
		// The extension is taken from the display name: "report.pdf" gives "pdf", and a name
		// without a dot gives an empty string.
		this.attachmentInfo.set("extension", FilenameUtils.getExtension(displayName));
		this.attachmentFile = new AttachmentFile(displayName, data);
	}

	public Attachment(String displayName, String shortName, byte[] data) {
		this.attachmentInfo = new EntityDTO(EntityNameConstants.ATTACHMENT);
		this.attachmentInfo.set(DISPLAY_NAME, displayName);
		this.attachmentInfo.set("extension", FilenameUtils.getExtension(displayName));
		this.attachmentFile = new AttachmentFile(displayName, shortName, data);
	}

	public Attachment(String displayName, InputStream is) throws IOException {
		// Reads the whole stream into memory before delegating.
		this(displayName, IOUtils.toByteArray(is));
	}

	public Attachment(String displayName, String shortName, InputStream is) throws IOException {
		this(displayName, shortName, IOUtils.toByteArray(is));
	}

	public Integer getAttachmentId() {
		return attachmentInfo.getAsInteger(ATTACHMENT_ID);
	}

	public Integer getWorkspaceId() {
		Integer wsId = attachmentInfo.getAsInteger(FieldNameConstants.WORKSPACE_ID);
		// Records built from bytes carry no workspace, so the current context's workspace is used
		// instead.
		if (wsId == null) {
			wsId = ContextUtils.getWorkspaceId();
		}
		return wsId;
	}

	public String getDisplayName() {
		return attachmentInfo.getAsString(DISPLAY_NAME);
	}

	public String getShortName() {
		return attachmentInfo.getShortName();
	}

	public AttachmentFile getAttachmentFile() {
		if (attachmentFile == null) {
			String shortName = attachmentInfo.getShortName();
			if (shortName == null) {
				// Without a shortName there is no key to look the file up in storage.
				throw new IllegalStateException("Unknown attachment source: id=" + attachmentInfo.getId() + ", shortName=" + shortName);
			}
			StorageService storageService = StorageServiceFactory.getStorageService(getWorkspaceId());
			attachmentFile = storageService.getFile(shortName, attachmentInfo.getAsString(DISPLAY_NAME));
		}
		return attachmentFile;
	}

	public File getFile() {
		try {
			// Writes into the JVM temp directory under the file's shortName, replacing any
			// existing file of that name. Lookup or I/O errors surface as ServerException.
			File file = new File(FilenameUtils.concat(System.getProperty("java.io.tmpdir"), getAttachmentFile().getShortName()));
			FileUtils.writeByteArrayToFile(file, getAttachmentFile().getData());
			return file;
		} catch (Exception ex) {
			log.error("Failed getFile for attachmentId: " + attachmentInfo.getId() + ": " + ExceptionUtils.getCauseMessage(ex), ex);
			throw new ServerException(ex);
		}
	}

	public byte[] getData() {
		return getAttachmentFile().getData();
	}

	@Deprecated
	public byte[] getDataAsByteArray() {
		return getData();
	}

	@Deprecated
	public void doInsert() {
		// Saves only when bytes are held in memory and the record has no ID yet. Otherwise it logs
		// a warning and does nothing.
		if ((attachmentFile != null) && (attachmentFile.getData() != null)) {
			Integer attachmentId = getAttachmentId();
			Integer workspaceId = getWorkspaceId();
			if (attachmentId == null) {
				String displayName = attachmentInfo.getAsString(DISPLAY_NAME);
				StorageService storageService = StorageServiceFactory.getStorageService(workspaceId);
				// The storage id returned here becomes the record's shortName, which
				// getAttachmentFile later uses to fetch the content.
				String storageId = storageService.registerFile(attachmentFile);
				attachmentInfo.set(FieldNameConstants.IS_ACTIVE, true);
				attachmentInfo.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
				attachmentInfo.set(FieldNameConstants.SHORT_NAME, storageId);
				attachmentInfo.set("extension", FilenameUtils.getExtension(displayName));
				attachmentInfo.doInsert();
			} else {
				log.warn("Attachment " + attachmentId + ": " + attachmentInfo.getAsString(DISPLAY_NAME) + " has already saved.");
			}
		} else {
			log.warn("Nothing to SAVE! byte [] data is NULL.");
		}
	}

	@Deprecated
	public void doDelete() {
		Integer attachmentId = getAttachmentId();
		if (attachmentId != null) {
			// Soft delete: the row stays and only isActive is cleared.
			attachmentInfo.set("isActive", false);
			attachmentInfo.doUpdate();
		}
	}

	public EntityDTO getAttachmentInfo() {
		return attachmentInfo;
	}

	/**
	 * @return attachment file path on the OS file system
	 */
	@Deprecated
	public String getOSLocation() {
		return FilenameUtils.concat(SystemProperties.getAttachmentPath(getWorkspaceId()), attachmentInfo.getShortName());
	}

	public Integer getCreatedById() {
		return attachmentInfo.getCreatedById();
	}

	public Timestamp getCreatedTime() {
		return attachmentInfo.getCreatedTime();
	}

	public String getExtension() {
		return FilenameUtils.getExtension(getDisplayName());
	}
}
