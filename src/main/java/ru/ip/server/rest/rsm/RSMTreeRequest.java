/*
 * Holds the request body for the RSM tree endpoint: the list of RSM ids to expand. The no-argument
 * constructor leaves that list null.
 */
package ru.ip.server.rest.rsm;

import java.util.List;

public class RSMTreeRequest {
    private List<String> expandRsmIds;

    public RSMTreeRequest() {
    }

    public RSMTreeRequest(List<String> expandItems) {
        this.expandRsmIds = expandItems;
    }

    public List<String> getExpandRsmIds() {
        return expandRsmIds;
    }

    public void setExpandRsmIds(List<String> expandRsmIds) {
        this.expandRsmIds = expandRsmIds;
    }
}
