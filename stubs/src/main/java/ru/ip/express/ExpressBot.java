package ru.ip.express;

import java.util.logging.Logger;

import ru.ip.express.builders.ExpressOutSendMessageBuilder;

/**
 * Stand-in for the maker's Express messenger bot client library, which no registry serves.
 * Nothing is sent anywhere: the message that would be sent is only logged.
 */
public class ExpressBot {
    private static final Logger log = Logger.getLogger(ExpressBot.class.getName());

    private final String fqdn;
    private final String botId;
    private final String secretKey;

    public ExpressBot(String fqdn, String botId, String secretKey) {
        this.fqdn = fqdn;
        this.botId = botId;
        this.secretKey = secretKey;
    }

    public void sendMessage(String chatId, ExpressOutSendMessageBuilder messageBuilder) {
        log.info("Express message not sent (stand-in client) to chat " + chatId + " via " + fqdn + ": " + messageBuilder.build());
    }
}
