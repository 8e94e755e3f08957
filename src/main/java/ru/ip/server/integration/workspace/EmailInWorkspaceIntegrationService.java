/*
 * Imports the unread mail of a workspace as EmailIn records. login opens the mail store with the
 * given host, port, user and token; process reads the folder; logout closes the store. For that
 * reason, process needs an earlier successful login. Each unseen message is converted and inserted
 * on its own: a message that fails is logged and left unread, and the others go on.
 */
package ru.ip.server.integration.workspace;

import java.io.IOException;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * EMAIL_IN integration: reads the unseen messages of the inbox folder from the IMAP (or POP3)
 * server of the integration settings into EmailIn records of its workspace, then marks them seen.
 * POP3 keeps no seen flag, so there a message is deleted from the server once it is imported.
 */
public class EmailInWorkspaceIntegrationService extends AbstractWorkspaceIntegrationService {

    private static final Log log = Log.getLogger(EmailInWorkspaceIntegrationService.class.getName());
    public static final String FROM_ADDRESS_FIELD = "FROMADDRESS";
    public static final String TO_ADDRESSES_FIELD = "TOADDRESSES";
    public static final String CC_ADDRESSES_FIELD = "CCADDRESSES";
    public static final String SUBJECT_FIELD = "SUBJECT";
    public static final String BODY_FIELD = "BODY";
    public static final String RECEIVED_TIME_FIELD = "RECEIVEDTIME";
    public static final String MESSAGE_ID_FIELD = "MESSAGEID";

    private final String protocol;
    private final String hostName;
    private final Integer portNumber;
    private final String userName;
    private final String accessToken;
    private final Session session;
    private String inboxFolderName = "INBOX";
    /**
     * Set by login and used by process, testConnection and logout; it is null before login.
     */
    private Store store;

    public EmailInWorkspaceIntegrationService(Integer workspaceId, String protocol, String hostName, Integer portNumber,
                                              boolean isSsl, boolean isTls, boolean authRequired, String userName, String accessToken) {
        super(workspaceId);
        // An empty protocol becomes imap, and the protocol also sets the property prefix of the
        // mail session.
        this.protocol = CommonUtils.emptySub(protocol, "imap");
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.userName = userName;
        this.accessToken = accessToken;
        this.session = mailSession(this.protocol, isSsl, isTls, authRequired);
    }

    /**
     * An empty name keeps INBOX.
     */
    public void setInboxFolderName(String inboxFolderName) {
        this.inboxFolderName = CommonUtils.emptySub(inboxFolderName, "INBOX");
    }

    @Override
    public void login() {
        try {
            store = session.getStore(protocol);
            // An empty port becomes -1, which JavaMail takes as the protocol's default port; the
            // token is passed as the password.
            store.connect(hostName, CommonUtils.emptySub(portNumber, -1), userName, accessToken);
        } catch (MessagingException e) {
            throw new ServerException("Failed connect to " + protocol + "://" + hostName + ":" + portNumber + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    @Override
    public void process() {
        try {
            Folder folder = store.getFolder(inboxFolderName);
            // Read-write access is needed to set the seen and deleted flags.
            folder.open(Folder.READ_WRITE);
            // Every protocol name starting with "pop3", pop3s included, takes the delete path.
            boolean isPop3 = protocol.startsWith("pop3");
            try {
                // Selects only the messages whose SEEN flag is not set.
                for (Message message : folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
                    try {
                        toEmailIn(message).doInsert();
                        // The flag is set only after the insert succeeds, so a message whose
                        // insert failed stays unseen and is picked up again on the next run.
                        message.setFlag(isPop3 ? Flags.Flag.DELETED : Flags.Flag.SEEN, true);
                    } catch (Exception e) {
                        log.error("Failed receive email '" + message.getSubject() + "': " + ExceptionUtils.getCauseMessage(e), e);
                        // Reading an IMAP message's content can mark it seen, so the flag is
                        // cleared again to keep the failed message unread.
                        if (!isPop3) {
                            try {
                                message.setFlag(Flags.Flag.SEEN, false);
                            } catch (MessagingException e2) {
                                log.error("Failed reset seen flag: " + ExceptionUtils.getCauseMessage(e2), e2);
                            }
                        }
                    }
                }
            } finally {
                // Runs even if the loop throws. Closing with expunge on POP3 removes the messages
                // flagged as deleted; on IMAP nothing is expunged.
                folder.close(isPop3);
            }
        } catch (MessagingException e) {
            // Errors from opening, searching or closing the folder end the whole run.
            throw new ServerException("Failed read folder " + inboxFolderName + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    @Override
    public void logout() {
        closeMailService(store, protocol);
    }

    @Override
    public void testConnection() {
        checkMailConnection(store, protocol, hostName, portNumber);
    }

    private EntityDTO toEmailIn(Message message) throws MessagingException, IOException {
        // The EmailIn type is looked up in this service's own workspace.
        EntityDTO emailIn = new EntityDTO(CacheManager.getInstance().getEntityTypeId(workspaceId, EntityNameConstants.EMAIL_IN_NAME));
        emailIn.set(FROM_ADDRESS_FIELD, toString(message.getFrom()));
        emailIn.set(TO_ADDRESSES_FIELD, toString(message.getRecipients(Message.RecipientType.TO)));
        emailIn.set(CC_ADDRESSES_FIELD, toString(message.getRecipients(Message.RecipientType.CC)));
        emailIn.set(SUBJECT_FIELD, message.getSubject());
        emailIn.set(BODY_FIELD, getText(message));
        // The received time is the moment of import, not a date taken from the message.
        emailIn.set(RECEIVED_TIME_FIELD, CommonUtils.getCurrentTimestamp());
        if (message instanceof MimeMessage) {
            emailIn.set(MESSAGE_ID_FIELD, ((MimeMessage) message).getMessageID());
        }
        return emailIn;
    }

    private static String toString(Address[] addresses) {
        // Null when the header is absent; otherwise the addresses joined into one comma-separated
        // string.
        return addresses == null ? null : InternetAddress.toString(addresses);
    }

    /**
     * Text of the message: the HTML part when there is one, else the plain text part.
     */
    private static String getText(Part part) throws MessagingException, IOException {
        // Any text subtype returns its content as a string, so a plain text/plain message is its
        // own body.
        if (part.isMimeType("text/*")) {
            return (String) part.getContent();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String text = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                // Parts marked as attachments are skipped, even when they are text.
                if (Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
                    continue;
                }
                String partText = getText(bodyPart);
                // A later text/html part replaces any earlier text, while other parts fill in only
                // when nothing has been found yet. For example, text/plain followed by text/html
                // gives the HTML, and a nested multipart's result is kept only if it comes first.
                if (partText != null && (text == null || bodyPart.isMimeType("text/html"))) {
                    text = partText;
                }
            }
            return text;
        }
        // Any other type, such as an image, gives null.
        return null;
    }
}
