/*
 * Maintains the access rules of workflow transitions. Before each insert or update, the access
 * object is checked. A calculated user or group needs a valid calculation script, while a named
 * user or access group must exist and gets its short name filled from its id when absent.
 * WorkflowUtils then sets the remaining fields. After an update that changes the transition
 * strategy, waiting items are reset through WorkflowUpdater for ANY; for any other strategy, their
 * stored strategy is rewritten in the system workspace.
 */
package ru.ip.server.logic.system;

import ru.ip.server.Constants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.workflow.TransitionAccess;
import ru.ip.server.logic.workflow.TransitionStrategy;
import ru.ip.server.maintenance.WorkflowUpdater;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkflowUtils;

@SystemTableName(name = "workflowtransitionaccess")
public class WorkFlowTransitionAccessSystemLogic implements SystemLogicInterface {

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		validateEntityAccessMapSetup(entityDTO);
		WorkflowUtils.beforeSaveSetTransitionAccessFields(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {

	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		beforeInsert(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
		// The strategy is read from both records, and nothing happens when it is unchanged.
		TransitionStrategy oldStrategy = TransitionStrategy.fromString(oldRecord.getAsString(TRANSITION_STRATEGY_FIELD));
		TransitionStrategy newStrategy = TransitionStrategy.fromString(entityDTO.getAsString(TRANSITION_STRATEGY_FIELD));
		if (newStrategy != oldStrategy) {
			// ANY resets the wait items built from the updated record. Any other strategy only
			// rewrites transition_strategy on the wait rows with this access id.
			if(TransitionStrategy.ANY.equals(newStrategy)){
				WorkflowUpdater.resetTransitionAccessWaitItems(new TransitionAccess(entityDTO));
			}else {
				updateEntityTransitionWaitAccessObjectStrategy(entityDTO.getId(), newStrategy);
			}
		}
	}

	private static void validateEntityAccessMapSetup(EntityDTO workflowTransitionAccess) {
		// All checks are skipped when the environment variable is true; it defaults to false.
		if (ContextUtils.getBooleanEnvVar("__skipClassLibraryCompilation", false)) {
			return;
		}
		AccessObjectType accessObjectType = AccessObjectType
				.fromString(workflowTransitionAccess.getAsString(ACCESS_OBJECT_FIELD));
		// Access object types other than these four pass without checks.
		if (accessObjectType.equals(AccessObjectType.CALCULATED_USER)
				|| accessObjectType.equals(AccessObjectType.CALCULATED_ACCESS_GROUP)) {
			// The calculation script is validated with return type void, the access-object-id
			// variable name and the typed record argument.
			JavaCodeValidator.validateCalculationScript(workflowTransitionAccess.getKeyValue(),
					workflowTransitionAccess.getAsString(ACCESS_CALCULATION_FIELD), "void",
					CodeExecutorVariable.VAR_NAME_ACCESS_OBJECT_ID.getVarName(),
					CodeExecutorVariable.RECORD.getTypedArgument());
		} else if (accessObjectType.equals(AccessObjectType.USER)
				|| accessObjectType.equals(AccessObjectType.ACCESS_GROUP)) {
			validateEntityAccessMapEntity(workflowTransitionAccess, accessObjectType);
		}
	}

	private static void validateEntityAccessMapEntity(EntityDTO workflowTransitionAccess,
													  AccessObjectType accessObjectType) {
		// A short name takes precedence and must match the shortName of a row in the access
		// object's table; the id is used only when the short name is empty. For example, an empty
		// short name with id 12 loads row 12 and copies its short name into accessObjectSn, and a
		// missing row throws.
		String entitySn = workflowTransitionAccess.getAsString(ACCESS_OBJECT_SN_FIELD);
		if (CommonUtils.isEmpty(entitySn)) {
			Integer entityId = workflowTransitionAccess.getAsInteger(ACCESS_OBJECT_ID_FIELD);
			if (CommonUtils.isEmpty(entityId)) {
				throw new ValidationException("Не заполнены параметры имя или код объекта " + accessObjectType);
			}
			EntityDTO accessObjectDTO = QueryUtils.getRecordById(accessObjectType.getName(), entityId);
			if (CommonUtils.isEmpty(accessObjectDTO)) {
				throw new ValidationException(
						"Нет элемента доступа " + accessObjectType + " с таким id: " + entityId);
			}
			entitySn = accessObjectDTO.getShortName();
			workflowTransitionAccess.set(ACCESS_OBJECT_SN_FIELD, entitySn);
		} else {
			if (!QueryUtils.select().from(accessObjectType.getName()).where("shortName = :_sn")
					.bind("_sn", entitySn).isExist()) {
				throw new ValidationException(
						"Нет элемента доступа " + accessObjectType + " с таким именем: " + entitySn);
			}
		}
	}

	private void updateEntityTransitionWaitAccessObjectStrategy(Integer transitionAccessId, TransitionStrategy newStrategy) {
		// Runs against the system workspace through DDLEngine, writing the enum constant's name as
		// the new strategy.
		String updateSql = "update system.entitytransitionwait_b0"
				+ " set transition_strategy='" + newStrategy.name()
				+ "' where transition_access_id=" + transitionAccessId;
		DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, updateSql);
	}


	/**
	 * Column keys read and written on the transition access record by the hooks above.
	 */
	public static final String TRANSITION_ID_FIELD = "TRANSITIONID";
	public static final String ACCESS_OBJECT_FIELD = "accessObject";
	public static final String ACCESS_OBJECT_ID_FIELD = "accessObjectId";
	public static final String ACCESS_OBJECT_SN_FIELD = "accessObjectSn";
	public static final String ACCESS_CALCULATION_FIELD = "accessCalculation";
	public static final String TRANSITION_STRATEGY_FIELD = "TRANSITIONSTRATEGRY";
}
