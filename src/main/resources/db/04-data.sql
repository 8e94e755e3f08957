-- The system workspace, the administrator role and the administrator user (login admin, password admin).
INSERT INTO system.ipworkspace (workspace_id, is_active, short_name, displayname, status)
VALUES (1, 1, 'system', 'System', 'ACTIVE');

INSERT INTO system.iprole (role_id, display_name, workspace_id, is_active, short_name, created_time)
VALUES (1, 'Administrator', 1, 1, 'administrator', now());

INSERT INTO system.ipuser (user_id, login_name, login_pass, email, full_name, status, email_status, role_id, auth_type,
    failed_login_attempts, workspace_id, is_active, short_name, created_time)
VALUES (1, 'admin', '$2a$10$2pLbzZadJnCzW24zO4.NTONb2UNXsw5VhzknKaA17lTNv5K5COXRC', 'admin@localhost', 'Administrator',
    'REGISTERED', 'CONFIRMED', 1, 'APPLICATION', 0, 1, 1, 'admin', now());

INSERT INTO system.ipuserrole (user_role_id, user_id, role_id, workspace_id, is_active, short_name, created_time)
VALUES (1, 1, 1, 1, 1, 'admin_administrator', now());
