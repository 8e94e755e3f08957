/*
 * Shared constants for the cluster node services: a 1000 ms network timeout, the base path of
 * node-local endpoints, and log message templates.
 */
package ru.ip.server.cluster.service;

public abstract class NodeService {
	public static final int CONNECTION_TIMEOUT = 1000;
	public static final String CLUSTER_NODE_LOCAL_URI = "/json/cluster/local";
	static final String FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE = "%s: Failed to connect to %s. Status code: %s";
	static final String FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION = "%s: Failed to connect to %s: %s";
}
