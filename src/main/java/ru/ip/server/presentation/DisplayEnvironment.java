/*
 * Builds the lists of action buttons offered to the client: type-level buttons for an entity type,
 * buttons for one record, workflow transition buttons and row buttons for lists. Each path gathers
 * button IDs with condition strings from ButtonUtils or CacheManager and evaluates each condition
 * with JavaInterpreter. It then checks EntityAccess rights for create, update and delete actions
 * and wraps the buttons that pass in ButtonDTO. The record-level getButtonList concatenates entity
 * buttons and workflow buttons. A failing condition or lookup is logged and usually hides that
 * button, so the rest of the list is still produced.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.access.EntityButtons;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.TransitionService;
import ru.ip.server.logic.workflow.TransitionType;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;
import ru.ip.server.utils.ButtonUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayEnvironment {
    /**
     * Names skipped by the type-level getButtonList. The comparison uses the raw button name and
     * is case-sensitive, which is why "loaddata" has to match exactly as written.
     */
    private static final List<String> SYSTEM_BUTTONS = Arrays.asList("BACK", "CREATE", "UPDATE", "DELETE", "ADDROW", "SEARCH", "PROCESSANDBACK", "CLONE", "loaddata");
    private static final Log log = Log.getLogger(DisplayEnvironment.class.getName());

    private DisplayEnvironment() {
    }

    /**
     * Computes buttons with no particular record: conditions are evaluated against an empty
     * ServerDTO, and false is passed to getEntityButtons. Only button IDs that have a condition
     * entry are considered.
     */
    public static List<ButtonDTO> getButtonList(Integer entityTypeId, ViewType viewType) {
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityTypeId);
        final List<ButtonDTO> buttonList = new ArrayList<>();
        List<EntityButtons> entityButtons = ButtonUtils.getEntityButtons(entityTypeId, viewType, false);
        // These collectors have no merge function, so a button ID that appears in two
        // EntityButtons entries makes toMap throw IllegalStateException before any button is
        // evaluated. buttonConditions is a plain HashMap, so the output order is not tied to the
        // configuration order.
        Map<Integer, String> buttonTypes = entityButtons.stream().flatMap(entity -> entity.getButtonTypes().entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<Integer, String> buttonConditions = entityButtons.stream().flatMap(entity -> entity.getButtonConditions().entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        Map<Integer, Boolean> buttonCloseFlags = entityButtons.stream().flatMap(entityButton -> entityButton.getButtonCloseAfterProcessFlags().entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // A failure for one button adds a user-visible message and a log entry, and the loop goes
        // on with the remaining buttons.
        buttonConditions.forEach((buttonId, ifCondition) -> {
            try {
                final Button button = CacheManager.getInstance().getButton(buttonId);
                if (JavaInterpreter.evalCondition(ifCondition, new ServerDTO())) {
                    if (!SYSTEM_BUTTONS.contains(button.getButtonName())) {
                        if (buttonTypes.containsKey(buttonId)) {
                            // A configured display type for this entity type replaces the button's
                            // own display type before the DTO is built.
                            button.setDisplayType(DisplayType.fromString(buttonTypes.get(buttonId)));
                        }
                        // A null name is replaced by a placeholder before upper-casing, so the
                        // name checks below always work on a string.
                        String buttonName = CommonUtils.toUpperCase(CommonUtils.nullSub(button.getButtonName(), "XXXX"));
                        ButtonDTO buttonDTO = new ButtonDTO(button, buttonCloseFlags.getOrDefault(buttonId, false));
                        // The search button and ADDROW are shown only to users who may create
                        // records of this type; every other non-system button is shown once its
                        // condition holds.
                        if (ExternalLogicEngine.SEARCH_BUTTON_ID.equals(button.getButtonId()) || "ADDROW".equals(buttonName)) {
                            if (entityAccess.canCreate()) {
                                buttonList.add(buttonDTO);
                            }
                        } else {
                            buttonList.add(buttonDTO);
                        }
                    }
                }
            } catch (Exception e) {
                String message = "Не удалось рассчитать кнопку по причине: " + ExceptionUtils.getCauseMessage(e);
                ContextUtils.addMessage(message);
                log.error(message, e);
            }
        });
        return buttonList;
    }


    /**
     * @param entity   описание записи
     * @param userId   ID пользователя, для которого считаем кнопки действий над entity
     * @param viewType режим отображения (расчет кнопок может зависеть от условий, заданных для конкретных режимов отображения)
     * @return списка кнопок действий над записью
     */
    public static List<ButtonDTO> getButtonList(EntityDTO entity, ViewType viewType, Integer userId) {
        // Entity buttons come first and workflow transition buttons follow. An empty or null
        // entity is rejected here, whereas the two helper methods return empty lists for it.
        if (entity == null || entity.isEmpty()) {
            throw new IllegalArgumentException("Entity is null");
        }
        final List<ButtonDTO> buttonList = new ArrayList<>();
        buttonList.addAll(getEntityButtonList(entity, viewType));
        buttonList.addAll(getWorkflowButtonList(entity, userId));
        return buttonList;
    }

    /**
     * Returns an empty list, with a warning, when the entity is empty or has no type. Whether the
     * record has a key value is passed to ButtonUtils, so the buttons offered can differ between
     * new and stored records.
     */
    public static List<ButtonDTO> getEntityButtonList(EntityDTO entity, ViewType viewType) {
        final List<ButtonDTO> buttonList = new ArrayList<>();
        if (CommonUtils.isEmpty(entity) || entity.getEntityTypeId() == null) {
            log.warn("getEntityButtonList: entity is null or unknown entityTypeId. entity=" + entity);
            return buttonList;
        }
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entity.getEntityTypeId());
        List<EntityButtons> entityButtons = ButtonUtils.getEntityButtons(entity.getEntityTypeId(), viewType, entity.hasKeyValue());
        // When an ID occurs more than once, the first entry wins, and LinkedHashMap keeps
        // first-seen order, so buttons appear in the order the EntityButtons list yields them.
        Map<Integer, String> buttonConditions = entityButtons.stream()
                .flatMap(entityButton -> entityButton.getButtonConditions().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, replacement) -> existing, LinkedHashMap::new));
        Map<Integer, Boolean> buttonCloseFlags = entityButtons.stream()
                .flatMap(entityButton -> entityButton.getButtonCloseAfterProcessFlags().entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, replacement) -> existing));
        buttonConditions.forEach((buttonId, ifCondition) -> {
            // Conditions are evaluated against this record. A condition that throws counts as
            // false, which hides the button.
            if (safeEvaluateButtonCondition(entity, ifCondition, buttonId)) {
                final Button button = CacheManager.getInstance().getButton(buttonId);
                // A configured ID with no button definition does not stop the list; it adds a
                // WARNING message to the context and is skipped.
                if (button == null || button.isEmpty()) {
                    String warnMsg = "Определение кнопки с ID=" + buttonId + " не найдено для таблицы ID=" + entity.getEntityTypeId();
                    ContextUtils.addMessage(new Message(warnMsg, MessageType.WARNING));
                    log.warn(warnMsg);
                } else {
                    ButtonDTO buttonDTO = new ButtonDTO(button, buttonCloseFlags.getOrDefault(buttonId, false));
                    String buttonName = CommonUtils.toUpperCase(CommonUtils.nullSub(button.getButtonName(), "XXXX"));
                    // Create-like buttons need create rights. These are CREATE, CREATE_AND_BACK,
                    // their fixed IDs and any name containing CLONE; for example, a button named
                    // "clone_row" upper-cases to "CLONE_ROW" and falls here.
                    if ("CREATE".equalsIgnoreCase(buttonName) || buttonName.contains("CLONE") || ExternalLogicEngine.CREATE_BUTTON_ID.equals(button.getButtonId()) || "CREATE_AND_BACK".equalsIgnoreCase(buttonName) || ExternalLogicEngine.CREATE_AND_BACK_BUTTON_ID.equals(button.getButtonId())) {
                        if (entityAccess.canCreate()) {
                            buttonList.add(buttonDTO);
                        }
                    } else if ("UPDATE".equalsIgnoreCase(buttonName)
                            || ExternalLogicEngine.UPDATE_BUTTON_ID.equals(button.getButtonId())
                            || "PROCESSANDBACK".equalsIgnoreCase(buttonName)) {
                        // UPDATE and PROCESSANDBACK are checked against this specific record, so
                        // update rights can differ from one row to another.
                        if (entityAccess.canUpdate(entity)) {
                            buttonList.add(buttonDTO);
                        }
                    } else if ("DELETE".equals(buttonName) || ExternalLogicEngine.DELETE_BUTTON_ID.equals(button.getButtonId())) {
                        // buttonName is already upper-cased, so this case-sensitive equals still
                        // matches a name such as "delete".
                        if (entityAccess.canDelete(entity)) {
                            buttonList.add(buttonDTO);
                        }
                    } else {
                        // Buttons that are not create, update or delete actions need no access
                        // check beyond their condition.
                        buttonList.add(buttonDTO);
                    }
                }
            }
        });
        return buttonList;
    }

    /**
     * Wraps condition evaluation so that any exception is logged with the condition, the button ID
     * and the entity tag and then treated as false.
     */
    private static Boolean safeEvaluateButtonCondition(EntityDTO entityDTO, String ifCondition, Integer buttonId) {
        try {
            return JavaInterpreter.evalCondition(ifCondition, new ServerDTO(entityDTO));
        } catch (Exception e) {
            log.error(String.format("Failed evaluate entitybutton condition=%s for buttonId=%s and entity=%s", ifCondition, buttonId, entityDTO.getTag()), e);
            return false;
        }
    }

    /**
     * Returns transition buttons only for a stored record that is under workflow, with a known
     * step, a non-null userId and API access for its entity type; each missing prerequisite yields
     * an empty list.
     */
    public static List<ButtonDTO> getWorkflowButtonList(final EntityDTO entity, final Integer userId) {
        final List<ButtonDTO> buttonList = new ArrayList<>();
        if (CommonUtils.isEmpty(entity) || userId == null) return buttonList;
        Integer workflowId = entity.getWorkflowId();
        Integer workflowStepId = entity.getWorkflowStepId();
        try {
            if (workflowId == null || workflowStepId == null
                    || !entity.isWorkflowOn()
                    || entity.getKeyValue() == null) return buttonList;
            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entity.getEntityTypeId());
            if (!entityAccess.hasApiAccess()) return buttonList;

            Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
            Step currentStep = workflow.getStep(workflowStepId);
            // A step ID that the workflow does not contain is logged and gives no buttons rather
            // than an error.
            if (currentStep == null) {
                log.warn("WorkFlowStep '" + workflowStepId + "' for workflow '" + workflowId + "' not found!");
                return buttonList;
            }
            // A row in ENTITYTRANSITIONVOTE for this entity, step and user means the user has
            // already voted at this step, so no transition buttons are offered.
            boolean alreadyVoted = QueryUtils.select().from(EntityNameConstants.ENTITYTRANSITIONVOTE).where("entityTypeId=:etid and entityId=:eid and stepId=:sid and userId=:uid")
                    .bind("etid", entity.getEntityTypeId()).bind("eid", entity.getKeyValue()).bind("sid", workflowStepId).bind("uid", userId).isExist();
            TransitionService transitionService = new TransitionService();
            if (!alreadyVoted) {
                for (Integer transitionId : currentStep.getOutTransitionIds()) {
                    Transition transition = workflow.getTransition(transitionId);
                    // Only MANUAL outgoing transitions become buttons, and only when the
                    // transition's condition holds for the entity and the user is allowed to use
                    // it.
                    if (transition.getType() == TransitionType.MANUAL && transitionService.evalCondition(transition, entity) && transitionService.isAccessibleForUser(transition, entity, userId)) {
                        Button button = Button.createWorkflowTransitionButton(transitionId);
                        ButtonDTO buttonDTO = new ButtonDTO(button);
                        buttonList.add(buttonDTO);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the error is logged and the method returns whatever buttons were added
            // before the exception, possibly none.
            log.error("Failed getWorkflowButtonList for entity " + entity.getTag() + " and userId=" + userId + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
        return buttonList;
    }

    /**
     * Row buttons are evaluated against a new empty EntityDTO, so their conditions cannot depend
     * on a row's values. No EntityAccess check is applied, and the order follows the cached
     * condition map.
     */
    public static List<ButtonDTO> getRowButtonList(final Integer entityTypeId) {
        return CacheManager.getInstance().getEntityButton(entityTypeId, DisplayType.ROW_LIST).getButtonConditions().entrySet().stream().filter(e -> safeEvaluateButtonCondition(new EntityDTO(), e.getValue(), e.getKey())).map(e -> new ButtonDTO(CacheManager.getInstance().getButton(e.getKey()))).collect(Collectors.toList());
    }


}
