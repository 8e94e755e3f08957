/*
 * Holds shared string and number constants: request header names, date and number format patterns,
 * field-name suffixes, separators, size limits and fixed workspace, user and package identifiers.
 * A few values are built from other constants, and two of them call CommonUtils.toSystemCase while
 * the class initializes.
 */
package ru.ip.server;

import ru.ip.server.utils.CommonUtils;

public class Constants {
	/**
	 * Throws even when called through reflection, so no instance ever exists; every member is
	 * static.
	 */
	private Constants() {
		throw new IllegalStateException("Constants");
	}

	public static final String X_AUTH_HEADER_FIELD = "X-AUTH";
	public static final String SECURITY_TOKEN_HEADER_FIELD = "security_token";
	public static final String IS_DAEMON_HEADER_FIELD = "isDaemon";
	/**
	 * Format pattern that wraps text in \Q and \E so a regular expression reads the text
	 * literally.
	 */
	public static final String FULL_TEXT_QUOTE_REGEX = "\\Q%s\\E";
	public static final String ENV_PARAMS_HEADER_FIELD = "envParams";
	public static final String X_FORWARDED_FOR = "X-Forwarded-For";

	public static final Integer DEFAULT_CALENDAR_ID = 1;
	public static final Integer DEFAULT_NEWSFEED_ID = 1;

	public static final String DEFAULT_TIMEZONE = "GMT";
	public  static final String DISPLAY_JOIN_CHAR = "$>$>$";
	/**
	 * Becomes \Q$>$>$\E, so String.split on it breaks at the literal join text instead of treating
	 * $ and > as regex syntax.
	 */
	public static final String DISPLAY_SPLIT_CHAR = String.format(FULL_TEXT_QUOTE_REGEX, DISPLAY_JOIN_CHAR);

	public static final String SERVER_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
	public static final String SERVER_TIME_FORMAT = "HH:mm:ss";
	public static final String SERVER_DOUBLE_FORMAT = "0.0000";
	public static final String SERVER_INTEGER_FORMAT = "#";

	public static final String COMPLEX_FIELD_NAME_SUFFIX = "_format";
	public static final String COLOR_FIELD_NAME_SUFFIX = "_color";
	public static final String STYLE_FIELD_NAME_SUFFIX = "_style";
	public static final String ROW_COLOR_FIELD_NAME = "color";
	public static final String UNDEFINED_VALUE = "undefined";

	public static final String ARRAY_JOIN_CHAR = "@#@";

	public static final String CACHE_KEY_SEP_CHAR = ";";
	public static final String ENTITY_TAG_SEP_CHAR = ":";
	public static final String TEMPLATE_EMPTY_STRING = " - ";

	public static final Integer STRING_VAR_CHAR_DEFAULT_SIZE = 255;
	public static final Integer WORKFLOW_TRANSITIONS_THRESHOLD = 5;

	public static final Integer DEFAULT_LIST_PAGING_SIZE = 50;
	public static final Integer SELECT_RESULT_MAX_SIZE = 10000;
	public static final Integer SELECT_RESULT_WARN_SIZE = 1000;
	/**
	 * Same Integer as SELECT_RESULT_MAX_SIZE, so changing that limit changes this one too.
	 */
	public static final Integer API_SELECT_MAX_SIZE = SELECT_RESULT_MAX_SIZE;

	/**
	 * Evaluates to 10000 * 10 + 1 = 100001 and follows SELECT_RESULT_MAX_SIZE.
	 */
	public static final Integer SELECT_RESULT_LIST_MAX_SIZE = SELECT_RESULT_MAX_SIZE * 10 + 1;

	public static final String HIBERNATE_SEARCH_CLASS_PACKAGE = "ru.textclass";
	public static final String PACKAGE_CLASS_LIBRARY = "ru.classlibrary";
	public static final String CLASSNAME_CLASS_LIBRARY = "Lib";
	public static final String CLASSNAME_ENTITY = "ET";

	public static final String SPECIAL_FIELD_PREFIX = "_$_";
	/**
	 * Built on SPECIAL_FIELD_PREFIX, as are ENRICH_GROUP_STATS and TOTAL_COUNT_FIELD_NAME. For
	 * example, this one is "_$_HIERARCHYCHILDCOUNT".
	 */
	public static final String ENRICH_FIELD_HIERARCHY_CHILD_COUNT = SPECIAL_FIELD_PREFIX + "HIERARCHYCHILDCOUNT";
	public static final String ENRICH_GROUP_STATS = SPECIAL_FIELD_PREFIX + "is_group_placeholder";

	/**
	 * Computed by CommonUtils.toSystemCase when the class loads, so its exact text depends on that
	 * method. Compare against this constant, not against a literal.
	 */
	public static final String SYSTEM_WORKSPACE_NAME = CommonUtils.toSystemCase("SYSTEM");
	public static final Integer SYSTEM_WORKSPACE_ID = 1;
	public static final Integer TEMPLATE_WORKSPACE_ID = 2;
	public static final Integer BASE_ENTITY_TYPE_ID = 28;

	public static final String TEMPLATE_WORKSPACE_NAME = CommonUtils.toSystemCase("template");
	public static final Integer SYSTEM_USER_ID = 0;
	
	/**
	 * A name must start with a Latin letter, followed by letters, digits or underscores. For
	 * example, "order_2" matches, but "2order" and "my-name" do not.
	 */
	public static final String DISPLAY_NAME_REGEX = "[a-zA-Z]+[a-zA-Z0-9\\_]*";
	public static final String DISPLAY_ID_REGEX = "\\d+";

	public static final String TOTAL_COUNT_FIELD_NAME = SPECIAL_FIELD_PREFIX + "total_count";


	public static final String LIC_JAR_NAME = "ip-license-1.4.jar";
	public static final String MD5_HASH = "3a96e8f5f631ae227a0afbafb6143025";
	public static final String SALT = "12340987";

}
