/*
 * Inserts two EmailOut records and three workspace integrations under the system context. No mail
 * reaches GreenMail until enableSendingEmails is set and a SendEmailThread is started; after that
 * both messages arrive and the first record is marked SENT. Once its expiration is moved back
 * eight days, the cleanup removes it. One message is then sent to each mailbox, and two passes of
 * IMAPEmailReceiverThread must leave exactly two EmailIn records. The finally block stops the
 * sender and GreenMail even when an assertion fails.
 */
package ru.ip.server.integration.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.maintenance.CleanupUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * The e-mail daemons against GreenMail. The system workspace's EMAIL_OUT and EMAIL_IN integrations
 * also start their workspace daemons, which leave that workspace's mail to SendEmailThread: it alone
 * sends each waiting EmailOut record, and IMAPEmailReceiverThread reads a message of each active
 * mailbox, POP3 and IMAP, into one EmailIn record however often it passes.
 */
class EmailDaemonsTest {

    @Test
    void queuedMailsGoOutOnceEachAndEachMailboxMessageIsImportedOnce() throws Exception {
        // Dynamic ports keep the three mail servers clear of ports already in use.
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
        greenMail.start();
        // The sender is created before the try so the finally block can interrupt it. It is
        // started only after sending is enabled.
        SendEmailThread sender = new SendEmailThread();
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // Each call takes an address, a login and a password. The integrations below log in
            // with these logins.
            greenMail.setUser("crm@localhost", "crm", "secret");
            greenMail.setUser("desk@localhost", "desk", "secret");
            // The inserts below run in the system workspace, whose integrations the daemons then
            // pick up.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            EntityDTO first = insertEmailOut("Order 42");
            insertEmailOut("Order 43");
            // The EMAIL_OUT integration gets no password, so insertIntegration sets
            // authenticationRequired to false.
            insertIntegration("EMAIL_OUT", "smtp", greenMail.getSmtp().getPort(), "crm@localhost", null);
            // the password is stored encrypted by the integration's logic and decrypted by the daemon
            insertIntegration("EMAIL_IN", "pop3", greenMail.getPop3().getPort(), "crm", "secret");
            insertIntegration("EMAIL_IN", "imap", greenMail.getImap().getPort(), "desk", "secret");

            // the workspace daemon has passed at its start and left the mails to SendEmailThread,
            // which is off until enableSendingEmails is set
            Thread.sleep(2000);
            // After two seconds with sending still disabled, GreenMail must have received nothing.
            assertEquals(0, greenMail.getReceivedMessages().length);

            RestTestSupport.setting("enableSendingEmails", "true");
            sender.start();
            // Waits up to 20 seconds for both queued mails.
            greenMail.waitForIncomingEmail(20000, 2);
            MimeMessage[] sent = greenMail.getReceivedMessages();
            assertEquals(2, sent.length);
            // The EmailOut records set no sender, and the address seen matches the userName of the
            // EMAIL_OUT integration.
            assertEquals("crm@localhost", sent[0].getFrom()[0].toString());
            EntityDTO sentFirst = QueryUtils.getRecordById(EntityNameConstants.SYS_EMAILOUT, first.getId());
            assertEquals(SendEmailStatus.SENT.getName(), sentFirst.getAsString("sentStatus"));
            // the daily cleanup deletes what expired more than seven days ago
            sentFirst.set("expirationTime", Timestamp.valueOf(LocalDateTime.now().minusDays(8)));
            DatabaseUtils.directUpdate(sentFirst);
            CleanupUtils.cleanupEmailOut();
            // Only the second EmailOut record is left.
            assertEquals(1, QueryUtils.select().from(EntityNameConstants.SYS_EMAILOUT).getCount());

            // The arguments are recipient, sender, subject and body, sent through GreenMail's SMTP
            // server to the crm mailbox read over POP3.
            GreenMailUtil.sendTextEmail("crm@localhost", "client@localhost", "Question", "When is it ready?",
                    greenMail.getSmtp().getServerSetup());
            GreenMailUtil.sendTextEmail("desk@localhost", "client@localhost", "Invoice", "Please send it",
                    greenMail.getSmtp().getServerSetup());
            IMAPEmailReceiverThread receiver = new IMAPEmailReceiverThread();
            // Two passes over the same mailboxes. The count of 2 checked at the end shows that no
            // message is imported twice.
            receiver.processIntegration();
            receiver.processIntegration();

            EntityDTO question = QueryUtils.select().from(EntityNameConstants.EMAIL_IN_NAME)
                    .where("subject = 'Question'").getRecord();
            assertEquals("client@localhost", question.getAsString("fromAddress"));
            // strip removes any whitespace the stored body gains around the sent text.
            assertEquals("When is it ready?", question.getAsString("body").strip());
            assertEquals("desk@localhost", QueryUtils.select().from(EntityNameConstants.EMAIL_IN_NAME)
                    .where("subject = 'Invoice'").getRecord().getAsString("toAddresses"));
            assertEquals(2, QueryUtils.select().from(EntityNameConstants.EMAIL_IN_NAME).getCount());
        } finally {
            sender.interrupt();
            greenMail.stop();
        }
    }

    /**
     * Inserts through doInsert, not a direct insert, and returns the record so its id can be read
     * back.
     */
    private static EntityDTO insertEmailOut(String subject) {
        EntityDTO emailOut = new EntityDTO(EntityNameConstants.SYS_EMAILOUT);
        emailOut.set("toAddresses", "client@localhost");
        emailOut.set("subject", subject);
        emailOut.set("body", "<p>Your order is ready</p>");
        emailOut.doInsert();
        return emailOut;
    }

    /**
     * A null password gives authenticationRequired false. The password goes into accessToken.
     */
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
