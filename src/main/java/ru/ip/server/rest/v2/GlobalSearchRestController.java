/*
 * Accepts a posted GlobalSearchRequest, runs it through a new GlobalSearchDataService and wraps
 * the result with toSuccessResponse from ApiV2RestController. Any exception is logged with the
 * search phrase and turned into toErrorResponse.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.service.GlobalSearchDataService;

/**
 * Text search across the entity types that have it on (GlobalSearchDataService).
 */
@Path("/v2/global_search")
public class GlobalSearchRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(GlobalSearchRestController.class);

    @POST
    @GZIP
    @NoCache
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(GlobalSearchRequest request) {
        try {
            // A new service object is created for each call rather than shared across requests.
            return toSuccessResponse(new GlobalSearchDataService().getData(request));
        } catch (Exception e) {
            log.error("Failed global search for " + request.getSearchPhrase(), e);
            return toErrorResponse(e);
        }
    }
}
