/*
 * Action kinds sent by SAASActionClient as the actiontype value of each reported client event.
 */
package ru.ip.server.support.saas;

public enum SAASClientActionType {

    QUESTION,
    WS_REQUEST_CREATED,
    WS_REQUEST_CONFIRMED,
    WS_DEPLOYMENT_SCHEDULED,
    WS_DEPLOYED,
    WS_DELETED,
    WS_DEACTIVATED,
    USER_INVITE,
    FIRST_USE_DICT,
    FIRST_USE_INTERACTION,
    FIRST_USE_CI,
    PAYMENT,
    MISSED_PAYMENT
}
