/*
 * Lists the four named states that PagingGroups holds to describe grouping.
 */
package ru.ip.server.rest.v2.request;

public enum GroupState {
    EXPANDED,
    EXPANDED_ALL,
    COLLAPSED,
    COLLAPSED_ALL,
}
