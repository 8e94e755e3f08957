/*
 * Binds one SessionContext to the current thread through a ThreadLocal, so code deeper in the call
 * stack can read the user, workspace, schema name and license modules without passing the context
 * along. The setters build the context from a token, a user id, a session, an HTTP request, or a
 * system or daemon user. The static getters return null when no context is bound. A ThreadLocal
 * value stays on the thread after the work ends, so cleanup must run afterwards, or the next task
 * on a reused thread sees the old context.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.utils.CommonUtils;

public class SessionContextHolder {

    private static final ThreadLocal<SessionContext> threadLocalScope = new ThreadLocal<>();

    private SessionContextHolder() {}

    public static SessionContext getContext(){
        return threadLocalScope.get();
    }

    /**
     * Always binds a context, even when the token or user lookup fails, because the SessionContext
     * constructors swallow the error. Check getUserId for null to detect that case.
     */
    public static void setContext(String authToken, Integer userId) {
        threadLocalScope.set(new SessionContext(authToken, userId));
    }

    public static void setContext(String authToken) {
        threadLocalScope.set(new SessionContext(authToken));
    }

    public static void setContext(Session session) {
        threadLocalScope.set(new SessionContext(session));
    }

    public static void setContext(HttpServletRequest request) {
        // The token comes from the X-AUTH header or the security_token parameter, and the address
        // from X-Forwarded-For or the socket address, each picked with CommonUtils.emptySub.
        String authToken = CommonUtils.emptySub(request.getHeader("X-AUTH"), request.getParameter("security_token"));
        String ipAddress = CommonUtils.emptySub(request.getHeader("X-Forwarded-For"), request.getRemoteAddr());

        // A missing token or a session that fails validation throws before anything is bound,
        // leaving the thread's current context unchanged.
        if (authToken == null) {
            throw new IllegalArgumentException("Unauthorized request from ipAddress=" + ipAddress + ": Empty token provided.");
        }

        Session session = SecurityUtils.getSessionByToken(authToken);
        if (!SecurityUtils.validateSession(session))
            throw new IllegalArgumentException("Unauthorized request from ipAddress=" + ipAddress + ": Empty token provided.");

        // The request's address is stored on the session first, because the SessionContext
        // constructor copies it from there.
        session.setIpAddress(ipAddress);
        threadLocalScope.set(new SessionContext(session));
    }

    public static void setSystemContext(Integer workspaceId){
        if(workspaceId == null) throw new IllegalArgumentException("workspaceId can't be null");
        threadLocalScope.set(SessionContext.getSystemContext(workspaceId));
    }

    public static void setDaemonContext(User daemonUser, Integer workspaceId){
        threadLocalScope.set(SessionContext.getDaemonContext(daemonUser, workspaceId));
    }

    public static Integer getUserId(){
        SessionContext currentSession = getContext();
        if(currentSession != null) return currentSession.getUserId();
        return null;
    }

    public static Integer getWorkspaceId(){
        SessionContext currentSession = getContext();
        if(currentSession != null) return currentSession.getWorkspaceId();
        return null;
    }
    
    public static Integer getWorkspaceUserId(){
        SessionContext currentSession = getContext();
        if(currentSession != null) return currentSession.getWorkspaceUserId();
        return null;
    }

    /**
     * Finds the bound workspace in the cache and returns its short name. Returns null only when no
     * context is bound.
     */
    public static String getWorkspaceSchemaName(){
        SessionContext currentSession = getContext();
        if(currentSession != null) {
            Workspace ws = CacheManager.getInstance().getWorkspace(currentSession.getWorkspaceId());
            return ws.getShortName();
        }
        return null;
    }

    /**
     * Removes the thread's value entirely instead of setting it to null.
     */
    public static void cleanup() {
        threadLocalScope.remove();
    }

    public static void logSessionInfo(){
        SessionContext currentSession = getContext();
        if (currentSession != null) currentSession.logSessionInfo();
    }

    public static List<LicenseModule> getLicenseModules(){
        SessionContext currentSession = getContext();
        // Returns an empty list when no context, user or role id is bound. Otherwise returns the
        // role's modules from RoleModulesCache.
        Integer roleId = Optional.ofNullable(SessionContextHolder.getContext()).map(SessionContext::getUser).map(User::getRoleId).orElse(null);
        if (roleId == null) return new ArrayList<>();
        return RoleModulesCache.getInstance().get(currentSession.getUser().getRoleId());
    }

}
