/*
 * Sends a notification through a configured Express bot to the recipient identified by
 * expressUUID. It looks up the workspace integration, builds an ExpressBot from its FQDN, bot id
 * and secret key, and sends the message body together with any buttons. When no integration is
 * configured, it logs the fact and sends nothing.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ip.express.ExpressBot;
import ru.ip.express.ExpressMessageBubble;
import ru.ip.express.ExpressOutNotification;
import ru.ip.express.ExpressOutSendMessage;
import ru.ip.express.builders.ExpressOutSendMessageBuilder;
import ru.ip.server.integration.workspace.ExpressBotWorkspaceIntegrationService;
import ru.ip.server.integration.workspace.WorkspaceIntegrationServiceFactory;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.logging.Log;

public class ExpressMessageService {

    private static final Log log = Log.getLogger(ExpressMessageService.class.getName());

    public static void sendMessage(String expressUUID, String message, Map<String, String> buttons){
        ExpressBotWorkspaceIntegrationService integrationService = (ExpressBotWorkspaceIntegrationService) WorkspaceIntegrationServiceFactory.getIntegrationService(WorkspaceIntegrationType.EXPRESS.toString());
        Optional<ExpressBot> expressBotO;
        // A null service means the integration is missing; the Optional then stays empty, and the
        // check below logs and returns before any message is built.
        if (integrationService != null) {
            expressBotO = Optional.of(
                    new ExpressBot(
                            integrationService.getFqdn(),
                            integrationService.getBotId(),
                            integrationService.getSecretKey()
                    )
            );
        }
        else{
            expressBotO = Optional.empty();
        }

        if(!expressBotO.isPresent()){
            log.info("Интеграция с Express не настроена.");
            return;
        }

        // Buttons are optional: a null map sends plain text, otherwise every button goes into a
        // single bubble row.
        ExpressOutNotification notification = ExpressOutNotification.builder()
                .body(message)
                .bubble(buttons != null ? Collections.singletonList(createButtons(buttons)) : null)
                .build();

        ExpressOutSendMessageBuilder messageBuilder = ExpressOutSendMessage.builder()
                .notification(notification);

        // A new ExpressBot is built on every call, so changes to the integration settings take
        // effect on the next message.
        expressBotO.get().sendMessage(expressUUID, messageBuilder);
    }

    private static List<ExpressMessageBubble> createButtons(Map<String, String> buttons){
        List<ExpressMessageBubble> bubbles = new ArrayList<>();

        // Each key becomes the button's command and each value its label; button order follows the
        // map's iteration order.
        for(Map.Entry<String, String> e: buttons.entrySet()){
            bubbles.add(
                    ExpressMessageBubble.builder()
                            .command(e.getKey())
                            .label(e.getValue())
                            .build()
            );
        }

        return bubbles;
    }
}
