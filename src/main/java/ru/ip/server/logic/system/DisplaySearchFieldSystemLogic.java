/*
 * Maintains the search fields of a display. Before insert or update it validates the
 * dependent-field calculation script, requires the parent display to exist, system-cases the field
 * name, and fills empty fields: display name, workspace taken from the display, field type taken
 * from the field format, and flag and sort-order defaults. After saves and deletes it rebuilds the
 * parent display's search form. On insert this happens only for active fields, on update only when
 * activity or visibility changed, and on delete every time. After each save the default-value
 * calculation is also checked, and a failure is reported as a warning instead of aborting.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.FormUtils2;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "DisplaySearchField")
public class DisplaySearchFieldSystemLogic implements SystemLogicInterface {

	private static final Log log = Log.getLogger(DisplaySearchFieldSystemLogic.class.getName());

	public final static String FIELD_FORMAT_ID_FIELD = "fieldFormatId";

	public final static String FIELD_NAME_FIELD = "fieldName";

	public final static String DISPLAY_SETTINGS_ID_FIELD = "displaySettingsId";

	public final static String FIELD_TYPE_FIELD = "fieldType";

	@Override
	public void beforeInsert(EntityDTO fieldRecord) {
		// The script is validated before beforeSave rewrites the record, so it sees the fields as
		// submitted.
		validateJavaCodeFields(fieldRecord);
		beforeSave(fieldRecord);
	}

	@Override
	public void afterInsert(EntityDTO fieldRecord) {
		// Inactive fields do not change the search form, so the rebuild is skipped and only
		// logged.
		if (fieldRecord.isActive()) {
			FormUtils2.updateSearchFormDefinition(fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
		} else {
			log.info("DisplaySearchField " + fieldRecord.getKeyValue() + " " + fieldRecord.getAsString(FIELD_NAME_FIELD)
					+ " is not active. Skip updating parent Display");
		}

		// Any exception from this check is turned into a warning, because the record has already
		// been stored by this point.
		try {
			JavaCodeValidator.validateDefaultValueCalculation(fieldRecord.getTableName(), fieldRecord.getId(),
					fieldRecord.getAsString("defaultValueCalculation"));
		} catch (Exception e) {
			ContextUtils.addMessage("Поле поиска " + fieldRecord.getId()
					+ " содержит ошибку в вычислении по умолчанию (см сообщения).", MessageType.WARNING);
		}
	}

	@Override
	public void beforeUpdate(EntityDTO fieldRecord, EntityDTO oldRecord) {
		beforeInsert(fieldRecord);
	}

	@Override
	public void afterUpdate(EntityDTO fieldRecord, EntityDTO oldRecord) {
		// Both isVisible values are read with a false default. Example: old null and new false
		// compare equal, so no rebuild happens, while toggling isActive does trigger one. Edits to
		// other columns such as sortOrder never rebuild the form.
		if (!CommonUtils.isSame(fieldRecord.isActive(), oldRecord.isActive())
				|| !CommonUtils.isSame(
						fieldRecord.getAsBooleanNullSub("isVisible", false),
						oldRecord.getAsBooleanNullSub("isVisible", false))) {
			FormUtils2.updateSearchFormDefinition(fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
		}
		try {
			JavaCodeValidator.validateDefaultValueCalculation(fieldRecord.getTableName(), fieldRecord.getId(),
					fieldRecord.getAsString("defaultValueCalculation"));
		} catch (Exception e) {
			ContextUtils.addMessage("Поле поиска " + fieldRecord.getId()
					+ " содержит ошибку в вычислении по умолчанию (см сообщения).", MessageType.WARNING);
		}
	}

	@Override
	public void afterDelete(EntityDTO fieldRecord) {
		// On delete the parent display record is loaded by id and passed whole, unlike the
		// id-based rebuild used after saves.
		FormUtils2.updateDisplaySearchForm(
				QueryUtils.getRecordById("Display", fieldRecord.getAsInteger(DISPLAY_SETTINGS_ID_FIELD)));
	}

	private void validateJavaCodeFields(EntityDTO fieldRecord) {
		// Builds and validates the dependFieldCalculation script of the record, using
		// DEFAULT_FIELD_VALUE from CodeExecutorConstants.
		JavaCodeValidator.builtClassAndValidateScript(fieldRecord, "dependFieldCalculation", "Object",
				CodeExecutorConstants.DEFAULT_FIELD_VALUE, null);
	}
	
	private void beforeSave(EntityDTO entityDTO) {
		
		EntityDTO ds = QueryUtils.getRecordById("Display", entityDTO.getAsInteger(DISPLAY_SETTINGS_ID_FIELD));
		// An unknown displaySettingsId stops the save with a ServerException before any field is
		// changed.
		if(CommonUtils.isEmpty(ds)) {
			throw new ServerException("Экран с кодом " + entityDTO.getAsInteger(DISPLAY_SETTINGS_ID_FIELD) + " не найден.");
		}
		
		String fieldName = entityDTO.getAsString(FIELD_NAME_FIELD);
		// fieldName still holds the raw value, so the caption below is derived from the name as
		// submitted, not from its system-cased form.
		entityDTO.set(FIELD_NAME_FIELD, CommonUtils.toSystemCase(fieldName));
		
		if(entityDTO.isFieldEmpty(FieldNameConstants.DISPLAY_NAME)) {
			entityDTO.set(FieldNameConstants.DISPLAY_NAME, CommonUtils.camelCaseToCaption(fieldName));
		}
			
		// Workspace is always overwritten from the parent display, whatever value the record
		// carried.
		entityDTO.set(FieldNameConstants.WORKSPACE_ID, ds.getAsInteger(FieldNameConstants.WORKSPACE_ID));
	
		// Если тип поля не заполнен, берём его из настройки формата поля.
		if(entityDTO.isFieldEmpty(FIELD_TYPE_FIELD)) {
			// Only reached when fieldType is empty, and then fieldFormatId must resolve to a
			// cached format to supply the type.
			FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(entityDTO.getAsInteger(FIELD_FORMAT_ID_FIELD));
			entityDTO.setIfEmpty(FIELD_TYPE_FIELD, fFormat.getFieldType());
		}

		// These defaults fill only empty fields, so values set explicitly by the caller are kept.
		entityDTO.setIfEmpty("sortOrder", SearchField.DEFAULT_SORT_ORDER);
		entityDTO.setIfEmpty("isActive", true);
		entityDTO.setIfEmpty("isVisible", true);
		
		entityDTO.setIfEmpty("isArray", false);
		entityDTO.setIfEmpty("isRequired", false);
		entityDTO.setIfEmpty("isRecalculatable", false);
	}
	
}
