/*
 * Sends the waiting EmailOut records of one workspace through a JavaMail transport. The
 * constructor builds the mail session, initDKIMSigner may add a signer, and login opens the
 * transport that process, testConnection and logout then use, so login must come first. process
 * reads the records whose status is NEW or RETRY, builds a MIME message for each one (with a body,
 * attachments and an optional DKIM signature), sends it and saves the new status. A failure on one
 * record only changes that record's status and retry count, and the loop moves on to the next
 * record.
 */
package ru.ip.server.integration.workspace;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.markenwerk.utils.mail.dkim.DkimMessage;
import net.markenwerk.utils.mail.dkim.DkimSigner;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.email.SendEmailStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.AttachmentUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

import static ru.ip.server.logic.system.EmailOutSystemLogic.ATTACHMENT_IDS_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.BODY_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.CC_ADDRESSES_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.RETRY_COUNT_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.SENT_STATUS_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.SENT_TIME_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.SUBJECT_FIELD;
import static ru.ip.server.logic.system.EmailOutSystemLogic.TO_ADDRESSES_FIELD;

/**
 * EMAIL_OUT integration: sends the waiting EmailOut records of its workspace through the SMTP
 * server of the integration settings. The system workspace sends the system EmailOut table.
 * A record that fails is retried until MAX_RETRY_COUNT failures, then marked FAILED.
 */
public class EmailOutWorkspaceIntegrationService extends AbstractWorkspaceIntegrationService {

    private static final Log log = Log.getLogger(EmailOutWorkspaceIntegrationService.class.getName());
    /**
     * Attempts are counted from an empty field as 0: the first and second failures give RETRY, and
     * the third gives FAILED, so each record gets three attempts in total.
     */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Separator of the attachment ids in ATTACHMENTIDS, as NotificationUtils.sendEmail joins them.
     */
    public static final String ATTACHMENT_IDS_SEPARATOR = "@#@";

    private final String protocol;
    private final String hostName;
    private final Integer portNumber;
    private final boolean authRequired;
    private final String userName;
    private final String accessToken;
    private final Session session;
    /**
     * Null until login sets it; process, testConnection and logout all use this one connection.
     */
    private Transport transport;
    /**
     * A null signer means messages go out unsigned; initDKIMSigner sets or clears it.
     */
    private DkimSigner dkimSigner;

    public EmailOutWorkspaceIntegrationService(Integer workspaceId, String protocol, String hostName, Integer portNumber,
                                               boolean isSsl, boolean isTls, boolean authRequired, String userName, String accessToken) {
        super(workspaceId);
        // An empty protocol falls back to "smtp". The defaulted value names both the transport and
        // the mail.<protocol> session keys, so the session is built from this field, not from the
        // parameter.
        this.protocol = CommonUtils.emptySub(protocol, "smtp");
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.authRequired = authRequired;
        this.userName = userName;
        this.accessToken = accessToken;
        this.session = mailSession(this.protocol, isSsl, isTls, authRequired);
    }

    /**
     * DKIM signing is on only when the domain, the selector and the RSA key (PKCS#8, PEM or
     * base64) are all set.
     */
    public void initDKIMSigner(String dkimDomain, String dkimSelector, String dkimRsaKey) {
        if (CommonUtils.isEmpty(dkimDomain) || CommonUtils.isEmpty(dkimSelector) || CommonUtils.isEmpty(dkimRsaKey)) {
            dkimSigner = null;
            return;
        }
        try {
            // Removes the PEM header and footer lines and all whitespace, so that only the base64
            // body is left to decode; a bare base64 key passes through unchanged.
            String base64Key = dkimRsaKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            RSAPrivateKey privateKey = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
            dkimSigner = new DkimSigner(dkimDomain, dkimSelector, privateKey);
        } catch (Exception e) {
            // A failure in the base64 decoding, in the key parsing or in the cast to RSAPrivateKey
            // becomes a ServerException, so bad settings fail here and not during sending.
            throw new ServerException("Invalid DKIM settings: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    @Override
    public void login() {
        try {
            transport = session.getTransport(protocol);
            // A null port becomes -1, which JavaMail reads as the protocol's default port. The
            // user name and token are passed only when authentication is required, and the token
            // is used as the password.
            transport.connect(hostName, CommonUtils.emptySub(portNumber, -1),
                    authRequired ? userName : null, authRequired ? accessToken : null);
        } catch (MessagingException e) {
            throw new ServerException("Failed connect to " + protocol + "://" + hostName + ":" + portNumber + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    @Override
    public void process() {
        // Each record is sent and saved on its own, so one bad record does not stop the rest.
        for (EntityDTO emailOut : getEmailsToSend()) {
            try {
                Message message = createMessage(emailOut);
                transport.sendMessage(message, message.getAllRecipients());
                emailOut.set(SENT_STATUS_FIELD, SendEmailStatus.SENT.getName());
                emailOut.set(SENT_TIME_FIELD, CommonUtils.getCurrentTimestamp());
            } catch (Exception e) {
                // Example: a stored count of 2 becomes 3, which reaches MAX_RETRY_COUNT and marks
                // the record FAILED. A stored count of 0 becomes 1 and gives RETRY.
                int retryCount = CommonUtils.emptySub(emailOut.getAsInteger(RETRY_COUNT_FIELD), 0) + 1;
                log.error("Failed send email #" + emailOut.getId() + " (attempt " + retryCount + "): " + ExceptionUtils.getCauseMessage(e));
                emailOut.set(RETRY_COUNT_FIELD, retryCount);
                emailOut.set(SENT_STATUS_FIELD, (retryCount >= MAX_RETRY_COUNT ? SendEmailStatus.FAILED : SendEmailStatus.RETRY).getName());
            }
            // Runs after both branches, so the SENT status and time, or the new retry count and
            // status, are saved once per record.
            DatabaseUtils.directUpdate(emailOut);
        }
    }

    @Override
    public void logout() {
        // Closing before login, or a failed close, does not throw.
        closeMailService(transport, protocol);
    }

    @Override
    public void testConnection() {
        // Fails when login has not run or when the connection has dropped.
        checkMailConnection(transport, protocol, hostName, portNumber);
    }

    private List<EntityDTO> getEmailsToSend() {
        // The system workspace uses the fixed system EmailOut type; any other workspace looks up
        // its own EmailOut table by name.
        Integer entityTypeId = Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)
                ? EntityNameConstants.SYS_EMAILOUT
                : CacheManager.getInstance().getEntityTypeId(workspaceId, EntityNameConstants.EMAIL_OUT_NAME);
        return QueryUtils.select().from(CacheManager.getInstance().getEntityDescription(entityTypeId))
                .where(SENT_STATUS_FIELD + " in (:_new, :_retry)")
                .bind("_new", SendEmailStatus.NEW.getName())
                .bind("_retry", SendEmailStatus.RETRY.getName())
                .getRecordList();
    }

    private Message createMessage(EntityDTO emailOut) throws Exception {
        MimeMessage message = new MimeMessage(session);
        // The configured sender address is used when it is set; otherwise the login user name is
        // the From address.
        message.setFrom(new InternetAddress(CommonUtils.emptySub(SystemProperties.getSendEmailFromAddress(), userName)));
        message.setRecipients(Message.RecipientType.TO, parseAddresses(emailOut.getAsString(TO_ADDRESSES_FIELD)));
        if (!emailOut.isFieldEmpty(CC_ADDRESSES_FIELD)) {
            message.setRecipients(Message.RecipientType.CC, parseAddresses(emailOut.getAsString(CC_ADDRESSES_FIELD)));
        }
        message.setSubject(emailOut.getAsString(SUBJECT_FIELD), "UTF-8");

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart bodyPart = new MimeBodyPart();
        // An empty body becomes an empty string and is sent as UTF-8 HTML.
        bodyPart.setContent(CommonUtils.emptySub(emailOut.getAsString(BODY_FIELD), ""), "text/html; charset=UTF-8");
        multipart.addBodyPart(bodyPart);
        if (!emailOut.isFieldEmpty(ATTACHMENT_IDS_FIELD)) {
            // For example, "12@#@15" gives attachments 12 and 15. An id that is not a number
            // throws, and process then counts the failure as a retry.
            for (String attachmentId : emailOut.getAsString(ATTACHMENT_IDS_FIELD).split(ATTACHMENT_IDS_SEPARATOR)) {
                AttachmentFile file = AttachmentUtils.getAttachmentFile(Integer.valueOf(attachmentId.trim()));
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.setDataHandler(new DataHandler(new ByteArrayDataSource(file.getData(), "application/octet-stream")));
                filePart.setFileName(file.getFileName());
                multipart.addBodyPart(filePart);
            }
        }
        message.setContent(multipart);
        // Fixes the message headers before the message is wrapped for DKIM signing.
        message.saveChanges();
        return dkimSigner == null ? message : new DkimMessage(message, dkimSigner);
    }

    /**
     * Addresses separated by commas or semicolons.
     */
    private static InternetAddress[] parseAddresses(String addresses) throws MessagingException {
        return InternetAddress.parse(addresses.replace(';', ','));
    }
}
