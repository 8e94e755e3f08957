-- Metadata rows of the wizard and workflow entities, in the form of 02-metadata.sql.

-- wizards: definition, steps, transitions and their rules; a running wizard, its step states and moves
SELECT system.ip_entity(601, 'wizard', 'ipwizard', ARRAY['wizardId INTEGER', 'displayName STRING', 'entitytype_id INTEGER',
    'first_step_id INTEGER']);
SELECT system.ip_entity(602, 'wizard_step', 'ipwizard_step', ARRAY['wizardStepId INTEGER', 'displayName STRING',
    'wizard_id INTEGER', 'step_type STRING', 'required_fields TEXT', 'automatic_step_calculation TEXT']);
SELECT system.ip_entity(603, 'wizard_transition', 'ipwizard_transition', ARRAY['wizardTransitionId INTEGER',
    'displayName STRING', 'wizard_id INTEGER', 'from_step_id INTEGER', 'to_step_id INTEGER', 'donotshow TEXT',
    'is_transition_possibility TEXT']);
SELECT system.ip_entity(604, 'wizard_transition_rule', 'ipwizard_transition_rule', ARRAY['wizardTransitionRuleId INTEGER',
    'wizard_transition_id INTEGER', 'rule INTEGER rule_id', 'sortOrder INTEGER']);
SELECT system.ip_entity(605, 'entity_wizard_step', 'ipentity_wizard_step', ARRAY['entityWizardStepId INTEGER',
    'wizard_id INTEGER', 'entitytype_id INTEGER', 'entity_id INTEGER', 'current_step_id INTEGER']);
SELECT system.ip_entity(606, 'entity_wizard_step_state', 'ipentity_wizard_step_state', ARRAY['entityWizardStepStateId INTEGER',
    'entity_wizard INTEGER', 'wizard_step_id INTEGER', 'fields TEXT']);
SELECT system.ip_entity(607, 'wizardentitytransitionlog', 'ipwizardentitytransitionlog', ARRAY['wizardEntityTransitionLogId INTEGER',
    'entity_wizard_shortname STRING', 'wizard_transition_id INTEGER', 'from_step_id INTEGER', 'to_step_id INTEGER']);

-- workflows (ids of EntityNameConstants): a record of a type with isWorkflowOn carries workflowId and workflowStepId
SELECT system.ip_entity(40, 'Workflow', 'ipworkflow', ARRAY['workflowId INTEGER', 'displayName STRING', 'firstStepId INTEGER',
    'defaultStepId INTEGER', 'firstStepSn STRING', 'definition TEXT', 'isValid BOOLEAN', 'transition_style STRING']);
SELECT system.ip_entity(41, 'workflowstep', 'ipworkflowstep', ARRAY['workflowStepId INTEGER workflowstep_id', 'workflowId INTEGER',
    'displayName STRING', 'internalName STRING', 'sortOrder INTEGER', 'isNotShown BOOLEAN', 'stepType STRING',
    'outTransitionCalculation TEXT', 'defaultOutTransition STRING']);
SELECT system.ip_entity(42, 'workflowtransition', 'ipworkflowtransition', ARRAY['workflowTransitionId INTEGER workflowtransition_id',
    'workflowId INTEGER', 'displayName STRING', 'internalName STRING', 'fromStepId INTEGER from_wf_step_id', 'toStepId INTEGER to_wf_step_id',
    'transitionCondition TEXT', 'transitionType STRING', 'transitionStrategy STRING', 'sortOrder INTEGER', 'timeCalculation TEXT',
    'lookupEntity STRING', 'lookupQuery TEXT', 'lookupCondition TEXT', 'processIfRecordsNotFound BOOLEAN']);
SELECT system.ip_entity(253, 'workflowtransitionaccess', 'ipworkflowtransitionaccess', ARRAY['workflowTransitionAccessId INTEGER',
    'transitionId INTEGER', 'workflowId INTEGER', 'accessObject STRING', 'accessObjectSn STRING', 'accessObjectId INTEGER',
    'transitionStrategry STRING', 'accessCalculation TEXT', 'calculationType STRING', 'fieldName STRING']);
SELECT system.ip_entity(236, 'workflowtransitionrule', 'ipworkflowtransitionrule', ARRAY['workflowTransitionRuleId INTEGER',
    'workflowTransitionId INTEGER workflowtransition_id', 'ruleId INTEGER', 'runAfterTransition BOOLEAN', 'sortOrder INTEGER']);
SELECT system.ip_entity(608, 'entitytransitionwait', 'entitytransitionwait_b0', ARRAY['entityTransitionWaitId INTEGER',
    'transitionAccessId INTEGER', 'transitionId INTEGER', 'transitionStrategy STRING', 'stepId INTEGER',
    'entityTypeId INTEGER entity_type_id', 'entityId INTEGER', 'accessObject STRING', 'accessObjectId INTEGER',
    'accessObjectStrategy STRING', 'accessObjectName STRING']);

-- publications and who read them (every response counts the user's unread ones)
SELECT system.ip_entity(609, 'PUBLICATION', 'ippublication', ARRAY['publicationId INTEGER', 'displayName STRING',
    'description TEXT', 'isOnTop BOOLEAN', 'expirationTime DATETIME']);
SELECT system.ip_entity(610, 'PUBLICATIONREADLOG', 'ippublicationreadlog', ARRAY['publicationReadLogId INTEGER',
    'publicationId INTEGER', 'userId INTEGER']);

-- notifications, the users' unsubscriptions and the messages shown to users. Their columns are the
-- field names, as the system views v_notification and v_unsubscribed_notifications (04-logic.sql) show them.
SELECT system.ip_entity(19, 'notification', 'ipnotification', ARRAY['notificationId INTEGER notificationid',
    'notificationName STRING notificationname', 'systemName STRING systemname', 'description TEXT description',
    'notificationType STRING notificationtype', 'subject STRING subject', 'body TEXT body',
    'attachmentCalculation TEXT attachmentcalculation', 'isCloseByUser BOOLEAN isclosebyuser', 'message TEXT message',
    'level STRING level', 'hideFromUser BOOLEAN hidefromuser', 'userCanUnsubscribe BOOLEAN usercanunsubscribe',
    'shortName STRING shortname', 'isActive BOOLEAN isactive', 'workspaceId INTEGER workspaceid']);
SELECT system.ip_entity(611, 'unsubscribed_notifications', 'ipunsubscribed_notifications', ARRAY[
    'unsubscribedNotificationId INTEGER', 'notification INTEGER', 'user_id INTEGER', 'isActive BOOLEAN isactive']);
SELECT system.ip_entity(612, 'usermessage', 'ipusermessage', ARRAY['userMessageId INTEGER', 'userId INTEGER', 'level STRING',
    'message TEXT', 'title STRING', 'notificationId INTEGER', 'isCloseByUser BOOLEAN', 'isShownToUser BOOLEAN',
    'entityTypeId INTEGER', 'entityId INTEGER']);
-- a new message is not yet shown (isShownToUser false, as UserMessageSystemLogic sets it); the messages that a
-- notification writes (NotificationUtils.sendClientMessage, no system logic) take it from the field's default
UPDATE system.ipentityfield SET default_value = '0' WHERE entitytype_id = 612 AND field_name = 'isshowntouser';

-- kanban views (KanbanDataService): the manual groups of a view, and the moves between two of its groups that a
-- condition restricts (group_in: the group a record leaves, group_out: the one it goes to)
SELECT system.ip_entity(613, 'sys_kanban_groups', 'sys_kanban_groups', ARRAY['kanbanGroupId INTEGER', 'displayId INTEGER',
    'sysname STRING', 'displayname STRING', 'sortorder INTEGER', 'isfinish BOOLEAN', 'wiplimit INTEGER', 'norm_ei STRING',
    'norm DOUBLE', 'initialdate_field STRING', 'canadd BOOLEAN']);
SELECT system.ip_entity(614, 'sys_group_restrictions', 'sys_group_restrictions', ARRAY['groupRestrictionId INTEGER',
    'displaySettingsId INTEGER', 'group_in STRING', 'group_out STRING', 'condition TEXT']);
