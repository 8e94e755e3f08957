/*
 * Hooks that run around saves of constraint records on an entity type and keep the matching
 * database index in step with them. Before insert and update, baseSaveLogic fills the workspace
 * from the entity type and forces the record inactive when it has no entry fields. It also turns a
 * reconciliation-unique constraint into a UNIQUE one, switching on the case-sensitive option when
 * exactly one active entry exists. Update additionally requires fields when a constraint is being
 * activated, and it checks that a case-sensitive index covers a single text or string field. After
 * an update the index is rebuilt or dropped when the type, active flag or case-sensitive option
 * changes; after a delete it is dropped.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Objects;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "ENTITYCONSTRAINT")
public class EntityConstraintSystemLogic implements SystemLogicInterface {

	/**
	 * Localization key for the message shown to the user after an index is dropped.
	 */
	public static final String LOCALIZED_SYSTEM_MESSAGE_DELETE_INDEX = "EntityConstraintSystemLogic.deletedIndex";

	public static final String CONSTRAINT_TYPE = "constraintType";

	public static final String IS_RECONCILIATION_UNIQUE_CONSTRAINT = "ISRECONSILIATIONUNIQUECONSTRAINT";

	public static final String ADD_CASE_SENSITIVE_INDEX = "addCaseSensitiveIndex";


	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		baseSaveLogic(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		baseSaveLogic(entityDTO);
		// Only the transition from inactive to active demands at least one field; a constraint
		// that was already active is not rechecked here.
		if (entityDTO.isActive() && !oldRecord.isActive()) {
			EntityConstraint entityConstraint = new EntityConstraint(entityDTO);
			if (CommonUtils.isEmpty(entityConstraint.getFieldNames())) {
				throw new ValidationException("Please provide at least one constraint field");
			}
			if (ConstraintType.UNIQUE.equals(entityConstraint.getConstraintType())){
			}
		}
		validateCaseSensitiveIndex(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		// The case-sensitive flag is read with null as false, so going from null to false is not a
		// change. Example: old record active UNIQUE, new record inactive UNIQUE, so the active
		// flags differ and the index is dropped.
		if (!CommonUtils.isSame(oldRecord.getAsString("CONSTRAINTTYPE"), entityDTO.getAsString("CONSTRAINTTYPE"))
				|| !Objects.equals(oldRecord.isActive(), entityDTO.isActive())
				|| !Objects.equals(oldRecord.getAsBooleanNullSub(ADD_CASE_SENSITIVE_INDEX, false), entityDTO.getAsBooleanNullSub(ADD_CASE_SENSITIVE_INDEX, false))) {
			EntityConstraint eConstraint = new EntityConstraint(entityDTO);
			if (eConstraint.isActive()) {
				DDLEngine.reCreateIndex(eConstraint);
				ContextUtils.addMessage("Индекс создан/обновлен.");
			} else {
				// An inactive constraint has its index removed, and a localized notice is added
				// for the user.
				deleteIndexFromDB(eConstraint);
			}
		}
	}

	@Override
	public void afterDelete(EntityDTO entityRecord) {
		// On delete the index is dropped regardless of the record's active flag.
		EntityConstraint eConstraint = new EntityConstraint(entityRecord);
		deleteIndexFromDB(eConstraint);
	}

	private void deleteIndexFromDB(EntityConstraint eConstraint) {
		DDLEngine.dropIndex(eConstraint);
		String localizedSystemMessage = LocalizationService.getInstance().getLocalizedSystemMessage(LOCALIZED_SYSTEM_MESSAGE_DELETE_INDEX);
		ContextUtils.addMessage(localizedSystemMessage);
	}

	private void baseSaveLogic(EntityDTO eConstraint) {
		Integer entityTypeId = eConstraint.getAsInteger("entityTypeId");
		if (entityTypeId == null) {
			throw new IllegalArgumentException("entityTypeId can't be null");
		}
		EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
		if (CommonUtils.isEmpty(eType)) {
			throw new IllegalArgumentException("EntityType with id=" + entityTypeId + " not found");
		}
		eConstraint.set(FieldNameConstants.WORKSPACE_ID, eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
		// A record with no key value yet, or whose key has no entry fields, is saved inactive, so
		// a constraint can only become active once it has entries.
		if (eConstraint.getKeyValue() == null || !EntityConstraintUtils.hasFields(eConstraint.getKeyValue())) {
			eConstraint.set("isActive", false);
		}
		if (eConstraint.getAsBooleanNullSub(IS_RECONCILIATION_UNIQUE_CONSTRAINT, false)) {
			eConstraint.set(CONSTRAINT_TYPE, ConstraintType.UNIQUE.getName());
			// Counts the active entries of this constraint; an unsaved record has no id, so 0 is
			// bound in its place.
			int count = QueryUtils.select(EntityConstraintEntrySystemLogic.FIELD_NAME).from(EntityNameConstants.ENTITYCONSTRAINTENTRY).where("entityConstraintId=:_ec_id and isActive=1")
					.bind("_ec_id", CommonUtils.nullSub(eConstraint.getId(), 0)).getCount();
			// Example: one active entry switches the case-sensitive index on; with two or more
			// entries the flag is left as it was.
			if (count == 1) {
				eConstraint.set(ADD_CASE_SENSITIVE_INDEX, true);
			}
		}
	}

	private void validateCaseSensitiveIndex(EntityDTO entityDTO) {
		// A case-sensitive index needs exactly one field, and that field's system type must be
		// TEXT or STRING; an entry on, say, a numeric field is rejected with the type in the
		// message.
		if (entityDTO.isActive() && entityDTO.getAsBooleanNullSub(ADD_CASE_SENSITIVE_INDEX, false)) {
			EntityConstraint eConstraint = new EntityConstraint(entityDTO);
			if (eConstraint.getFieldNames().size() != 1) {
				throw new ValidationException("Невозможно создать регистрозависимый индекс для нескольких полей");
			}
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(eConstraint.getEntityTypeId());
			SystemDataType fieldDataType = entityDescription.getEntityField(eConstraint.getFieldNames().get(0)).getSystemDataType();
			if (!Arrays.asList(SystemDataType.TEXT, SystemDataType.STRING).contains(fieldDataType)) {
				throw new ValidationException("Невозможно создать регистрозависимый индекс для поля типа " + fieldDataType);
			}
		}
	}

}
