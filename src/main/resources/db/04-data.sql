-- The system workspace, the field formats of the data types, the administrator role and the
-- administrator user (login admin, password admin).
INSERT INTO system.ipworkspace (workspace_id, is_active, short_name, displayname, status)
VALUES (1, 1, 'system', 'System', 'ACTIVE');

INSERT INTO system.ipfieldformat (field_format_id, display_name, field_type, widget_type, workspace_id, is_active, short_name) VALUES
    (1, 'Integer', 'INTEGER', 'number', 1, 1, 'integer'),
    (2, 'Double', 'DOUBLE', 'double', 1, 1, 'double'),
    (3, 'Boolean', 'BOOLEAN', 'checkbox', 1, 1, 'boolean'),
    (4, 'Big integer', 'BIGINT', 'number', 1, 1, 'bigint'),
    (5, 'String', 'STRING', 'string', 1, 1, 'string'),
    (6, 'Text', 'TEXT', 'textarea', 1, 1, 'text'),
    (7, 'Date and time', 'DATETIME', 'datetime', 1, 1, 'datetime'),
    (8, 'Date', 'DATE', 'date', 1, 1, 'date'),
    (9, 'Time', 'TIME', 'time', 1, 1, 'time');

INSERT INTO system.iprole (role_id, display_name, workspace_id, is_active, short_name, created_time)
VALUES (1, 'Administrator', 1, 1, 'administrator', now());

-- a sign-in name and an e-mail belong to one user (SQLExceptionUtils names these constraints)
ALTER TABLE system.ipuser ADD CONSTRAINT ipuser_unique_login_name UNIQUE (login_name);
ALTER TABLE system.ipuser ADD CONSTRAINT ipuser_unique_email UNIQUE (email);

INSERT INTO system.ipuser (user_id, login_name, login_pass, email, full_name, status, email_status, role_id, auth_type,
    failed_login_attempts, workspace_id, is_active, short_name, created_time)
VALUES (1, 'admin', '$2a$10$2pLbzZadJnCzW24zO4.NTONb2UNXsw5VhzknKaA17lTNv5K5COXRC', 'admin@localhost.localdomain', 'Administrator',
    'REGISTERED', 'CONFIRMED', 1, 'APPLICATION', 0, 1, 1, 'admin', now());

INSERT INTO system.ipuserrole (user_role_id, user_id, role_id, workspace_id, is_active, short_name, created_time)
VALUES (1, 1, 1, 1, 1, 'admin_administrator', now());
