-- The administrator role's mobile role, so that the administrator reads records on the mobile client.
INSERT INTO system.sys_mobile_role_b0 (mobile_role_id, display_name, internal_name, first_screen, workspace_id, is_active,
    short_name, created_time)
VALUES (1, 'Administrator', 'administrator', 'main', 1, 1, 'administrator', now());
UPDATE system.iprole SET mobile_role_id = 1 WHERE role_id = 1;
