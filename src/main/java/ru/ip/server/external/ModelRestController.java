/*
 * Accepts a JSON request to run a model program for a table record, checks the program name and
 * arguments, and starts the program in a new thread without waiting for it to end. The program
 * path is the model name resolved against the external apps folder, and the command is that path,
 * a space and the arguments. Any failure during the checks or the start is logged and passed to
 * toErrorResponse.
 */
package ru.ip.server.external;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.request.RunModelRequest;
import ru.ip.server.threadpool.AnyLogicModelRunnableTask;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Starts a model for a record: the program modelName of the folder externalAppsLocation, run there
 * with modelArgs in a thread of its own. Its progress is read and killed through /v2/progress.
 */
@Path("/v2/model")
public class ModelRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(ModelRestController.class);
    /**
     * Names may not hold whitespace, quotes or shell characters; arguments may hold spaces and
     * quotes but no shell operators or line breaks.
     */
    private static final Pattern UNSAFE_NAME_CHARS = Pattern.compile("[\\s;&|`$<>\"']");
    private static final Pattern UNSAFE_ARGS_CHARS = Pattern.compile("[;&|`$<>\\r\\n]");

    @POST
    @GZIP
    @NoCache
    @Path("/run")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response runModel(RunModelRequest request) {
        try {
            ValidationUtils.validateNotEmpty(request, "Please provide request body");
            ValidationUtils.validateNotEmpty(request.getModelName(), "Please provide 'modelName' field");
            String appFolder = new File(SystemProperties.getExternalAppsLocation()).getAbsolutePath();
            // concat normalises the name, so "../x" under "/opt/apps" resolves to "/opt/x", which
            // the folder check then rejects; a name that cannot be normalised gives null.
            String modelPath = FilenameUtils.concat(appFolder, request.getModelName());
            String modelArgs = CommonUtils.nullSub(request.getModelArgs(), "");
            if (UNSAFE_NAME_CHARS.matcher(request.getModelName()).find() || !isInsideFolder(appFolder, modelPath)) {
                throw new IllegalArgumentException("Invalid 'modelName' field");
            }
            if (UNSAFE_ARGS_CHARS.matcher(modelArgs).find()) {
                throw new IllegalArgumentException("Invalid 'modelArgs' field");
            }
            String runAppCommand = modelPath + " " + modelArgs;
            Map<String, Object> addlParameters = new HashMap<>();
            addlParameters.put("remoteAddress", request.getRemoteAddress());
            new Thread(new AnyLogicModelRunnableTask(request.getTableName(), request.getRecordId(), runAppCommand, appFolder, addlParameters),
                    "model-" + request.getTableName() + ":" + request.getRecordId()).start();
            // Returns 200 once the thread has started; the model's result is not awaited.
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to run model " + (request != null ? request.getModelName() : null), e);
            return toErrorResponse(e);
        }
    }

    private static boolean isInsideFolder(String folder, String path) {
        String base = FilenameUtils.normalizeNoEndSeparator(folder);
        if (path == null || base == null) {
            return false;
        }
        // The trailing separator puts "/opt/apps2/m" outside "/opt/apps" and rejects the folder
        // itself as a model; a root folder that already ends in a separator does not get a second
        // one.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
}
