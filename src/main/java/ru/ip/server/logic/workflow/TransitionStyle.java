/*
 * Lists the drawing styles of transition lines, each serialized by Jackson as its lowercase name.
 * fromString matches that name ignoring case and returns an empty Optional when nothing matches,
 * null input included.
 */
package ru.ip.server.logic.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

/**
 * Стиль отображения переходов
 */
public enum TransitionStyle {

    @JsonProperty("straight") STRAIGHT("straight"), // прямой переход
    @JsonProperty("rounded") ROUNDED("rounded"), // закруглённый переход
    @JsonProperty("smooth") SMOOTH("smooth"); // плавный переход

    private final String name;

    private TransitionStyle(String name) {
        this.name = name;
    }

    public static Optional<TransitionStyle> fromString(String inputString) {
        return Arrays.stream(TransitionStyle.values())
                .filter(ts -> ts.name.equalsIgnoreCase(inputString))
                .findFirst();
    }
}
