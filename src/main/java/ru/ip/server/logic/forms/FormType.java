package ru.ip.server.logic.forms;

/**
 * Kind of a form of an entity (column form_type of system.ipform).
 */
public enum FormType {
    DETAILS("DETAILS"),
    LIST("LIST"),
    SEARCH("SEARCH"),
    CREATE("CREATE");

    private final String name;

    FormType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
