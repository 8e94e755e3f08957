package ru.ip.server.logic.wizard;

/**
 * MANUAL steps are filled in by the user and their required fields are checked; an AUTOMATIC step
 * computes the step to go to; a FINAL step ends the wizard and saves the held record.
 */
public enum WizardStepType {
    MANUAL,
    AUTOMATIC,
    FINAL;

    /**
     * Matching ignores case; an empty or unknown text gives MANUAL.
     */
    public static WizardStepType fromString(String text) {
        for (WizardStepType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return MANUAL;
    }
}
