/*
 * Coordinates attachment records with file storage. Each operation finds or builds an ATTACHMENT
 * record through QueryUtils or EntityDTO and asks StorageServiceFactory for a backend bound to a
 * workspace: the current context workspace when registering, the record's own workspace when
 * reading or deleting. Registering writes the bytes first and then saves the record; full deletion
 * removes the stored file first and then the record, while removeAttachment only marks the record
 * inactive.
 */
package ru.ip.server.attachment;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class AttachmentService {

    private static final String ATTACHMENT_ID_NOT_FOUND_MESSAGE = "Attachment with id=%s not found";
    private static final String ATTACHMENT_SN_NOT_FOUND_MESSAGE = "Attachment with shortName=%s not found";

    /**
     * Returns the id of the saved record. With no short name a fresh stored name is generated;
     * with one, the bytes are written under that exact name, replacing earlier content, and an
     * existing record with that name is updated rather than a new one created.
     */
    public Integer registerAttachment(AttachmentFile attachmentFile) {
        Integer workspaceId = ContextUtils.getWorkspaceId();
        StorageService storageService = StorageServiceFactory.getStorageService(workspaceId);

        String shortName;
        EntityDTO attachmentRecord = new EntityDTO(EntityNameConstants.ATTACHMENT);

        if (attachmentFile.getShortName() != null) {
            EntityDTO prevAttachmentRecord = QueryUtils.getRecordByShortName(EntityNameConstants.ATTACHMENT, attachmentFile.getShortName());
            if (prevAttachmentRecord != null) {
                // A record from another workspace must not be overwritten; this check runs before
                // anything is written to storage.
                if (!CommonUtils.isSame(workspaceId, prevAttachmentRecord.getAsInteger(FieldNameConstants.WORKSPACE_ID))) {
                    throw new AccessException("Ошибка при сохранении вложения " + attachmentFile.getShortName() + ": рабочее пространство предыдущей версии отличается от текущего рабочего пространства.");
                }
                attachmentRecord = prevAttachmentRecord;
            }
            // Runs even when no earlier record exists, so a caller-chosen short name can also
            // create a new record.
            shortName = storageService.registerFileByShortName(attachmentFile);
        } else {
            shortName = storageService.registerFile(attachmentFile);
        }

        // Storage has already succeeded here; a ServerException from the write leaves the record
        // untouched.
        attachmentRecord.set(FieldNameConstants.SHORT_NAME, shortName);
        attachmentRecord.set(FieldNameConstants.DISPLAY_NAME, attachmentFile.getFileName());
        attachmentRecord.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
        attachmentRecord.set(FieldNameConstants.IS_ACTIVE, true);
        attachmentRecord.set("extension", FilenameUtils.getExtension(attachmentFile.getFileName()));
        attachmentRecord.doSave();
        return attachmentRecord.getId();
    }

    public AttachmentFile getAttachmentFile(Integer attachmentId) {
        EntityDTO entityDTO = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        if (entityDTO == null) {
            throw new ValidationException(String.format(ATTACHMENT_ID_NOT_FOUND_MESSAGE, attachmentId));
        }
        // The backend is chosen by the record's workspace, not the caller's context workspace.
        StorageService storageService = StorageServiceFactory.getStorageService(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        return storageService.getFile(entityDTO.getShortName(), entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME));
    }

    public AttachmentFile getAttachmentFile(String shortName) {
        EntityDTO entityDTO = QueryUtils.getRecordByShortName(EntityNameConstants.ATTACHMENT, shortName);
        if (entityDTO == null) {
            throw new ValidationException(String.format(ATTACHMENT_SN_NOT_FOUND_MESSAGE, shortName));
        }
        StorageService storageService = StorageServiceFactory.getStorageService(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        return storageService.getFile(entityDTO.getShortName(), entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME));
    }

    public void removeAttachment(Integer attachmentId) {
        EntityDTO entityDTO = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        if (entityDTO == null) {
            throw new ValidationException(String.format(ATTACHMENT_ID_NOT_FOUND_MESSAGE, attachmentId));
        }
        // Soft removal: only the flag changes and the stored bytes stay in place.
        entityDTO.set(FieldNameConstants.IS_ACTIVE, false);
        entityDTO.doUpdate();
    }

    public void deleteAttachmentById(Integer attachmentId) {
        EntityDTO entityDTO = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachmentId);
        if (entityDTO == null) {
            throw new ValidationException(String.format(ATTACHMENT_ID_NOT_FOUND_MESSAGE, attachmentId));
        }

        deleteAttachment(entityDTO);
    }

    public void deleteAttachmentByShortName(String attachmentShortName) {
        EntityDTO entityDTO = QueryUtils.getRecordByShortName(EntityNameConstants.ATTACHMENT, attachmentShortName);
        if (entityDTO == null) {
            throw new ValidationException(String.format(ATTACHMENT_SN_NOT_FOUND_MESSAGE, attachmentShortName));
        }

        deleteAttachment(entityDTO);
    }

    private void deleteAttachment(EntityDTO entityDTO) {
        StorageService storageService = StorageServiceFactory.getStorageService(entityDTO.getWorkspaceId());
        // The boolean result is ignored, so the record is deleted even when the backend reports
        // that nothing was removed.
        storageService.removeFile(entityDTO.getShortName());
        entityDTO.doDelete();
    }
}
