-- A list and a details view of the field formats, with their forms (as
-- DisplaySystemLogic writes them), the rows that the export of a view to Excel
-- (POST /v2/export/view/{display}) and the export of a record to Word read.
INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name, short_name, display_name,
    display_name_template, display_type, usage_type, key_field, access_type, details_display_id, base_form_definition,
    base_form_definition_tmp, workspace_id, is_active, created_by_id, created_time) VALUES
    (700, 6, 'FIELDFORMAT', 'fieldformat_list', 'fieldformat_list', 'Field formats', 'Field format', 'list', 'default',
     'fieldformatid', 'ANY', 701,
     '{"columnNames":["displayname","fieldtype","widgettype"],"title":"Field format","columnList":["displayname","fieldtype","widgettype"]}',
     '{"columns":{"displayname":{"label":"displayName","visible":true,"order":0},"fieldtype":{"label":"fieldType","visible":true,"order":1},"widgettype":{"label":"widgetType","visible":true,"order":2}}}',
     1, 1, 1, now()),
    (701, 6, 'FIELDFORMAT', 'fieldformat_details', 'fieldformat_details', 'Field format', 'Field format', 'details', 'default',
     'fieldformatid', 'ANY', NULL,
     '{"title":"Field format","subtitle":null,"sectionList":[{"sectionName":"Field format","fieldList":[{"fieldName":"displayname","colspan":1},{"fieldName":"fieldtype","colspan":1},{"fieldName":"widgettype","colspan":1}]}]}',
     '[{"name":"Field format","order":0,"visible":true,"hidden":false,"isOpen":false,"isExistInMemory":true,"widgets":[{"name":"displayname","type":"FIELD","row":0,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"fieldtype","type":"FIELD","row":0,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"widgettype","type":"FIELD","row":1,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false}]}]',
     1, 1, 1, now());
