/*
 * Base of the v2 REST responses: each instance records the API version, the time it was built and
 * this cluster node's address, and holds a UserContext plus a map of extra fields. Subclasses add
 * the payload. Per-request state (messages, affected records, attachments, settings flags,
 * environment variables and a combined unread count) lands in the UserContext only when
 * setContextVars is called.
 */
package ru.ip.server.rest.v2.response;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.UserMessageUtils;

public class BaseServerResponse implements ApiV2Response {
    private final String apiVersion = "v2";
    /**
     * Captured once, when the object is built, not when it is serialized.
     */
    private final String generatedTimestamp = ZonedDateTime.now().toString();
    private final String clusterNodeAddress = SystemProperties.getInstance().getClusterNodeLocalAddress();

    private final UserContext userContext = new UserContext();
    /**
     * Keyed by field name, so adding a name that is already present replaces its earlier value.
     */
    private final Map<String, Object> addlResponseFields = new HashMap<>();


    public String getApiVersion() {
        return apiVersion;
    }

    public String getGeneratedTimestamp() {
        return generatedTimestamp;
    }

    public String getClusterNodeAddress() {
        return clusterNodeAddress;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public Map<String, Object> getAddlResponseFields() {
        return addlResponseFields;
    }

    public void addAddlResponseField(String fieldName, Object fieldValue) {
        this.addlResponseFields.put(fieldName, fieldValue);
    }


    /**
     * Reads ContextUtils at call time, so anything added to the context after this call is absent
     * from the response.
     */
    @Override
    public void setContextVars() {
        this.userContext.setMessages(ContextUtils.getMessages());
        this.userContext.setAffectedRecords(ContextUtils.getAffectedRecords());
        this.userContext.setAttachments(ContextUtils.getDownloadAttachments());
        this.userContext.setSkipUserSettings(ContextUtils.getSkipDisplayUserSettings());
        this.userContext.setFavoritesId(ContextUtils.getDisplayUserSettingsFavoritesId());
        this.userContext.setEnvVars(ContextUtils.getEnvironmentVars());

        Integer unreadNewsCount = CacheManager.getInstance().getUnreadNewsCount(ContextUtils.getCurrentUserId());
        Integer userMessageCount = UserMessageUtils.getMessageCountFromCache(ContextUtils.getCurrentUserId());
        // Both values are unboxed here, so a null from either source throws NullPointerException;
        // for example, 3 unread news plus 2 user messages stores 5.
        unreadNewsCount += userMessageCount;
        this.userContext.setUnreadNewsCount(unreadNewsCount);
    }

}
