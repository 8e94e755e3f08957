/*
 * Drives an entity record through its lifecycle: initialization, create, update, delete, button
 * presses and events. Each write path rejects a null record, checks the record, writes it, and
 * then queues a localized success message. Create and update also reload the record and rerun
 * ON_DISPLAY rules before the message. processEvent runs event rules first and then, depending on
 * the event, schedules or cleans alerts, sends notifications, registers soft-autocomplete values
 * or applies the delete strategy.
 */
package ru.ip.server.logic;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.alert.AlertEngine;
import ru.ip.server.logic.delete.DeleteStrategy;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.notification.NotificationEngine;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.logic.workflow.WorkflowEngine;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DeamonUtils;
import ru.ip.server.utils.ValidationUtils;

public class InternalLogicEngine implements InternalLogicEngineInterface {

 	private static final String RECORD_IS_NULL_ERROR = "Record is NULL";
	
	private final SoftAutocompleteService softAutocompleteService = new SoftAutocompleteService();
	
	/**
	 * Fills each empty linked field from the field named by its link definition and keeps fields
	 * that already hold a value. For example, if linked field X is empty and its link definition
	 * is Y, X takes Y's current value.
	 */
	private void initLinkedFields(EntityDTO entityDTO) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
		entityDescription.getLinkedFieldNames().forEach(fieldName -> {
			if (entityDTO.isFieldEmpty(fieldName))  {
				EntityField linkedField = entityDescription.getEntityField(fieldName);
				entityDTO.set(fieldName, entityDTO.get(linkedField.getLinkDefinition()));
			}
		});
	}
	
	@Override
	public void processDisplay(EntityDTO entityDTO) {
		RuleEngine.processEventRules(EventType.ON_DISPLAY, entityDTO, entityDTO);
	}

	@Override
	public void processInitialization(EntityDTO entityDTO) {
		if (entityDTO == null) {
			throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
		}
		
		// Linked fields are filled before display rules so the rules can see them. IS_ACTIVE is
		// defaulted afterwards, so a value set by a rule is kept.
		initLinkedFields(entityDTO);
		
		processDisplay(entityDTO);
		
		entityDTO.setIfEmpty(FieldNameConstants.IS_ACTIVE, true);
		
		return;
	}

	@Override
	public void processCreate(EntityDTO entityDTO) {
		if (entityDTO == null) {
			throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
		}
		
		// A missing required value stops the create before the insert. The key in the success
		// message is read after the reload.
		ValidationUtils.validateEntityRequiredFields(entityDTO);
		entityDTO.doInsert();
		
		entityDTO.reload();
		processDisplay(entityDTO);
	
		ContextUtils.addMessage(
				LocalizationService.getInstance().getLocalizedSystemMessage(
						"InternalLogicEngine.processCreate.success",
						entityDTO.getDisplayTag(),
						entityDTO.getKeyValue()), 
				MessageType.SUCCESS);
	}

	@Override
	public void processUpdate(EntityDTO entityDTO) {
		if (entityDTO == null) {
			throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
		}
		
		// Updatability is checked before validation, so a record that cannot be updated fails even
		// when its fields are valid.
		entityDTO.checkUpdatable();
		
		ValidationUtils.validateEntityRequiredFields(entityDTO);
		
		entityDTO.doUpdate();
		
		entityDTO.reload();
		processDisplay(entityDTO);

		ContextUtils.addMessage(
				LocalizationService.getInstance().getLocalizedSystemMessage(
						"InternalLogicEngine.processUpdate.success",
						entityDTO.getDisplayTag()), 
				MessageType.SUCCESS);
	}

	@Override
	public void processDelete(EntityDTO entityDTO) {
		if (entityDTO == null) {
			throw new IllegalArgumentException(RECORD_IS_NULL_ERROR);
		}

		entityDTO.checkUpdatable();
		
		entityDTO.doDelete();
		
		ContextUtils.addMessage(
				LocalizationService.getInstance().getLocalizedSystemMessage(
						"InternalLogicEngine.processDelete.success",
						entityDTO.getDisplayTag()), 
				MessageType.SUCCESS);

	}

	@Override
	public void processEvent(Integer eventId, EntityDTO entityDTO, EntityDTO oldRecord) {
		
		// Rules for every event run before the built-in steps below, so the alerts, notifications
		// and autocomplete steps see any changes the rules make to entityDTO.
		RuleEngine.processEventRules(eventId, entityDTO, oldRecord);
		
		if (EventType.AFTER_CREATE.equals(eventId)) {
			AlertEngine.scheduleAlerts(entityDTO);
			NotificationEngine.processCreateNotification(entityDTO);
			softAutocompleteService.processSoftAutocompleteValues(entityDTO);
		} else if (EventType.AFTER_UPDATE.equals(eventId)) {
			AlertEngine.scheduleAlerts(entityDTO);
			NotificationEngine.processUpdateNotification(entityDTO, oldRecord);
			softAutocompleteService.processSoftAutocompleteValues(entityDTO, oldRecord);
		} else if (EventType.AFTER_DELETE.equals(eventId)) {
			// After a delete only oldRecord is used, and every scheduled job for its type and key
			// is removed first.
			DeamonUtils.deleteAllJobs(oldRecord.getEntityTypeId(), oldRecord.getKeyValue());
			NotificationEngine.processDeleteNotification(oldRecord);
			DeleteStrategy.validateDeletingByEntityTypeStrategy(eventId, oldRecord);
			AlertEngine.cleanAlertLogs(oldRecord);
		} else if (EventType.BEFORE_DELETE.equals(eventId)) {
			// Before a delete the strategy check runs on the current record, so it can stop the
			// delete.
			DeleteStrategy.validateDeletingByEntityTypeStrategy(eventId, entityDTO);
		}
	}

	@Override
	public void processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldRecord) {
		
		Button button = CacheManager.getInstance().getButton(buttonId);
		
		// A transition runs only when the button has one and workflow is on for the record;
		// otherwise the button's rules run, even if a transition id is set.
		Integer transitionId = button.getTransitionId();
		if (transitionId != null && entityDTO.isWorkflowOn()) {
			ValidationUtils.validateEntityRequiredFields(entityDTO);
			processTransition(transitionId, entityDTO);
		} else {
			RuleEngine.processButtonRules(buttonId, entityDTO, oldRecord);
		}
		
		if (button.getSaveAfterProcess()) {
			entityDTO.doUpdate();
			entityDTO.reload();
		}
		
		processDisplay(entityDTO);

	}

	
	/**
	 * A value with number content, such as 12 or "12", selects the id overload; anything else,
	 * such as "approve", selects the name overload. A new WorkflowEngine is built from the
	 * record's workflow id on each call.
	 */
	public void processTransition(Object transitionIdOrName, EntityDTO entityDTO) {
		WorkflowEngine wfe = new WorkflowEngine(entityDTO.getWorkflowId());
		if (CastUtils.isNumberContent(transitionIdOrName)) {
			wfe.processTransition(CastUtils.getIntegerValue(transitionIdOrName), entityDTO);
		} else {
			wfe.processTransition(CastUtils.getStringValue(transitionIdOrName), entityDTO);
		}
	}


}
