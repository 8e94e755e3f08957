/*
 * Copies the active external jars, stored as attachments, into a scratch directory under the JBoss
 * server base directory. importExtJars first empties that directory, then reads the jarFile
 * attachment ids from sys_extjar rows where isActive=1. It writes each attachment's bytes to a
 * file named after the attachment. JarsUrlCache lists the same directory through
 * getExternalDirectory to add these jars to script class loaders, and its listing is cached, so
 * newly written jars show only after expiry or invalidation. Each failure is logged and the run
 * continues with the next step or attachment.
 */
package ru.ip.server.javainterpreter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.AttachmentUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class ExternalJarsService {

    private static final Log log = Log.getLogger(ExternalJarsService.class);

    public String getExternalDirectory() {
        // FilenameUtils.concat returns null when the property is unset, and JarsUrlCache treats
        // that as no external jars.
        return FilenameUtils.concat(System.getProperty("jboss.server.base.dir"), "tmp/IPExtJars");
    }

    public void importExtJars() {
        String externalDirectory = getExternalDirectory();
        // The directory is cleaned before import, so jars from deactivated rows do not linger. If
        // cleaning fails, the import still runs.
        initExternalDirectory(externalDirectory);
        List<Integer> attachmentIds = getExtJarAttachmentIds();
        for (Integer attachmentId: attachmentIds) {
            importAttachedJar(attachmentId, externalDirectory);
        }
    }

    /**
     * If the query fails, an empty list is returned, leaving the freshly cleaned directory empty.
     */
    private List<Integer> getExtJarAttachmentIds() {
        try {
            return QueryUtils.select()
                    .from("sys_extjar")
                    .where("isActive=1")
                    .getIntegerList("jarFile");
        }
        catch (Exception e) {
            log.error("Failed getExtJarAttachmentIds: " + ExceptionUtils.getCauseMessage(e), e);
        }
        return new ArrayList<>();
    }

    private void importAttachedJar(Integer attachmentId, String externalDirectory) {
        AttachmentFile attachmentFile;
        try {
            attachmentFile = AttachmentUtils.getAttachmentFile(attachmentId);
        }
        catch (Exception e) {
            log.error("Failed get attachmentId=" + attachmentId + ": " + ExceptionUtils.getCauseMessage(e), e);
            return;
        }
        // The target name comes from the attachment, so two attachments with the same file name
        // end as one file: the later one written wins.
        String fileFullName = FilenameUtils.concat(externalDirectory, attachmentFile.getFileName());
        log.info("Importing externalJar: " + fileFullName + " (attachmentId=" + attachmentId + ")");
        // try-with-resources closes the stream even when the write fails. A failure is logged and
        // the loop moves on to the next attachment.
        try (FileOutputStream outputStream = new FileOutputStream(fileFullName)) {
            outputStream.write(attachmentFile.getData());
        }
        catch (Exception e) {
            log.error("Failed save externalJar " + attachmentFile.getFileName() + " to directory: " + externalDirectory + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    private void initExternalDirectory(String externalDirectory) {
        try {
            OSUtils.createDirectory(externalDirectory);
            // cleanDirectory deletes everything inside the directory but keeps the directory
            // itself.
            FileUtils.cleanDirectory(new File(externalDirectory));
        }
        catch (Exception e) {
            log.error("Failed clean externalJars directory: " + externalDirectory + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

}
