package ru.ip.server.rest.v2.response;

/**
 * A response of the v2 JSON API. Before it is sent, it takes the user's context (messages,
 * affected records, attachments...) from the current request.
 */
public interface ApiV2Response {

    void setContextVars();
}
