/*
 * Serves dashboard descriptions as JSON: GET and POST on the same path both run the two-argument
 * method, with GET supplying an empty DashboardRequest. The description is looked up in
 * CacheManager by id or name and rejected if it has no base form definition. It is then wrapped
 * with the request's dashboard params in a DashboardResponse. Any exception, the validation
 * failure included, is turned into an error response by toErrorResponse.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.request.DashboardRequest;
import ru.ip.server.rest.v2.response.DashboardResponse;

@Path("/v2/dashboard")
public class DashboardRestController implements ApiV2RestController {

    @GET
    @GZIP
    @NoCache
    @Path("/{dashboardIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardByName(@PathParam("dashboardIdOrName") String dashboardIdOrName) {
        // GET carries no body, so a new DashboardRequest lets it share the POST logic and use the
        // default dashboard params.
        return getDashboardByName(dashboardIdOrName, new DashboardRequest());
    }

    @POST
    @GZIP
    @NoCache
    @Path("/{dashboardIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardByName(@PathParam("dashboardIdOrName") String dashboardIdOrName, DashboardRequest request) {
        try {
            DashboardDescription dashboardDescription = CacheManager.getInstance().getDashboardDescriptionByIdOrName(dashboardIdOrName);
            // Throws ValidationException inside the try, so a dashboard without a base form
            // definition yields toErrorResponse rather than a partial DashboardResponse.
            validateDashboardDescription(dashboardDescription);
            DashboardResponse dashboardResponse = new DashboardResponse(dashboardDescription, request.getDashboardParamsOrDefault());
            return toSuccessResponse(dashboardResponse);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    private void validateDashboardDescription(DashboardDescription dashboardDescription) {
        if (dashboardDescription.getBaseFormDefinition() == null) {
            throw new ValidationException("Определение формы отсутствует");
        }
    }
}
