-- The administrators group (AccessGroup.ADMINISTRATORS_GROUP_ID) with the administrator in it, and its full
-- access to every entity type of the system workspace, as EntityTypeUtils grants it to a new entity type.
INSERT INTO system.ipaccessgroup (accessgroup_id, display_name, group_type, workspace_id, is_active, short_name, created_time)
VALUES (2, 'Administrators', 'STATIC', 1, 1, 'administrators', now());

INSERT INTO system.ipaccessgroup_ipuser (access_group_user_id, accessgroup_id, user_id, workspace_id, is_active, created_time)
VALUES (1, 2, 1, 1, 1, now());

INSERT INTO system.ipentityaccessmap (entity_access_map_id, entitytype_id, entity_name, entity_id, can_select, can_create,
    can_update, can_delete, can_cancel, workspace_id, is_active, created_time)
SELECT nextval('system.ipentityaccessmap__seq'), entitytype_id, 'AccessGroup', 2, 1, 1, 1, 1, 1, 1, 1, now()
  FROM system.ipentitytype WHERE workspace_id = 1;
