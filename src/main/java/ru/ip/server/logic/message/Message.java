/*
 * Pairs a message text with its MessageType, fixed at construction; toString prints them as type,
 * colon and text.
 */
package ru.ip.server.logic.message;

/**
 * Сообщение пользователю с его важностью.
 */
public class Message {
    private final String message;
    private final MessageType type;

    public Message(String message, MessageType type) {
        this.message = message;
        this.type = type;
    }

    /**
     * An unknown or missing level gives INFO.
     */
    public Message(String message, String level) {
        // MessageType.fromString returns an Optional, so an unmatched level falls back here rather
        // than throwing.
        this(message, MessageType.fromString(level).orElse(MessageType.INFO));
    }

    public String getMessage() {
        return message;
    }

    public MessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
