/*
 * Gathers telemetry from cluster nodes by fetching each node's /json/cluster/local/telemetry JSON
 * over HTTP and decoding it into NodeTelemetry. getClusterTelemetry queries every node listed in
 * ServerContext, the local one included, over HTTP and keys the results by endpoint address. A
 * status above 299 or any exception is logged and replaced by NodeTelemetry.getOfflineTelemetry(),
 * so one node's failure does not stop the loop.
 */
package ru.ip.server.cluster.service;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerContext;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.cluster.model.NodeTelemetry;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

public class NodeTelemetryService extends NodeService {

	public static final String SERVICE_URI = "/telemetry";
	private static final Log log = Log.getLogger(NodeTelemetryService.class.getName());

	public NodeTelemetry getLocalNodeTelemetry() {
		NodeTelemetry nodeTelemetry = new NodeTelemetry();

		return nodeTelemetry;
	}

	public NodeTelemetry getRemoteNodeTelemetry(ClusterNode clusterNode) {
		try {
			String requestUrl = "http://" + clusterNode.getEndpointAddress() + CLUSTER_NODE_LOCAL_URI + SERVICE_URI;

			// Only the connect wait is capped here, at CONNECTION_TIMEOUT (1000 ms); no socket
			// read timeout is set on this request.
			Request request = Request.Get(requestUrl).addHeader("Content-Type", MediaType.APPLICATION_JSON).connectTimeout(CONNECTION_TIMEOUT);
			final HttpResponse response = request.execute().returnResponse();
			// Codes up to 299 pass, and anything above 299 is reported as the node being offline.
			if (response.getStatusLine().getStatusCode() > 299) {
				log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, SERVICE_URI, clusterNode.getEndpointAddress(), response.getStatusLine().getStatusCode()));
				return NodeTelemetry.getOfflineTelemetry();
			}

			return JSONUtils.json2ClassInstance(EntityUtils.toString(response.getEntity()), NodeTelemetry.class);
		} catch (Exception e) {
			log.error("getConfig: Failed to connect to " + clusterNode.getEndpointAddress() + ": " + ExceptionUtils.getCauseMessage(e));
			return NodeTelemetry.getOfflineTelemetry();
		}
	}

	public Map<String, NodeTelemetry> getClusterTelemetry() {
		Map<String, NodeTelemetry> clusterTelemetry = new HashMap<>();
		for (ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()) {
			clusterTelemetry.put(clusterNode.getEndpointAddress(), getRemoteNodeTelemetry(clusterNode));
		}

		return clusterTelemetry;
	}
}
