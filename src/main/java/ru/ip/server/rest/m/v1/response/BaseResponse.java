package ru.ip.server.rest.m.v1.response;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.logic.message.Message;

/**
 * Base of the mobile API responses: a status (SUCCESS unless a subclass sets another) and the
 * messages for the user.
 */
public class BaseResponse {
    protected ResponseStatus status = ResponseStatus.SUCCESS;
    private final List<Message> messages = new ArrayList<>();

    public ResponseStatus getStatus() {
        return status;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }
}
