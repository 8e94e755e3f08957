/*
 * Static front end for the workspace's Telegram bot: calls build a new TelegramBot from the auth
 * token of a TELEGRAM workspace integration and hand it one operation, such as sending a message,
 * reading updates, resolving a file URL or registering an attachment. Nothing is cached between
 * calls, so a changed token is used from the next call on. Without a configured integration,
 * createBot throws a RuntimeException.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.Optional;

import ru.ip.server.integration.workspace.TelegramWorkspaceV2IntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;
import ru.ip.telegram.TelegramBot;
import ru.ip.telegram.TelegramInMessage;
import ru.ip.telegram.TelegramInUpdate;
import ru.ip.telegram.TelegramOutSendMessage;

public class TelegramMessageService {

    private static final Log log = Log.getLogger(TelegramMessageService.class.getName());

    public static TelegramBot getBot(TelegramWorkspaceV2IntegrationService integrationService) {
        return createBot(integrationService);
    }

    /**
     * The Optional only carries the null check: a null service ends in the RuntimeException,
     * otherwise a bot for its token is returned.
     */
    private static TelegramBot createBot(TelegramWorkspaceV2IntegrationService integrationService) {

        Optional<TelegramBot> telegramBot;

        if (integrationService != null) {
            telegramBot = Optional.of(new TelegramBot(integrationService.getAuthToken()));
        } else {
            telegramBot = Optional.empty();
        }

        if(!telegramBot.isPresent()){
            throw new RuntimeException("Интеграция с Telegram не настроена.");
        }
        return telegramBot.get();
    }

    public static TelegramBot getBot() {
        // Looks the integration up by the TELEGRAM type name; a null from the factory passes the
        // cast and ends in createBot's exception.
        TelegramWorkspaceV2IntegrationService integrationService = (TelegramWorkspaceV2IntegrationService) WorkspaceIntegrationServiceFactory.getIntegrationService(WorkspaceIntegrationType.TELEGRAM.toString());
        return createBot(integrationService);
    }

    public static void sendMessage(TelegramOutSendMessage message) {
        TelegramBot bot = getBot();
        bot.sendMessage(message);
    }

    /**
     * Uses the given integration instead of the stored one, so a token that has not been saved yet
     * can be checked.
     */
    public static void validateToken(TelegramWorkspaceV2IntegrationService integrationService) {
        TelegramBot bot = getBot(integrationService);
        bot.validateToken();
    }

    public static List<TelegramInUpdate> readUpdates(Integer offset) {
        TelegramBot bot = getBot();
        return bot.readUpdates(offset);
    }


    public static String getFileURL(String fileId) {
        TelegramBot bot = getBot();
        return bot.getFileURL(fileId);
    }

    public static Optional<Integer> registerAttachment(TelegramInMessage message) {
        TelegramBot bot = getBot();
        return bot.registerAttachment(message);
    }

    public static Integer registerAttachment(String fileURL, String fileName) {
        TelegramBot bot = getBot();
        return bot.registerAttachment(fileURL, fileName);
    }
}
