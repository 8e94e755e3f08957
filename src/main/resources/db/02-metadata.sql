-- Metadata rows of the system entities (workspace 1, schema system): system.ip_entity(id, table name,
-- SQL table, fields). The first field is the key. Ids are EntityNameConstants' where it names one.

-- the metadata tables themselves (columns as the mapped classes EntityType, EntityField, Workspace name them)
SELECT system.ip_entity(1, 'entitytype', 'ipentitytype', ARRAY['entityTypeId INTEGER', 'tableName STRING', 'pkFieldName STRING',
    'isAbstract BOOLEAN', 'isAuditOn BOOLEAN', 'sqlTableMain STRING', 'sqlTableAttr STRING', 'displayName STRING',
    'baseEntityTypeId INTEGER', 'fcountInteger INTEGER', 'fcountDouble INTEGER', 'fcountBoolean INTEGER', 'fcountString INTEGER',
    'fcountText INTEGER', 'fcountDateTime INTEGER fcount_datetime', 'fcountDate INTEGER', 'fcountTime INTEGER', 'fcountBigint INTEGER',
    'isTextSearchOn BOOLEAN', 'activeCondition TEXT', 'dsType STRING', 'sqlQuery TEXT', 'listDisplayCalculation TEXT',
    'detailsDisplayCalculation TEXT', 'isWorkflowOn BOOLEAN', 'workflowCalculationType STRING', 'defaultWorkflow STRING',
    'workflowCalculation TEXT', 'deleteStrategy STRING', 'idGenerator STRING', 'inheritsParentTable BOOLEAN', 'partitionField STRING']);
SELECT system.ip_entity(2, 'entityfield', 'ipentityfield', ARRAY['entityFieldId INTEGER entityfield_id', 'entityTypeId INTEGER',
    'fieldName STRING', 'fieldType STRING', 'sqlTableName STRING', 'sqlFieldName STRING', 'sqlBatch INTEGER', 'isAuditOn BOOLEAN',
    'isVisible BOOLEAN', 'isReadOnly BOOLEAN', 'isSearchable BOOLEAN', 'fieldFormatId INTEGER', 'searchFieldFormatId INTEGER',
    'displayName STRING', 'defaultGroup STRING', 'defaultValue TEXT', 'isVirtual BOOLEAN', 'isRequired BOOLEAN', 'isIndexed BOOLEAN',
    'unitOfMeasureId INTEGER unitofmeasure_id', 'isArray BOOLEAN', 'textSearchBoostFactor DOUBLE', 'isInList BOOLEAN',
    'isWordWrapOn BOOLEAN', 'linkDefinition TEXT', 'calculationDefinition TEXT', 'tooltip TEXT', 'sourceType STRING',
    'indivisiblePhrase BOOLEAN']);
SELECT system.ip_entity(50, 'Workspace', 'ipworkspace', ARRAY['workspaceId INTEGER', 'displayName STRING displayname',
    'manager INTEGER', 'newsfeedId INTEGER', 'calendar INTEGER', 'status STRING']);

-- field formats (04-data.sql holds one per data type; ip_entity gives each field the one of its type)
SELECT system.ip_entity(6, 'FIELDFORMAT', 'ipfieldformat', ARRAY['fieldFormatId INTEGER', 'displayName STRING', 'fieldType STRING',
    'widgetType STRING', 'fieldStyle STRING', 'fieldMessage STRING', 'fillByVoice BOOLEAN', 'lookupEntity STRING', 'lookupField STRING',
    'lookupFieldDisplay STRING', 'lookupOrder STRING', 'lookupQuery TEXT', 'lookupViewName STRING', 'pattern STRING',
    'patternType STRING', 'regex STRING', 'widgetStyle STRING', 'decimalPlaces INTEGER', 'separateThousands BOOLEAN',
    'min_value STRING', 'max_value STRING', 'isSearchable BOOLEAN', 'canAdd BOOLEAN', 'canDrillDown BOOLEAN', 'newTab BOOLEAN',
    'use_html BOOLEAN', 'lookupFieldGroup STRING', 'lookupFieldIcon STRING', 'lookupFieldMapping TEXT',
    'useLookupFieldMapping BOOLEAN']);

-- users, roles and sessions (sign-in)
SELECT system.ip_entity(3, 'user', 'ipuser', ARRAY['userId INTEGER', 'loginName STRING', 'loginPass STRING', 'email STRING',
    'fullName STRING', 'status STRING', 'emailStatus STRING', 'roleId INTEGER', 'usertype STRING', 'authType STRING',
    'timeZone STRING', 'localization STRING', 'logLevel STRING', 'avatar_file INTEGER', 'loginPassResetCount INTEGER',
    'failedLoginAttempts INTEGER', 'unlockTime DATETIME', 'access_expired_date DATETIME', 'passwordExpirationDate DATETIME',
    'lastActivity DATETIME', 'logoutTime TIME', 'confirmationCode STRING', 'confirmationCodeCreatedTime DATETIME',
    'isSystem BOOLEAN', 'isManual BOOLEAN']);
SELECT system.ip_entity(7, 'role', 'iprole', ARRAY['roleId INTEGER', 'displayName STRING', 'defMenuId INTEGER', 'navMenuId INTEGER',
    'mobileRoleId INTEGER', 'passwordComplexity STRING', 'wrongPasswordMessage STRING', 'subsystemName STRING']);
SELECT system.ip_entity(101, 'USERROLE', 'ipuserrole', ARRAY['userRoleId INTEGER', 'userId INTEGER', 'roleId INTEGER',
    'access_expired_date DATETIME']);
SELECT system.ip_entity(18, 'usersession', 'ipusersession', ARRAY['userSessionId INTEGER', 'userId INTEGER', 'token TEXT',
    'expiration DATETIME', 'lastActivity DATETIME', 'ipAddress STRING']);
SELECT system.ip_entity(102, 'LoginHistory', 'iploginhistory', ARRAY['loginHistoryId INTEGER', 'eventName STRING', 'userId INTEGER',
    'ipAddress STRING', 'token TEXT']);

-- rules and the class library (loaded at the start and on every write)
-- a rule's type, condition and code (Rule), and what the rules of the other types read (MandatoryFieldsRule,
-- DateValidationRuleParamsBuilder, RelatedTransitionsRule); fieldNames is a string array (02-system.sql)
SELECT system.ip_entity(4, 'RULE', 'iprule', ARRAY['ruleId INTEGER', 'displayName STRING', 'definition TEXT', 'isUi BOOLEAN',
    'ruleType STRING', 'ifCondition TEXT', 'script TEXT', 'tableName STRING', 'titleType STRING', 'title TEXT',
    'mandatory_comments_type STRING', 'prefix STRING', 'condition_type STRING', 'condition_type_date STRING',
    'period_action STRING', 'period_unit STRING', 'period_value INTEGER', 'validated_field_name STRING', 'field_name STRING',
    'relatedQuery TEXT', 'transitionName STRING']);
SELECT system.ip_entity(5, 'entitytyperule', 'ipentitytype_iprule', ARRAY['entityTypeRuleId INTEGER', 'entityTypeId INTEGER',
    'ruleId INTEGER', 'eventId INTEGER', 'sortOrder INTEGER']);
SELECT system.ip_entity(321, 'classlibrary', 'ipclasslibrary', ARRAY['classLibraryId INTEGER', 'displayName STRING', 'definition TEXT']);
SELECT system.ip_entity(119, 'sys_extjar', 'sys_extjar', ARRAY['extJarId INTEGER', 'displayName STRING', 'jarFile INTEGER']);

-- daemons
SELECT system.ip_entity(17, 'deamonInfo', 'ipdeamoninfo', ARRAY['deamonInfoId INTEGER', 'deamonName STRING',
    'isParticularAppRun BOOLEAN', 'wakeupInterval INTEGER', 'status STRING', 'lastActivityDate DATETIME', 'errorMessage TEXT']);
SELECT system.ip_entity(13, 'deamonjob', 'ipdeamonjob', ARRAY['jobId INTEGER', 'deamonName STRING', 'jobName STRING',
    'displayName STRING', 'description TEXT', 'jobStatus STRING', 'jobRepeatType STRING', 'jobExpiration DATETIME',
    'jobRepeatExpiration DATETIME', 'jobRepeatInterval BIGINT', 'retryCount INTEGER', 'entityTypeId INTEGER', 'entityId INTEGER',
    'logicObject STRING', 'logicObjectId INTEGER', 'logicObjectShortName STRING', 'schedule_type STRING', 'threadname STRING',
    'errorMessage TEXT']);

-- values of array fields
SELECT system.ip_entity(103, 'stringarray', 'ipstringarray', ARRAY['stringArrayId INTEGER', 'entityTypeId INTEGER',
    'entityId INTEGER', 'fieldName STRING', 'fieldValue STRING']);
SELECT system.ip_entity(104, 'integerarray', 'ipintegerarray', ARRAY['integerArrayId INTEGER', 'entityTypeId INTEGER',
    'entityId INTEGER', 'fieldName STRING', 'fieldValue INTEGER']);

-- views, forms, reports and dashboards (the start cleans and sets their rows)
SELECT system.ip_entity(12, 'Display', 'display_b0', ARRAY['displaySettingsId INTEGER displaysettings_id', 'entityTypeId INTEGER', 'viewName STRING',
    'displayName STRING']);
SELECT system.ip_entity(105, 'DisplayListAggregation', 'displaylistaggregation_b0', ARRAY['displayListAggregationId INTEGER',
    'displaySettingsId INTEGER displaysettings_id', 'showOverallResult BOOLEAN']);
SELECT system.ip_entity(106, 'DisplaySearchField', 'displaysearchfield_b0', ARRAY['displaySearchFieldId INTEGER',
    'displaySettingsId INTEGER']);
SELECT system.ip_entity(107, 'DisplayUserSettings', 'displayusersettings_b0', ARRAY['displayUserSettingsId INTEGER',
    'displayId INTEGER']);
SELECT system.ip_entity(108, 'DisplayRelation', 'displayrelation_b0', ARRAY['displaySettingsRelationId INTEGER displaysettingsrelation_id',
    'parentDisplaySettingsId INTEGER', 'dependDisplaySettingsId INTEGER']);
SELECT system.ip_entity(109, 'DisplayRelationEntry', 'displayrelationentry_b0', ARRAY['displayRelationEntryId INTEGER',
    'displaySettingsRelationId INTEGER displaysettingsrelation_id']);
SELECT system.ip_entity(110, 'form', 'ipform', ARRAY['formId INTEGER', 'formType STRING', 'entityId INTEGER', 'entityName STRING']);
SELECT system.ip_entity(152, 'reporttype', 'ipreporttype', ARRAY['reportTypeId INTEGER reporttype_id', 'displayName STRING']);
SELECT system.ip_entity(153, 'reportfield', 'ipreportfield', ARRAY['reportFieldId INTEGER', 'reportTypeId INTEGER reporttype_id']);
SELECT system.ip_entity(325, 'reportrelation', 'ipreportrelation', ARRAY['reportRelationId INTEGER',
    'sourceReportTypeId INTEGER', 'destinationReportTypeId INTEGER']);
SELECT system.ip_entity(218, 'reportrelationentry', 'ipreportrelationentry', ARRAY['reportRelationEntryId INTEGER',
    'parentReportTypeId INTEGER', 'dependReportTypeId INTEGER']);
SELECT system.ip_entity(111, 'REPORTBUTTON', 'ipreportbutton', ARRAY['reportButtonId INTEGER', 'reportTypeId INTEGER reporttype_id']);
SELECT system.ip_entity(112, 'reportusersettings', 'reportusersettings_b0', ARRAY['reportUserSettingsId INTEGER',
    'reportTypeId INTEGER', 'userId INTEGER']);
SELECT system.ip_entity(209, 'DashboardType', 'ipdashboardtype', ARRAY['dashboardTypeId INTEGER dashboardtype_id', 'displayName STRING']);
SELECT system.ip_entity(210, 'dashboardreport', 'ipdashboardreport', ARRAY['dashboardReportId INTEGER',
    'dashboardTypeId INTEGER dashboardtype_id', 'reportTypeId INTEGER reporttype_id']);
SELECT system.ip_entity(113, 'DASHBOARDFIELD', 'dashboardfield_b0', ARRAY['dashboardFieldId INTEGER',
    'dashboardTypeId INTEGER dashboardtype_id']);
SELECT system.ip_entity(114, 'DashboardDisplayRelation', 'dashboarddisplayrelation_b0', ARRAY['dashboardDisplayRelationId INTEGER',
    'dashboardId INTEGER', 'displayId INTEGER']);

-- records that point at entity types
SELECT system.ip_entity(8, 'entityaccessmap', 'ipentityaccessmap', ARRAY['entityAccessMapId INTEGER', 'entityTypeId INTEGER',
    'entityName STRING', 'entityId INTEGER', 'entitySN STRING', 'accessCalculation TEXT', 'calculationType STRING', 'fieldName STRING', 'canSelect BOOLEAN', 'canCreate BOOLEAN', 'canUpdate BOOLEAN', 'canDelete BOOLEAN', 'canCancel BOOLEAN', 'canSelectCondition TEXT', 'canCreateCondition TEXT', 'canUpdateCondition TEXT', 'canDeleteCondition TEXT', 'canCancelCondition TEXT']);
SELECT system.ip_entity(20, 'entitynotification', 'ipentitynotification', ARRAY['entityNotificationId INTEGER', 'entityTypeId INTEGER',
    'eventId INTEGER', 'transitionId INTEGER', 'notificationId INTEGER', 'ifCondition TEXT', 'notificationType STRING']);
SELECT system.ip_entity(24, 'history', 'history', ARRAY['historyId INTEGER', 'entityTypeId INTEGER', 'entityId INTEGER',
    'eventType STRING', 'fieldName STRING', 'oldValueText TEXT', 'newValueText TEXT']);
SELECT system.ip_entity(29, 'entityreconciliation', 'ipentityreconciliation', ARRAY['entityReconciliationId INTEGER', 'entityTypeId INTEGER',
    'ifcondition TEXT', 'reconciliationType STRING', 'reconciliationQuery TEXT', 'reconciliationFields STRING', 'mergeType INTEGER']);
SELECT system.ip_entity(30, 'fieldreconcliaction', 'ipfieldreconcliaction', ARRAY['fieldReconciliationId INTEGER',
    'entityTypeId INTEGER entity_type_id', 'fieldName STRING', 'ifcondition TEXT', 'goscript TEXT']);
SELECT system.ip_entity(34, 'ENTITYBUTTON', 'ipentitybutton', ARRAY['entityButtonId INTEGER', 'entityTypeId INTEGER entity_type_id',
    'buttonId INTEGER', 'ifCondition TEXT', 'sortOrder INTEGER', 'displayMode STRING', 'closeAfterProcess BOOLEAN']);
SELECT system.ip_entity(44, 'alert', 'ipalert', ARRAY['alertId INTEGER', 'entityTypeId INTEGER entitytypeid']);
SELECT system.ip_entity(45, 'alertlog', 'ipalertlog', ARRAY['alertLogId INTEGER', 'entityTypeId INTEGER entitytypeid',
    'alertId INTEGER alertid', 'entityId INTEGER entityid', 'alertTime DATETIME alerttime', 'isRequireAttention BOOLEAN isrequireattention']);
SELECT system.ip_entity(219, 'entityfieldmapping', 'ipentityfieldmapping', ARRAY['entityFieldMappingId INTEGER',
    'sourceEntityTypeId INTEGER', 'destinationEntityTypeId INTEGER']);
SELECT system.ip_entity(115, 'importentity', 'ipimportentity', ARRAY['importEntityId INTEGER', 'entityTypeId INTEGER entity_type_id']);
SELECT system.ip_entity(257, 'entitytransitionvote', 'ipentitytransitionvote', ARRAY['entityTransitionVoteId INTEGER',
    'entityTypeId INTEGER entity_type_id', 'userId INTEGER', 'transitionId INTEGER', 'stepId INTEGER', 'entityId INTEGER',
    'accessObject STRING', 'accessObjectId INTEGER']);
SELECT system.ip_entity(258, 'entitytransitionlog', 'ipentitytransitionlog', ARRAY['entityTransitionLogId INTEGER',
    'entityTypeId INTEGER entity_type_id', 'entityId INTEGER', 'transitionId INTEGER']);
SELECT system.ip_entity(309, 'comment', 'comment', ARRAY['commentId INTEGER', 'entityTypeId INTEGER', 'entityId INTEGER']);
SELECT system.ip_entity(316, 'ENTITYCONSTRAINT', 'ipentityconstraint', ARRAY['entityConstraintId INTEGER', 'entityTypeId INTEGER',
    'addCaseSensitiveIndex BOOLEAN addcasesensitiveindex', 'isReconsiliationUniqueConstraint BOOLEAN isreconsiliationuniqueconstraint', 'isBaseLogic BOOLEAN isbaselogic']);
SELECT system.ip_entity(317, 'ENTITYCONSTRAINTENTRY', 'ipentityconstraintentry', ARRAY['entityConstraintEntryId INTEGER',
    'entityTypeId INTEGER',
    'sortOrder INTEGER sortorder', 'isBaseLogic BOOLEAN isbaselogic']);
SELECT system.ip_entity(116, 'exportdataentry', 'ipexportdataentry', ARRAY['exportDataEntryId INTEGER', 'entityTypeId INTEGER',
    'exportDataId INTEGER', 'exportQuery TEXT', 'exportOrderQuery TEXT', 'sortOrder INTEGER', 'hierarchyFieldName STRING',
    'hierarchyRootQuery TEXT']);
SELECT system.ip_entity(335, 'calendarevent', 'ipcalendarevent', ARRAY['calendarEventId INTEGER', 'entityTypeId INTEGER',
    'entityId INTEGER', 'calendarId INTEGER', 'relatedCalendarIds INTEGER', 'dayType STRING', 'eventType STRING',
    'startTime DATETIME', 'endTime DATETIME', 'repeatType STRING', 'displayName STRING']);
SELECT system.ip_entity(338, 'calendareventmapping', 'ipcalendareventmapping', ARRAY['calendarEventMappingId INTEGER',
    'entityTypeId INTEGER', 'calendarId INTEGER', 'eventType STRING', 'startTimeField STRING', 'endTimeField STRING',
    'titleField STRING']);
-- calendars, time zones, measure units, text index queue, task progress
SELECT system.ip_entity(333, 'calendar', 'ipcalendar', ARRAY['calendarId INTEGER', 'displayName STRING', 'skipEvents BOOLEAN']);
SELECT system.ip_entity(334, 'calendarday', 'ipcalendarday', ARRAY['calendarDayId INTEGER', 'calendarId INTEGER',
    'dayOfWeek INTEGER', 'isWorkingDay BOOLEAN', 'startTime TIME', 'endTime TIME']);
SELECT system.ip_entity(400, 'TimeZone', 'iptimezone', ARRAY['timeZoneId INTEGER', 'displayName STRING', 'gmtOffset INTEGER']);
SELECT system.ip_entity(401, 'measureunit', 'ipmeasureunit', ARRAY['measureUnitId INTEGER', 'displayName STRING']);
SELECT system.ip_entity(402, 'TextIndexQueue', 'iptextindexqueue', ARRAY['textIndexQueueId INTEGER', 'entityTypeId INTEGER',
    'entityId INTEGER', 'updateStatus STRING', 'updateType STRING']);
SELECT system.ip_entity(403, 'work_schedule_status', 'ipworkschedulestatus', ARRAY['workScheduleStatusId INTEGER',
    'entityType STRING', 'entityId INTEGER', 'status STRING', 'progress INTEGER', 'report TEXT', 'threadId BIGINT',
    'hostName STRING']);
SELECT system.ip_entity(342, 'newsfeedSettings', 'ipnewsfeedsettings', ARRAY['newsfeedSettingsId INTEGER', 'entityTypeId INTEGER']);
SELECT system.ip_entity(353, 'copylog', 'ipcopylog', ARRAY['copyLogId INTEGER', 'sourceEntityTypeId INTEGER source_entity_type_id',
    'destEntityTypeId INTEGER dest_entity_type_id', 'destWorkspaceId INTEGER', 'sourceEntityId INTEGER source_entity_id',
    'destEntityId INTEGER dest_entity_id']);
SELECT system.ip_entity(117, 'importlog', 'importlog_b0', ARRAY['importLogId INTEGER', 'entityTypeId INTEGER']);

-- access groups, mail, workspace modules
SELECT system.ip_entity(9, 'AccessGroup', 'ipaccessgroup', ARRAY['accessGroupId INTEGER accessgroup_id', 'displayName STRING',
    'groupType STRING', 'groupQuery TEXT']);
SELECT system.ip_entity(15, 'EmailOut', 'ipemailout', ARRAY['emailOutId INTEGER', 'sentStatus STRING', 'expirationTime DATETIME',
    'toAddresses TEXT', 'ccAddresses TEXT', 'subject STRING', 'body TEXT', 'attachmentIds STRING', 'retryCount INTEGER', 'sentTime DATETIME']);
SELECT system.ip_entity(118, 'WORKSPACEMODULE', 'ipworkspacemodule', ARRAY['workspaceModuleId INTEGER']);
