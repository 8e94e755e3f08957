/*
 * Validation exception for mandatory fields left empty. Its message is built before the object
 * exists: each field name is mapped to its display name through the table's cached entity
 * description, the names are joined with ", " and passed with the rule signature into a localized
 * template. The raw names, title and prefix are kept for callers.
 */
package ru.ip.server.exception;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.localization.LocalizationService;

/**
 * Exception class for null mandatory fields
 */

public final class MandatoryFieldsException extends ValidationException {
	private static final long serialVersionUID = 1L;

	private static final String VALIDATION_ERROR_MESSAGE_OF_EXISTED_FIELDS = "MandatoryFieldsException.validationErrorMessageOfExistedFields";

	private final List<String> payload;

	private final String title;

	private final String prefix;

	public MandatoryFieldsException(List<String> emptyMandatoryFieldNames, String title, String prefix, String tableName, String ruleSignature) {
		super(buildMandatoryFieldsValidationExceptionMessage(emptyMandatoryFieldNames, tableName, ruleSignature));
		// The given list itself is stored, not a copy.
		this.payload = emptyMandatoryFieldNames;
		this.title = title;
		this.prefix = prefix;
	}

	public List<String> getPayload() {
		return payload;
	}

	public String getTitle() {
		return title;
	}

	public String getPrefix() {
		return prefix;
	}

	private static String buildMandatoryFieldsValidationExceptionMessage(List<String> emptyMandatoryFieldNames, 
					String tableName, String ruleSignature) {
		// Each listed name must be a key of this field map, since the display name is read
		// straight from the found entry; for names "code" and "title" with display names "Code"
		// and "Title" the template gets "Code, Title".
		Map<String, EntityField> fieldList = CacheManager.getInstance().getEntityDescription(tableName).getFieldList();
		return LocalizationService.getInstance().getLocalizedSystemMessage(
				VALIDATION_ERROR_MESSAGE_OF_EXISTED_FIELDS, emptyMandatoryFieldNames.stream()
			.map(name -> fieldList.get(name).getDisplayName())
			.collect(Collectors.joining(", ")),
			ruleSignature);
	}

}
