/*
 * A snapshot of a node's server status, RAM and CPU usage. The no-argument constructor samples the
 * local host, the four-argument one takes the given values, and getOfflineTelemetry builds an
 * OFFLINE snapshot with zero readings.
 */
package ru.ip.server.cluster.model;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.host.HostInfoService;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.host.MemoryInfo;
import ru.ip.server.utils.OSUtils;

public class NodeTelemetry {
    private final ServerStatus nodeStatus;
    private final Long ramTotal;
    private final Long ramAvailable;
    private final Long cpu;
    /**
     * Public and mutable, and no constructor fills it, so callers add entries after construction.
     * toString includes it.
     */
    public final Map<String, String> errorMessages = new HashMap<>();

    public NodeTelemetry(ServerStatus nodeStatus, Long ramTotal, Long ramAvailable, Long cpu) {
        this.nodeStatus = nodeStatus;
        this.ramTotal = ramTotal;
        this.ramAvailable = ramAvailable;
        this.cpu = cpu;
    }

    /**
     * Reads the status from ServerContext, memory from the host info service, and CPU usage from
     * OSUtils, all at the moment of construction.
     */
    public NodeTelemetry() {
        this.nodeStatus = ServerContext.getInstance().getServerStatus();
        HostInfoService hostInfoService = HostInfoServiceFactory.getHostInfoService();
        MemoryInfo memoryInfo = hostInfoService.getMemoryInfo();
        ramAvailable = memoryInfo.getAvailable();
        ramTotal = memoryInfo.getTotal();
        cpu = OSUtils.getCPUUsage();
    }

    public Long getRamAvailable() {
        return ramAvailable;
    }

    public Long getCpu() {
        return cpu;
    }

    public ServerStatus getNodeStatus() {
        return nodeStatus;
    }

    public Long getRamTotal() {
        return ramTotal;
    }

    @Override
    public String toString() {
        // Lists only the readings and errorMessages, so nodeStatus does not appear in the output.
        return "NodeTelemetry{" +
                "ramTotal=" + ramTotal +
                ", ramAvailable=" + ramAvailable +
                ", cpu=" + cpu +
                ", errorMessages=" + errorMessages +
                '}';
    }

    public static NodeTelemetry getOfflineTelemetry() {
        return new NodeTelemetry(ServerStatus.OFFLINE, 0L, 0L, 0L);
    }
}
