-- Metadata rows of the Kafka exchange entities (integration/kafka): the settings of what goes to which
-- consumers, the queue of changes waiting to be sent, the records a user must receive, the users' topics.
SELECT system.ip_entity(811, 'kafkaDataSettings', 'kafkadatasettings_b0', ARRAY['kafkaDataSettingsId INTEGER', 'tableName STRING',
    'sortOrder INTEGER', 'messageCalculationType STRING', 'messageCalculation TEXT', 'fieldNames STRING', 'consumerType STRING',
    'userId INTEGER', 'userGroup STRING', 'consumersFields STRING', 'consumersGroupsFields STRING', 'dataFilter TEXT', 'topics STRING']);
SELECT system.ip_entity(812, 'sys_kafkaLinkedDataSettings', 'sys_kafkalinkeddatasettings_b0', ARRAY['kafkaLinkedDataSettingsId INTEGER',
    'settingsId INTEGER', 'tableName STRING', 'sortOrder INTEGER', 'messageCalculationType STRING', 'messageCalculation TEXT',
    'fieldNames STRING', 'dataFilter TEXT', 'fieldName STRING', 'linkType STRING', 'linkedDataQuery TEXT']);
SELECT system.ip_entity(813, 'dataforkafka', 'dataforkafka_b0', ARRAY['dataForKafkaId INTEGER', 'displayName STRING',
    'recordTable STRING', 'recordId INTEGER', 'action STRING', 'dataField TEXT data', 'settingsName STRING', 'settingsId INTEGER']);
SELECT system.ip_entity(814, 'sys_mandatorysentdataforkafka', 'sys_mandatorysentdataforkafka_b0', ARRAY['mandatorySentDataForKafkaId INTEGER',
    'entityTypeId INTEGER', 'recordTable STRING', 'recordId INTEGER', 'userId INTEGER userid']);
SELECT system.ip_entity(815, 'kafkatopic', 'kafkatopic_b0', ARRAY['kafkaTopicId INTEGER', 'userId INTEGER', 'deviceId STRING',
    'isNew BOOLEAN', 'initializationStatus STRING']);

-- the tasks that the slanting graph (rest/custom/SlantingGraphRestService) reads and redeploys
SELECT system.ip_entity(816, 'task', 'iptask', ARRAY['taskId INTEGER', 'displayName STRING']);
