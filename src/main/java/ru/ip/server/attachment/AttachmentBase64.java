/*
 * Transfer object carrying an attachment's display name, stored short name and contents as Base64
 * text, built from either a persisted Attachment entity or an in-memory AttachmentFile; the
 * no-argument constructor and setters let it be filled field by field instead.
 */
package ru.ip.server.attachment;

import java.util.Base64;

import ru.ip.server.entity.Attachment;

public class AttachmentBase64 {

    private String displayName;
    private String shortName;
    private String base64Content;

    public AttachmentBase64() {
    }

    public AttachmentBase64(Attachment attachment) {
        this.displayName = attachment.getDisplayName();
        this.shortName = attachment.getShortName();
        // Uses the standard Base64 alphabet with no line breaks; getData must not return null, or
        // encoding throws.
        this.base64Content = Base64.getEncoder().encodeToString(attachment.getData());
    }

    public AttachmentBase64(AttachmentFile attachmentFile) {
        this.displayName = attachmentFile.getFileName();
        this.shortName = attachmentFile.getShortName();
        this.base64Content = Base64.getEncoder().encodeToString(attachmentFile.getData());
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getBase64Content() {
        return base64Content;
    }

    public void setBase64Content(String base64Content) {
        this.base64Content = base64Content;
    }
}
