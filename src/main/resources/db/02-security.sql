-- Members of static access groups (AccessGroup reads them, SystemUtils.deleteObsoleteSettings cleans them).
SELECT system.ip_entity(10, 'AccessGroupUser', 'ipaccessgroup_ipuser', ARRAY['accessGroupUserId INTEGER',
    'accessGroupId INTEGER accessgroup_id', 'userId INTEGER']);
