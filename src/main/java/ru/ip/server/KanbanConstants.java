/*
 * String keys grouped by prefix: GROUP_ keys name the settings of a kanban group, and DATA_ keys
 * name the fields of an item placed in a group.
 */
package ru.ip.server;

public class KanbanConstants {
	private KanbanConstants() {
		throw new IllegalStateException("KanbanConstants");
	}

	/**
	 * Some values repeat across the GROUP_ and DATA_ sets, so the prefix, not the value, tells
	 * them apart.
	 */
	public static final String GROUP_SYSNAME_FIELD = "sysname";
	public static final String GROUP_DISPLAYNAME_FIELD = "displayname";
	public static final String GROUP_SORTORDER_FIELD = "sortorder";
	public static final String GROUP_ISFINISH_FIELD = "isfinish";
	public static final String GROUP_WIPLIMIT_FIELD = "wiplimit";
	public static final String GROUP_NORM_EI_FIELD = "norm_ei";
	public static final String GROUP_NORM_FIELD = "norm";
	public static final String GROUP_INITIALDATE_FIELD = "initialdate_field";
	public static final String GROUP_CAN_ADD_FLAG = "canadd";

	public static final String DATA_ID_FIELD = "id";
	public static final String DATA_GROUP_SYSNAME_FIELD = "group_sysname";
	public static final String DATA_GROUP_DISPLAYNAME_FIELD = "group_displayname";
	/**
	 * Holds the same value, "displayname", as GROUP_DISPLAYNAME_FIELD, so one map cannot hold both
	 * under distinct keys.
	 */
	public static final String DATA_DISPLAYNAME_FIELD = "displayname";
	public static final String DATA_DESCRIPTION_FIELD = "description";
	public static final String DATA_TAGS_FIELD = "tags";
	public static final String DATA_DATE_FIELD = "date";
	public static final String DATA_SHORTNAME_FIELD = "shortname";
	public static final String DATA_DATE_EXPIRED_FIELD = "date_expired";
	public static final String DATA_NORM_EXPIRED_FIELD = "norm_expired";
	/**
	 * The old and new group keys are separate literals built on "group_sysname". Renaming
	 * DATA_GROUP_SYSNAME_FIELD does not change them.
	 */
	public static final String DATA_GROUP_OLD_FIELD = "group_sysname_old";
	public static final String DATA_GROUP_NEW_FIELD = "group_sysname_new";
}
