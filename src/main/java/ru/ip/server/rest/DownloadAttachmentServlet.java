/*
 * Packs every attachment of one field of one record into a zip archive. It streams the archive at
 * /all/attachments/{entityTypeId}/{entityId}/{fieldId}. A failure to bind the session context
 * returns 401. An empty attachment list, a bad path or a zip failure returns 404. The context is
 * cleared on each path that runs after it was set. The archive name is built from the normalized
 * table name, the entity id and the current timestamp.
 */
package ru.ip.server.rest;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.ZipUtils;

/**
 * Сервлет предназначен только для скачивания файла.
 */
@WebServlet("/all/attachments/*")
@MultipartConfig
public class DownloadAttachmentServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log log = Log.getLogger(AttachmentServlet.class.getCanonicalName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/octet-stream");
        try {
            SessionContextHolder.setContext(request);
        } catch (Exception exception) {
            log.error("Failed process DownloadAttachmentServlet.doGet: " + ExceptionUtils.getCauseMessage(exception));
            response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
            return;
        }

        Attachment zipArchive;
        try {
            // Splitting "/12/345/7" with limit 5 gives ["", "12", "345", "7"], so indices 1 to 3
            // are the three ids. A path with fewer segments, or a non-numeric one, throws and
            // becomes 404.
            Integer entityTypeId = Integer.parseInt(request.getPathInfo().split("/", 5)[1]);
            Integer entityId = Integer.parseInt(request.getPathInfo().split("/", 5)[2]);
            Integer fieldId = Integer.parseInt(request.getPathInfo().split("/", 5)[3]);
            List<Attachment> attachmentList = EntityAttachment.getAttachmentList(entityTypeId, entityId, fieldId);

            // No attachments throws NotFoundException, which the catch below turns into 404 rather
            // than an empty archive.
            if (attachmentList.isEmpty()) {
                throw new NotFoundException(
                    "Attachments by entityTypeId=" + entityTypeId + " and entityId=" + entityId + " not found.");
            }

            String tableName = CacheManager.getInstance().getEntityDescription(entityTypeId).getTableName();
            // For entity 345, the name takes the form "<normalized
            // table>_345_attachments_yyyy-MM-dd_HH-mm-ss.zip", with the timestamp filled in.
            String fileName = OSUtils.normalizeFileName(tableName)
                + "_" + entityId
                + "_attachments_" + CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd_HH-mm-ss")
                + ".zip";
            // The whole archive is built in memory as one byte array before any byte is written to
            // the response.
            byte[] bytes = ZipUtils.zipAttachments(attachmentList);
            zipArchive = new Attachment(fileName, bytes);

        } catch (Exception e) {
            log.error("Failed get attachments by path '" + request.getPathInfo() + "': " + ExceptionUtils.getCauseMessage(e), e);
            response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
            // cleanup is called here because the finally block of the write step is not reached on
            // this path.
            SessionContextHolder.cleanup();
            return;
        }

        try (
            InputStream inputStream = new ByteArrayInputStream(zipArchive.getAttachmentFile().getData());
            ServletOutputStream out = response.getOutputStream()
        ) {
            // The encoded archive name sets the download file name. URLEncoder turns spaces into
            // "+".
            response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(zipArchive.getDisplayName(), "utf-8"));
            ByteStreams.copy(inputStream, out);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
        } finally {
            // This clears the context after both a completed copy and a failed write.
            SessionContextHolder.cleanup();
        }
    }

}
