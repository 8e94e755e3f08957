/*
 * Resolves a user id or access group id for an entity record, either by reading a named field of
 * the EntityDTO or by running a calculation through JavaInterpreter that sets predefined
 * variables. The field-based paths accept only numeric content. When a field references the
 * workspace_user table, its value is translated into a user id through CacheManager for the
 * current workspace. Errors inside the evaluation steps are logged with the accessSettingsInfo
 * label and turned into a null result. getFieldNameReferenceTableName supplies the referenced
 * table name that decides whether that translation applies.
 */
package ru.ip.server.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;

public class AccessCalculationUtils {
	/**
	 * Format arguments are the method name, the access settings label and the cause message of the
	 * exception.
	 */
	private static final String CALCULATION_ERROR_MESSAGE = "%s: Failed evaluate calculation for %s: %s";
	private static final Log log = Log.getLogger(AccessCalculationUtils.class.getName());

	private AccessCalculationUtils() {
	}

	/**
	 * If the text mentions the access-object variable, it is run as code and that variable is read
	 * back; otherwise the whole string is a field name, so "ownerGroupId" just reads that field as
	 * an Integer.
	 */
	public static Integer evaluateCalculatedAccessGroup(String accessCalculation,
			EntityDTO entityDTO, String accessSettingsInfo) {
		try {
			if (accessCalculation.contains(CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID)) {
				Object accessObjectRawValue = JavaInterpreter.evalBase(accessCalculation,
						new ServerDTO(entityDTO),
						CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID);
				return CastUtils.getIntegerValue(accessObjectRawValue);
			} else {
				return entityDTO.getAsInteger(accessCalculation);
			}
		} catch (Exception e) {
			log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateCalculatedAccessGroup", accessSettingsInfo,
					ExceptionUtils.getCauseMessage(e)), e);
			return null;
		}
	}

	/**
	 * Runs the code once, asking for both the workspace-user and access-object variables. A
	 * non-null workspace-user id wins and is mapped to a user id in the current workspace;
	 * otherwise the access-object value is the user id.
	 */
	public static Integer evaluateCalculatedUser(String accessCalculation,
			EntityDTO entityDTO, String accessSettingsInfo) {
		try {
			List<String> accessVarNames = Arrays.asList(
					CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID,
					CodeExecutorConstants.VAR_NAME_WS_USER_ID);
			Map<String, Object> accessVarValues = JavaInterpreter.evalBase(
					accessCalculation, new ServerDTO(entityDTO).getArguments(), accessVarNames);
			Object wsUserRawValue = accessVarValues.get(CodeExecutorConstants.VAR_NAME_WS_USER_ID);
			if (wsUserRawValue != null) {
				return CacheManager.getInstance().getUserIdByWorkspaceUserId(
						ContextUtils.getWorkspaceId(),
						CastUtils.getIntegerValue(wsUserRawValue));
			} else {
				return CastUtils.getIntegerValue(accessVarValues
						.get(CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID));
			}
		} catch (Exception e) {
			log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateCalculatedUser", accessSettingsInfo,
					ExceptionUtils.getCauseMessage(e)), e);
			return null;
		}
	}

	/**
	 * Uses the reference table name stored in the entry instead of looking it up in the entity
	 * description.
	 */
	public static Integer evaluateFieldNameBasedUser(EntityAccessEntry accessEntry,
			EntityDTO entityDTO, String accessSettingsInfo) {
		return evaluateFieldNameBasedUser(accessEntry.getFieldName(),
				accessEntry.getFieldNameReferenceTableName(), entityDTO, accessSettingsInfo);
	}

	/**
	 * Looks the reference table up from the entity type's field metadata before delegating; this
	 * lookup runs outside the delegate's try block.
	 */
	public static Integer evaluateFieldNameBasedUser(String fieldName,
			EntityDTO entityDTO, String accessSettingsInfo) {
		String fieldNameReferenceTableName = getFieldNameReferenceTableName(entityDTO.getEntityTypeId(), fieldName);
		return evaluateFieldNameBasedUser(fieldName, fieldNameReferenceTableName, entityDTO, accessSettingsInfo);
	}

	public static Integer evaluateFieldNameBasedUser(String fieldName,
			String refTableName, EntityDTO entityDTO, String accessSettingsInfo) {
		if (entityDTO == null) {
			return null;
		}
		try {
			Object userOrWsUserRawValue = entityDTO.get(fieldName);
			// A missing or non-numeric value, such as text in the field, means no user rather than
			// an error.
			if (userOrWsUserRawValue == null
					|| !CastUtils.isNumberContent(userOrWsUserRawValue)) {
				return null;
			}
			Integer userOrWsUserId = CastUtils.getIntegerValue(userOrWsUserRawValue);
			// Only a field referencing workspace_user holds a workspace-user id; for any other or
			// null table name the number is already a user id.
			if ("workspace_user".equalsIgnoreCase(refTableName)) {
				return CacheManager.getInstance().getUserIdByWorkspaceUserId(
						ContextUtils.getWorkspaceId(), userOrWsUserId);
			} else {
				return userOrWsUserId;
			}
		} catch (Exception e) {
			log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateFieldNameBasedUser",
					accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
			return null;
		}
	}

	/**
	 * A null entityDTO fails inside the try, so it is logged and yields null.
	 */
	public static Integer evaluateFieldNameBasedAccessGroup(String fieldName,
			EntityDTO entityDTO, String accessSettingsInfo) {
		try {
			Object accessGroupIdRawValue = entityDTO.get(fieldName);
			if (accessGroupIdRawValue == null
					|| !CastUtils.isNumberContent(accessGroupIdRawValue)) {
				return null;
			} else {
				return CastUtils.getIntegerValue(accessGroupIdRawValue);
			}
		}  catch (Exception e) {
			log.error(String.format(CALCULATION_ERROR_MESSAGE, "evaluateFieldNameBasedAccessGroup",
					accessSettingsInfo, ExceptionUtils.getCauseMessage(e)), e);
			return null;
		}
	}

	/**
	 * Resolution order: a direct field of the entity type gives its format's lookup entity. A name
	 * without "->" that is not a direct field gives null. A name with "->" is a path to a linked
	 * field whose field format supplies the lookup entity. Any exception yields null without
	 * logging.
	 */
	public static String getFieldNameReferenceTableName(Integer entityTypeId, String fieldName) {
		if (CommonUtils.isEmpty(fieldName)) {
			return null;
		}
		try {
			EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
			EntityField entityField = entityDescription.getEntityField(fieldName);
			if (entityField != null) {
				return getFieldNameReferenceTableName(entityField);
			} else if (!fieldName.contains("->")) {
				return null;
			} else {
				Integer linkedFieldFormatId = EntityTypeUtils.getLinkedFieldFormatId(entityTypeId, fieldName);
				return Optional.ofNullable(linkedFieldFormatId)
						.map(ffId -> CacheManager.getInstance().getFieldFormat(ffId))
						.map(FieldFormat::getLookupEntity)
						.orElse(null);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null field, or an exception while reading its format, yields null.
	 */
	public static String getFieldNameReferenceTableName(EntityField entityField) {
		try {
			return Optional.ofNullable(entityField)
					.map(ef -> ef.getFieldFormat().getLookupEntity())
					.orElse(null);
		} catch (Exception e) {
			return null;
		}
	}

}
