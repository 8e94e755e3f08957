-- The languages that the code names (ru: the system messages, en: a new user's default), and the
-- administrator's menu: a group with the shipped lists; the role opens its first item after sign-in.
INSERT INTO system.localization_b0 (localization_id, short_name, display_name, workspace_id, is_active)
VALUES (940, 'ru', 'Русский', 1, 1), (941, 'en', 'English', 1, 1);

INSERT INTO system.ipmenu (menu_id, parent_menu_id, menu_name, menu_type, action_type, settings_name, href, sort_order,
    workspace_id, is_active, short_name)
VALUES (950, NULL, 'Administration', 'group', NULL, NULL, NULL, 0, 1, 1, 'admin_menu'),
       (951, 950, 'Login history', 'item', 'OPEN_DISPLAY', 'sys_loginhistory', '#/sys_loginhistory', 1, 1, 1, 'admin_menu_loginhistory'),
       (952, 950, 'Field formats', 'item', 'OPEN_DISPLAY', 'fieldformat_list', '#/fieldformat_list', 2, 1, 1, 'admin_menu_fieldformats');

UPDATE system.iprole SET nav_menu_id = 950, def_menu_id = 951 WHERE role_id = 1;
