/*
 * Builds a NodeStatus snapshot, either from this server's own state or by fetching another node's
 * status as JSON over HTTP. The remote call does not throw. A non-200 reply or any exception
 * yields an OFFLINE status with an empty set of active user ids, so callers always get an object
 * back.
 */
package ru.ip.server.cluster.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.HashSet;

import javax.ws.rs.core.MediaType;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.VersionInfo;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicensedUserIdsCache;
import ru.ip.server.security.SessionManager;
import ru.ip.server.utils.ExceptionUtils;

public class NodeStatusService extends NodeService {

	public static final String SERVICE_URI = "/status";
	private static final Log log = Log.getLogger(NodeStatusService.class.getName());

	private final NodeDBConnectionStatusService nodeDBConnectionStatusService = new NodeDBConnectionStatusService();

	/**
	 * Reads the version, database connection state, active user ids, licensed counts, uptime in
	 * seconds and server status from process-wide sources at the moment of the call.
	 */
	public NodeStatus getLocalNodeStatus() {
		NodeStatus nodeStatus = new NodeStatus();
		nodeStatus.setAppVersion(VersionInfo.getFullVersion());
		nodeStatus.setDbConnectionStatus(nodeDBConnectionStatusService.getDatabaseConnectionStatus());
		nodeStatus.setActiveUserIds(SessionManager.getActiveUserIdsSet());
		nodeStatus.setModuleCount(LicensedUserIdsCache.getInstance().asMap());
		nodeStatus.setUptime(ServerContext.getInstance().getUptimeSeconds());
		nodeStatus.setServerStatus(ServerContext.getInstance().getServerStatus());

		return nodeStatus;
	}

	public NodeStatus getRemoteNodeStatus(String endpointAddress) {
		NodeStatus nodeStatus = new NodeStatus();
		try {
			String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + SERVICE_URI;

			// A new Jersey client is created on each call, and both the connect and read waits are
			// capped at CONNECTION_TIMEOUT, 1000 ms.
			Client client = Client.create();
			client.setConnectTimeout(CONNECTION_TIMEOUT);
			client.setReadTimeout(CONNECTION_TIMEOUT);

			ClientResponse response = client.resource(requestUrl).type(MediaType.APPLICATION_JSON).get(ClientResponse.class);
			// Only exactly 200 counts as success. The response is closed here because its body
			// will not be read.
			if (response.getStatus() != 200) {
				log.warn("updateStatus: Failed to connect to " + endpointAddress + ". Status code: " + response.getStatus());
				response.close();
				nodeStatus.setServerStatus(ServerStatus.OFFLINE);
				nodeStatus.setActiveUserIds(new HashSet<>());
				return nodeStatus;
			}
			String json = response.getEntity(String.class);

			// The body is mapped directly onto NodeStatus, so the remote node's JSON field names
			// must match this class.
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(json, NodeStatus.class);
		} catch (Exception e) {
			log.error("getRemoteStatus: Failed to update status for " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e), e);
			nodeStatus.setServerStatus(ServerStatus.OFFLINE);
			nodeStatus.setActiveUserIds(new HashSet<>());

			return nodeStatus;
		}
	}
}
