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
    -- the settings of the kanban, calendar, gantt, chart, map and list views (DisplayDescription)
    (12, 'actualDateField', 'STRING', 0, NULL), (12, 'aggregateFunction', 'STRING', 0, NULL),
    (12, 'aggregateFunctionArgumentField', 'STRING', 0, NULL), (12, 'calendarIdCalculation', 'TEXT', 0, NULL),
    (12, 'calendarStartDateCalculation', 'TEXT', 0, NULL), (12, 'canEditDatesField', 'STRING', 0, NULL),
    (12, 'canEditItemField', 'STRING', 0, NULL), (12, 'canEditLevelField', 'STRING', 0, NULL),
    (12, 'canEditRelationsField', 'STRING', 0, NULL), (12, 'centerLatitude', 'DOUBLE', 0, NULL),
    (12, 'centerLongitude', 'DOUBLE', 0, NULL), (12, 'columns', 'STRING', 1, NULL),
    (12, 'createButtonLabel', 'STRING', 0, NULL), (12, 'createModalButtonLabel', 'STRING', 0, NULL),
    (12, 'data_colors_field', 'STRING', 0, NULL), (12, 'data_date_field', 'STRING', 0, NULL),
    (12, 'data_description_field', 'STRING', 0, NULL), (12, 'data_displayname_field', 'STRING', 0, NULL),
    (12, 'data_group_field', 'STRING', 0, NULL), (12, 'data_id_field', 'STRING', 0, NULL),
    (12, 'data_shortname_field', 'STRING', 0, NULL), (12, 'data_tags_field', 'STRING', 0, NULL),
    (12, 'dateDescription', 'TEXT', 0, NULL), (12, 'dateField', 'STRING', 0, NULL),
    (12, 'dayTypeField', 'STRING', 0, NULL), (12, 'defaultCollapsed', 'BOOLEAN', 0, NULL),
    (12, 'defaultTimeScale', 'STRING', 0, NULL), (12, 'detailsWizardId', 'INTEGER', 0, NULL),
    (12, 'disableCalendarTimeScale', 'BOOLEAN', 0, NULL), (12, 'disableColumnsSettings', 'BOOLEAN', 0, NULL),
    (12, 'disableFilterSettings', 'BOOLEAN', 0, NULL), (12, 'disableGroupSettings', 'BOOLEAN', 0, NULL),
    (12, 'disableSortSettings', 'BOOLEAN', 0, NULL), (12, 'docFormTemplate', 'STRING', 0, NULL),
    (12, 'eventIdField', 'STRING', 0, NULL), (12, 'eventTypes', 'STRING', 1, NULL),
    (12, 'excel_dataHolder_code', 'TEXT', 0, NULL), (12, 'executionPercent', 'STRING', 0, NULL),
    (12, 'executionPeriod', 'STRING', 0, NULL), (12, 'forceRedraw', 'BOOLEAN', 0, NULL),
    (12, 'ganttCanCreateItem', 'BOOLEAN', 0, NULL), (12, 'ganttCanEdit', 'BOOLEAN', 0, NULL),
    (12, 'ganttCanEditItemDates', 'BOOLEAN', 0, NULL), (12, 'ganttCanEditItemInterval', 'BOOLEAN', 0, NULL),
    (12, 'ganttCanEditLevel', 'BOOLEAN', 0, NULL), (12, 'ganttEventType', 'STRING', 1, NULL),
    (12, 'geoScale', 'DOUBLE', 0, NULL), (12, 'graphtypefield', 'STRING', 0, NULL),
    (12, 'groupByField', 'STRING', 0, NULL), (12, 'groupFilterQuery', 'TEXT', 0, NULL),
    (12, 'groupNumberField', 'STRING', 0, NULL), (12, 'groupType', 'STRING', 0, NULL),
    (12, 'groups_sqlquery', 'TEXT', 0, NULL), (12, 'headerColor', 'STRING', 0, NULL),
    (12, 'hideExcel', 'BOOLEAN', 0, NULL), (12, 'hideId', 'BOOLEAN', 0, NULL),
    (12, 'hideLegendEmptyAreas', 'BOOLEAN', 0, NULL), (12, 'hideTotalAmount', 'BOOLEAN', 0, NULL),
    (12, 'hierarchyRootQuery', 'TEXT', 0, NULL), (12, 'iconField', 'STRING', 0, NULL),
    (12, 'isMilestone', 'STRING', 0, NULL), (12, 'is_expanded_legend', 'BOOLEAN', 0, NULL),
    (12, 'is_replicated', 'BOOLEAN', 0, NULL), (12, 'is_separate_page', 'BOOLEAN', 0, NULL),
    (12, 'kanban_displayname_field', 'STRING', 0, NULL), (12, 'kanban_entitytypeid', 'INTEGER', 0, NULL),
    (12, 'kanban_initialdate_field', 'STRING', 0, NULL), (12, 'kanban_isfinish_field', 'STRING', 0, NULL),
    (12, 'kanban_norm_ei_field', 'STRING', 0, NULL), (12, 'kanban_norm_field', 'STRING', 0, NULL),
    (12, 'kanban_sortorder_field', 'STRING', 0, NULL), (12, 'kanban_sysname_field', 'STRING', 0, NULL),
    (12, 'kanban_wiplimit_field', 'STRING', 0, NULL), (12, 'kanban_workflowid', 'INTEGER', 0, NULL),
    (12, 'km_article', 'STRING', 0, NULL), (12, 'latitudeField', 'STRING', 0, NULL), (12, 'legend', 'TEXT', 0, NULL),
    (12, 'list_custom_rows_number', 'INTEGER', 0, NULL), (12, 'longitudeField', 'STRING', 0, NULL),
    (12, 'newsFeedIdCalculation', 'TEXT', 0, NULL), (12, 'predecessorLagsField', 'STRING', 0, NULL),
    (12, 'predecessorsField', 'STRING', 0, NULL), (12, 'predictedDateField', 'STRING', 0, NULL),
    (12, 'progressColorField', 'STRING', 0, NULL), (12, 'progressDescription', 'TEXT', 0, NULL),
    (12, 'progressField', 'STRING', 0, NULL), (12, 'progressbarAbsWidthType', 'STRING', 0, NULL),
    (12, 'rows', 'STRING', 1, NULL), (12, 'sectionsType', 'STRING', 0, NULL),
    (12, 'seriesBackgroundColorField', 'STRING', 0, NULL), (12, 'seriesColorField', 'STRING', 0, NULL),
    (12, 'seriesField', 'STRING', 0, NULL), (12, 'skipUserSettings', 'BOOLEAN', 0, NULL),
    (12, 'stackedType', 'STRING', 0, NULL), (12, 'useDeclination', 'BOOLEAN', 0, NULL),
    (12, 'valueDescField', 'STRING', 0, NULL), (12, 'valueField', 'STRING', 0, NULL),
    (12, 'xValueField', 'STRING', 0, NULL), (12, 'yValueField', 'STRING', 0, NULL), (12, 'yaxisfield', 'STRING', 0, NULL),
    (106, 'fieldName', 'STRING', 0, NULL), (106, 'displayName', 'STRING', 0, NULL), (106, 'fieldFormatId', 'INTEGER', 0, NULL),
    (106, 'defaultValue', 'TEXT', 0, NULL), (106, 'isVisible', 'BOOLEAN', 0, NULL), (106, 'isRequired', 'BOOLEAN', 0, NULL),
    (106, 'sortOrder', 'INTEGER', 0, NULL),
    (105, 'aggregateFunction', 'STRING', 0, NULL), (105, 'fieldName', 'STRING', 0, NULL),
    (108, 'parentField', 'STRING', 0, NULL), (108, 'displayName', 'STRING', 0, NULL),
    -- dashboards (DashboardDescription, DashboardField, DashboardDisplayRelation)
    (209, 'dashboardName', 'STRING', 0, NULL), (209, 'displayNameTemplate', 'STRING', 0, NULL),
    (209, 'baseFormDefinition', 'TEXT', 0, NULL), (209, 'baseFormDefinitionTmp', 'TEXT', 0, NULL),
    (209, 'searchFormDefinition', 'TEXT', 0, NULL), (209, 'linkToObject', 'STRING', 0, NULL),
    (113, 'fieldName', 'STRING', 0, NULL), (113, 'displayName', 'STRING', 0, NULL), (113, 'fieldFormatId', 'INTEGER', 0, 'fieldformat_id'),
    (113, 'sortOrder', 'INTEGER', 0, NULL), (113, 'visible', 'BOOLEAN', 0, NULL),
    -- the buttons of an entity type per display mode (EntityButtons)
    (34, 'buttonId', 'INTEGER', 0, NULL), (34, 'displayMode', 'STRING', 0, NULL), (34, 'ifCondition', 'TEXT', 0, NULL),
    (34, 'sortOrder', 'INTEGER', 0, NULL), (34, 'closeAfterProcess', 'BOOLEAN', 0, NULL),
    -- what a search field, a display relation and a dashboard field read of their settings (SearchField, DisplayRelation, DashboardField)
    (106, 'defaultValueCalculation', 'TEXT', 0, NULL), (106, 'fieldType', 'STRING', 0, NULL), (106, 'isArray', 'BOOLEAN', 0, NULL),
    (106, 'isReadOnly', 'BOOLEAN', 0, NULL), (106, 'isRecalculatable', 'BOOLEAN', 0, NULL), (108, 'parentFieldFormatId', 'INTEGER', 0, NULL),
    (108, 'isExpandableListItems', 'BOOLEAN', 0, NULL), (108, 'displayRatio', 'STRING', 0, NULL), (113, 'isArray', 'BOOLEAN', 0, NULL),
    (113, 'defaultValue', 'TEXT', 0, NULL), (113, 'defaultValueCalculation', 'TEXT', 0, NULL), (113, 'isRequired', 'BOOLEAN', 0, NULL),
    -- a role that opens the portal only (Role), an alert's definition (Alert) and a field mapping between two types (EntityFieldMapping)
    (7, 'isPortalAccessOnly', 'BOOLEAN', 0, NULL), (44, 'displayName', 'STRING', 0, NULL), (44, 'alertCondition', 'TEXT', 0, NULL),
    (44, 'alertScript', 'TEXT', 0, NULL), (44, 'alertLevel', 'STRING', 0, NULL), (44, 'firstTimeCalculation', 'TEXT', 0, NULL),
    (44, 'nextTimeCalculation', 'TEXT', 0, NULL), (44, 'repeatInterval', 'INTEGER', 0, NULL),
    (219, 'sourceFieldName', 'STRING', 0, NULL), (219, 'destinationFieldName', 'STRING', 0, NULL),
    (219, 'mappingCalculation', 'TEXT', 0, NULL), (219, 'onInit', 'BOOLEAN', 0, NULL), (219, 'onUpdate', 'BOOLEAN', 0, NULL),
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
