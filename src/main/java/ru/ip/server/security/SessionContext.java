/*
 * Holds the state of one user's request: the identity (token, user id, workspace id, user object)
 * in a user map, free-form variables in an environment map, and lists filled while the request
 * runs, such as messages, download attachments, affected records, a bounded execution-event trail,
 * and display and dashboard search fields. The public constructors find the user in the cache
 * manager from a token, a user id or a session. The static factories build system and daemon
 * contexts that have no token. Each construction path that succeeds stores the user, records the
 * creation time and derives a context tag from the user id and that time.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.joda.time.DateTime;

import ru.ip.server.VersionInfo;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.write.EntityWriterService;
import ru.ip.server.logging.EntityEventStatistics;
import ru.ip.server.logging.ExecutionEvent;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.presentation.DashboardSearchFields;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.UserUtils;

public class SessionContext {

    /**
     * Keys into the user map. TOKEN, USER_ID, WORKSPACE_ID and USER are written during
     * construction, and WORKSPACE_USER_ID is filled the first time it is asked for.
     */
    public static final String TOKEN = "currentToken";
    public static final String USER_ID = "currentUserId";
    public static final String WORKSPACE_USER_ID = "currentWorkspaceUserId";
    public static final String USER = "currentUser";
    public static final String WORKSPACE_ID = "workspaceId";
    public static final String CLONED_SOURCE_ID = "clonedSourceId";

    private static final Log log = Log.getLogger(SessionContext.class.getName());

    /**
     * Has the form U<userId>T<createdTime>. For example, user 42 with a creation time of 5000 ms
     * gives U42T5000.
     */
    private String contextTag;
    private Long createdTime;

    private final Map<String, Object> userContext = new HashMap<>();
    private final Map<String, Object> environmentContext = new HashMap<>();
    private final List<Message> messageContext = new ArrayList<>();
    private List<ClientAttachmentDTO> downloadAttachments = new ArrayList<>();
    private final List<AffectedRecord> affectedRecords = new ArrayList<>();
    /**
     * Keeps only the 200 most recent events: once the queue is full, CircularFifoQueue drops the
     * oldest entry on each add, so the session log shows a bounded trail.
     */
    private final Queue<ExecutionEvent> executionEvents = new CircularFifoQueue<>(200);
    private final EntityEventStatistics entityEventStatistics = new EntityEventStatistics();
    private final DisplayContext displayContext = new DisplayContext();
    private final DashboardContext dashboardContext = new DashboardContext();
    private String uriPath;
    /**
     * Set to true only by the system and daemon factories.
     */
    private boolean isSystem = false;
    private String ipAddress;
    /**
     * Stays at DisplayUserSettings.NO_FAVORITES_ID until setFavoritesId is called.
     */
    private Integer favoritesId = DisplayUserSettings.NO_FAVORITES_ID;
    private final EntityWriterService entityWriterService = new EntityWriterService();

    /**
     * Used only by the static factories, which fill the identity, time and tag fields themselves.
     */
    private SessionContext() {
    }


    /**
     * Any failure, such as an unknown token or an uncached user, is only logged at info level. The
     * result is a context with an empty user map and a null tag and creation time, so getUserId
     * returns null.
     */
    public SessionContext(String authToken) {
        try {
            setContents(authToken);
        } catch (Exception e) {
            log.info("Failed to set SessionContext for authToken: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Skips the token lookup and uses the given user id directly. A failure is handled as in the
     * token constructor, so a bad id yields an empty context rather than an exception.
     */
    public SessionContext(String authToken, Integer userId) {
        try {
            setContents(authToken, userId);
        } catch (Exception e) {
            log.info("Failed to set SessionContext for user " + userId + ": " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Unlike the other public constructors, this one lets IllegalArgumentException escape when the
     * session's user is not cached. It also copies the session's IP address.
     */
    public SessionContext(Session session) {
        User user = CacheManager.getInstance().getUser(session.getUserId());
        if (user == null) throw new IllegalArgumentException("Unknown user");

        userContext.put(TOKEN, session.getToken());
        setUser(user);
        this.ipAddress = session.getIpAddress();
        createdTime = System.currentTimeMillis();
        contextTag = getContextTag(user.getUserId(), createdTime);
    }

    public void addDownloadAttachment(ClientAttachmentDTO attachment) {
        // Recreates the list if setDownloadAttachments stored null, so adding never fails on a
        // null list.
        if (downloadAttachments == null) downloadAttachments = new ArrayList<>();
        downloadAttachments.add(attachment);
    }

    public void addEnvironmentVar(String varName, Object varValue) {
        environmentContext.put(varName, varValue);
    }

    public void addMessage(Message message) {
        messageContext.add(message);
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public String getContextTag() {
        return contextTag;
    }

    public List<ClientAttachmentDTO> getDownloadAttachments() {
        return downloadAttachments;
    }

    /**
     * Returns the live map, so changes made by callers show up in getMap and in the session log.
     */
    public Map<String, Object> getEnvironmentVars() {
        return environmentContext;
    }

    /**
     * Merges into a new map and leaves both fields unchanged. Environment entries go in last and
     * win on key clashes, so an environment variable named currentUserId would hide the real user
     * id in the result.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> resultMap = new HashMap<>(userContext);
        resultMap.putAll(environmentContext);
        return resultMap;
    }

    public List<Message> getMessages() {
        return messageContext;
    }

    public User getUser() {
        return (User) userContext.get(USER);
    }

    public Integer getUserId() {
        return (Integer) userContext.get(USER_ID);
    }
    
    public Integer getWorkspaceUserId() {
        // Computed once through UserUtils from the stored user and workspace ids, then cached
        // under WORKSPACE_USER_ID. HashMap.computeIfAbsent stores nothing when the function
        // returns null, so a null result is looked up again on the next call.
        return (Integer) userContext.computeIfAbsent(WORKSPACE_USER_ID, 
                key -> UserUtils.getWorkspaceUserIdByUserId((Integer) userContext.get(USER_ID),
                        (Integer) userContext.get(WORKSPACE_ID)));
    }

    public Integer getWorkspaceId() {
        return (Integer) userContext.get(WORKSPACE_ID);
    }

    public String getUriPath() {
        return uriPath;
    }

    public Integer getFavoritesId(){
        return favoritesId;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }

    /**
     * Token path: turns the token into a user id through SecurityUtils and rejects unknown tokens
     * before handing over.
     */
    private void setContents(String authToken) {
        Integer userId = SecurityUtils.getUserIdByToken(authToken);
        if (userId == null) throw new IllegalArgumentException("Session for token not found");
        setContents(authToken, userId);
    }


    private void setContents(String authToken, Integer userId) {
        // Does not check the cache result for null; the User overload below does that check.
        User user = CacheManager.getInstance().getUser(userId);
        setContents(authToken, user);
    }

    /**
     * Shared last step of both token constructors: stores the token and the user, then records the
     * time and the tag.
     */
    private void setContents(String authToken, User user) {
        if(user == null) throw new IllegalArgumentException("Unknown user");

        userContext.put(TOKEN, authToken);
        setUser(user);
        createdTime = System.currentTimeMillis();
        contextTag = getContextTag(user.getUserId(), createdTime);
    }

    public void setDownloadAttachments(List<ClientAttachmentDTO> downloadAttachments) {
        this.downloadAttachments = downloadAttachments;
    }

    public void setFavoritesId(Integer favoritesId) {
        this.favoritesId = favoritesId;
    }

    public List<AffectedRecord> getAffectedRecords() {
        return affectedRecords;
    }

    /**
     * Duplicates are kept, because each call appends a new entry.
     */
    public void addAffectedRecord(Integer entityTypeId, Integer entityId) {
        affectedRecords.add(new AffectedRecord(entityTypeId, entityId));
    }

    public void addExecutionEvent(ExecutionEvent executionEvent) {
        executionEvents.add(executionEvent);
    }

    private static String getContextTag(Integer userId, Long contextCreatedTime) {
        return "U" + userId + "T" + contextCreatedTime;
    }

    /**
     * Builds a context for the workspace's system user with a null token and the system flag set.
     * The workspace id reaches the user map through setUser, copied from the system user.
     */
    static SessionContext getSystemContext(Integer workspaceId){
        if(workspaceId == null) throw new IllegalArgumentException("workspaceId can't be null");

        SessionContext sc = new SessionContext();
        User systemUser = User.getSystemUser(workspaceId);
        sc.setUser(systemUser);
        sc.userContext.put(TOKEN, null);
        sc.createdTime = System.currentTimeMillis();
        sc.contextTag = getContextTag(systemUser.getUserId(), sc.createdTime);
        sc.isSystem = true;
        return sc;
    }

    /**
     * Works like the system context but for the given daemon user. The workspaceId argument
     * overwrites the workspace id that setUser copied from the user, even when the argument is
     * null. A null daemonUser makes setUser throw NullPointerException.
     */
    static SessionContext getDaemonContext(User daemonUser, Integer workspaceId){
        SessionContext sc = new SessionContext();
        sc.setUser(daemonUser);
        sc.userContext.put(TOKEN, null);
        sc.userContext.put(WORKSPACE_ID, workspaceId);
        sc.createdTime = System.currentTimeMillis();
        sc.contextTag = getContextTag(daemonUser.getUserId(), sc.createdTime);
        sc.isSystem = true;
        return sc;
    }

    /**
     * Writes the three identity keys that getUserId, getWorkspaceId and getUser read.
     */
    private void setUser(User user) {
        userContext.put(USER_ID, user.getUserId());
        userContext.put(WORKSPACE_ID, user.getWorkspaceId());
        userContext.put(USER, user);
    }

    /**
     * Writes one multi-line info entry with the version, tag, creation time, URI path, user map,
     * environment map and execution-event trail. Sections with empty collections are skipped.
     */
    public void logSessionInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n-------- SessionContextInfo ------\n");
        sb.append("version=").append(VersionInfo.getVersionInfo()).append("\n");
        sb.append("contextTag=").append(contextTag).append("\n");
        sb.append("contextCreatedTime=").append(new DateTime(createdTime)).append("\n");
        sb.append("uriPath=").append(uriPath).append("\n");
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(userContext))) {
            // Filters out the TOKEN entry so the auth token is left out of the log output.
            Set<Map.Entry<String, Object>> userContextWithoutToken = userContext.entrySet().stream().filter(entry -> 
                    !entry.getKey().equals(TOKEN)).collect(Collectors.toSet()); 
            sb.append(CommonUtils.join(userContextWithoutToken, "\n")).append("\n");
        }
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(environmentContext))) {
            sb.append(CommonUtils.join(environmentContext.entrySet(), "\n")).append("\n");
        }
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(executionEvents))) {
            sb.append("executionStack:\n    ").append(CommonUtils.join(executionEvents, "\n    ")).append("\n");
        }
        sb.append("----------------------------------");
        log.info(sb.toString());
    }

    public String getToken(){
        // System and daemon contexts store a null token under this key.
        return CastUtils.getStringValue(userContext.get(TOKEN));
    }

    public boolean isSystem(){
        return isSystem;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    
    /**
     * Passes the record tag on to the EntityEventStatistics owned by this context.
     */
    public void registerUpdateEvent(String recordTag) {
        entityEventStatistics.registerUpdate(recordTag);
    }

    public void registerTransitionEvent(String recordTag, Integer transitionId) {
        entityEventStatistics.registerTransition(recordTag, transitionId);
    }

    /**
     * Search fields are held in per-context display and dashboard stores and read back by id
     * through the getters below.
     */
    public void addDisplayContext(DisplaySearchFields searchFieldValues) {
        displayContext.addDisplayContext(searchFieldValues);
    }

    public void addDashboardContext(DashboardSearchFields dashboardSearchFields) {
        dashboardContext.addDashboardContext(dashboardSearchFields);
    }

    public DisplaySearchFields getDisplaySearchFields(Integer displayId) {
        return displayContext.getDisplaySearchFields(displayId);
    }

    public DashboardSearchFields getDashboardSearchFields(Integer dashboardId) {
        return dashboardContext.getDashboardSearchFields(dashboardId);
    }

    /**
     * Each context creates one writer service with it and never replaces it.
     */
    public EntityWriterService getEntityWriterService() {
        return entityWriterService;
    }
}
