/*
 * Exposes a GET endpoint that runs a text search starting from one record, given by table name and
 * id in the path, and returns the result list from TextSearchUtils as the JSON body. The
 * controller only delegates and handles errors.
 */
package ru.ip.server.rest.v2.ml;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.search.text.TextSearchResult;
import ru.ip.server.utils.TextSearchUtils;

@Path("/v2/ml/search")
public class MLSearchRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(MLSearchRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/{entityType}/{entityId}")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    public Response search(@PathParam("entityType") String tableName, @PathParam("entityId") Integer entityId) {
        try {
            // The path segment is passed through unchanged as the table name.
            List<TextSearchResult> textSearchFromEntityResults = TextSearchUtils.searchFromEntity(tableName, entityId);
            return Response.ok(textSearchFromEntityResults).build();
        } catch (Exception e) {
            // The message repeats the table name before "id=", so table task with id 7 logs "for
            // taskid=7". The error is then mapped by toErrorResponse.
            log.error("Failed to search in " + tableName + " for " + tableName + "id=" + entityId, e);
            return toErrorResponse(e);
        }
    }
}
