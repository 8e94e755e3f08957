/*
 * Reports client events to a remote service. Each public overload builds a map holding email or
 * workspace, action type, comment and source. The private overload then posts that map as JSON to
 * the SaaS CRM URL from SystemProperties under /json/noauth/saas_client/action/create. Sending
 * failures are logged and not thrown, so callers carry on, but the missing email or workspace
 * checks in the public overloads do raise an exception to the caller.
 */
package ru.ip.server.support.saas;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.HttpRequestUtils;
import ru.ip.server.utils.JSONUtils;

public class SAASActionClient {

    private SAASActionClient() {
    }

    private static final Log log = Log.getLogger(SAASActionClient.class.getName());

    public static void registerSAASClientAction(SAASClientActionType actionType, String ownerEmail, String comment, String source) {
        // The map is built with the comment first and then passed on, where email, action type and
        // source are put again, so the email check runs only after the map exists.
        registerSAASClientAction(actionType, ownerEmail, source,
                makeActionData(actionType, ownerEmail, comment, source));
    }

    public static void registerSAASClientAction(SAASClientActionType actionType, String ownerEmail,
                                                String source, Map<String, Object> actionData) {
        if (CommonUtils.isEmpty(ownerEmail)) {
            throw new IllegalArgumentException("ownerEmail can't be null");
        }
        // Overwrites these three keys in the caller's map, so they always match the arguments
        // given here; the map must therefore be mutable.
        actionData.put("email", ownerEmail);
        actionData.put("actiontype", actionType);
        actionData.put("source", source);
        registerSAASClientAction(actionData);
    }

    public static void registerSAASClientAction(SAASClientActionType actionType, Integer workspaceId, String comment, String source) {
        // Workspace events carry no email; the map holds the workspace key instead.
        if (CommonUtils.isEmpty(workspaceId)) {
            throw new IllegalArgumentException("workspaceId can't be null");
        }
        Map<String, Object> actionData = makeActionData(actionType, workspaceId, comment, source);
        registerSAASClientAction(actionData);
    }

    private static void registerSAASClientAction(Map<String, Object> actionData) {
        try {
            // An empty map is rejected inside the try, so it too ends as a FAILED log line rather
            // than an exception to the caller.
            if (MapUtils.isEmpty(actionData)) {
                throw new IllegalArgumentException("ownerEmail can't be null");
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            // Posts the JSON body with only a Content-Type header; no response is used here.
            HttpRequestUtils.doPostRequest(SystemProperties.getInstance().getSaasCRMUrl()
                    + "/json/noauth/saas_client/action/create", headers, JSONUtils.map2json(actionData));
            log.info("SUCCESS: registerSAASClientAction");
        } catch (Exception e) {
            log.info("FAILED: registerSAASClientAction: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    public static Map<String, Object> makeActionData(SAASClientActionType actionType, String ownerEmail, String comment, String source) {
        Map<String, Object> data = new HashMap<>();
        data.put("email", ownerEmail);
        data.put("actiontype", actionType);
        data.put("comment", comment);
        data.put("source", source);
        return data;
    }

    public static Map<String, Object> makeActionData(SAASClientActionType actionType, Integer workspaceId, String comment, String source) {
        Map<String, Object> data = new HashMap<>();
        data.put("workspace", workspaceId);
        data.put("actiontype", actionType);
        data.put("comment", comment);
        data.put("source", source);
        return data;
    }

}
