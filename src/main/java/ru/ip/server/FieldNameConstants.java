/*
 * Names common record fields: the active flag, creator and updater, times, short and display
 * names, and workspace and workflow ids. Each value passes through CommonUtils.toSystemCase when
 * the class loads, and getAllFieldNames lists them all by reflection.
 */
package ru.ip.server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class FieldNameConstants {
	public static final String IS_ACTIVE = CommonUtils.toSystemCase("isActive");
	public static final String IS_BASE_LOGIC = CommonUtils.toSystemCase("isBaseLogic");
	public static final String CREATED_BY_ID = CommonUtils.toSystemCase("createdById");
	public static final String CREATED_TIME = CommonUtils.toSystemCase("createdTime");

	public static final String UPDATED_BY_ID = CommonUtils.toSystemCase("updatedById");
	public static final String UPDATED_TIME = CommonUtils.toSystemCase("updatedTime");

	public static final String SHORT_NAME = CommonUtils.toSystemCase("SHORTNAME");
	public static final String DISPLAY_NAME = CommonUtils.toSystemCase("DISPLAYNAME");
	public static final String WORKSPACE_ID = CommonUtils.toSystemCase("WORKSPACEID");

	public static final String WORKFLOW_ID = CommonUtils.toSystemCase("WORKFLOWID");
	public static final String WORKFLOW_STEP_ID = CommonUtils.toSystemCase("WORKFLOWSTEPID");
	public static final String WORKFLOW_STEP_NAME = CommonUtils.toSystemCase("WORKFLOWSTEPNAME");

	private FieldNameConstants() {
	}

	/**
	 * Reads every public field with getFields and get(null), which works because all of them are
	 * static. It applies toSystemCase again to each value and wraps any reflective failure in
	 * ServerException. The list follows the order getFields returns, which the platform does not
	 * guarantee to match declaration order.
	 */
	public static List<String> getAllFieldNames() {
		List<String> values = new ArrayList<>();

		try {
			Field[] fields = FieldNameConstants.class.getFields();

			for (Field i : fields) {
				String value = CastUtils.getStringValue(i.get(null));
				values.add(CommonUtils.toSystemCase(value));
			}

			return values;

		} catch (Exception e) {
			throw new ServerException(e);
		}
	}
}
