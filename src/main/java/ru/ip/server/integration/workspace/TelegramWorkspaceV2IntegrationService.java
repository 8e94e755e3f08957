/*
 * Telegram integration service that, when processed, runs script code stored in the integration
 * record; login and logout do nothing. The decrypted bot token is held for the token check done by
 * testConnection.
 */
package ru.ip.server.integration.workspace;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.TelegramMessageService;

public class TelegramWorkspaceV2IntegrationService extends AbstractWorkspaceIntegrationService {

    private final String authToken;
    private final EntityDTO workspaceIntegrationDTO;

    TelegramWorkspaceV2IntegrationService(Integer workspaceId, String authToken, EntityDTO workspaceIntegrationDTO) {
        super(workspaceId);
        this.authToken = authToken;
        this.workspaceIntegrationDTO = workspaceIntegrationDTO;
    }

    @Override
    public void login() {
        //NOOP
    }

    @Override
    public void process() {
        try {
            ServerDTO serverDTO = new ServerDTO();
            // Runs the record's telegram_process_code script with an empty ServerDTO; any
            // exception is printed and not rethrown, so process never fails its caller.
            JavaInterpreter.evalBase(workspaceIntegrationDTO.getAsString("telegram_process_code"), serverDTO);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
        }

    }

    @Override
    public void logout() {
        //NOOP
    }

    @Override
    public void testConnection() {
        // Rebuilds a service from the same record through the factory and validates that
        // instance's token.
        TelegramMessageService.validateToken(
                (TelegramWorkspaceV2IntegrationService) WorkspaceIntegrationServiceFactory.getIntegrationService(workspaceIntegrationDTO));
    }

    public String getAuthToken() {
        return authToken;
    }
}
