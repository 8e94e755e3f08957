/*
 * Combines one GroupState with a list of PagingGroup entries; Paging keeps one of these in its
 * grouping field.
 */
package ru.ip.server.rest.v2.request;

import java.util.List;

public class PagingGroups {
    private GroupState state;

    private List<PagingGroup> groups;

    public GroupState getState() {
        return state;
    }

    public void setState(GroupState state) {
        this.state = state;
    }

    public List<PagingGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<PagingGroup> groups) {
        this.groups = groups;
    }

}
