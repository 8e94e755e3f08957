/*
 * Severity levels for messages, each matched by one or more lowercase aliases. fromString compares
 * case-insensitively, so "WARN" and "warning" both give WARNING, while unknown or null input gives
 * an empty Optional.
 */
package ru.ip.server.logic.message;

import java.util.Arrays;
import java.util.Optional;

/**
 * Важность сообщения
 */
public enum MessageType {
    SUCCESS("success"),
    BLOCKER("blocker"),
    INFO("info"),
    WARNING("warning", "warn"),
    DANGER("danger"),
    ERROR("error");

    private final String[] level;

    MessageType(String... level) {
        this.level = level;
    }

    public static Optional<MessageType> fromString(String inputString) {
        return Arrays.stream(values())
                .filter(type -> Arrays.stream(type.level).anyMatch(l -> l.equalsIgnoreCase(inputString)))
                .findFirst();
    }

    @Override
    public String toString() {
        return name();
    }
}
