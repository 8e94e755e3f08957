-- A display over a system entity, read through /v2/view: the list of login history records
-- (sys_loginhistory) and its details display (sys_loginhistory_details), with the forms that
-- DisplaySystemLogic builds for them, and a few login history records.
INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name, short_name, display_name,
    display_name_template, display_type, usage_type, key_field, selection_type, access_type, can_create, can_create_modal,
    can_update, can_delete, details_display_id, start_date_field, base_form_definition, base_form_definition_tmp,
    workspace_id, is_active, created_by_id, created_time) VALUES
    (500, 102, 'loginhistory', 'sys_loginhistory', 'sys_loginhistory_list', 'Login history', 'LoginHistory', 'list',
     'default', 'loginhistoryid', 'filter', 'ANY', 1, 1, 1, 1, 501, 'createdTime',
     '{"columnNames":["createdbyid","createdtime","eventname","ipaddress","isactive","loginhistoryid","shortname","token","updatedbyid","updatedtime","userid","workspaceid"],"title":"LoginHistory","columnList":["createdbyid","createdtime","eventname","ipaddress","isactive","loginhistoryid","shortname","token","updatedbyid","updatedtime","userid","workspaceid"]}',
     '{"columns":{"loginhistoryid":{"label":"loginHistoryId","visible":true,"order":0},"eventname":{"label":"eventName","visible":true,"order":1},"userid":{"label":"userId","visible":true,"order":2},"ipaddress":{"label":"ipAddress","visible":true,"order":3},"token":{"label":"token","visible":true,"order":4},"workspaceid":{"label":"workspaceId","visible":true,"order":5},"isactive":{"label":"isActive","visible":true,"order":6},"shortname":{"label":"shortName","visible":true,"order":7},"createdbyid":{"label":"createdById","visible":true,"order":8},"createdtime":{"label":"createdTime","visible":true,"order":9},"updatedbyid":{"label":"updatedById","visible":true,"order":10},"updatedtime":{"label":"updatedTime","visible":true,"order":11}}}',
     1, 1, 1, now()),
    (501, 102, 'loginhistory', 'sys_loginhistory_details', 'sys_loginhistory_details', 'Login history record', 'LoginHistory',
     'details', 'default', 'loginhistoryid', NULL, 'ANY', 1, NULL, 1, 1, NULL, 'createdTime',
     '{"title":"LoginHistory","subtitle":null,"sectionList":[{"sectionName":"Общая информация","fieldList":[{"fieldName":"createdbyid","colspan":1},{"fieldName":"createdtime","colspan":1},{"fieldName":"eventname","colspan":1},{"fieldName":"ipaddress","colspan":1},{"fieldName":"isactive","colspan":1},{"fieldName":"loginhistoryid","colspan":1},{"fieldName":"shortname","colspan":1},{"fieldName":"token","colspan":1},{"fieldName":"updatedbyid","colspan":1},{"fieldName":"updatedtime","colspan":1},{"fieldName":"userid","colspan":1},{"fieldName":"workspaceid","colspan":1}]}]}',
     '[{"name":"Общая информация","order":0,"visible":true,"hidden":false,"isOpen":false,"isExistInMemory":true,"widgets":[{"name":"loginhistoryid","type":"FIELD","row":0,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"eventname","type":"FIELD","row":0,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"userid","type":"FIELD","row":1,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"ipaddress","type":"FIELD","row":1,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"token","type":"FIELD","row":2,"col":0,"sizeX":12,"sizeY":3,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"workspaceid","type":"FIELD","row":4,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"isactive","type":"FIELD","row":4,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"shortname","type":"FIELD","row":5,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"createdbyid","type":"FIELD","row":5,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"createdtime","type":"FIELD","row":6,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"updatedbyid","type":"FIELD","row":6,"col":6,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false},{"name":"updatedtime","type":"FIELD","row":7,"col":0,"sizeX":6,"sizeY":1,"order":0,"readOnly":false,"label":null,"style":null,"hidden":false}],"groups":[]}]',
     1, 1, 1, now());

INSERT INTO system.iploginhistory (login_history_id, event_name, user_id, ip_address, workspace_id, is_active, created_by_id, created_time) VALUES
    (1, 'LOGIN', 1, '127.0.0.1', 1, 1, 1, now() - interval '2 days'),
    (2, 'LOGOUT', 1, '127.0.0.1', 1, 1, 1, now() - interval '2 days'),
    (3, 'LOGIN', 1, '127.0.0.1', 1, 1, 1, now() - interval '1 day');

-- the system buttons of a view's record (ExternalLogicEngine: 2 CREATE, 3 UPDATE, 4 DELETE)
INSERT INTO system.ipbutton (button_id, button_name, display_name, short_name, workspace_id, is_active, created_time) VALUES
    (2, 'CREATE', 'Создать', 'create', 1, 1, now()),
    (3, 'UPDATE', 'Сохранить', 'update', 1, 1, now()),
    (4, 'DELETE', 'Удалить', 'delete', 1, 1, now());

-- a dashboard that shows the login history list
INSERT INTO system.ipdashboardtype (dashboardtype_id, dashboard_name, short_name, display_name, base_form_definition,
    base_form_definition_tmp, workspace_id, is_active, created_time) VALUES
    (500, 'sys_loginhistory_dashboard', 'sys_loginhistory_dashboard', 'Login history',
     '{"title":"Login history","subtitle":null,"sectionList":[{"sectionName":"Представления","fieldList":[{"fieldName":"sys_loginhistory","colspan":1}]}]}',
     '[]', 1, 1, now());
INSERT INTO system.dashboarddisplayrelation_b0 (dashboard_display_relation_id, dashboard_id, display_id, short_name,
    workspace_id, is_active, created_time) VALUES
    (500, 500, 500, 'sys_loginhistory_dashboard_list', 1, 1, now());
