/*
 * A JAX-RS request and response filter that authenticates each call by its X-AUTH token and sets
 * up the per-request session context. Paths on the no-auth list get a system-workspace context and
 * pass. Other paths need a token whose session exists and is valid; the session's IP, activity and
 * background flag are then updated, it is bound through SessionContextHolder, and the encoded
 * envParams are copied into context variables. Any other outcome aborts with 401, with a text
 * message for license or access errors. The response filter logs request time when tracing is on,
 * then clears the held context.
 */
package ru.ip.server.security;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

@Provider
public class SecurityCheckInterceptor implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Log log = Log.getLogger(SecurityCheckInterceptor.class.getName());
    /**
     * Matched exactly, so /login passes but /login/extra does not unless another prefix rule
     * covers it.
     */
    private static final List<String> SYSTEM_WS_PATH_LIST = Arrays.asList(
        new String[]{"/login"
                    ,"/registration"
                    ,"/customerregistration"
                    ,"/checkemail"
                    ,"/confirmation"
                    ,"/askforconfirmation"
                    ,"/restore_password_request"
                    ,"/change_password"
                    ,"/generate_captcha"
                    ,"/restore_password"
                    ,"/write_us"
                    ,"/cluster/"
                    ,"/clientregistration"
                    ,"/async/post"
                    ,"/m/auth/login"
                    ,"/m/auth/validate"
                    ,"/auth/get/session"
                    ,"/workspace_request/confirmation"
                    ,"/workspace_request/deploy"
                    ,"/workspace_request/user/confirmation"
                    ,"/workspace_request/user/validate/confirmation"});

    /**
     * Injected by the container for the current request; used only for the remote address.
     */
    @Context
    HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // The first X-Forwarded-For value is used as given; the socket's remote address is the
        // fallback when that header is absent or empty.
        String ipAddress = CommonUtils.emptySub(getRequestHeaderValue(containerRequestContext, "X-Forwarded-For"), (servletRequest.getRemoteAddr()));
        String uriPath = containerRequestContext.getUriInfo().getPath();
        if (isNoAuthPath(uriPath)) {
            // Returns without aborting, so the request proceeds under the system workspace
            // context; the response filter clears it later.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            return;
        }

        // The default 401 with no body, sent when the token is missing, equals "undefined" in any
        // case, or maps to no valid session.
        Response errorResponse = Response.status(Response.Status.UNAUTHORIZED).build();
        try {
            String token = getRequestHeaderValue(containerRequestContext, "X-AUTH");
            String strEnvParams = getRequestHeaderValue(containerRequestContext, "envParams");
            // The literal "undefined" counts as no token.
            if (!CommonUtils.isEmpty(token) && !"undefined".equalsIgnoreCase(token)) {
                Session session = SecurityUtils.getSessionByToken(token);
                if (session != null && session.isValid()) {

                    // A missing isDaemon header gives false. Example: "true" marks the session as
                    // background and skips the activity update.
                    boolean isDaemon = CommonUtils.emptySub(CastUtils.getBooleanValue(getRequestHeaderValue(containerRequestContext, "isDaemon")), false);
                    session.setIpAddress(ipAddress);
                    if (!isDaemon) {
                        // Only non-daemon requests push the session's last activity and expiration
                        // forward.
                        session.updateLastActivityAndExpiration();
                    }
                    session.setBackground(isDaemon);
                    SessionContextHolder.setContext(session); // Critically important
                    ContextUtils.setUriPath(uriPath);
                    initializeEnvironmentVars(strEnvParams);
                    return; //Success point
                }
            }
        } catch (LicenseException le) {
            // The license error's cause message becomes the plain-text body of the 401.
            log.error("SecurityCheckInterceptor LicenseException: " + ExceptionUtils.getCauseMessage(le));
            errorResponse = Response.status(Response.Status.UNAUTHORIZED).type("text/plain").entity(ExceptionUtils.getCauseMessage(le)).build();
        } catch (Exception e) {
            Throwable causeEx = ExceptionUtils.getRootCause(e);
            String exceptionMessage = "Authorization error";
            // For an AccessException root cause, its message is shown to the client. For any other
            // error the body stays "Authorization error" and the stack trace is printed.
            if (causeEx instanceof AccessException) {
                exceptionMessage = ExceptionUtils.getCauseMessage(causeEx);
            } else {
                ExceptionUtils.printStackTrace(e);
            }

            log.error("SecurityCheckInterceptor Exception: uriPath=" + uriPath + ", ipAddress=" + ipAddress + ", causeMessage: " + ExceptionUtils.getCauseMessage(e));
            errorResponse = Response.status(Response.Status.UNAUTHORIZED).type("text/plain").entity(exceptionMessage).build();
        }

        // Reached on every path that did not return early; aborting stops the request before the
        // resource method runs.
        containerRequestContext.abortWith(errorResponse);
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException {
        Long createdTime = ContextUtils.getCreatedTime();
        // createdTime may be null when no creation time was recorded. The timer's start is set
        // back to it, so the elapsed time covers the whole request.
        if (SystemProperties.isTraceHttpRequestTimeOn() && createdTime != null) {
            ExecutionTimer et = new ExecutionTimer(SecurityCheckInterceptor.class, "HTTP REQUEST");
            et.setStartTime(createdTime);
            et.setInfo(containerRequestContext.getUriInfo().getPath());
            et.stop();
        }
        // Clears the session context bound in the request filter so it does not remain after the
        // response.
        SessionContextHolder.cleanup();
    }

    private static List<String> getRequestHeaderValueList(ContainerRequestContext containerRequestContext, String headerName) {
        return containerRequestContext.getHeaders().get(headerName);
    }

    private static String getRequestHeaderValue(ContainerRequestContext containerRequestContext, String headerName) {
        List<String> headerValues = getRequestHeaderValueList(containerRequestContext, headerName);
        if (headerValues != null) {
            // Only the first value of a repeated header is used.
            return headerValues.get(0);
        } else {
            return null;
        }
    }

    private boolean isNoAuthPath(String uriPath) {
        // Prefix rules let any path under /noauth, /cluster or /payment through; a null path
        // always needs authentication.
        return uriPath != null && (uriPath.startsWith("/noauth")
                || SYSTEM_WS_PATH_LIST.contains(uriPath)
                || uriPath.startsWith("/cluster")
                || uriPath.startsWith("/payment"));
    }

    private void initializeEnvironmentVars(String strEnvParams) {
        Map<String, Object> paramsMap;
        if (strEnvParams != null && !strEnvParams.isEmpty()) {
            // The header is decoded from encoded JSON into a map, and each entry becomes an
            // environment variable; a missing or empty header adds nothing.
            paramsMap = RestClientUtils.encodedJsonToMap(strEnvParams);
            for (Map.Entry<String, Object> envParam : paramsMap.entrySet()) {
                ContextUtils.addEnvironmentVar(envParam.getKey(), envParam.getValue());
            }
        }
    }
}
