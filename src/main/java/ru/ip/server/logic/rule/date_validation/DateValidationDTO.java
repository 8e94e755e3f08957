/*
 * Carries a pair of generated date-validation script and message text; only classes in this
 * package can create it.
 */
package ru.ip.server.logic.rule.date_validation;

public class DateValidationDTO {
    private final String script;
    private final String message;

    DateValidationDTO(String script, String message) {
        this.script = script;
        this.message = message;
    }

    public String getScript() {
        return script;
    }

    public String getMessage() {
        return message;
    }
}
