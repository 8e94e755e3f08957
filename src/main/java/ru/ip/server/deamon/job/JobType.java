/*
 * Lists the repeat types. After success, DaemonJob deletes ONCE jobs and reschedules REGULARLY
 * ones. fromString returns null for null text, which callers treat as an unknown type, and throws
 * for unknown text.
 */
package ru.ip.server.deamon.job;

/**
 * Тип Job задания
 */
public enum JobType {

    ONCE("ONCE"),
    REGULARLY("REGULARLY");

    private final String name;

    JobType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static JobType fromString(String text) {
        if (text != null) {
            for (JobType item : JobType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No JobType with text " + text + " found");
        }
        return null;
    }

}
