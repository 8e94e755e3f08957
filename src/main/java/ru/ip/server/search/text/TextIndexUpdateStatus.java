package ru.ip.server.search.text;

/**
 * Status of a TextIndexQueue task.
 */
public enum TextIndexUpdateStatus {
    NEW, REPEAT, FAILED;

    public String getName() {
        return name();
    }
}
