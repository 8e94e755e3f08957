/*
 * Handles mobile sign-in and token checks over JSON POST. login reads the user name, email,
 * password and device id from the posted map. It passes them to AuthService with the MOBILE token
 * type and copies the AuthResult's status, media type and entity into the response. validate asks
 * AuthService whether the posted token is valid and answers with a status word and HTTP 200 or
 * 401.
 */
package ru.ip.server.rest.m.v1;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.logging.Log;
import ru.ip.server.rest.UserRestService;
import ru.ip.server.rest.m.v1.response.ErrorResponse;
import ru.ip.server.security.AuthResult;
import ru.ip.server.security.AuthService;
import ru.ip.server.security.TokenType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Sign-in of the mobile client: a MOBILE token bound to the device, and the check of a token.
 */
@Path("/m/auth")
public class MobileAuthRestController {
    private static final Log log = Log.getLogger(MobileAuthRestController.class);

    /**
     * One AuthService per controller instance, shared by both endpoints.
     */
    private final AuthService authService = new AuthService();

    @POST
    @Path("/login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response login(Map<String, Object> fields) {
        try {
            String userName = CastUtils.getStringValue(fields.get(UserRestService.USER_FORM_FIELD));
            // Email is lowercased before the login call, so AuthService always receives it in
            // lower case whatever was typed on the device.
            String email = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get(UserRestService.EMAIL_FORM_FIELD)));
            String plainPassword = CastUtils.getStringValue(fields.get(UserRestService.PASSWORD_FORM_FIELD));
            String deviceId = CastUtils.getStringValue(fields.get("deviceId"));

            AuthResult authResult = authService.login(userName, email, plainPassword, TokenType.MOBILE, deviceId);
            return Response.status(authResult.getResponseStatus()).type(authResult.getMediaType())
                    .entity(authResult.getEntity()).build();
        } catch (Exception e) {
            // Any exception, whether from reading the map or from AuthService, ends as 401 with an
            // ErrorResponse built from it, and only the cause message is logged.
            log.error("mobile login Exception: " + ExceptionUtils.getCauseMessage(e));
            return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON).entity(new ErrorResponse(e)).build();
        }
    }

    @POST
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validate(Map<String, Object> fields) {
        boolean isValid = authService.validateToken(CastUtils.getStringValue(fields.get("token")));
        Map<String, Object> result = new HashMap<>();
        // The same isValid flag picks both the status word in the body and the HTTP status, so the
        // two always agree.
        result.put("status", isValid ? AuthService.TOKEN_VALIDATION_STATUS_AUTHORIZED : AuthService.TOKEN_VALIDATION_STATUS_UNAUTHORIZED);
        return Response.status(isValid ? Response.Status.OK : Response.Status.UNAUTHORIZED).entity(result).build();
    }
}
