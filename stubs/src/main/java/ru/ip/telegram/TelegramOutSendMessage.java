package ru.ip.telegram;

/**
 * Stand-in for the Telegram client library's outgoing text message (chat id and text).
 */
public class TelegramOutSendMessage {
    private final String chatId;
    private final String text;

    private TelegramOutSendMessage(String chatId, String text) {
        this.chatId = chatId;
        this.text = text;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "chatId=" + chatId + ", text=" + text;
    }

    public static class Builder {
        private String chatId;
        private String text;

        public Builder chatId(String chatId) {
            this.chatId = chatId;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public TelegramOutSendMessage build() {
            return new TelegramOutSendMessage(chatId, text);
        }
    }
}
