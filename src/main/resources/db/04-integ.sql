-- The all-users group (AccessGroup.ALL_USERS_GROUP_ID) that EntityTypeUtils grants full access to a newly
-- activated entity type (a query model's table, a data model schema's table): every user of the system.
INSERT INTO system.ipaccessgroup (accessgroup_id, display_name, group_type, group_query, workspace_id, is_active, short_name, created_time)
VALUES (1, 'All users', 'QUERY', 'select user_id from system.ipuser', 1, 1, 'all_users', now());
