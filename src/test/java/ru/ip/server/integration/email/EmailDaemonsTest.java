package ru.ip.server.integration.email;

import static org.junit.jupiter.api.Assertions.assertEquals;


import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * The e-mail daemons against GreenMail: SendEmailThread sends a waiting EmailOut record through the
 * EMAIL_OUT integration, IMAPEmailReceiverThread reads an unseen message into an EmailIn record.
 */
class EmailDaemonsTest {

    @Test
    void sendDaemonSendsEmailOutAndReceiverDaemonReadsTheInboxIntoEmailIn() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        greenMail.start();
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            greenMail.setUser("crm@localhost", "crm", "secret");
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            insertIntegration("EMAIL_OUT", "smtp", greenMail.getSmtp().getPort(), "crm@localhost", null);
            // the password is stored encrypted by the integration's logic and decrypted by the daemon
            insertIntegration("EMAIL_IN", "imap", greenMail.getImap().getPort(), "crm", "secret");

            EntityDTO emailOut = new EntityDTO(EntityNameConstants.SYS_EMAILOUT);
            emailOut.set("toAddresses", "client@localhost; crm@localhost");
            emailOut.set("subject", "Order 42");
            emailOut.set("body", "<p>Your order is ready</p>");
            emailOut.doInsert();

            new SendEmailThread().processIntegration();

            MimeMessage[] sent = greenMail.getReceivedMessages();
            assertEquals("Order 42", sent[0].getSubject());
            assertEquals("crm@localhost", sent[0].getFrom()[0].toString());
            assertEquals(SendEmailStatus.SENT.getName(),
                    QueryUtils.getRecordById(EntityNameConstants.SYS_EMAILOUT, emailOut.getId()).getAsString("sentStatus"));

            GreenMailUtil.sendTextEmail("crm@localhost", "client@localhost", "Question", "When is it ready?",
                    greenMail.getSmtp().getServerSetup());
            new IMAPEmailReceiverThread().processIntegration();

            EntityDTO question = QueryUtils.select().from(EntityNameConstants.EMAIL_IN_NAME)
                    .where("subject = 'Question'").getRecord();
            assertEquals("client@localhost", question.getAsString("fromAddress"));
            assertEquals("When is it ready?", question.getAsString("body"));
        } finally {
            greenMail.stop();
        }
    }

    private static void insertIntegration(String type, String protocol, int port, String userName, String password) {
        EntityDTO integration = new EntityDTO(EntityNameConstants.WORKSPACE_INTEGRATION);
        integration.set("integrationType", type);
        integration.set("protocol", protocol);
        integration.set("remoteHost", "127.0.0.1");
        integration.set("remotePort", port);
        integration.set("authenticationRequired", password != null);
        integration.set("userName", userName);
        integration.set("accessToken", password);
        integration.set("isActive", true);
        integration.doInsert();
    }
}
