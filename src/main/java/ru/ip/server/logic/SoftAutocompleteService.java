/*
 * Registers new values typed into soft-autocomplete fields as records of each field's lookup
 * entity. On create, every value of every such field is considered; on update, only values added
 * since oldRecord. In both cases the values already present in the lookup field are queried and
 * excluded, ignoring case, and the rest are batch inserted as new lookup records.
 */
package ru.ip.server.logic;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.EntityDescriptionService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class SoftAutocompleteService {
	
	private final EntityDescriptionService entityDescriptionService = new EntityDescriptionService();
	
	public void processSoftAutocompleteValues(EntityDTO entityDTO) {
		
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
		
		// Each soft-autocomplete field of the record's entity type passes its string values
		// through the checked path below.
		entityDescriptionService.getSoftAutocompleteFields(entityDescription).forEach((fieldName, fieldFormat) -> processSoftAutocompleteValues(fieldFormat, entityDTO.getStringArray(fieldName)));

	}
	
	/**
	 * Used on update. Only values present in the new record and not in oldRecord are checked
	 * against the lookup table. This path skips the widget-type and STRING checks.
	 */
	public void processSoftAutocompleteValues(EntityDTO entityDTO, EntityDTO oldRecord) {
		
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
		
		entityDescriptionService.getSoftAutocompleteFields(entityDescription).forEach((fieldName, fieldFormat) -> {
			List<String> newValues = entityDTO.getStringArray(fieldName);
			List<String> oldValues = oldRecord.getStringArray(fieldName);
			List<String> deltaValues = CommonUtils.getArrayDiffIgnoreCase(newValues, oldValues);
			createSoftAutocompleteValues(fieldFormat, deltaValues);
		});

	}
	
	/**
	 * Throws a ValidationException for a field whose widget type is not SOFT_AUTOCOMPLETE. Fields
	 * of STRING system data type register nothing.
	 */
	private void processSoftAutocompleteValues(FieldFormat fieldFormat, List<String> values) {
		
		if (!WidgetType.SOFT_AUTOCOMPLETE.equals(fieldFormat.getWidgetType())) {
			throw new ValidationException("processSoftAutocompleteValues can't be applied to widgetType " + fieldFormat.getWidgetType() + " (fieldFormatId: " + fieldFormat.getFieldFormatId() + ")");
		}

		if (SystemDataType.STRING.equals(fieldFormat.getSystemDataType())) {
			return;
		}

		createSoftAutocompleteValues(fieldFormat, values);
	}

	/**
	 * Inserts only the values that are not yet registered in the lookup table.
	 */
	private void createSoftAutocompleteValues(FieldFormat fieldFormat, List<String> values) {

		// Empty or null input ends here, before any lookup query is run.
		if (CommonUtils.isEmpty(values)) {
			return;
		}
		
		EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fieldFormat.getLookupEntityTypeId());

		List<String> sValues = CastUtils.getStringArray(values);
		// Reads back the lookup-field values of the rows whose lookup field is among the given
		// values.
		List<String> registeredValues = QueryUtils
				.select()
				.from(lookupEntityDescription)
				.where(fieldFormat.getLookupField() + " in (:_values)")
				.bind("_values", TypedValueArray.getStringArray(sValues))
				.getStringList(fieldFormat.getLookupField());

		// Case is ignored, so with values ["Red", "blue"] and registered ["red"], only "blue" is
		// left to insert.
		List<String> notRegisteredValues = CommonUtils.getArrayDiffIgnoreCase(sValues, registeredValues);

		createSoftAutocompleteValues(lookupEntityDescription, fieldFormat.getLookupField(), notRegisteredValues);
	}
	
	private void createSoftAutocompleteValues(EntityDescription lookupEntityDescription, String lookupFieldName, List<String> values) {
		
		if (CommonUtils.isEmpty(values)) {
			return;
		}

		// Each new lookup record sets only the lookup field, and all of them are written to the
		// lookup entity's table in one batch.
		List<EntityDTO> newItems = new ArrayList<>();
		values.forEach(newValue -> {
			EntityDTO newItem = new EntityDTO(lookupEntityDescription);
			newItem.set(lookupFieldName, newValue) ;
			newItems.add(newItem);
		});
		
		BatchWriteUtils.insertRecords(lookupEntityDescription.getTableName(), newItems);
	}

}
