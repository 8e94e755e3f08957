/*
 * Checks the server context when no other cluster nodes are set up: the local node alone forms the
 * cluster, the cluster query selects only its own address, and a destroyed servlet context leaves
 * the server in STOPPING.
 */
package ru.ip.server;

import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.startup.ServerStartup;
import ru.ip.server.utils.ContextUtils;

import static org.junit.jupiter.api.Assertions.*;

class ServerContextTest {

    @BeforeAll
    static void settings() {
        // The config directory is set only when the run has not already set one, so by default
        // settings are read from src/main/config.
        if (System.getProperty("jboss.server.config.dir") == null) {
            System.setProperty("jboss.server.config.dir", Paths.get("src/main/config").toAbsolutePath().toString());
        }
    }

    @Test
    void withoutClusterNodesTheLocalNodeIsTheCluster() {
        List<ClusterNode> nodes = ServerContext.getInstance().getClusterNodes();
        assertEquals(1, nodes.size());
        assertTrue(nodes.get(0).isLocalServer());
        assertSame(nodes.get(0), ServerContext.getInstance().getLocalNode().orElseThrow());
        String address = SystemProperties.getInstance().getClusterNodeLocalAddress();
        // The backslashes in the Java literal leave \:\: in the SQL, so the query's cast is
        // escaped rather than read as a bound parameter.
        assertEquals("select '" + address + "'\\:\\:text as address", ContextUtils.getClusterNodesQuerySql());
    }

    @Test
    void shutdownEventStopsTheServer() {
        // The event passed is null; only the status of the shared singleton is checked afterwards.
        new ServerStartup().contextDestroyed(null);
        assertEquals(ServerStatus.STOPPING, ServerContext.getInstance().getServerStatus());
    }
}
