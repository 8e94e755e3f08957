-- Rows that the REST resources of lookups, account info, comments and favourites read: a lookup of entity types,
-- the comment list format, the lookup of displays, the display the account info is described by and the
-- rule of its events.
INSERT INTO system.ipfieldformat (field_format_id, display_name, field_type, widget_type, lookup_entity, lookup_field,
    lookup_field_display, workspace_id, is_active, short_name) VALUES
    (480, 'Entity type', 'INTEGER', 'autocomplete', 'entitytype', 'entityTypeId', 'tableName', 1, 1, 'entitytype'),
    (481, 'Comments', 'TEXT', 'commentList', NULL, NULL, NULL, 1, 1, 'comment_list'),
    (482, 'Display', 'INTEGER', 'autocomplete', 'Display', 'displaySettingsId', 'displayName', 1, 1, 'display');

INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, view_name, display_type, usage_type, display_name,
    table_name, workspace_id, is_active, short_name)
VALUES (480, 12, 'display', 'list', 'default', 'Display', 'Display', 1, 1, 'display');

INSERT INTO system.iprule (rule_id, display_name, is_ui, workspace_id, is_active, short_name)
VALUES (480, 'Account info events', 1, 1, 1, 'getinfo_events');

-- A field written through the code gets its field format as search field format when it has none
-- (EntityFieldSystemLogic); the shipped fields get the same (FieldFormatRestController's lookup_data reads it).
UPDATE system.ipentityfield SET search_field_format_id = field_format_id WHERE search_field_format_id IS NULL;
