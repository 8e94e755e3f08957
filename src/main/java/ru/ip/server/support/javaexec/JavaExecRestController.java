package ru.ip.server.support.javaexec;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.threadpool.RunnableJavaExec;
import ru.ip.server.utils.CastUtils;

/**
 * Runs a developer's Java code for a javaexec record in a thread of its own. Its status and log go
 * to the record, its progress to /v2/progress (table javaexec), where it can also be killed.
 */
@Path("/javaexec")
public class JavaExecRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(JavaExecRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/run/{javaExecId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response run(@PathParam("javaExecId") Integer javaExecId, Map<String, Object> request) {
        try {
            String code = request == null ? null : CastUtils.getStringValue(request.get("code"));
            new Thread(new RunnableJavaExec(javaExecId, code), "JavaExec#" + javaExecId).start();
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to run code of javaexec #" + javaExecId, e);
            return toErrorResponse(e);
        }
    }
}
