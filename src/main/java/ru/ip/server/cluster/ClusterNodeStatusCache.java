/*
 * Keeps one process-wide Guava loading cache of NodeStatus values keyed by node address, filling a
 * missing or expired entry by asking NodeStatusService for that remote node's status. Callers read
 * through get, which loads on a miss and turns a checked load failure into ServerException;
 * refresh reloads one entry, remove evicts it, and updateStatus warms the cache by calling get for
 * every node ServerContext lists. The single instance is built during class initialization, with
 * at most 1000 entries, each expiring five seconds after it was written.
 */
package ru.ip.server.cluster;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.cluster.service.NodeStatusService;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class ClusterNodeStatusCache {
    private static final Log log = Log.getLogger(ClusterNodeStatusCache.class);
    private static final ClusterNodeStatusCache instance = new ClusterNodeStatusCache(1000L, 5L);
    LoadingCache<String, NodeStatus> cache;
    NodeStatusService nodeStatusService = new NodeStatusService();
    /**
     * Instance field initializers run before the constructor body, so this loader already exists
     * when the constructor passes it to build.
     */
    CacheLoader<String, NodeStatus> loader = new CacheLoader<String, NodeStatus>() {
        @Override
        public NodeStatus load(@Nonnull String nodeAddress) {
            return nodeStatusService.getRemoteNodeStatus(nodeAddress);
        }
    };

    public static ClusterNodeStatusCache getInstance() {
        return instance;
    }

    private ClusterNodeStatusCache(Long maxSize, Long expirationTimeout) {
        cache = CacheBuilder.newBuilder()
                           .maximumSize(maxSize)
                           .expireAfterWrite(expirationTimeout, TimeUnit.SECONDS)
                           .build(loader);
    }

    public NodeStatus get(String nodeAddress) {
        try {
            return cache.get(nodeAddress);
        } catch (ExecutionException e) {
            log.error("Failed to get ClusterStatusCache for " + nodeAddress, e);
            throw new ServerException("Failed to get ClusterStatusCache for " + nodeAddress);
        }
    }

    public void refresh(String nodeAddress) {
        // Guava's refresh keeps serving the old value while reloading, and it logs and swallows a
        // failed reload instead of throwing.
        cache.refresh(nodeAddress);
    }

    public void remove(String nodeAddress) {
        cache.invalidate(nodeAddress);
    }

    public int getSize() {
        return Math.toIntExact(cache.size());
    }

    public Map<String, NodeStatus> getAsMap() {
        // A live view of the cache, so reading it never triggers a load.
        return cache.asMap();
    }

    public void updateStatus() {
        // Nodes are loaded one after another, and the first ServerException stops the loop,
        // leaving later nodes unloaded.
        ServerContext.getInstance().getClusterNodes().forEach(clusterNode -> get(clusterNode.getEndpointAddress()));
    }
}
