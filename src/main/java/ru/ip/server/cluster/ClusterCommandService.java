/*
 * Sends cache reset and class library compilation to each node listed in the server context. The
 * results are collected by the node's "ip:port" endpoint address. ClusterNode decides whether a
 * call runs in-process, goes over HTTP or is skipped.
 */
package ru.ip.server.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.ServerContext;
import ru.ip.server.utils.ContextUtils;

public class ClusterCommandService {
	private ClusterCommandService() {
	}

	/**
	 * Возвращает true, если синхронизация кэша EntityDTO на кластере включена
	 */
	public static Boolean isClusterSyncEnabled() {
		// Sync is on unless the environment variable __skipClusterCacheSync is true.
		return !ContextUtils.getBooleanEnvVar("__skipClusterCacheSync", false);
	}
	
	public static Map<String, Boolean> resetCache() {
		final Map<String, Boolean> cacheResetStatus = new HashMap<>();
		// A node that was skipped or failed shows up as false, not as an exception.
		ServerContext.getInstance().getClusterNodes().forEach(node -> {
			cacheResetStatus.put(node.getEndpointAddress(), node.resetCache());
		});
		return cacheResetStatus;
	}

	public static Map<String, Map<Integer, List<String>>> compileClassLibrary() {
		final Map<String, Map<Integer, List<String>>> result = new HashMap<>();
		ServerContext.getInstance().getClusterNodes().forEach(node -> {
			// A remote failure throws ServerException, which ends the whole loop.
			final Map<Integer, List<String>> compileErrors = node.compileClassLibrary();
			result.put(node.getEndpointAddress(), compileErrors);
		});
		return result;
	}
}
