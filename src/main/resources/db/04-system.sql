-- Records that the code reads by id or short name.

-- the format of a type's change history field (FieldFormat.DEFAULT_HISTORY, set when a type is activated) and the
-- lookup of a daemon by its short name (deamonjob.deamonName, 02-system.sql)
INSERT INTO system.ipfieldformat (field_format_id, display_name, field_type, widget_type, lookup_entity, lookup_field,
    lookup_field_display, workspace_id, is_active, short_name) VALUES
    (20, 'History', 'VIRTUAL', 'textarea', NULL, NULL, NULL, 1, 1, 'history'),
    (615, 'Daemon', 'STRING', 'autocomplete', 'deamonInfo', 'shortName', 'deamonName', 1, 1, 'deamon');

-- the e-mails with a user's confirmation code: the confirmation of a registered e-mail (UserRestService), the same
-- for a user of another workspace, and the restore of a password (SecurityUtils.processResotrePasswordRequest);
INSERT INTO system.ipnotification (notificationid, notificationname, notificationtype, subject, body, shortname,
    isactive, workspaceid) VALUES
    (615, 'E-mail confirmation', 'EMAIL', 'E-mail confirmation', 'Your confirmation code: [confirmationCode]',
     '9f628810-93a5-1b7d-3c02-fe5745d16f89', 1, 1),
    (616, 'E-mail confirmation (workspace)', 'EMAIL', 'E-mail confirmation', 'Your confirmation code: [confirmationCode]',
     'fc010aec-173b-34eb-3fd7-357b0680ec03', 1, 1),
    (617, 'Password restore', 'EMAIL', 'Password restore', 'Your password restore code: [confirmationCode]',
     'ef3f16ba-574b-267a-6c56-491ac7e9c7e4', 1, 1),
-- and what the administrators get when a daemon stops answering, fails, or a daemon job fails (DaemonNotifications)
    (618, 'Daemon health', 'EMAIL', 'Daemon [DAEMONNAME] is not active',
     'Last activity: [LASTACTIVITYDATE], first waiting job: [MINJOBSEXPIRATION]', 'DaemonThreadHealth', 1, 1),
    (619, 'Daemon error', 'EMAIL', 'Daemon [DAEMONNAME] failed', '[ERRORMESSAGE]', 'DaemonThreadError', 1, 1),
    (620, 'Daemon job error', 'EMAIL', 'Job [JOBID] of daemon [deamonName] failed', '[jobName]: [ERRORMESSAGE]', 'DaemonJobError', 1, 1);

-- the details display of the shipped display list (04-rest.sql), which a view's record opens and a new display
-- is saved through, with its form (as DisplaySystemLogic writes them)
INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name, short_name, display_name,
    display_name_template, display_type, usage_type, key_field, access_type, base_form_definition, base_form_definition_tmp,
    workspace_id, is_active, created_by_id, created_time) VALUES
    (481, 12, 'Display', 'display_details', 'display_details', 'Display', 'Display', 'details', 'default', 'displaysettingsid', 'ANY',
     '{"title":"Display","subtitle":null,"sectionList":[{"sectionName":"Общая информация","fieldList":[{"fieldName":"viewname","colspan":1},{"fieldName":"displayname","colspan":1},{"fieldName":"entitytypeid","colspan":1},{"fieldName":"tablename","colspan":1},{"fieldName":"displaytype","colspan":1},{"fieldName":"keyfield","colspan":1},{"fieldName":"detailsdisplayid","colspan":1}]}]}',
     '[{"name":"Общая информация","order":0,"visible":true,"hidden":false,"isOpen":false,"isExistInMemory":true,"widgets":[{"name":"viewname","type":"FIELD","row":0,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"displayname","type":"FIELD","row":0,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"entitytypeid","type":"FIELD","row":1,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"tablename","type":"FIELD","row":1,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"displaytype","type":"FIELD","row":2,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"keyfield","type":"FIELD","row":2,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"detailsdisplayid","type":"FIELD","row":3,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false}],"groups":[]}]',
     1, 1, 1, now());
UPDATE system.display_b0 SET details_display_id = 481, key_field = 'displaysettingsid' WHERE displaysettings_id = 480;

-- The system views that native SQL of the code reads by field names (KanbanDataService: a card moved between
-- workflow groups finds its transition and button; WorkFlowTransitionRulesExportService), as
-- DDLEngine.createOrReplaceView makes a type's view: v_<table> with one column per field.
DO $$
DECLARE
    et record;
BEGIN
    FOR et IN SELECT * FROM system.ipentitytype WHERE entitytype_id IN (4, 33, 40, 42, 236) LOOP
        EXECUTE format('CREATE VIEW system.%I AS SELECT %s FROM system.%I', 'v_' || lower(et.table_name),
            (SELECT string_agg(format('%I AS %I', ef.sql_field_name, ef.field_name), ', ' ORDER BY ef.entityfield_id)
               FROM system.ipentityfield ef
              WHERE ef.entitytype_id = et.entitytype_id AND ef.is_virtual = 0 AND ef.is_array = 0),
            et.sql_table_main);
    END LOOP;
END;
$$;
