/*
 * Lists the job statuses stored as text in jobStatus. fromString matches case-insensitively,
 * returns null for null text and throws IllegalArgumentException for unknown text.
 */
package ru.ip.server.deamon.job;

/**
 * Статус Job задания
 */
public enum JobStatus {

    NEW("NEW"),
    PROCESSING("PROCESSING"),
    REPEAT("REPEAT"),
    RETRYING("RETRYING"),
    INACTIVE("INACTIVE"),
    FAILED("FAILED");

    private final String name;

    JobStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static JobStatus fromString(String text) {
        if (text != null) {
            for (JobStatus item : JobStatus.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + JobStatus.class.getName() + " with text " + text + " found");
        }
        return null;
    }

}
