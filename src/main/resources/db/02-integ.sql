-- Metadata rows of the integration entities (e-mail, workspace integrations, CMS/RSM, integration
-- runs, data model schemas, query models): system.ip_entity(id, table name, SQL table, fields).

-- workspace integrations (EMAIL_OUT, EMAIL_IN, TELEGRAM, EXPRESS) and received mail
SELECT system.ip_entity(800, 'sys_workspace_integration', 'sys_workspace_integration', ARRAY['workspaceIntegrationId INTEGER',
    'integrationType STRING', 'protocol STRING', 'remoteHost STRING', 'remotePort INTEGER', 'enableTls BOOLEAN',
    'enableSsl BOOLEAN', 'authenticationRequired BOOLEAN', 'userName STRING', 'accessToken TEXT', 'inboxFolderName STRING',
    'dkimDomain STRING', 'dkimSelector STRING', 'dkimRsaKey TEXT', 'telegram_integration_type STRING',
    'telegram_process_code TEXT']);
SELECT system.ip_entity(801, 'emailin', 'ipemailin', ARRAY['emailInId INTEGER', 'fromAddress STRING', 'toAddresses TEXT',
    'ccAddresses TEXT', 'subject STRING', 'body TEXT', 'receivedTime DATETIME', 'messageId STRING']);

-- configuration item types (shortName = the CI table) and the relations between CIs
SELECT system.ip_entity(802, 'citype', 'ipcitype', ARRAY['ciTypeId INTEGER', 'displayName STRING']);
SELECT system.ip_entity(803, 'cirelation', 'ipcirelation', ARRAY['ciRelationId INTEGER', 'citype1 INTEGER', 'ci1 INTEGER',
    'citype2 INTEGER', 'ci2 INTEGER']);

-- integration runs, data model schemas, query models
SELECT system.ip_entity(804, 'integration_log', 'integration_log', ARRAY['integrationLogId INTEGER', 'start_date DATETIME',
    'finish_date DATETIME', 'status STRING', 'integration_type STRING', 'error_message TEXT', 'external_system STRING',
    'execution_log TEXT']);
SELECT system.ip_entity(805, 'datamodelschema', 'ipdatamodelschema', ARRAY['dataModelSchemaId INTEGER', 'displayName STRING',
    'definition TEXT']);
SELECT system.ip_entity(806, 'sys_querymodel', 'sys_querymodel', ARRAY['sys_querymodelId INTEGER sys_querymodelid',
    'jsonquerydefinition TEXT', 'entitytypeid INTEGER', 'updatedtimequerytable DATETIME']);

-- integration scripts: a script, its mapping steps (where the data comes from and how it is read), the
-- entity mapping of a step (target table, reconciliation, merge) and its field mappings
SELECT system.ip_entity(807, 'IntegrationScript', 'ipintegrationscript', ARRAY['integrationScriptId INTEGER', 'displayName STRING',
    'launchCondition TEXT']);
SELECT system.ip_entity(808, 'IntegrationMappingScript', 'ipintegrationmappingscript', ARRAY['integrationMappingScriptId INTEGER',
    'displayName STRING', 'integrationScript STRING', 'integrationOrder INTEGER', 'dataGetType STRING', 'pathToFile STRING',
    'attachment INTEGER', 'request STRING', 'integrationEntityMapping STRING', 'dataStructure STRING', 'dataTransformationType STRING',
    'dataTransformationNode STRING', 'dataTransformationCode TEXT', 'parentIntegrationMappingScript STRING', 'doAfterParent BOOLEAN',
    'isArrayDataForOneObject BOOLEAN', 'multipleRequestsCondition TEXT', 'multipleRequestsLoopPreventCount INTEGER',
    'useBatchWrite BOOLEAN', 'tag_properties_name STRING', 'iteration_tag STRING']);
SELECT system.ip_entity(809, 'IntegrationEntityMapping', 'ipintegrationentitymapping', ARRAY['integrationEntityMappingId INTEGER',
    'displayName STRING', 'tableName STRING', 'isAbstract BOOLEAN', 'integrationRootName STRING', 'reconciliationType STRING',
    'reconciliationQuery TEXT', 'mergeStrategyType INTEGER', 'code_before_reconciliation TEXT', 'code_before_mapping TEXT', 'code TEXT',
    'data_skip_condition TEXT', 'record_skip_condition TEXT']);
SELECT system.ip_entity(810, 'IntegrationFieldMapping', 'ipintegrationfieldmapping', ARRAY['integrationFieldMappingId INTEGER',
    'integrationEntityMapping STRING', 'systemFieldName STRING', 'integrationLinkFieldName STRING', 'mappingType STRING',
    'integrationFieldOrder INTEGER', 'isRequiredField BOOLEAN', 'isReconciliationField BOOLEAN', 'dateMask STRING', 'keyTypeTable STRING',
    'keyTypeSearchFieldName STRING', 'keyTypeValueFieldName STRING', 'strategyOfNotFound STRING', 'referenceMapping STRING']);

-- the base system type (EntityTypeUtils.BASE_SYSTEM_ET_ID): abstract, no table; a new system table copies its
-- fields (the standard ones that ip_entity adds) when it is created, e.g. a data model schema's new table
SELECT system.ip_entity(28, 'base_system', 'base_system', ARRAY['baseSystemId INTEGER']);
UPDATE system.ipentitytype SET is_abstract = 1 WHERE entitytype_id = 28;

-- system entity types derive from the base system type (EntityTypeUtils.BASE_SYSTEM_ET_ID): their new
-- fields get a column of their own (EntityFieldSystemLogic.setPhysicalTableFieldProperties)
UPDATE system.ipentitytype SET base_entitytype_id = 28 WHERE entitytype_id BETWEEN 800 AND 810;
