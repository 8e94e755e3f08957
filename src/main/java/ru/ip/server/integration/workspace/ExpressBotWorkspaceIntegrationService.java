package ru.ip.server.integration.workspace;

/**
 * EXPRESS integration: the settings of the Express bot (host, bot id, secret key). Messages are
 * sent by ExpressMessageService; the bot keeps no session and polls nothing.
 */
public class ExpressBotWorkspaceIntegrationService extends AbstractWorkspaceIntegrationService {

    private final String fqdn;
    private final String botId;
    private final String secretKey;

    public ExpressBotWorkspaceIntegrationService(Integer workspaceId, String fqdn, String botId, String secretKey) {
        super(workspaceId);
        this.fqdn = fqdn;
        this.botId = botId;
        this.secretKey = secretKey;
    }

    @Override
    public void login() {
        //NOOP
    }

    @Override
    public void process() {
        //NOOP
    }

    @Override
    public void logout() {
        //NOOP
    }

    @Override
    public void testConnection() {
        //NOOP: the Express client has no call to check the settings
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getBotId() {
        return botId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
