package ru.ip.telegram;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's Telegram bot client library, which no registry serves. Nothing is sent
 * anywhere: outgoing messages are only logged, reads find nothing, and the calls that need the
 * Telegram server fail as a client with no server reachable would.
 */
public class TelegramBot {
    private static final Logger log = Logger.getLogger(TelegramBot.class.getName());
    private static final String NOT_REACHABLE = "Telegram Bot API is not reachable (stand-in client)";

    private final String token;

    public TelegramBot(String token) {
        this.token = token;
    }

    public void sendMessage(TelegramOutSendMessage message) {
        log.info("Telegram message not sent (stand-in client): " + message);
    }

    public void validateToken() {
        throw new IllegalStateException(NOT_REACHABLE);
    }

    public List<TelegramInUpdate> readUpdates(Integer offset) {
        return new ArrayList<>();
    }

    public String getFileURL(String fileId) {
        throw new IllegalStateException(NOT_REACHABLE);
    }

    public Optional<Integer> registerAttachment(TelegramInMessage message) {
        return Optional.empty();
    }

    public Integer registerAttachment(String fileURL, String fileName) {
        throw new IllegalStateException(NOT_REACHABLE);
    }
}
