/*
 * Serves class-library metadata under /meta/classlibrary. /lib returns the cached class list for
 * the current workspace, fetched from CacheManager on each request. /utils returns metadata for
 * selected server classes, which is computed once at class initialization by scanning the paths in
 * SERVER_UTILS_PACKAGE_PATHS. Failures are logged and passed to toErrorResponse, which comes from
 * ApiV2RestController.
 */
package ru.ip.server.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryClassMetaResponse;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ReflectionUtils;

@Path("/meta/classlibrary")
public class ClassLibraryRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(ClassLibraryRestController.class);
    /**
     * Each key is a path given to the class scan, and its boolean is passed through as the scan's
     * second argument. HashMap iteration order is unspecified, so the order in which paths are
     * scanned is not fixed.
     */
    private static final Map<String, Boolean> SERVER_UTILS_PACKAGE_PATHS = new HashMap<String, Boolean>() {{
        put("ru.ip.server.utils", true);
        put("ru.ip.server.support", false);
        put("ru.ip.server.database.sql.SQLUtils.class", false);
    }};

    /**
     * This static list is built when the class is initialized, so the result holds for the life of
     * the loaded class. An exception during the scan stops the class from initializing.
     */
    private static final List<ClassLibraryClassMetaResponse> metaUtilsInfo = ClassLibraryUtils.buildClassLibraryMetaResponse(
            SERVER_UTILS_PACKAGE_PATHS.entrySet()
                    .stream()
                    .flatMap(
                            path -> ReflectionUtils.findAllClassesOfApplicationPackage(
                                    path.getKey(),
                                    path.getValue()
                            ).stream()
                    )
                    .collect(Collectors.toList())
    );

    @GZIP
    @NoCache
    @GET
    @Path("/lib")
    @Produces("application/json")
    public Response getClassLibraryMetaInformation() {
        try {
            // The workspace id comes from the current request context, so each workspace receives
            // its own class list from the cache.
            Integer workspaceId = ContextUtils.getWorkspaceId();
            List<ClassLibraryClassMetaResponse> entity = CacheManager.getInstance().getClassLibraryListOfClassesByWorkspaceIdOrName(workspaceId);
            return Response.status(Response.Status.OK).entity(entity).build();
        } catch (Exception e) {
            log.error("Failed to get class library meta information.", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Метод, предоставляющий мету по java классам сервера, которые будут доступны в библиотеке классов
     */
    @GZIP
    @NoCache
    @GET
    @Path("/utils")
    @Produces("application/json")
    public Response getUtilsMetaInformation() {
        try {
            // This returns the prebuilt list without any new scanning, so every request gets the
            // same content.
            return Response.status(Response.Status.OK).entity(metaUtilsInfo).build();
        } catch (Exception e) {
            log.error("Failed to get system utils meta information.", e);
            return toErrorResponse(e);
        }
    }
}
