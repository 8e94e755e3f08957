package ru.ip.server.logic.message;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Накопитель сообщений (журнал операции), в порядке добавления.
 */
public class MessageList {
    private final List<Message> messageList = new ArrayList<>();

    public void addMessage(String message, MessageType type) {
        messageList.add(new Message(message, type));
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    /**
     * One message a line, without the type.
     */
    public String getMessagesAsString() {
        return messageList.stream().map(Message::getMessage).collect(Collectors.joining("\n"));
    }
}
