package ru.ip.server.logic.workflow;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Валидация рабочего процесса
 */
public class WorkflowValidator {

	private final LocalizationService localizationService = LocalizationService.getInstance();

	/**
	 * Мягкая валидация рабочего процесса
	 */
	public void softValidateWorkflow(Integer workflowId) {
		//Проверяем рабочий процесс
		List<String> validationMessages = getValidationMessages(workflowId);
		//Есть сообщение
		if (!CommonUtils.isEmpty(validationMessages)) {
			setValidationStatus(workflowId, false);
			ContextUtils.addMessage(CommonUtils.join(validationMessages, "\n"), MessageType.WARNING);
		} else {
			setValidationStatus(workflowId, true);
		}
	}

	/**
	 * Валидация рабочего процесса
	 */
	public void validateWorkflow(Integer workflowId) {
		//Проверяем рабочий процесс
		List<String> validationMessages = getValidationMessages(workflowId);
		//Есть сообщения
		if (!CommonUtils.isEmpty(validationMessages)) {
			// The invalid flag is stored before the exception is thrown.
			setValidationStatus(workflowId, false);
			throw new ValidationException(CommonUtils.join(validationMessages, "\n"));
		}
		//Выставляем флаг что workflow валиден
		setValidationStatus(workflowId, true);
	}

	/**
	 * Валидация рабочего процесса
	 */
	public boolean checkValid(Integer workflowId) {
		//Валиден, если нет сообщений
		return CommonUtils.isEmpty(getValidationMessages(workflowId));
	}

	/**
	 * Получение сообщений валидации рабочего процесса
	 */
	public List<String> getValidationMessages(Integer workflowId){
		List<String> messages = new ArrayList<>();
		// The workflow is built from the id here rather than taken from CacheManager.
		Workflow workflow = new Workflow(workflowId);
		//Проверка наличия 1-го шага
		if (workflow.getFirstStepSN() == null && workflow.getFirstStepId() == null) {
			messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.emptyFirstStep"));
		}
		//Проверяем все шаги
		for (Step step: workflow.getStepList().values()) {
			List<String> stepMessages = getStepValidationMessages(step);
			//Если есть сообщения по шагу - выводим их
			if (!stepMessages.isEmpty()) {
				// Each step's messages go under its own header. For example, two problems give
				// "header:\n - a\n - b".
				String joinChar = "\n - ";
				messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.stepInfo", step.getInternalName(),
								step.getStepType()) + ":" + joinChar + CommonUtils.join(stepMessages, joinChar));
			}
		}
		return messages;
	}

	/**
	 * Проверка шага
	 */
	private List<String> getStepValidationMessages(Step step){
		List<String> stepMessages = new ArrayList<>();
		//Проверка исходящих переходов для шага решения
		if (StepType.DECISION.equals(step.getStepType())) {
			//Со шага решения не выходят переходы
			if (CommonUtils.isEmpty(step.getOutTransitionList())){
				stepMessages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.stepWithoutOutTransitions"));
			} else {
				//Выполняем проверку всех исходящих переходов
				step.getOutTransitionList().forEach(outTransition ->
						stepMessages.addAll(getOutTransitionsMessages(step, outTransition)));
			}
			//Не заполнена формула выбора перехода
			if (CommonUtils.isEmpty(step.getOutTransitionCalculation())){
				stepMessages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.emptyOutTransitionCalculation"));
			}
			//Не заполнено имя перехода по умолчанию
			if (CommonUtils.isEmpty(step.getDefaultOutTransitionName())) {
				stepMessages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.emptyDefaultOutTransitionName"));
			}
			//Указано имя перехода, но оно не существует
			else if (step.getOutTransitionList().stream()
							.noneMatch(t -> t.getInternalName().equalsIgnoreCase(step.getDefaultOutTransitionName()))) {
				stepMessages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.defaultOutTransitionNotFound",
						step.getDefaultOutTransitionName()));
			}
		}
		//Основная проверка исходящих переходов для шагов состояния
		else if (StepType.STATE.equals(step.getStepType())){
			for (Transition transition : step.getOutTransitionList()) {
				stepMessages.addAll(getOutTransitionsMessages(step, transition));
			}
		}
		return stepMessages;
	}

	/**
	 * Правило проверки исходящего перехода шага
	 */
	private List<String> getOutTransitionsMessages(Step step, Transition transition) {
		List<String> messages = new ArrayList<>();
		//Проверки исходящих переходов шага состояния
		if (StepType.STATE.equals(step.getStepType())) {
			//Не заполнены способы валидации пользователей в переходе
			if (TransitionType.MANUAL.equals(transition.getType()) && !transition.getHasAccessList()) {
				messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.emptyTransitionAccessList",
						transition.getType()));
			}
			//Использование перехода типа решение в бизнес-процессе состояний недопустимо
			else if (TransitionType.DECISION.equals(transition.getType())) {
				messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.invalidOutTransitionType",
						transition.getType(), transition.getInternalName()));
			}
			//В случае с типом по времени не заполнено правило времени
			else if (TransitionType.SCHEDULED.equals(transition.getType()) && CommonUtils.isEmpty(transition.getTimeCalculation())) {
				messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.emptyTransitionTimeCalculation",
						transition.getInternalName(), transition.getType()));
			}
		}
		//Для шага тип решения допустимо использование только исходящих переходов типа решение
		else if (StepType.DECISION.equals(step.getStepType())) {
			// A decision step accepts only DECISION out transitions.
			if (!TransitionType.DECISION.equals(transition.getType())) {
				messages.add(localizationService.getLocalizedSystemMessage("WorkflowValidator.invalidOutTransitionType",
						transition.getType(), transition.getInternalName()));
			}
		}
		return messages;
	}

	private void setValidationStatus(Integer workflowId, boolean isValid) {
		EntityDTO workflowDTO = QueryUtils.getRecordById(EntityNameConstants.WORKFLOW, workflowId);
		// The record is updated only when the flag actually changes.
		if (!CommonUtils.isSame(isValid, workflowDTO.getAsBoolean("isValid"))) {
			workflowDTO.set("isValid", isValid);
			workflowDTO.doUpdate();
		}
	}

	public void setValidationStatus(Integer workflowId) {
		setValidationStatus(workflowId, checkValid(workflowId));
	}

}
