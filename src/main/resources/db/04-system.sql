-- Records that the jobs' code reads by id or short name.

-- the format of a type's change history field (FieldFormat.DEFAULT_HISTORY, set when a type is activated) and the
-- lookup of a daemon by its short name (deamonjob.deamonName, 02-system.sql)
INSERT INTO system.ipfieldformat (field_format_id, display_name, field_type, widget_type, lookup_entity, lookup_field,
    lookup_field_display, workspace_id, is_active, short_name) VALUES
    (20, 'History', 'VIRTUAL', 'textarea', NULL, NULL, NULL, 1, 1, 'history'),
    (615, 'Daemon', 'STRING', 'autocomplete', 'deamonInfo', 'shortName', 'deamonName', 1, 1, 'deamon');

-- the e-mails with a user's confirmation code: the confirmation of a registered e-mail (UserRestService), the same
-- for a user of another workspace, and the restore of a password (SecurityUtils.processResotrePasswordRequest)
INSERT INTO system.ipnotification (notificationid, notificationname, notificationtype, subject, body, shortname,
    isactive, workspaceid) VALUES
    (615, 'E-mail confirmation', 'EMAIL', 'E-mail confirmation', 'Your confirmation code: [confirmationCode]',
     '9f628810-93a5-1b7d-3c02-fe5745d16f89', 1, 1),
    (616, 'E-mail confirmation (workspace)', 'EMAIL', 'E-mail confirmation', 'Your confirmation code: [confirmationCode]',
     'fc010aec-173b-34eb-3fd7-357b0680ec03', 1, 1),
    (617, 'Password restore', 'EMAIL', 'Password restore', 'Your password restore code: [confirmationCode]',
     'ef3f16ba-574b-267a-6c56-491ac7e9c7e4', 1, 1);
