/*
 * Hooks for notification rules attached to an entity type. Before a save, the ifcondition script
 * is validated as a condition over the new and old record. After insert and update, the rule is
 * propagated to each entity type that inherits from the rule's type. For each child type, a
 * matching notification is looked up by entity type and the old notification id, or a new one is
 * created. The listed fields are copied across, and the child record is saved with the child's
 * type id and table name.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "entitynotification")
public class EntityNotificationSystemLogic implements SystemLogicInterface {

	@Override
	public void beforeInsert(EntityDTO entityRecord) {
		validateJavaCodeFields(entityRecord);
	}

	@Override
	public void afterInsert(EntityDTO entityRecord) {
		// There is no old record on insert, so null is passed and the child lookup runs with
		// notificationId 0.
		syncWithChildTables(entityRecord, null, entityRecord.getAsInteger("entityTypeId"));
	}

	@Override
	public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		// Update repeats the same condition validation as insert.
		beforeInsert(entityRecord);
	}

	@Override
	public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
		syncWithChildTables(entityRecord, oldRecord, entityRecord.getAsInteger("entityTypeId"));
	}

	private void validateJavaCodeFields(EntityDTO entityRecord) {
		JavaCodeValidator.validateCondition(entityRecord.getTableName(), entityRecord.getId(),
				entityRecord.getAsString("ifcondition"), "EntityDTO record, EntityDTO oldrecord");
	}

	private void syncWithChildTables(EntityDTO entityNotification, EntityDTO oldEntityNotification,
			Integer parentTableId) {
		// Child types are those with inheritsParentTable=1 and baseEntityTypeId equal to this
		// rule's type; an empty result means nothing is saved.
		syncWithChildTables(entityNotification, oldEntityNotification,
				QueryUtils.getRecordList("ENTITYTYPE", "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
	}

	private void syncWithChildTables(EntityDTO entityNotification, EntityDTO oldEntityNotification,
			List<EntityDTO> childTables) {
		childTables.forEach(childTable -> {
			// The lookup uses the old notification id, so a child copy made from the previous
			// value is still found after notificationId itself changes.
			EntityDTO newEntityNotification = Optional.ofNullable(QueryUtils.select().from(EntityNameConstants.ENTITYNOTIFICATION)
					.where("entityTypeId=" + childTable.getAsString("entityTypeId"))
					.andWhere("notificationId=" + Optional.ofNullable(oldEntityNotification).map(oer -> oer.getAsInteger("notificationId")).orElse(0))
					.getRecord()).orElseGet(() -> new EntityDTO(EntityNameConstants.ENTITYNOTIFICATION));
			// Only the eight fields named below are handed to the copy helper; other fields of the
			// rule are not propagated to child tables.
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"notificationId");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"eventId");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"isActive");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"ifCondition");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"displayname");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"workflowId");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"transitionId");
			CommonUtils.copyFieldValueIfChanged(oldEntityNotification, entityNotification, newEntityNotification,
					"ifcondition_condition_schema");
			// The child's own type id and table name are set after copying, overriding whatever
			// the found or new record held.
			newEntityNotification.set("entityTypeId", childTable.getId());
			newEntityNotification.set("tableName", childTable.getAsString("tableName"));
			newEntityNotification.doSave();
		});
	}
}
