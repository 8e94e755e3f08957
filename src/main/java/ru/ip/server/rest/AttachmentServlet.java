/*
 * Serves one stored attachment as a file download at /attachment/{id or short name}. doGet first
 * binds the session context from the request, then loads the attachment record through
 * ExternalLogicEngine for the current user. It refuses inactive records and streams the file bytes
 * with a Content-Disposition header. A failure to bind the context returns 401, and any lookup or
 * write failure returns 404. The context is cleared on each path that runs after it was set.
 */
package ru.ip.server.rest;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.ExternalLogicEngineInterface;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@WebServlet("/attachment/*")
@MultipartConfig
public class AttachmentServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log log = Log.getLogger(AttachmentServlet.class.getCanonicalName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/octet-stream");
        try {
            // If the session context cannot be built from the request, the method returns 401
            // without calling cleanup.
            SessionContextHolder.setContext(request);
        } catch (Exception exception) {
            log.error("Failed process ExportServlet.doGet: " + ExceptionUtils.getCauseMessage(exception));
            response.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
            return;
        }

        Attachment attach;
        try {
            ExternalLogicEngineInterface externalEngine = new ExternalLogicEngine(EntityNameConstants.ATTACHMENT, ContextUtils.getCurrentUserId());
            // Splitting "/42/report.pdf" with limit 3 gives ["", "42", "report.pdf"], so index 1
            // holds "42" and anything after it is ignored. A null path info throws here and ends
            // as 404.
            final String idOrShortName = request.getPathInfo().split("/", 3)[1];
            SimpleQuery query;
            // An all-digit segment such as "42" is looked up by id. Anything else, such as "logo",
            // is looked up by short name.
            if (CastUtils.isNumberContent(idOrShortName)) {
                Integer attachmentId = Integer.parseInt(idOrShortName);
                query = QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereId(attachmentId);
            } else {
                query = QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereShortName(idOrShortName);
            }
            EntityDTO attachmentEntity = externalEngine.getEntity(query);

            // A missing isActive value counts as false, so a record without the flag is refused
            // like a deactivated one.
            if (!attachmentEntity.getAsBooleanNullSub("isActive", false)) {
                log.warn("Attachment exists but deactivated");
                throw new ServerException("Attachment is not active");
            }
            attach = new Attachment(attachmentEntity);
        } catch (Exception e) {
            log.error("Failed get attachment by path '" + request.getPathInfo() + "': " + ExceptionUtils.getCauseMessage(e), e);
            response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
            SessionContextHolder.cleanup();
            return;
        }

        // try-with-resources closes both the byte stream and the servlet output stream once the
        // copy ends or fails.
        try (
                InputStream inputStream = new ByteArrayInputStream(attach.getAttachmentFile().getData());
                ServletOutputStream out = response.getOutputStream()
        ) {
            // URLEncoder uses form encoding, so a display name "my file.pdf" is sent as
            // "my+file.pdf".
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(attach.getDisplayName(), "utf-8"));
            ByteStreams.copy(inputStream, out);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            response.setStatus(Response.Status.NOT_FOUND.getStatusCode());
            return;
        } finally {
            // This clears the session context after both a successful copy and a failed write.
            SessionContextHolder.cleanup();
        }
    }

}
