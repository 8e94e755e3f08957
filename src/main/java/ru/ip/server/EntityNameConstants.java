/*
 * Maps system entity names and numeric entity identifiers to named constants, many of them in
 * pairs where an Integer X and a String X_NAME describe the same entity. The pairing is by naming
 * convention only. Some Integer constants have no string partner, many strings have no Integer,
 * and some partners use a different stem. String values keep their case exactly as written,
 * whether upper, lower or mixed. The exceptions are COMMENT_NAME and EMAIL_IN_NAME, which go
 * through CommonUtils.toSystemCase when the class loads. No two Integer constants here share a
 * value.
 */
package ru.ip.server;

import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.utils.CommonUtils;

/**
 * The annotation names "DisplayRelation", the same text as DISPLAY_RELATION below. It is written
 * as a literal rather than as a reference to that constant.
 */
@SystemTableName(name = "DisplayRelation")
public class EntityNameConstants {
	/**
	 * Throws even through reflection, so the class is never instantiated.
	 */
	private EntityNameConstants() {
		throw new IllegalStateException("EntityNameConstants");
	}

	/**
	 * Shows the common pattern of an Integer id beside its name string. These names are mixed
	 * case, while many later ones are lower case.
	 */
	public static final Integer ACCESSGROUP = 9;
	public static final String ACCESSGROUP_NAME = "AccessGroup";

	public static final Integer ACCESSGROUPUSER = 10;
	public static final String ACCESSGROUPUSER_NAME = "AccessGroupUser";
	
	public static final Integer ALERT = 44;
	public static final String ALERT_NAME = "alert";

	public static final Integer ALERTLOG = 45;
	public static final String ALERTLOG_NAME = "alertlog";

	public static final Integer ATTACHMENT = 31;
	public static final String ATTACHMENT_NAME = "attachment";

	public static final Integer BUTTON = 33;
	public static final String BUTTON_NAME = "button";

	public static final Integer BUTTONRULE = 35;
	public static final String BUTTONRULE_NAME = "buttonrule";

	/**
	 * The calendar ids 333, 334, 335, 338 and 339 are not consecutive, so look each one up rather
	 * than computing it from another.
	 */
	public static final Integer CALENDAR = 333;
	public static final String CALENDAR_NAME = "calendar";

	public static final Integer CALENDARDAY = 334;
	/**
	 * The string beside CALENDARDAY is named CALENDAR_DAY_BREAK and holds "calendardaybreak", so
	 * it does not follow the X/X_NAME pattern.
	 */
	public static final String CALENDAR_DAY_BREAK = "calendardaybreak";

	public static final Integer CALENDAREVENT = 335;
	public static final String CALENDAREVENT_NAME = "calendarevent";

	public static final Integer CALENDAREVENTMAPPING = 338;
	public static final String CALENDAREVENTMAPPING_NAME = "calendareventmapping";

	/**
	 * CALENDAREVENTTYPE has an id only; no string constant here names it.
	 */
	public static final Integer CALENDAREVENTTYPE = 339;
	
	/**
	 * CAPTCHA_NAME and several later strings carry a "sys_" prefix in the value but not in the
	 * constant name, so match on the value.
	 */
	public static final String CAPTCHA_NAME = "sys_captcha";

	public static final Integer CLASSLIBRARY = 321;
	public static final String CLASSLIBRARY_NAME = "classlibrary";
	public static final String CLASSLIBRARY_FOLDER_NAME = "classlibrary_folder";

	/**
	 * SYS_COMMENT's name string is COMMENT_NAME further down. SQL_SLOW_QUERY_LOG, declared between
	 * them, is a separate entity.
	 */
	public static final Integer SYS_COMMENT = 309;
	public static final String SQL_SLOW_QUERY_LOG = "sys_slow_query_log";

	public static final String EXT_JAR = "sys_extjar";

	/**
	 * Passed through CommonUtils.toSystemCase at class load, unlike its neighbours, so its final
	 * text depends on that method and it is not a compile-time constant.
	 */
	public static final String COMMENT_NAME = CommonUtils.toSystemCase("comment");

	/**
	 * COPYLOG has an id only.
	 */
	public static final Integer COPYLOG = 353;

	public static final String CUSTOMER_REGISTRATION = "customerregistration";

	public static final String DASHBOARD_DISPLAY_RELATION = "DashboardDisplayRelation";

	public static final String DASHBOARD_DISPLAY_RELATION_ENTRY = "DashboardDisplayRelationEntry";
	/**
	 * Upper-case value, unlike the mixed-case dashboard relation names just above it.
	 */
	public static final String DASHBOARD_FIELD = "DASHBOARDFIELD";

	public static final Integer DASHBOARDREPORT = 210;

	public static final Integer DASHBOARDTYPE = 209;
	public static final String DASHBOARDTYPE_NAME = "DashboardType";

	/**
	 * Constant names mix the DEAMON and DAEMON spellings, while the values are "deamonInfo" and
	 * "deamonjob". Use the values exactly as written.
	 */
	public static final Integer DEAMONINFO = 17;
	public static final String DAEMON_INFO = "deamonInfo";

	public static final Integer DEAMONJOB = 13;
	public static final String DAEMON_JOB_NAME = "deamonjob";
	/**
	 * The job log name is "sys_logic_log", which shares no stem with the job constant.
	 */
	public static final String DEAMONJOBLOG_NAME = "sys_logic_log";
	/**
	 * These two hold field names inside daemon records, not entity names.
	 */
	public static final String DAEMON_INFO_STATUS_FIELD = "status";
	public static final String DAEMONJOB_THREADNAME_FIELD = "threadname";

	/**
	 * DISPLAY_ID is the Integer id 12, paired with DISPLAY. Here the _ID suffix does not mean a
	 * field name.
	 */
	public static final Integer DISPLAY_ID = 12;
	public static final String DISPLAY = "Display";
	public static final String DISPLAY_LIST_AGGREGATION = "DisplayListAggregation";
	public static final String DISPLAY_LIST_GROUPING = "sys_displaylistgrouping";
	public static final String DISPLAY_ACCESS_MAP = "displayaccessmap";
	public static final String DISPLAY_FIELD_MAPPING = "displayfieldmapping";
	public static final String DISPLAY_COLOR_RELATION = "sys_display_color_relation";

	public static final String DOCUMENTATION = "documentation";

	public static final String LOGIN_HISTORY = "LoginHistory";
	public static final String DISPLAY_RELATION = "DisplayRelation";
	public static final String DISPLAY_RELATION_ENTRY = "DisplayRelationEntry";
	public static final String DISPLAY_SEARCH_FIELD = "DisplaySearchField";
	public static final String DISPLAY_USER_SETTINGS = "DisplayUserSettings";
	public static final String DISPLAY_USER_SUBSCRIPTION = "DisplayUserSubscription";
	public static final String HIDE_COLUMNS_BUTTONS = "sys_hide_columns_buttons";

	/**
	 * Id 15 is SYS_EMAILOUT, paired with EMAIL_OUT_NAME. EMAIL_IN_NAME has no id and, like
	 * COMMENT_NAME, goes through toSystemCase.
	 */
	public static final Integer SYS_EMAILOUT = 15;
	public static final String EMAIL_OUT_NAME = "EmailOut";
	public static final String EMAIL_IN_NAME = CommonUtils.toSystemCase("EmailIn");

	public static final Integer ENTITYACCESSMAP = 8;
	public static final String ENTITY_ACCESS_MAP_NAME = "entityaccessmap";

	public static final Integer ENTITYATTACHMENT = 32;
	public static final String ENTITYATTACHMENT_NAME = "entityattachment";

	public static final Integer ENTITYBUTTON = 34;
	public static final String ENTITYBUTTON_NAME = "ENTITYBUTTON";

	public static final Integer ENTITYCONSTRAINT = 316;
	public static final String ENTITYCONSTRAINT_NAME = "ENTITYCONSTRAINT";

	public static final Integer ENTITYCONSTRAINTENTRY = 317;
	public static final String ENTITYCONSTRAINTENTRY_NAME = "ENTITYCONSTRAINTENTRY";

	/**
	 * ENTITYFIELD (2) and ENTITYTYPE (1) both have upper-case name values.
	 */
	public static final Integer ENTITYFIELD = 2;
	public static final String ENTITYFIELD_NAME = "ENTITYFIELD";

	public static final Integer ENTITYFIELDMAPPING = 219;
	public static final String ENTITYFIELDMAPPING_NAME = "entityfieldmapping";

	public static final Integer ENTITYNOTIFICATION = 20;
	public static final String ENTITYNOTIFICATION_NAME = "entitynotification";

	/**
	 * The id is spelled RECONSILIATION. Its name string is ENTITYRECONCILIATION_NAME near the end
	 * of the class, with the value "entityreconciliation".
	 */
	public static final Integer ENTITYRECONSILIATION = 29;

	public static final Integer ENTITYRULE = 5;
	/**
	 * The constant is ENTITYRULE, but the value is "entitytyperule".
	 */
	public static final String ENTITYRULE_NAME = "entitytyperule";
	
	public static final Integer ENTITYTRANSITIONLOG = 258;
	public static final String ENTITYTRANSITIONLOG_NAME = "entitytransitionlog";

	/**
	 * Id 257 is named VOTE, while the string beside it is ENTITY_TRANSITION_WAIT. Nothing here
	 * links the two beyond their position.
	 */
	public static final Integer ENTITYTRANSITIONVOTE = 257;
	public static final String ENTITY_TRANSITION_WAIT = "entitytransitionwait";

	public static final Integer ENTITYTYPE = 1;
	public static final String ENTITYTYPE_NAME = "ENTITYTYPE";
	
	public static final String EXPORT_DATA_NAME = "exportdata";
	public static final String EXPORT_DATA_ENTRY_NAME = "exportdataentry";
	public static final String EXPORT_DATA_QUERY_ENTRY = "sys_exportdataqueryentry";
	public static final String FIELD_ACCESS_MAP = "fieldaccessmap";

	public static final Integer FIELDFORMAT = 6;
	public static final String FIELDFORMAT_NAME = "FIELDFORMAT";

	public static final Integer FIELDRECONSILIATION = 30;
	/**
	 * The value "fieldreconcliaction" is spelled differently from both the constant name and
	 * ENTITYRECONCILIATION_NAME, so copy it exactly.
	 */
	public static final String FIELDRECONSILIATION_NAME = "fieldreconcliaction";

	/**
	 * Only SYS_HISTORY has a number. HISTORY_NAME and the four *_history strings beside it have
	 * none.
	 */
	public static final Integer SYS_HISTORY = 24;
	public static final String HISTORY_NAME = "history";
	public static final String RULE_HISTORY_NAME = "rule_history";
	public static final String ENTITY_FIELD_HISTORY_NAME = "entityfield_history";
	public static final String USER_HISTORY_NAME = "user_history";
	public static final String CLASS_LIBRARY_HISTORY_NAME = "classlibrary_history";

	public static final Integer KM_ARTICLE = 348;
	public static final String KM_ARTICLE_NAME = "km_article";

	/**
	 * KM_TAG has an id only. The localization and display-relation-condition strings that follow
	 * are separate entities.
	 */
	public static final Integer KM_TAG = 347;
	public static final String LOCALIZATION_NAME = "localization";
	public static final String LOCALIZEDNAME_NAME = "localizedName";
	public static final String DISPLAYRELATION_CONDITION ="sys_displayrelation_condition";

	public static final Integer MENU = 21;
	public static final String MENU_NAME = "MENU";

	public static final Integer MODULE = 350;
	public static final String MODULE_NAME = "module";

	public static final Integer NEWSFEED = 341;
	public static final String NEWSFEED_NAME = "newsfeed";

	public static final Integer NEWSFEEDSETTINGS = 342;
	public static final String NEWSFEED_SETTINGS_NAME = "newsfeedSettings";

	public static final Integer NOTIFICATION = 19;
	public static final String NOTIFICATION_NAME = "notification";

	public static final Integer NOTIFICATIONRECIPIENT = 331;
	public static final String NOTIFICATIONRECIPIENT_NAME = "notificationrecipient";

	public static final String NOTIFICATIONBUTTON_NAME = "sys_notificationbutton";

	public static final String PUBLICATION = "PUBLICATION";
	public static final String PUBLICATIONREADLOG = "PUBLICATIONREADLOG";
	public static final String REPORTBUTTON = "REPORTBUTTON";

	/**
	 * REPORTFIELD, REPORTRELATION, REPORTRELATIONENTRY and REPORTTYPE all carry ids only.
	 */
	public static final Integer REPORTFIELD = 153;

	public static final Integer REPORTRELATION = 325;

	public static final Integer REPORTRELATIONENTRY = 218;


	public static final Integer REPORTTYPE = 152;

	/**
	 * ROLE's name is ROLE_NAME, three lines down. The two mobile strings declared between them are
	 * separate.
	 */
	public static final Integer ROLE = 7;
	public static final String MOBILE_ROLE_NAME = "sys_mobile_role";
	public static final String MOBILE_VERSION_NAME = "sys_mobile_version";
	public static final String ROLE_NAME = "role";
	public static final String ROLE_MODULE_NAME = "sys_rolemodule";

	public static final Integer RULE = 4;
	public static final String RULE_NAME = "RULE";

	public static final String RULE_ENTRY_NAME = "sys_rule_entry";
	public static final String SYS_SUBSYSTEM = "sys_subsystem";

	public static final Integer SYSPARAM = 16;

	public static final String TEXT_INTEX_QUEUE = "TextIndexQueue";

	public static final String TIME_ZONE = "TimeZone";

	/**
	 * USER_NAME holds "USER" and USERROLE holds "USERROLE". USERROLE is a string, not an id.
	 */
	public static final Integer USER = 3;
	public static final String USER_MESSAGE = "usermessage";
	public static final String USER_NAME = "USER";
	public static final String USERROLE = "USERROLE";

	/**
	 * USERSESSION has an id only.
	 */
	public static final Integer USERSESSION = 18;

	public static final Integer WORKFLOW = 40;
	public static final String WORKFLOW_NAME = "Workflow";
	public static final Integer WORKFLOWSTEP = 41;
	public static final String WORKFLOWSTEP_NAME = "workflowstep";
	public static final String WORKFLOWTRANSITIONRULE_NAME = "workflowtransitionrule";
	/**
	 * WORKFLOWTRANSITION's id sits between WORKFLOWTRANSITIONRULE_NAME and its own name. The
	 * rule's id, 236, is declared further down.
	 */
	public static final Integer WORKFLOWTRANSITION = 42;

	public static final String WORKFLOWTRANSITION_NAME = "workflowtransition";

	public static final Integer WORKFLOWTRANSITIONACCESS = 253;
	public static final String WORKFLOWTRANSITIONACCESS_NAME = "workflowtransitionaccess";
	public static final String ENTITY_WORKFLOW_NAME = "entityworkflow";
	public static final String USER_NAMED_LICENSE = "sys_usernamedlicense";

	public static final Integer WORKFLOWTRANSITIONRULE = 236;

	public static final String WORKSPACE = "Workspace";
	/**
	 * The Integer id 50 for WORKSPACE. It is unrelated to Constants.SYSTEM_WORKSPACE_ID and to
	 * FieldNameConstants.WORKSPACE_ID, which is a field-name string.
	 */
	public static final Integer WORKSPACE_ID = 50;
	public static final String WORKSPACE_INTEGRATION = "sys_workspace_integration";
	public static final String WORKSPACEMODULE = "WORKSPACEMODULE";

	public static final String ENTITYRECONCILIATION_NAME = "entityreconciliation";

	/**
	 * From here to the end of the class only strings are declared; none of these entities has an
	 * id here.
	 */
	public static final String CI_TYPE = "citype";
	public static final String CI_TYPE_PARAMS_NAME = "citypeparams";
	public static final String CI_PARAM = "ciparam";
	public static final String ICONS_NAME = "icons";
	public static final String WORKSPACE_USER_NAME = "workspace_user";
	public static final String WORKSPACE_REQUEST = "sys_workspace_request";
	public static final String SYS_FILE_DOWNLOAD_LOG = "sys_file_download_log";
	public static final String SYS_DOC_FORM_TEMPLATE = "sys_docformtemplate";
	public static final String SYS_QUERY_MODEL = "sys_querymodel";

	public static final String WIZARD_NAME = "wizard";
	public static final String WIZARD_STEP_NAME = "wizard_step";
	public static final String WIZARD_TRANSITION_NAME = "wizard_transition";
	public static final String WIZARD_TRANSITION_RULE_NAME = "wizard_transition_rule";
	public static final String ENTITY_WIZARD_STEP_NAME = "entity_wizard_step";
	public static final String ENTITY_WIZARD_STEP_STATE_NAME = "entity_wizard_step_state";
	public static final String WIZARD_ENTITY_TRANSITION_LOG_NAME = "wizardentitytransitionlog";
	public static final String EXTERNAL_APPLICATION_NAME = "external_application";
	public static final String APPLICATION_NODE_NAME = "application_node";
	public static final String EXTERNAL_APPLICATION_EXEC_LOG_NAME = "external_application_exec_log";

	public static final String INTEGRATION_SCRIPT_NAME = "IntegrationScript";
	public static final String INTEGRATION_MAPPING_SCRIPT_NAME = "IntegrationMappingScript";
	public static final String INTEGRATION_ENTITY_MAPPING_NAME = "IntegrationEntityMapping";
	public static final String INTEGRATION_FIELD_MAPPING_NAME = "IntegrationFieldMapping";
	public static final String INTEGRATION_LOG = "integration_log";

	public static final String HTTP_REQUEST = "HttpRequest";
	public static final String REQUEST_AUTHORIZATION = "RequestAuthorization";
	public static final String REQUEST_HEADER = "HttpHeader";

	public static final String KAFKA_DATA_SETTINGS = "kafkaDataSettings";
	public static final String KAFKA_LINKED_DATA_SETTINGS = "sys_kafkaLinkedDataSettings";
	public static final String DATA_FOR_KAFKA = "dataforkafka";
	public static final String MANDATORY_SENT_DATA_FOR_KAFKA = "sys_mandatorysentdataforkafka";
	public static final String KAFKA_TOPIC = "kafkatopic";
	public static final String EXPORT_DATA_LOG = "exportdatalog";
	public static final String DATA_MODEL_SCHEMA = "datamodelschema";
	public static final String PAYMENT = "payment";
	public static final String PAYER = "payer";

	public static final String ELECTRONIC_SIGNED_DATA = "electronic_signed_data";
	public static final String UNSUBSCRIBED_NOTIFICATIONS = "unsubscribed_notifications";

	public static final String DISPLAYRULE_NAME = "sys_displayrule";
	public static final String KANBAN_GROUPS_NAME = "sys_kanban_groups";
	public static final String KANBAN_RESTRICTIONS_NAME = "sys_group_restrictions";
	public static final String SYS_ADDITIONAL_ATTRIBUTES = "sys_additional_attributes";
	public static final String SYS_ADDITIONAL_ATTRIBUTES_FIELD = "sys_additional_attributes_field";
	public static final String SYS_ENTITY_ML_SEARCH = "sys_entitymlsearch";

	/**
	 * Plain lower-case names without the sys_ prefix.
	 */
	public static final String INCIDENT = "incident";
	public static final String REQUEST = "request";
	public static final String TASK = "task";

	public static final String PROBLEM = "problem";
    public static final String CHANGE = "change";
}
