-- System entities that the code reads by name beside those of 02-metadata.sql, in its form:
-- system.ip_entity(id, table name, SQL table, fields).

-- the base data type (EntityTypeUtils.BASE_DATA_ET_ID): abstract, no table; the fields a type gets when its
-- workflow is switched on (EntityTypeSystemLogic) or when it gets a short name (TableUtils) are copied from it
SELECT system.ip_entity(26, 'data', 'data', ARRAY['dataId INTEGER', 'workflowId INTEGER', 'workflowStepId INTEGER',
    'workflowStepName STRING']);
UPDATE system.ipentitytype SET is_abstract = 1 WHERE entitytype_id = 26;

-- the log of a failed daemon job (DaemonJob.saveErrorLog)
SELECT system.ip_entity(615, 'sys_logic_log', 'sys_logic_log', ARRAY['logicLogId INTEGER', 'displayName STRING',
    'eventtype STRING', 'recordid INTEGER', 'threadname STRING', 'logtype STRING', 'description TEXT']);

-- who gets the notification of a record's change (NotificationRecipient)
SELECT system.ip_entity(331, 'notificationrecipient', 'ipnotificationrecipient', ARRAY['notificationRecipientId INTEGER',
    'entityNotificationId INTEGER', 'recipientObjectType STRING', 'recipientObjectId INTEGER', 'recipientCalculation TEXT',
    'excludeCurrentUser BOOLEAN', 'calculationType STRING', 'recipientField STRING', 'messengerCalculationType STRING',
    'messengerType STRING', 'messengerCalculation TEXT']);

-- a captcha's answer and image (Captcha, SecurityUtils.validateCaptcha)
SELECT system.ip_entity(616, 'sys_captcha', 'sys_captcha', ARRAY['captchaId INTEGER', 'content STRING', 'imageFile INTEGER']);

-- a button's logic run for another node of the application (ExternalAppsUtils, ExternalButtonTask)
SELECT system.ip_entity(617, 'external_application_exec_log', 'external_application_exec_log', ARRAY['execLogId INTEGER',
    'sourceNode STRING', 'calculatingTag STRING', 'status STRING']);

-- the application whose node a button with runOnHLOServer runs on (hloServer: its short name), and that node's
-- host:port (ViewRestController.processButtonOnHLOServer, ExternalAppsUtils.findExternalServer)
SELECT system.ip_entity(625, 'external_application', 'external_application', ARRAY['externalApplicationId INTEGER',
    'displayName STRING']);
SELECT system.ip_entity(626, 'application_node', 'application_node', ARRAY['applicationNodeId INTEGER',
    'externalApplicationId INTEGER', 'address STRING']);

-- the access to a field in a workflow step (EntityFieldAccessFactory)
SELECT system.ip_entity(618, 'fieldaccessmap', 'ipfieldaccessmap', ARRAY['fieldAccessMapId INTEGER', 'entityFieldId INTEGER',
    'workflowStepId INTEGER', 'isHidden BOOLEAN', 'isReadOnly BOOLEAN', 'isRequired BOOLEAN']);

-- the grouping and order of a list view's values by a field (DisplayDescription, DisplayListGrouping)
SELECT system.ip_entity(619, 'sys_displaylistgrouping', 'sys_displaylistgrouping', ARRAY['displayListGroupingId INTEGER',
    'displayId INTEGER', 'fieldName STRING', 'ignoreSorting BOOLEAN', 'orderByField STRING', 'orderDirection STRING',
    'orderByValues TEXT']);

-- who may open a display whose access type is BY_MAP (DisplayAccessEntry)
SELECT system.ip_entity(620, 'displayaccessmap', 'ipdisplayaccessmap', ARRAY['displayAccessMapId INTEGER', 'displayId INTEGER',
    'accessObject STRING', 'accessObjectSn STRING', 'accessCalculation TEXT']);

-- the individual history of the rules (HistorySettings: "<table>_history", shaped as history), which a deleted
-- rule's rows leave with it (RuleSystemLogic.afterDelete)
SELECT system.ip_entity(621, 'rule_history', 'rule_history', ARRAY['historyId INTEGER', 'entityTypeId INTEGER', 'entityId INTEGER',
    'eventType STRING', 'fieldName STRING', 'oldValueText TEXT', 'newValueText TEXT']);
UPDATE system.ipentitytype SET base_entitytype_id = 24 WHERE entitytype_id = 621;

-- an export of data (UnloadScript): its entries (exportdataentry, 02-metadata.sql), the SQL run before and after
-- them, and the file it was written to (ExportUtils.saveLogicExportToAttachment), which an import reads
SELECT system.ip_entity(622, 'exportdata', 'ipexportdata', ARRAY['exportDataId INTEGER', 'displayName STRING',
    'exportAllChangedLogicByPeriod BOOLEAN', 'changedLogicByCurrentUser BOOLEAN', 'exportSubsystemLogic BOOLEAN',
    'subsystem STRING', 'periodStart DATETIME', 'periodEnd DATETIME', 'exportResultId INTEGER']);
SELECT system.ip_entity(623, 'sys_exportdataqueryentry', 'sys_exportdataqueryentry', ARRAY['exportDataQueryEntryId INTEGER',
    'exportDataId INTEGER', 'sqlQuery TEXT', 'isPostQuery BOOLEAN', 'sortOrder INTEGER']);

-- the client rules of a display (RuleUtils.getSearchFormUIEventRuleIds, DisplayRuleUICache)
SELECT system.ip_entity(624, 'sys_displayrule', 'sys_displayrule_b0', ARRAY['displayRuleId INTEGER',
    'displaySettingsId INTEGER displaysettings_id', 'ruleId INTEGER', 'eventId INTEGER', 'sortOrder INTEGER']);

-- the entries of a rule of type CHANGE_FIELD_PROPERTIES, from which its client script is built (RuleEntry);
-- fieldNames is a string array
SELECT system.ip_entity(627, 'sys_rule_entry', 'sys_rule_entry', ARRAY['ruleEntryId INTEGER', 'ruleId INTEGER',
    'actionType STRING', 'calculationType STRING', 'fieldName STRING', 'intervalAmount INTEGER', 'intervalTimeUnits STRING',
    'runIfFalseCondition BOOLEAN', 'expression TEXT', 'condition_type_date STRING', 'period_action STRING', 'dateField STRING',
    'datetimeValue DATETIME', 'tableName STRING']);

-- the fields of a rule of type MANDATORY_FIELDS and of a rule entry (values in ipstringarray); a rule is a server rule
-- unless isUi is set
INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
    sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
    is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id)
SELECT nextval('system.hibernate_sequence'), et, 'fieldnames', 1, 'STRING', 'ipstringarray', 'field_names', 0, 1, 0, 1, 0, 1,
    'fieldNames', 0, 0, 0, 1, sn, 1, 5
FROM (VALUES (4, 'rule_fieldnames'), (627, 'sys_rule_entry_fieldnames')) AS f(et, sn);
UPDATE system.ipentityfield SET default_value = '0' WHERE entitytype_id = 4 AND field_name = 'isui';

-- a daemon job names its daemon by the daemon's short name; DeamonUtils reads the daemon's name through it
-- (deamonName->deamonname), a lookup to deamonInfo (field format 615, 04-system.sql)
UPDATE system.ipentityfield SET field_format_id = 615 WHERE entitytype_id = 13 AND field_name = 'deamonname';
-- a job that DeamonUtils schedules is NEW until its daemon takes it (DaemonThread, DeamonUtils.hasDuplicates)
UPDATE system.ipentityfield SET default_value = 'NEW' WHERE entitytype_id = 13 AND field_name = 'jobstatus';
