-- Buttons: a record is created, updated and deleted through a view by the system buttons
-- (ExternalLogicEngine.CREATE_BUTTON_ID ...), read by Button and RuleUtils.
SELECT system.ip_entity(33, 'button', 'ipbutton', ARRAY['buttonId INTEGER', 'displayName STRING', 'buttonName STRING',
    'workflowTransitionId INTEGER workflowtransition_id', 'keyboardKey STRING', 'imageUrl STRING', 'runOnHLOServer BOOLEAN run_on_hlo_server',
    'async BOOLEAN', 'hloServer STRING', 'saveAfterProcess BOOLEAN']);
SELECT system.ip_entity(35, 'buttonrule', 'ipbuttonrule', ARRAY['buttonRuleId INTEGER', 'buttonId INTEGER', 'ruleId INTEGER',
    'afterServerRules BOOLEAN', 'sortOrder INTEGER']);

-- the field mapping of a dashboard's display (DashboardDisplayRelation reads it)
SELECT system.ip_entity(502, 'DashboardDisplayRelationEntry', 'dashboarddisplayrelationentry_b0', ARRAY[
    'dashboardDisplayRelationEntryId INTEGER', 'dashboardDisplayRelationId INTEGER', 'dashboardId INTEGER', 'displayId INTEGER',
    'dashboardFieldName STRING', 'searchFieldName STRING', 'defaultValue TEXT']);

-- Views (Display, id 12) and what a view request reads beside it: the fields that
-- DisplayDescription, DisplaySystemLogic and SearchField read, added to the entities that
-- 02-metadata.sql declares (those it already has are skipped). A field is (entity type id, name, data type, is array); its column is
-- the name in snake case, as system.ip_entity makes it, or the one given. Array values live in ipstringarray.
INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
    sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
    is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id)
SELECT nextval('system.hibernate_sequence'), f.et, lower(f.name), 1, f.type,
    CASE WHEN f.arr = 1 THEN 'ipstringarray' ELSE et.sql_table_main END,
    coalesce(f.col, lower(regexp_replace(f.name, '([a-z0-9])([A-Z])', '\1_\2', 'g'))), 0, 1, 0, 1, 0, 1, f.name, 0, 0, 0, f.arr,
    lower(et.table_name || '_' || f.name), 1,
    array_position(ARRAY['INTEGER', 'DOUBLE', 'BOOLEAN', 'BIGINT', 'STRING', 'TEXT', 'DATETIME', 'DATE', 'TIME'], f.type)
FROM (VALUES
    (12, 'tableName', 'STRING', 0, NULL::text), (12, 'userId', 'INTEGER', 0, NULL), (12, 'viewName', 'STRING', 0, NULL),
    (12, 'displayType', 'STRING', 0, NULL), (12, 'usageType', 'STRING', 0, NULL), (12, 'displayNameTemplate', 'STRING', 0, NULL),
    (12, 'keyField', 'STRING', 0, NULL), (12, 'filterQuery', 'TEXT', 0, NULL), (12, 'addlFilterQuery', 'TEXT', 0, NULL),
    (12, 'baseFormDefinition', 'TEXT', 0, NULL), (12, 'baseFormDefinitionTmp', 'TEXT', 0, NULL),
    (12, 'searchFormDefinition', 'TEXT', 0, NULL), (12, 'searchFormDefinitionTmp', 'TEXT', 0, NULL),
    (12, 'pinned_column_definition', 'TEXT', 0, NULL), (12, 'groupByFields', 'STRING', 1, NULL), (12, 'orderByFields', 'STRING', 1, NULL),
    (12, 'selectionType', 'STRING', 0, NULL), (12, 'accessType', 'STRING', 0, NULL), (12, 'showSearchFormBeforeDisplay', 'BOOLEAN', 0, NULL),
    (12, 'canCreate', 'BOOLEAN', 0, NULL), (12, 'canCreateModal', 'BOOLEAN', 0, NULL), (12, 'canRelate', 'BOOLEAN', 0, NULL),
    (12, 'canUpdate', 'BOOLEAN', 0, NULL), (12, 'canDelete', 'BOOLEAN', 0, NULL), (12, 'isReadOnly', 'BOOLEAN', 0, NULL),
    (12, 'detailsDisplayId', 'INTEGER', 0, NULL), (12, 'detailsDisplayIdField', 'STRING', 0, NULL), (12, 'hierarchyField', 'STRING', 0, NULL),
    (12, 'titleField', 'STRING', 0, NULL), (12, 'descriptionField', 'STRING', 0, NULL), (12, 'startDateField', 'STRING', 0, NULL),
    (12, 'endDateField', 'STRING', 0, NULL), (12, 'isDetailed', 'BOOLEAN', 0, NULL), (12, 'isExportOn', 'BOOLEAN', 0, NULL),
    (12, 'calendarId', 'INTEGER', 0, NULL), (12, 'newsFeedId', 'INTEGER', 0, NULL), (12, 'autoRefreshInterval', 'INTEGER', 0, NULL),
    (106, 'fieldName', 'STRING', 0, NULL), (106, 'displayName', 'STRING', 0, NULL), (106, 'fieldFormatId', 'INTEGER', 0, NULL),
    (106, 'defaultValue', 'TEXT', 0, NULL), (106, 'isVisible', 'BOOLEAN', 0, NULL), (106, 'isRequired', 'BOOLEAN', 0, NULL),
    (106, 'sortOrder', 'INTEGER', 0, NULL),
    (105, 'aggregateFunction', 'STRING', 0, NULL), (105, 'fieldName', 'STRING', 0, NULL),
    (108, 'parentField', 'STRING', 0, NULL), (108, 'displayName', 'STRING', 0, NULL),
    -- dashboards (DashboardDescription, DashboardField, DashboardDisplayRelation)
    (209, 'dashboardName', 'STRING', 0, NULL), (209, 'displayNameTemplate', 'STRING', 0, NULL),
    (209, 'baseFormDefinition', 'TEXT', 0, NULL), (209, 'baseFormDefinitionTmp', 'TEXT', 0, NULL),
    (209, 'searchFormDefinition', 'TEXT', 0, NULL), (209, 'linkToObject', 'STRING', 0, NULL),
    (113, 'fieldName', 'STRING', 0, NULL), (113, 'displayName', 'STRING', 0, NULL), (113, 'fieldFormatId', 'INTEGER', 0, NULL),
    (113, 'sortOrder', 'INTEGER', 0, NULL), (113, 'visible', 'BOOLEAN', 0, NULL),
    -- the buttons of an entity type per display mode (EntityButtons)
    (34, 'buttonId', 'INTEGER', 0, NULL), (34, 'displayMode', 'STRING', 0, NULL), (34, 'ifCondition', 'TEXT', 0, NULL),
    (34, 'sortOrder', 'INTEGER', 0, NULL), (34, 'closeAfterProcess', 'BOOLEAN', 0, NULL),
    -- a deleted record's alert log goes with it (AlertEngine.cleanAlertLogs)
    (45, 'entityId', 'INTEGER', 0, 'entityid'),
    -- unique constraints: DisplaySystemLogic checks a details display's key field against them (EntityConstraintUtils)
    (316, 'constraintType', 'STRING', 0, NULL), (317, 'entityConstraintId', 'INTEGER', 0, 'entityconstraint_id'),
    (317, 'fieldName', 'STRING', 0, NULL)
) AS f(et, name, type, arr, col)
JOIN system.ipentitytype et ON et.entitytype_id = f.et
WHERE NOT EXISTS (SELECT 1 FROM system.ipentityfield ef WHERE ef.entitytype_id = f.et AND ef.field_name = lower(f.name));
-- EntityConstraintUtils joins the two constraint tables on entityconstraint_id
UPDATE system.ipentityfield SET sql_field_name = 'entityconstraint_id' WHERE entitytype_id IN (316, 317) AND field_name = 'entityconstraintid';
-- A details form places each field in the section its defaultGroup names; EntityFieldSystemLogic
-- defaults it to the overview section (LocalizationUtils.getDetailsOverviewSectionName). This file
-- runs last of the 02 files.
UPDATE system.ipentityfield SET default_group = 'Общая информация' WHERE default_group IS NULL;
