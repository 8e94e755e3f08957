/*
 * A mutable holder of one node's status, loaded into ClusterNodeStatusCache and shown by
 * getHealthHtml. The two collections start empty rather than null.
 */
package ru.ip.server.cluster.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.ip.server.ServerStatus;
import ru.ip.server.security.LicenseName;

public class NodeStatus {
    private ServerStatus serverStatus;
    /**
     * Seconds, formatted by getUpTimeString as d:hh:mm:ss.
     */
    private Long uptime;
    /**
     * The health report shows the size of this set as the active session count.
     */
    private Set<Integer> activeUsers = new HashSet<>();
    private Map<LicenseName, Set<Integer>> moduleUsers = new HashMap<>();
    private String dbConnectionStatus;
    private String appVersion;

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(ServerStatus status) {
        this.serverStatus = status;
    }

    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    public Set<Integer> getActiveUserIds() {
        return activeUsers;
    }

    public void setActiveUserIds(Set<Integer> activeUsers) {
        this.activeUsers = activeUsers;
    }

    /**
     * Returns the map of user id sets per LicenseName itself, not a count.
     */
    public Map<LicenseName, Set<Integer>> getModuleCount() {
        return moduleUsers;
    }

    public void setModuleCount(Map<LicenseName, Set<Integer>> moduleUsers) {
        this.moduleUsers = moduleUsers;
    }

    public String getDbConnectionStatus() {
        return dbConnectionStatus;
    }

    public void setDbConnectionStatus(String dbConnectionStatus) {
        this.dbConnectionStatus = dbConnectionStatus;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
