/*
 * Holds one form button's settings, either loaded from a button record by id or built from a
 * workflow transition. The id constructor queries the record and hands it to setContents, which
 * copies the columns, resolves the transition's internal name through the cache and loads the ids
 * of client rules to run before and after the server step. System buttons, meaning ids below 10,
 * have those rule ids dropped with a warning. getBeforeUIRules and getAfterUIRules turn the stored
 * ids into RuleDto objects through the cache on every call.
 */
package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.RuleUtils;

public class Button {

    private static final Log log = Log.getLogger(Button.class.getName());

    /**
     * Column names read from the button record in setContents.
     */
    public static final String BUTTON_ID = "buttonId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String BUTTON_NAME = "buttonName";
    public static final String WORKFLOW_TRANSITION_ID = "workflowTransitionId";
    public static final String KEYBOARD_KEY = "keyboardKey";
    public static final String IMAGE_URL = "imageUrl";
    public static final String RUN_ON_HLO_SERVER = "runOnHLOServer";
    public static final String ASYNC_FIELD = "async";
    public static final String HLO_SERVER = "hloServer";

    public static final String SAVE_AFTER_PROCESS = "saveAfterProcess";

    /**
     * A null value means no record was loaded; isEmpty and isSystem both depend on it.
     */
    private Integer buttonId;
    private String shortName;
    private String displayName;
    private String buttonName;
    private Integer transitionId;
    /**
     * Set only when the transition lookup succeeds, or copied from a transition by the factory
     * method.
     */
    private String transitionName;
    private String keyboardKey;
    private String icon;
    /**
     * Never filled from the record; it changes only through setDisplayType.
     */
    private String displayType;

    private Boolean runOnHLOServer;
    private Boolean async;
    private String hloServer;
    /**
     * Defaults to false for transition buttons, while runOnHLOServer and async stay null on them.
     */
    private Boolean saveAfterProcess = false;

    /**
     * These start empty so the rule getters return empty lists for a button whose record was not
     * found.
     */
    private List<Integer> beforeUIRuleIds = new ArrayList<>();
    private List<Integer> afterUIRulesIds = new ArrayList<>();

    /**
     * Used only by createWorkflowTransitionButton, which fills the fields directly.
     */
    private Button() {
        //empty
    }

    /**
     * When the record is missing or empty, the fields stay null and isEmpty returns true; nothing
     * is thrown here.
     */
    public Button(Integer buttonId) {
        EntityDTO buttonDTO = QueryUtils.select().from(EntityNameConstants.BUTTON).whereId(buttonId).getRecord();
        if (buttonDTO != null && !buttonDTO.isEmpty()) {
            setContents(buttonDTO);
        }
    }

    private void setContents(EntityDTO entity) {
        if (entity != null && !entity.isEmpty()) {
            buttonId = entity.getAsInteger(BUTTON_ID);
            shortName = entity.getShortName();
            displayName = entity.getAsString(DISPLAY_NAME);
            buttonName = entity.getAsString(BUTTON_NAME);
            transitionId = entity.getAsInteger(WORKFLOW_TRANSITION_ID);
            keyboardKey = entity.getAsString(KEYBOARD_KEY);
            icon = entity.getAsString(IMAGE_URL);
            runOnHLOServer = entity.getAsBooleanNullSub(RUN_ON_HLO_SERVER, false);
            async = entity.getAsBooleanNullSub(Button.ASYNC_FIELD, false);
            hloServer = entity.getAsString(HLO_SERVER);
            saveAfterProcess = entity.getAsBooleanNullSub(SAVE_AFTER_PROCESS, false);
            // A failed lookup is logged and ignored, so the button still loads with transitionName
            // left null.
            if (!CommonUtils.isEmpty(transitionId)) {
                try {
                    transitionName = CacheManager.getInstance().getTransition(transitionId).getInternalName();
                } catch (Exception e) {
                    log.warn("Button " + buttonId + ": transition with id " + transitionId + " not found!");
                }
            }
            beforeUIRuleIds = RuleUtils.getButtonBeforeServerUIRulesId(buttonId);
            afterUIRulesIds = RuleUtils.getButtonAfterServerUIRulesId(buttonId);
            // System buttons may not carry client rules: the user is warned with the total count,
            // for example 2 before plus 1 after reported as 3, and both lists become immutable
            // empty lists.
            if (!beforeUIRuleIds.isEmpty() || !afterUIRulesIds.isEmpty()) {
                if (isSystem()) {
                    ContextUtils.addMessage(
                            "У системной кнопки " + displayName + " присутствуют клиентские правила. Пропущено " +
                                    (beforeUIRuleIds.size() + afterUIRulesIds.size()) + " правил",
                            MessageType.WARNING
                    );
                    log.warn("Button " + buttonId + " has client rules");
                    beforeUIRuleIds = Collections.emptyList();
                    afterUIRulesIds = Collections.emptyList();
                }
            }
        } else {
            // Reached only when a caller passes a null or empty record.
            throw new IllegalArgumentException("Button EntityDTO is null");
        }
    }


    public Integer getButtonId() {
        return buttonId;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getButtonName() {
        return buttonName;
    }

    public Integer getTransitionId() {
        return transitionId;
    }

    public String getKeyboardKey() {
        return keyboardKey;
    }

    public String getIcon() {
        return icon;
    }

    public Boolean getRunOnHLOServer() {
        return runOnHLOServer;
    }

    public String getHloServer() {
        return hloServer;
    }

    public Boolean getAsync() {
        return async;
    }

    public Boolean getSaveAfterProcess() {
        return saveAfterProcess;
    }

    /**
     * A new list is built on each call, in the order the ids were loaded.
     */
    public List<RuleDto> getBeforeUIRules() {
        return beforeUIRuleIds.stream()
                .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                .map(Rule::toRuleDto)
                .collect(Collectors.toList());
    }

    public List<RuleDto> getAfterUIRules() {
        return afterUIRulesIds.stream()
                .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                .map(Rule::toRuleDto)
                .collect(Collectors.toList());
    }

    /**
     * Resolves the transition from the cache and delegates to the Transition overload.
     */
    public static Button createWorkflowTransitionButton(Integer transitionId) {
        Transition transition = CacheManager.getInstance().getTransition(transitionId);
        return createWorkflowTransitionButton(transition);
    }

    /**
     * The transition id doubles as the button id, so a transition id below 10 makes isSystem true.
     * Only the before list is filled, from the transition's UI rules, and the system-button
     * filtering in setContents is not applied.
     */
    public static Button createWorkflowTransitionButton(Transition transition) {
        Button button = new Button();
        button.buttonName = transition.getDisplayName();
        button.displayName = transition.getDisplayName();
        button.transitionId = transition.getTransitionId();
        button.shortName = transition.getShortName();
        button.transitionName = transition.getInternalName();
        button.buttonId = button.transitionId;
        button.beforeUIRuleIds = RuleUtils.getTransitionUIRulesId(transition.getTransitionId());
        return button;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public String getDisplayType() {
        return displayType;
    }

    /**
     * Stores only the name; a null argument throws NullPointerException.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType.getName();
    }

    @Override
    public String toString() {
        // saveAfterProcess is left out, and the rule id lists are printed under server-rule
        // labels.
        return "Button{" +
                "buttonId=" + buttonId +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", displayType='" + displayType + '\'' +
                ", buttonName='" + buttonName + '\'' +
                ", transitionId=" + transitionId +
                ", transitionName='" + transitionName + '\'' +
                ", keyboardKey='" + keyboardKey + '\'' +
                ", icon='" + icon + '\'' +
                ", runOnHLOServer=" + runOnHLOServer +
                ", async=" + async +
                ", hloServer='" + hloServer + '\'' +
                ", beforeServerRuleList=" + beforeUIRuleIds +
                ", afterServerRuleList=" + afterUIRulesIds +
                '}';
    }

    public boolean isEmpty() {
        return buttonId == null;
    }

    /**
     * Hidden from JSON output. Any id below 10 counts as system, including zero and negatives: 7
     * gives true and 10 gives false.
     */
    @JsonIgnore
    public boolean isSystem() {
        return buttonId != null && buttonId < 10;
    }
}
