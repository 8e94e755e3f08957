/*
 * Starts an in-memory GreenMail SMTP and IMAP server before each test and stops it after. The test
 * checks that the outgoing and incoming mail integration services can log in, test the connection
 * and log out against that server, and that a wrong password makes login throw ServerException.
 */
package ru.ip.server.integration.workspace;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.exception.ServerException;

class EmailWorkspaceIntegrationServiceTest {

    private GreenMail greenMail;

    @BeforeEach
    void start() {
        // Dynamic ports keep the server from clashing with anything already bound to the fixed
        // test ports.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        // Registers the account that the IMAP services log in with. The SMTP service is given null
        // credentials.
        greenMail.setUser("crm@localhost", "crm", "secret");
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    @Test
    void connectionTestLogsInToTheServersOfTheSettingsAndFailsOnBadOnes() {
        WorkspaceIntegrationService smtp = new EmailOutWorkspaceIntegrationService(1, "smtp", "127.0.0.1",
                greenMail.getSmtp().getPort(), false, false, false, null, null);
        smtp.login();
        smtp.testConnection();
        smtp.logout();

        WorkspaceIntegrationService imap = new EmailInWorkspaceIntegrationService(1, "imap", "127.0.0.1",
                greenMail.getImap().getPort(), false, false, true, "crm", "secret");
        imap.login();
        imap.testConnection();
        imap.logout();

        WorkspaceIntegrationService wrongPassword = new EmailInWorkspaceIntegrationService(1, "imap", "127.0.0.1",
                greenMail.getImap().getPort(), false, false, true, "crm", "wrong");
        // The method reference defers the call, so assertThrows is the one that observes the
        // failed login.
        assertThrows(ServerException.class, wrongPassword::login);
    }
}
