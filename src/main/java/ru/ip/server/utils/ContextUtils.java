/*
 * Static helpers over the request's SessionContext, fetched from SessionContextHolder on each
 * call: user and workspace identity, user-facing messages, environment variables, download
 * attachments, affected records, execution and update events, the request URI path and transaction
 * control. Most accessors check for a bound context and fall back to null, a no-op, an empty list
 * or, for localization, the system default language, so they can run outside a request. The
 * favorites-id accessors and the transaction methods use the context directly and need one bound.
 * Several skip flags are kept as environment variables, so each getter and its setter must use the
 * same key string.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.ExecutionEvent;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DashboardSearchFields;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.security.AffectedRecord;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.User;

public class ContextUtils {

    private static final Log log = Log.getLogger(ContextUtils.class.getName());
    private ContextUtils() {}

    public static Integer getCurrentUserId() {
        return SessionContextHolder.getUserId();
    }
    /**
     * Maps the current user id to a workspace user id through CacheManager; any exception from the
     * lookup is swallowed and yields null.
     */
    public static Integer getCurrentWorkspaceUserId() {
        try {
            return CacheManager.getInstance().getWorkspaceUserIdByUserId(getCurrentUserId());
        }catch (Exception ignored){
            return null;
        }
    }
    public static Integer getWorkspaceId() {
        return SessionContextHolder.getWorkspaceId();
    }
    public static String getWorkspaceSchemaName() {
        return SessionContextHolder.getWorkspaceSchemaName();
    }

    /**
     * The login, role and role-id getters share one pattern: no context or no user gives null.
     */
    public static String getCurrentUserLogin() {
        return Optional.ofNullable(getCurrentUser())
                .map(User::getLoginName)
                .orElse(null);
    }
    public static String getCurrentUserRoleShortName() {
        return Optional.ofNullable(getCurrentUser())
                .map(User::getRoleShortName)
                .orElse(null);
    }
    public static Integer getCurrentUserRoleId() {
        return Optional.ofNullable(getCurrentUser())
                .map(User::getRoleId)
                .orElse(null);
    }
    /**
     * Falls back to the system default language both when no user is bound and when the user's
     * localization is null, since Optional.map turns a null result into an empty Optional;
     * getLocalization below computes the same value.
     */
    public static String getCurrentLocalization() {
        return Optional.ofNullable(getCurrentUser())
                .map(User::getLocalization)
                .orElse(SystemProperties.getInstance().getDefaultLanguage());
    }
    public static User getCurrentUser() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getUser();
        }
        return null;
    }
    /**
     * The raw collection's elements may be group ids or names, each passed to
     * User.isInAccessGroup, and the stream stops at the first match. An empty collection or a
     * missing user gives false rather than throwing.
     */
    public static boolean isCurrentUserInAccessGroups(Collection groupIdOrNames) {
        if(CommonUtils.isEmpty(groupIdOrNames)){
            return false;
        }
        User user = getCurrentUser();
        if(user==null){
            return false;
        }
        return groupIdOrNames.stream().anyMatch(user::isInAccessGroup);
    }

    /**
     * Queues the message on the session for the client; without a context it is only written to
     * the log at info level and reaches no client. Every other message overload builds a Message
     * and ends here.
     */
    public static void addMessage(Message message) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addMessage(message);
        } else {
            log.info("Undisplayed message: " + message);
        }
    }
    public static void addMessage(String messageText){
        addMessage(new Message(messageText, MessageType.INFO));
    }
    /**
     * Turns the throwable into text with ExceptionUtils.getErrorMessage and queues it through the
     * String overload, so it is sent with the INFO type.
     */
    public static void addMessage(Throwable e){
        addMessage(ExceptionUtils.getErrorMessage(e));
    }
    public static void addMessage(String messageText, MessageType messageType){
        addMessage(new Message(messageText, messageType));
    }
    /**
     * Resolves messageCode through LocalizationService before queueing; the varargs overload below
     * also passes args into the localized text.
     */
    public static void addLocalizedMessage(String messageCode, MessageType messageType){
        var messageText = LocalizationService.getInstance().getLocalizedSystemMessage(messageCode);
        addMessage(new Message(messageText, messageType));
    }
    public static void addLocalizedMessage(String messageCode, MessageType messageType, Object... args){
        var messageText = LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args);
        addMessage(new Message(messageText, messageType));
    }
    public static void addMessage(String messageText, String level){
        addMessage(new Message(messageText, level));
    }
    /**
     * Returns a fresh ArrayList, so callers can change it without touching the session's own list;
     * it is empty when no context is bound.
     */
    public static List<Message> getMessages() {
        List<Message> messages = new ArrayList<>();
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            messages.addAll(sessionContext.getMessages());
        }
        return messages;
    }
    public static void addEnvironmentVar(String varName, Object varValue){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addEnvironmentVar(varName, varValue);
        }
    }
    /**
     * Null or empty maps are ignored; each entry goes through setEnvironmentVar, which only
     * delegates to addEnvironmentVar, so entries are dropped without notice when no context is
     * bound.
     */
    public static void setEnvironmentVars(Map<String,Object> envFields){
        if(envFields==null||envFields.isEmpty()){
            return;
        }
        envFields.forEach(ContextUtils::setEnvironmentVar);
    }
    public static void setEnvironmentVar(String varName, Object varValue){
        addEnvironmentVar(varName,varValue);
    }
    /**
     * Returns null, not an empty map, when no context is bound; getEnvironmentVar below handles
     * that case for single lookups.
     */
    public static Map<String, Object> getEnvironmentVars(){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getEnvironmentVars();
        }
        return null;
    }

    public static void addDownloadAttachment(ClientAttachmentDTO clientAttachmentDTO){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addDownloadAttachment(clientAttachmentDTO);
        }
    }

    /**
     * Wraps the name and bytes in a ClientAttachmentDTO; like the other attachment methods it does
     * nothing without a context.
     */
    public static void addDownloadAttachment(String fileName, byte[] data){
        addDownloadAttachment(new ClientAttachmentDTO(fileName, data));
    }

    public static void setDownloadAttachments(List<ClientAttachmentDTO> clientAttachmentDTOs){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.setDownloadAttachments(clientAttachmentDTOs);
        }
    }

    /**
     * Null without a context, unlike getAffectedRecords, which returns an empty list.
     */
    public static List<ClientAttachmentDTO> getDownloadAttachments(){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getDownloadAttachments();
        }
        return null;
    }
    public static String getContextTag(){
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getContextTag();
        }
        return null;
    }
    public static String getToken() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getToken();
        }
        return null;
    }

    public static String getIpAddress() {
        return Optional.ofNullable(SessionContextHolder.getContext())
                .map(SessionContext::getIpAddress)
                .orElse(null);
    }
    /**
     * getSkipDisplayUserSettings reads __skipDisplayUserSettings and getSkipDisplayAddlFilter
     * reads __skipDisplayDefaultFilter, the same keys the two setters below write; each getter
     * passes false as the default to getBooleanEnvVar.
     */
    public static Boolean getSkipDisplayUserSettings() {
        return getBooleanEnvVar("__skipDisplayUserSettings", false);
    }
    public static Boolean getSkipDisplayAddlFilter() {
        return getBooleanEnvVar("__skipDisplayDefaultFilter", false);
    }
    /**
     * The two display setters pass the flag through CommonUtils.nullSub with false before storing
     * it, while setSkipCalendarEventMapping stores its argument as given.
     */
    public static void setSkipDisplayUserSettings(Boolean skipFlag) {
        addEnvironmentVar("__skipDisplayUserSettings", CommonUtils.nullSub(skipFlag, false));
    }
    public static void setSkipDisplayDefaultFilter(Boolean skipFlag) {
        addEnvironmentVar("__skipDisplayDefaultFilter", CommonUtils.nullSub(skipFlag, false));
    }
    /**
     * Unlike most methods here, the favorites-id pair calls SessionContextHolder.getContext() with
     * no null check, so it needs a bound context.
     */
    public static void setDisplayUserSettingsFavoritesId(Integer favoritesId) {
        SessionContextHolder.getContext().setFavoritesId(favoritesId);
    }
    public static Integer getDisplayUserSettingsFavoritesId() {
        return SessionContextHolder.getContext().getFavoritesId();
    }
    public static Boolean getSkipCalendarEventMapping() {
        return getBooleanEnvVar("skipCalendarEventMapping", false);
    }
    /**
     * Looks the variable up through getEnvironmentVar, converts it with CastUtils.getBooleanValue
     * and hands that result with defaultValue to CommonUtils.nullSub.
     */
    public static Boolean getBooleanEnvVar(String varName, Boolean defaultValue) {
        return CommonUtils.nullSub(CastUtils.getBooleanValue(getEnvironmentVar(varName)), defaultValue);
    }
    public static void setSkipCalendarEventMapping(Boolean skipMapping) {
        addEnvironmentVar("skipCalendarEventMapping", skipMapping);
    }
    public static Object getEnvironmentVar(String envVarName) {
        var envVars = getEnvironmentVars();
        if (envVars != null) {
            return envVars.get(envVarName);
        }
        return null;
    }

    /**
     * Reads the variable named by CodeExecutorVariable.SEARCH_FIELDS; an absent value gives an
     * empty Optional, and a present value that is not a Map makes the cast inside map throw
     * ClassCastException.
     */
    public static Optional<Map<String, Object>> getSearchFieldsVar(){
        return Optional.ofNullable(getEnvironmentVar(CodeExecutorVariable.SEARCH_FIELDS.getVarName()))
                .map(searchFields -> (Map<String, Object>) searchFields);
    }

    public static void logSessionInfo(){
        SessionContextHolder.logSessionInfo();
    }

    /**
     * No-op without a context, as are the execution-event and update/transition registration
     * methods below.
     */
    public static void addAffectedRecord(Integer entityTypeId, Integer entityId) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addAffectedRecord(entityTypeId, entityId);
        }
    }

    public static void addExecutionEvent(ExecutionEvent executionEvent) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addExecutionEvent(executionEvent);
        }
    }

    public static void registerUpdateEvent(String recordTag) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.registerUpdateEvent(recordTag);
        }
    }

    public static void registerTransitionEvent(String recordTag, Integer transitionId) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.registerTransitionEvent(recordTag, transitionId);
        }
    }

    /**
     * Falls back to a new empty list rather than null, so callers can iterate the result without a
     * null check.
     */
    public static List<AffectedRecord> getAffectedRecords() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getAffectedRecords();
        }
        return new ArrayList<>();
    }

    public static Long getCreatedTime() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getCreatedTime();
        }
        return null;
    }
    public static String getUriPath() {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            return sessionContext.getUriPath();
        }
        return null;
    }

    public static void setUriPath(String uriPath) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.setUriPath(uriPath);
        }
    }

    /**
     * Derives the view name from the stored URI path: a missing path or a client_utils path gives
     * null; otherwise the path is cut down to its display key, which CacheManager resolves either
     * as a numeric id or as a name.
     */
    public static String getCurrentDisplayViewName() {
        String uriPath = ContextUtils.getUriPath();
        if(uriPath==null|| uriPath.contains("/client_utils/")){
            return null;
        }
        // Every match is removed: a leading view prefix with optional repeated /v2 and subview/
        // segments, then everything from the next slash or from a question mark. For example
        // /v2/view/subview/42?x=1 becomes 42 and /view/orders/edit becomes orders, while a path
        // without the view prefix, such as /api/x, is swallowed whole by the /.* branch and
        // becomes empty.
        String displayName = uriPath
                .replaceAll("(?:/v2)*/view/*(?:subview/)*|/.*|\\?.*","");
        // A digits-only key is a display id; StringUtils.isNumeric is false for an empty string,
        // so an empty key skips both lookups and falls through to the error log.
        if(StringUtils.isNumeric(displayName)){
            var displayDescription = CacheManager.getInstance().getDisplayDescription(Integer.valueOf(Integer.parseInt(displayName)));
            return displayDescription.getViewName();
        } else {
            if(!displayName.isEmpty()){
                var displayDescription = CacheManager.getInstance().getDisplayDescription(displayName);
                return displayDescription.getViewName();
            }
        }
        // Reached only for an empty key, e.g. from /view/ or a non-view path.
        log.error("Display name="+displayName+" not found in UriPath="+uriPath);
        return null;
    }

    public static String getLocalization() {
        return Optional.ofNullable(ContextUtils.getCurrentUser())
                .map(User::getLocalization)
                .orElse(SystemProperties.getInstance().getDefaultLanguage());
    }

    /**
     * Builds one SELECT per cluster node that returns the node's endpoint address as a text
     * literal, joined by union all; for nodes a and b the result is select 'a'\:\:text as address,
     * a union all line, then the same select for b. The cast colons are emitted backslash-escaped,
     * and an empty node list yields an empty string.
     */
    public static String getClusterNodesQuerySql() {
        return ServerContext.getInstance().getClusterNodes().stream()
                .map(n -> "select '" + n.getEndpointAddress() + "'\\:\\:text as address")
                .collect(Collectors.joining("\n union all \n"));
    }

    public static void addDisplayContext(DisplaySearchFields searchFieldValues) {
        SessionContext sessionContext = SessionContextHolder.getContext();
        if (sessionContext!=null) {
            sessionContext.addDisplayContext(searchFieldValues);
        }
    }
    /**
     * Empty when no context is bound; with a context, a null from getDisplaySearchFields also
     * becomes empty. The dashboard variant below behaves the same way.
     */
    public static Optional<DisplaySearchFields> getDisplaySearchFields(Integer displayId) {
        return Optional.ofNullable(SessionContextHolder.getContext())
                .map(context -> context.getDisplaySearchFields(displayId));
    }

    public static Optional<DashboardSearchFields> getDashboardSearchFields(Integer dashboardId) {
        return Optional.ofNullable(SessionContextHolder.getContext())
                .map(context -> context.getDashboardSearchFields(dashboardId));
    }

    /**
     * All three transaction methods need a bound context and delegate to that context's entity
     * writer service, so a transaction opened here is ended by commit or rollback called within
     * the same context.
     */
    public static void openTransaction() {
        SessionContextHolder.getContext().getEntityWriterService().openTransaction();
    }
    public static void commit() {
        SessionContextHolder.getContext().getEntityWriterService().commit();
    }
    public static void rollback() {
        SessionContextHolder.getContext().getEntityWriterService().rollback();
    }
}
