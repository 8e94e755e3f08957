/*
 * Strategies that fill an entity's workflow id and workflow step id, with each constant selected
 * by its string key through fromString. They chain fallbacks: CALCULATION falls back to CONSTANT
 * when its formula yields nothing usable, CONSTANT falls back to LEGACY when no default workflow
 * is configured, and LEGACY copies field values directly. CALCULATION and CONSTANT assign through
 * setWorkflow, which keeps an entity's current step only when it already belongs to the chosen
 * workflow.
 */
package ru.ip.server.logic.workflow;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Тип формулы расчета жизненного цикла.
 */
@AllArgsConstructor
public enum WorkflowCalculationType {

	/**
	 * Расчет вычислением.
	 */
	CALCULATION("calculation") {
		// Evaluates the entity description's workflow formula with the entity wrapped in a
		// ServerDTO and reads the variable named by CALCULATED_WORKFLOW_VAR; an exception is
		// printed and leaves the result empty.
		@Override
		public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription, Map<String, Object> fieldValueMap) {
			Optional<Object> optionalId = Optional.empty();
			final String DONT_EXIST_WORKFLOW_MSG = "Несуществующий id/name Жизненного цикла -> ";

			try {
				optionalId =  Optional.ofNullable(
						JavaInterpreter.evalBase(
								entityDescription.getWorkflowCalculation(),
								new ServerDTO(entityDTO),
								CodeExecutorConstants.CALCULATED_WORKFLOW_VAR
						)
				);
			} catch (Exception e) {
				ExceptionUtils.printFilteredStackTrace(e);
			}

			// The result can be a workflow id or a name. Any failure while resolving or assigning
			// it falls through to the warning and the CONSTANT fallback, and the return is what
			// skips that fallback on success.
			if (optionalId.isPresent()) {
				try {
					Workflow workflow = CacheManager.getInstance().getWorkflowByIdOrName(optionalId.get());
					setWorkflow(entityDTO, workflow);
					return;
				} catch (Exception e) {
					ExceptionUtils.printFilteredStackTrace(e);
				}
			}

			// The warning names the rejected value when one was produced, and otherwise reports an
			// empty or failed calculation.
			String resultMessage = optionalId
					.map(o -> DONT_EXIST_WORKFLOW_MSG + o)
					.orElse("Результат расчёта пуст или привёл к ошибке.");
			ContextUtils.addMessage(String.format(
							"Вычисление Жизненного цикла не дало действительного результата: %s. Будет установлен жизненный цикл по-умолчанию.",
							resultMessage),
					MessageType.WARNING
			);
			CONSTANT.setWorkflowFields(entityDTO, entityDescription, fieldValueMap);
		}
	},

	/**
	 * Поиск постоянного значения.
	 */
	CONSTANT("constant") {
		@Override
		public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription, Map<String, Object> fieldValueMap) {
			// With no default workflow configured, this warns and delegates to LEGACY, which is
			// the last step of the fallback chain.
			if (!CommonUtils.isEmpty(entityDescription.getDefaultWorkflow())) {
				Workflow workflow = CacheManager.getInstance().getWorkflow(entityDescription.getDefaultWorkflow());
				setWorkflow(entityDTO, workflow);
			} else {
				ContextUtils.addMessage(
						"Жизненный цикл по умолчанию не задан, будет попытка рассчитать из значений по умолчанию " +
								"полей жизненного цикла таблицы",
						MessageType.WARNING
				);
				LEGACY.setWorkflowFields(entityDTO, entityDescription, fieldValueMap);
			}
		}
	},

	/**
	 * Расчет из значений поля workflowId, workflowStepId (Старый вариант).
	 */
	LEGACY("legacy") {
		@Override
		public void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription, Map<String, Object> fieldValueMap) {
			// When workflow is off or the entity is read-only, nothing is set, so a chain that
			// ends here can leave both fields unchanged.
			if (entityDTO.isWorkflowOn() && !entityDTO.isReadOnly()) {
				List<String> workflowFields = Arrays.asList(FieldNameConstants.WORKFLOW_ID,
						FieldNameConstants.WORKFLOW_STEP_ID);

				workflowFields.forEach(fieldName -> {
					// Throws if the description lacks either workflow field.
					EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
					// Looks the value up by the field's SQL alias; a null map, a missing key or a
					// null value all yield the field's default value, because Optional.map turns a
					// null into empty.
					Object fieldValue = Optional.ofNullable(fieldValueMap)
							.map(m -> m.get(entityField.getSqlAlias()))
							.orElse(entityField.getDefaultValue());
					entityDTO.set(fieldName, fieldValue);
				});
			}
		}
	};

	/**
	 * Key matched by fromString and returned by toString.
	 */
	private final String type;

	/**
	 * Установить значение поля "Жизненный цикл" и "Шаг жизненного цикла".
	 *
	 * @param entityDTO EntityDTO
	 * @param entityDescription EntityDescription
	 * @param fieldValueMap Map<String, Object>
	 */
	public abstract void setWorkflowFields(EntityDTO entityDTO, EntityDescription entityDescription,
										   Map<String, Object> fieldValueMap);

	/**
	 * Возвращает тип формулы из строкового значения.
	 *
	 * @param type строковое значение типа формулы
	 * @return Optional<WorkflowCalculationType>
	 */
	public static Optional<WorkflowCalculationType> fromString(String type) {
		// Comparison ignores case, so "Legacy" selects LEGACY; a null or unknown key gives an
		// empty Optional.
		return Objects.isNull(type) ? Optional.empty()
				: Arrays.stream(WorkflowCalculationType.values())
				.filter(t -> t.type.equalsIgnoreCase(type))
				.findAny();
	}

	/**
	 * Установить Workflow Id и Workflow Step Id.
	 *
	 * @param entityDTO EntityDTO
	 * @param workflow Workflow
	 */
	void setWorkflow(EntityDTO entityDTO, Workflow workflow) {
		// Example: an entity on workflow 3 assigned workflow 7 gets 7 and 7's first step. An
		// entity already on workflow 7 whose step 40 is not among 7's steps is reset to the first
		// step, while a step that does belong is left unchanged. Using hasStep rather than getStep
		// avoids adding an error message for a foreign step.
		Integer currentWorkflowId = entityDTO.getWorkflowId();
		if (currentWorkflowId == null || !CommonUtils.isSame(workflow.getWorkflowId(), currentWorkflowId)) {
			// Жизненный цикл не задан или другой: устанавливаем его и первый шаг.
			entityDTO.setWorkflowId(workflow.getWorkflowId());
			entityDTO.setWorkflowStepId(workflow.getFirstStepId());
		} else {
			// Если установлен верный шаг для данного ЖЦ
			Integer currentStepId = entityDTO.getWorkflowStepId();
			if (currentStepId == null || !workflow.hasStep(currentStepId)) {
				// Если не установлен или не принадлежит, то первый шаг.
				entityDTO.setWorkflowStepId(workflow.getFirstStepId());
			}
		}
	}

	@Override
	public String toString() {
		return type;
	}
}
