/*
 * Snapshot of a button for the client. The constructor reads the button's id, names, transition,
 * shortcut, icon, server settings and UI rule lists once. It adds a localized display name and a
 * reload flag computed here. All fields are final, so the DTO has no setters and does not change
 * after construction.
 */
package ru.ip.server.rest.v2.response.dto;

import java.util.List;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.rule.RuleDto;

public class ButtonDTO {
    private final Integer buttonId;
    private final String displayName;
    private final String buttonName;
    private final Integer transitionId;
    private final String transitionName;
    private final String shortName;
    private final String keyboardKey;
    private final String icon;
    private final Boolean runOnHLOServer;
    private final String hloServer;
    private final List<RuleDto> beforeUIRules;
    private final List<RuleDto> afterUIRules;
    private final Boolean reloadAfterProcess;
    private final String displayType;
    private final Boolean closeAfterProcess;

    /**
     * Defaults closeAfterProcess to false; only the two-argument constructor lets callers ask for
     * the view to close.
     */
    public ButtonDTO(Button button) {
        this(button, false);
    }

    /**
     * The button must be non-null, since every field is read from it.
     */
    public ButtonDTO(Button button, boolean closeAfterProcess) {
        this.buttonId = button.getButtonId();
        this.buttonName = button.getButtonName();
        this.icon = button.getIcon();
        this.keyboardKey = button.getKeyboardKey();
        this.transitionId = button.getTransitionId();
        this.shortName = button.getShortName();
        this.transitionName = button.getTransitionName();
        this.runOnHLOServer = button.getRunOnHLOServer();
        this.hloServer = button.getHloServer();
        this.beforeUIRules = button.getBeforeUIRules();
        this.afterUIRules = button.getAfterUIRules();
        // Reload is true when the button saves after processing or its id equals the update button
        // id. For example, a button with save-after-process false but the update id still gets
        // true. Calling equals on the constant means a null buttonId simply gives false.
        this.reloadAfterProcess = button.getSaveAfterProcess() || ExternalLogicEngine.UPDATE_BUTTON_ID.equals(this.buttonId);
        // The localized name is resolved from the whole button, so it can differ from buttonName
        // and shortName.
        this.displayName = LocalizationService.getInstance().getLocalizedName(button);
        this.displayType = button.getDisplayType();
        this.closeAfterProcess = closeAfterProcess;
    }

    public Integer getButtonId() {
        return buttonId;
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

    public String getShortName() {
        return shortName;
    }

    public String getTransitionName() {
        return transitionName;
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

    public Boolean getReloadAfterProcess() {
        return reloadAfterProcess;
    }

    public List<RuleDto> getBeforeUIRules() {
        return beforeUIRules;
    }

    public List<RuleDto> getAfterUIRules() {
        return afterUIRules;
    }

    public String getDisplayType() {
        return displayType;
    }

    public Boolean getCloseAfterProcess() {
        return closeAfterProcess;
    }
}
