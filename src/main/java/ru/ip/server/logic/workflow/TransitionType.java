/*
 * Lists how a transition is triggered. fromString matches a constant name ignoring case and throws
 * IllegalArgumentException for null or unknown text; getName returns the constant's own name.
 */
package ru.ip.server.logic.workflow;

public enum TransitionType {
    AUTOMATIC,      // Автоматический
    MANUAL,         // Ручной
    SCHEDULED,      // По расписанию
    DECISION,       // Решения
    RELATED_WORKFLOW;  // По связанным записям другой последовательности

    public static TransitionType fromString(String inpType) {
    	if (inpType != null) {
    		for (TransitionType transitionType : TransitionType.values()) {
    			if (inpType.equalsIgnoreCase(transitionType.name())) {
    				return transitionType;
    			}
    		}
    	}
    	throw new IllegalArgumentException("No TransitionType with text " + inpType + " found");
    }

	public String getName() {
		return name();
	}

}
