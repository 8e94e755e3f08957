/*
 * Holder for per-request user state, filled by BaseServerResponse.setContextVars and serialized
 * inside every v2 response. Setters store the references they are given.
 */
package ru.ip.server.rest.v2.response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.logic.message.Message;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.security.AffectedRecord;

public class UserContext {
    List<Message> messages;
    List<AffectedRecord> affectedRecords;
    List<ClientAttachmentDTO> attachments;

    /**
     * Holds the sum of unread news and user messages, not news alone.
     */
    Integer unreadNewsCount;

    Boolean skipUserSettings;
    Integer favoritesId;
    /**
     * Starts as an empty map, so the getter returns a map unless setEnvVars was passed null.
     */
    Map<String, Object> envVars = new HashMap<>();

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Appends into whichever list was last set, changing that list itself; while messages is still
     * null this throws NullPointerException.
     */
    public void addMessages(List<Message> messagesToAdd) {
        this.messages.addAll(messagesToAdd);
    }

    public List<AffectedRecord> getAffectedRecords() {
        return affectedRecords;
    }

    public void setAffectedRecords(List<AffectedRecord> affectedRecords) {
        this.affectedRecords = affectedRecords;
    }

    public List<ClientAttachmentDTO> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<ClientAttachmentDTO> attachments) {
        this.attachments = attachments;
    }

    public Integer getUnreadNewsCount() {
        return unreadNewsCount;
    }

    public void setUnreadNewsCount(Integer unreadNewsCount) {
        this.unreadNewsCount = unreadNewsCount;
    }

    public Boolean getSkipUserSettings() {
        return skipUserSettings;
    }

    public void setSkipUserSettings(Boolean skipUserSettings) {
        this.skipUserSettings = skipUserSettings;
    }

    public Integer getFavoritesId() {
        return favoritesId;
    }

    public void setFavoritesId(Integer favoritesId) {
        this.favoritesId = favoritesId;
    }

    public Map<String, Object> getEnvVars() {
        return envVars;
    }

    public void setEnvVars(Map<String, Object> envVars) {
        this.envVars = envVars;
    }
}
