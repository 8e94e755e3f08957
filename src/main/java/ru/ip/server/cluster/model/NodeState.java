/*
 * A mutable bean holding one node's monitoring snapshot. ReportHtmlUtils.getMonitoringHtml renders
 * it as a row, and getStorageState compares its storage test file with the other nodes'. Every
 * field is an object type and starts as null.
 */
package ru.ip.server.cluster.model;

import java.util.Collection;
import java.util.Map;

import ru.ip.server.ServerStatus;

public class NodeState {
    private String nodeAddress;
    private ServerStatus status;
    private String dbConnectionState;
    /**
     * Shown as this count over the licensed maximum user count.
     */
    private Integer connectCount;
    /**
     * A node counts as OK in getStorageState only when this text exactly equals the local node's.
     */
    private String storageTestFileContents;
    private Collection<String> runningExternalProcesses;
    /**
     * getRamString shows ramTotal minus ramAvailable over ramTotal, and prints NO_DATA when either
     * value is null.
     */
    private Long ramTotal;
    private Long ramAvailable;
    /**
     * Read as seconds by getUpTimeString, for example 93784 becomes 1:02:03:04.
     */
    private Long upTime;
    private String version;
    /**
     * Rendered by getConfigString as escaped key=value lines, with each value turned into text by
     * String.valueOf.
     */
    private Map<String, Object> configParams;

    public String getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }

    public String getDbConnectionState() {
        return dbConnectionState;
    }

    public void setDbConnectionState(String dbConnectionState) {
        this.dbConnectionState = dbConnectionState;
    }

    public Integer getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(Integer connectCount) {
        this.connectCount = connectCount;
    }

    public String getStorageTestFileContents() {
        return storageTestFileContents;
    }

    public void setStorageTestFileContents(String storageTestFileContents) {
        this.storageTestFileContents = storageTestFileContents;
    }

    public Collection<String> getRunningExternalProcesses() {
        return runningExternalProcesses;
    }

    public void setRunningExternalProcesses(Collection<String> runningExternalProcesses) {
        this.runningExternalProcesses = runningExternalProcesses;
    }

    public Long getRamTotal() {
        return ramTotal;
    }

    public void setRamTotal(Long ramTotal) {
        this.ramTotal = ramTotal;
    }

    public Long getRamAvailable() {
        return ramAvailable;
    }

    public void setRamAvailable(Long ramAvailable) {
        this.ramAvailable = ramAvailable;
    }

    public Long getUpTime() {
        return upTime;
    }

    public void setUpTime(Long upTime) {
        this.upTime = upTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, Object> getConfigParams() {
        return configParams;
    }

    public void setConfigParams(Map<String, Object> configParams) {
        this.configParams = configParams;
    }
}
