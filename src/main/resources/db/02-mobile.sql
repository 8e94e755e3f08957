-- Metadata rows of the mobile client's role (security/MobileRole, read by the mobile sign-in and
-- records, rest/m/v1) and of the runs of a developer's Java code (threadpool/RunnableJavaExec).
SELECT system.ip_entity(970, 'javaexec', 'javaexec_b0', ARRAY['javaExecId INTEGER', 'displayName STRING', 'status STRING',
    'runTime DATETIME', 'stopTime DATETIME', 'threadId BIGINT', 'logMessages TEXT']);
SELECT system.ip_entity(971, 'sys_mobile_role', 'sys_mobile_role_b0', ARRAY['mobileRoleId INTEGER', 'displayName STRING',
    'internalName STRING', 'first_screen STRING']);
