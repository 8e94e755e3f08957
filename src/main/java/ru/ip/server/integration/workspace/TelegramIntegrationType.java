/*
 * Maps the stored Telegram mode text to a constant, and each constant builds the service for a
 * workspace integration record. Both constants build the same V2 service class, so the mode
 * changes which constant is chosen but not the class produced.
 */
package ru.ip.server.integration.workspace;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.entity.EntityDTO;

public enum TelegramIntegrationType {
    INTERACTION("interaction") {
        @Override
        public AbstractWorkspaceIntegrationService getIntegrationService(Integer workspaceId, String accessToken, EntityDTO workspaceIntegrationDTO) {
            return new TelegramWorkspaceV2IntegrationService(workspaceId, accessToken, workspaceIntegrationDTO);
        }
    },
    CODE("code") {
        @Override
        public AbstractWorkspaceIntegrationService getIntegrationService(Integer workspaceId, String accessToken, EntityDTO workspaceIntegrationDTO) {
            return new TelegramWorkspaceV2IntegrationService(workspaceId, accessToken, workspaceIntegrationDTO);
        }
    },
    ;

    private final String type;

    TelegramIntegrationType(String type) {
        this.type = type;
    }

    abstract public AbstractWorkspaceIntegrationService getIntegrationService(Integer workspaceId, String accessToken, EntityDTO workspaceIntegrationDTO);

    /**
     * Compares case-insensitively against each constant's text, e.g. "Code" yields CODE; null or
     * unknown text yields an empty Optional.
     */
    public static Optional<TelegramIntegrationType> fromString(String inputValue) {
        return Arrays.stream(values())
                .filter(t -> t.type.equalsIgnoreCase(inputValue))
                .findFirst();
    }
}
