/*
 * Holds process-wide server state behind one lazily created instance: a status that other code
 * sets and reads, the start time used for uptime, and the cluster node list parsed from
 * system.properties. getLocalNode, execClusterCommand and report all go through getClusterNodes,
 * so whichever of them runs first fixes the node list for the life of the process.
 */
package ru.ip.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * Состояние запущенного сервера: статус, время работы и узлы кластера из system.properties.
 */
public class ServerContext {
    private static final Log log = Log.getLogger(ServerContext.class);

    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from
     * creating two instances.
     */
    private static ServerContext instance;

    /**
     * Taken when the instance is built, so uptime counts from the first getInstance call, not from
     * JVM start.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    /**
     * volatile so that getServerStatus, which takes no lock, sees the latest value set from
     * another thread.
     */
    private volatile ServerStatus serverStatus = ServerStatus.OFFLINE;
    private List<ClusterNode> clusterNodes;

    private ServerContext() {
    }

    public static synchronized ServerContext getInstance() {
        if (instance == null) {
            instance = new ServerContext();
        }
        return instance;
    }

    public ServerStatus getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(ServerStatus serverStatus) {
        log.info("Server status: " + this.serverStatus + " -> " + serverStatus);
        this.serverStatus = serverStatus;
    }

    /**
     * The nodes of the clusterNodes property, split on ";" or ","; without it, the local node
     * (clusterNodeLocalAddress) alone.
     */
    public synchronized List<ClusterNode> getClusterNodes() {
        // Built once and kept; later changes to the property are never read again.
        if (clusterNodes == null) {
            String nodes = SystemProperties.getClusterNodes();
            // Example: "a; b,,c" gives a, b and c. A value holding only separators and spaces
            // leaves the list empty and so falls through to the local address below.
            List<String> addresses = CommonUtils.isEmpty(nodes) ? new ArrayList<>()
                    : Arrays.stream(nodes.split("[;,]")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            if (addresses.isEmpty()) {
                addresses.add(SystemProperties.getInstance().getClusterNodeLocalAddress());
            }
            clusterNodes = Collections.unmodifiableList(addresses.stream().map(ClusterNode::new).collect(Collectors.toList()));
        }
        return clusterNodes;
    }

    public Optional<ClusterNode> getLocalNode() {
        // Empty when no node reports itself local; if several do, the first in list order wins.
        return getClusterNodes().stream().filter(ClusterNode::isLocalServer).findFirst();
    }

    public Long getUptimeSeconds() {
        // Whole seconds, truncated: 1999 ms gives 1.
        return (System.currentTimeMillis() - startTimeMillis) / 1000;
    }

    public boolean isHibernateUp() {
        try {
            return HibernateUtil.isSessionFactoryUp(Constants.SYSTEM_WORKSPACE_ID);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the command to every other node of the cluster; the local node skips it.
     */
    public void execClusterCommand(String commandString) {
        getClusterNodes().forEach(node -> node.execCommand(commandString));
    }

    public void report() {
        StringBuilder sb = new StringBuilder("\n------------------------ Server Context ------------------------\n");
        sb.append("version:...................").append(VersionInfo.getFullVersion()).append("\n");
        sb.append("serverStatus:..............").append(serverStatus).append("\n");
        sb.append("hibernateUp:...............").append(isHibernateUp()).append("\n");
        sb.append("uptime:....................").append(getUptimeSeconds()).append(" seconds\n");
        getClusterNodes().forEach(node -> sb.append("clusterNode:...............").append(node).append("\n"));
        log.INFO(sb.toString());
    }
}
