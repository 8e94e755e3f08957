/*
 * Each constant pairs a variable name that scripts see with its type written as source text.
 * getTypedArgument joins the two, so RECORD gives "EntityDTO record". CodeNormalizationUtils uses
 * the same pair to prepend "Type name = null;" when a script never mentions the name.
 */
package ru.ip.server.javainterpreter;

import ru.ip.server.entity.EntityDTO;

public enum CodeExecutorVariable {
    /**
     * getSimpleName yields the bare "EntityDTO", so the declaration text carries no package.
     */
    RECORD(EntityDTO.class.getSimpleName(), "record"),
    OLD_RECORD(EntityDTO.class.getSimpleName(), "oldrecord"),
    RELATED_RECORD(EntityDTO.class.getSimpleName(), "relatedRecord"),
    /**
     * Generic types are spelled out as literal strings because a Class simple name cannot carry
     * type arguments.
     */
    MASS_UPDATE_FIELDS("Map<String, Object>", "updateFields"),
    MASS_RECORD_LIST("List<EntityDTO>", "recordList"),

    VIEW_NAME(String.class.getSimpleName(), "viewName"),
    SEARCH_FIELDS("Map<String, Object>", "searchFields"),
    DEFAULT_FIELD_VALUE(Object.class.getSimpleName(), "defaultValue"),

    CALENDAR_START_DATE(Object.class.getSimpleName(), "calendarStartDate"),
    CALENDAR_ID(Object.class.getSimpleName(), "calendarId"),
    RELATED_CALENDAR_IDS("List<Object>", "relatedCalendarIds"),

    VAR_NAME_ACCESS_OBJECT_ID(Object.class.getSimpleName(), "accessObjectId"),
    VAR_NAME_WS_USER_ID(Object.class.getSimpleName(), "wsUserId"),

    NOTIFICATION_RECIPIENT_OBJECT_ID(Object.class.getSimpleName(), "recipientObjectId"),
    NOTIFICATION_RECIPIENT_MESSENGER_TYPE(Object.class.getSimpleName(), "messengerType"),
    NOTIFICATION_RECIPIENT_USER_ADDRESS(Object.class.getSimpleName(), "userAddress"),

    KAFKA_MESSAGE_FIELDS("Map<String, Object>", "fields"),

    TRANSITION_TIME(Object.class.getSimpleName(), "transitionTime"),
    TRANSITION_NAME(String.class.getSimpleName(), "transitionName"),
    CALCULATED_WORKFLOW_VAR(Object.class.getSimpleName(), "workflowIdOrName"),

    CI_PARAM_HEALTH_RANGE_LOWER_VALUE(Number.class.getSimpleName(), "lowerValue"),
    CI_PARAM_HEALTH_RANGE_UPPER_VALUE(Number.class.getSimpleName(), "upperValue");;

    private final String varType;
    private final String varName;

    CodeExecutorVariable(String type, String name) {
        varType = type;
        varName = name;
    }

    public String getVarType() {
        return varType;
    }

    public String getVarName() {
        return varName;
    }

    /**
     * A single space separates type and name, e.g. "Map<String, Object> updateFields" for
     * MASS_UPDATE_FIELDS.
     */
    public String getTypedArgument() {
        return varType + " " + varName;
    }

}
