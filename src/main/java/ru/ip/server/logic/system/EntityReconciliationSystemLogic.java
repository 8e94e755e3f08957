/*
 * Validates the ifcondition script of a reconciliation record as a condition over a single record
 * parameter before each insert and update; the after-save hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaCodeValidator;

@SystemTableName(name = "entityreconciliation")
public class EntityReconciliationSystemLogic implements SystemLogicInterface {

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		validateJavaCodeFields(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		// Update reuses the insert validation unchanged, and the old record is not consulted.
		beforeInsert(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
	}

	private void validateJavaCodeFields(EntityDTO entityDTO) {
		JavaCodeValidator.validateCondition(entityDTO.getTableName(), entityDTO.getId(),
				entityDTO.getAsString("ifcondition"), "EntityDTO record");
	}

}
