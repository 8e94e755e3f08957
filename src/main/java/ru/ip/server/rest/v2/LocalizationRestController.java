/*
 * Exposes localization data over three GET endpoints. Each wraps its result in a 200 response, and
 * any exception is logged and sent to toErrorResponse from ApiV2RestController. The web endpoint
 * returns LocalizationService's front-end texts for the given language code. The two missed
 * endpoints report what LocalizationValidationUtils finds lacking, for all languages or for one
 * code.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizationValidationUtils;
import ru.ip.server.logging.Log;

/**
 * The front end's texts of a language and the localization keys that languages lack.
 */
@Path("/v2/localization")
public class LocalizationRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(LocalizationRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/web/{code}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWebStatic(@PathParam("code") String code) {
        try {
            return Response.ok(LocalizationService.getInstance().getWebStatic(code)).build();
        } catch (Exception e) {
            log.error("Failed to get web localization " + code, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @NoCache
    @Path("/missed")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMissedLocalizedMessages() {
        try {
            return Response.ok(LocalizationValidationUtils.getMissedLocalizedMessages()).build();
        } catch (Exception e) {
            log.error("Failed to get missed localized messages", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @NoCache
    @Path("/missed/{code}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMissedKeys(@PathParam("code") String code) {
        try {
            // The code is passed on as given with no check here, so an unknown code is left to
            // LocalizationValidationUtils.
            return Response.ok(LocalizationValidationUtils.getMissedKeys(code)).build();
        } catch (Exception e) {
            log.error("Failed to get missed keys of " + code, e);
            return toErrorResponse(e);
        }
    }
}
