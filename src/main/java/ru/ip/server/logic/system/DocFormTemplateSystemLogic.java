/*
 * Validates document form templates before insert and update. The record must reference an
 * existing attachment whose display name has a docx or xlsx extension. The output format defaults
 * to that extension and may only equal it or be pdf. For xlsx templates the workbook content is
 * validated too, and the display named by systemName is looked up in the system workspace or the
 * record's own. A missing or non-list display only produces a warning. The after-save hooks do
 * nothing.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.WorkbookValidationService;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "sys_docformtemplate")
public class DocFormTemplateSystemLogic implements SystemLogicInterface {

	/**
	 * Extensions are compared after lowercasing, so entries here must stay lowercase.
	 */
	private static final List<String> SUPPORTED_FILE_EXTENSIONS = Arrays.asList("docx", "xlsx");

	public final static String DOC_FORMAT = "docFormat";
	public final static String TEMPLATE_FILE = "templateFile";
	public final static String FILE_NAME_TEMPLATE = "fileNameTemplate";
	public final static String SYSTEM_NAME = "systemName";

	/**
	 * One validation service per logic instance, reused for every xlsx template it checks.
	 */
	private final WorkbookValidationService workbookValidationService = new WorkbookValidationService();

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		beforeSave(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		beforeSave(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
	}
	
	private void beforeSave(EntityDTO entityDTO) {
    	
    	Integer attachId = entityDTO.getAsInteger(TEMPLATE_FILE);
    	if (attachId == null) {
    		throw new ValidationException("Please provide template file");
    	}
    	
    	EntityDTO attachmentMetadata = QueryUtils.getRecordById(EntityNameConstants.ATTACHMENT, attachId);
    	if (attachmentMetadata == null) {
    		throw new ValidationException("Attachment " + attachId + " not found");
    	}

    	String fileDisplayName = attachmentMetadata.getAsString(FieldNameConstants.DISPLAY_NAME);
    	// The extension comes from the attachment's display name, not the stored file. Example:
    	// "Report.XLSX" gives xlsx, and a name with no extension fails the check below.
    	String fileExtension = CommonUtils.toLowerCase(FilenameUtils.getExtension(fileDisplayName));
    	if (!SUPPORTED_FILE_EXTENSIONS.contains(fileExtension)) {
    		throw new ValidationException("Unsupported template format: " + fileExtension);
    	}
    	
    	// An empty docFormat becomes the template's own extension and so always passes the next
    	// check.
    	entityDTO.setIfEmpty(DOC_FORMAT, fileExtension);
		String docFormatExtension = CommonUtils.toLowerCase(entityDTO.getAsString(DOC_FORMAT));
		
    	// Example: an xlsx template with docFormat pdf passes, while a docx template with
    	// docFormat xlsx is rejected.
    	if (!fileExtension.equals(docFormatExtension) && !"pdf".equalsIgnoreCase(docFormatExtension)) {
    		throw new ValidationException("Unsupported output format '" + docFormatExtension + "' for file " + fileDisplayName);
    	}
    	
    	if("xlsx".equalsIgnoreCase(fileExtension)) {
    		
			// Only xlsx templates are loaded and checked by content; docx templates are accepted
			// on their extension alone.
			AttachmentFile attachmentFile = new AttachmentService().getAttachmentFile(attachId);
			workbookValidationService.validateFile(attachmentFile.getData());
			
			String sysName = entityDTO.getAsString(SYSTEM_NAME);
			// Displays from the system workspace and from the record's own workspace both match
			// the system name.
			EntityDTO displayDTO = QueryUtils.select().from(EntityNameConstants.DISPLAY_ID)
				.where("viewName=:_sys_name and workspaceId in (:_ws_ids)")
				.bind("_sys_name", sysName)
				.bind("_ws_ids", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)))
				.getRecord();
			
			// Warnings here do not block the save, so a template may point to a display that is
			// missing or not a list.
			if(displayDTO == null) {
				ContextUtils.addMessage("Display '" + sysName + "' not found", MessageType.WARNING);
			}
			else
			{
				ViewType viewType = ViewType.fromString(displayDTO.getAsString("displayType"));
				if(!ViewType.isListType(viewType)) {
					ContextUtils.addMessage("Display '" + sysName + "' is not a LIST type", MessageType.WARNING);
				}
			}
    	}
	}

}
