-- Attachments (the stored files, e.g. document templates), document form templates
-- and the logs of exports and downloads. Same form as 02-metadata.sql.
SELECT system.ip_entity(31, 'attachment', 'ipattachment', ARRAY['attachmentId INTEGER', 'displayName STRING', 'extension STRING',
    'description TEXT']);
-- the links of attachments to records (columns as EntityAttachment's own SQL names them)
SELECT system.ip_entity(32, 'entityattachment', 'ipentityattachment', ARRAY['entityAttachmentId INTEGER', 'entityTypeId INTEGER entity_type_id',
    'entityId INTEGER', 'attachmentId INTEGER', 'entityFieldId INTEGER']);
SELECT system.ip_entity(700, 'sys_docformtemplate', 'sys_docformtemplate', ARRAY['docFormTemplateId INTEGER', 'displayName STRING',
    'systemName STRING systemname', 'templateFile INTEGER', 'docFormat STRING', 'fileNameTemplate STRING']);
SELECT system.ip_entity(701, 'sys_file_download_log', 'sys_file_download_log', ARRAY['fileDownloadLogId INTEGER',
    'downloaded_user INTEGER', 'download_date DATETIME', 'file_name STRING', 'file_size INTEGER', 'display INTEGER', 'workspaceid INTEGER']);
SELECT system.ip_entity(702, 'exportdatalog', 'exportdatalog', ARRAY['exportDataLogId INTEGER', 'exportType STRING', 'exportDate DATETIME',
    'userid INTEGER', 'loginName STRING', 'ipaddress STRING']);
-- the import of exported data: the import record (ImportUtils.importLogicData) and the short names
-- that an import changed (ImportLog)
SELECT system.ip_entity(703, 'IMPORTDATA', 'ipimportdata', ARRAY['importDataId INTEGER', 'displayName STRING', 'importFileId INTEGER',
    'status STRING', 'importLog TEXT', 'ignoreBrokenLinks BOOLEAN']);
INSERT INTO system.ipentityfield (entityfield_id, entitytype_id, field_name, workspace_id, field_type, sql_table_name,
    sql_field_name, sql_batch, is_active, is_audit_on, is_visible, is_read_only, is_searchable, display_name,
    is_virtual, is_required, is_indexed, is_array, short_name, is_in_list, field_format_id)
SELECT nextval('system.hibernate_sequence'), 117, lower(f), 1, 'STRING', 'importlog_b0', lower(regexp_replace(f, '([a-z])([A-Z])', '\1_\2')),
    0, 1, 0, 1, 0, 1, f, 0, 0, 0, 0, 'importlog_' || lower(f), 1, 4
FROM unnest(ARRAY['srcShortName', 'destShortName']) AS f;
