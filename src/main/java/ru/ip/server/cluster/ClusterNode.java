/*
 * Represents one cluster member, built from an "ip[:port]" endpoint, and runs operations on it.
 * Each operation handles the local node in-process or skips it. A remote node is contacted only
 * when ClusterNodeStatusCache reports it ONLINE; otherwise the call logs a warning and returns a
 * neutral result. Requests go to subpaths of /json/cluster/local. Failures are logged, except in
 * compileClassLibrary, which throws ServerException.
 */
package ru.ip.server.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.JSONUtils;

public class ClusterNode {
	private static final Log log = Log.getLogger(ClusterNode.class.getName());

	private static final String FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE = "%s: Failed to connect to %s. Status code: %s";
	private static final String FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION = "%s: Failed to connect to %s: %s";
	private static final String SKIP_COMMAND = "Skip execCommand %s for %s. nodeStatus=%s";

	public static final String CLUSTER_NODE_LOCAL_URI = "/json/cluster/local";
	public static final int CONNECTION_TIMEOUT = 1000;
	public static final int READ_TIMEOUT = 1000;

	private final String endpointAddress;
	private final String ipAddress;
	private final String port;
	private final boolean isLocalServer;

	public ClusterNode(String endPoint) {
		if (endPoint == null) {
			throw new IllegalArgumentException("ClusterNode Endpoint Address cant be null");
		}

		endPoint = endPoint.trim();
		int sIdx = endPoint.indexOf(':');
		if (sIdx > 0) {
			ipAddress = endPoint.substring(0, sIdx);
			port = endPoint.substring(sIdx + 1);
		} else {
			ipAddress = endPoint;
			port = "80";
		}
		endpointAddress = ipAddress + ":" + port;
		// The node is local only when the configured local address equals "ip:port", ignoring
		// case.
		isLocalServer = SystemProperties.getInstance().getClusterNodeLocalAddress().equalsIgnoreCase(endpointAddress);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getPort() {
		return port;
	}

	public String getEndpointAddress() {
		return endpointAddress;
	}

	public boolean isLocalServer() {
		return isLocalServer;
	}

	@Override
	public String toString() {
		return "ClusterNode [isLocalServer=" + isLocalServer + " endpointAddress=" + ipAddress + ":" + port + "]";
	}

	/**
	 * Posts only to remote nodes; on the local node this returns without doing anything.
	 */
	public void execCommand(String commandString) {
		if (isLocalServer) {
			return;
		}
		final ServerStatus endpointStatus = ClusterNodeStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, commandString, endpointAddress, endpointStatus));
			return;
		}
		try {
			String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/command";
			Request request = Request.Post(requestUrl)
					.addHeader("Content-Type", "application/json")
					.body(new StringEntity(commandString, "UTF-8"))
					.connectTimeout(ClusterNode.CONNECTION_TIMEOUT)
					.socketTimeout(ClusterNode.READ_TIMEOUT);
			HttpResponse response = request.execute().returnResponse();
			// A status above 299 is only logged, and the caller gets no signal.
			if (response.getStatusLine().getStatusCode() > 299) {
				log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "execCommand", endpointAddress, response.getStatusLine().getStatusCode()));
			}

		} catch (Exception e) {
			log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "execCommand", endpointAddress, ExceptionUtils.getCauseMessage(e)));
		}
	}

	/**
	 * On the local node this invalidates all caches directly and returns true. A remote node
	 * returns true only for a response with status 299 or lower.
	 */
	public Boolean resetCache() {
		if (isLocalServer) {
			CacheUpdater.invalidateAllCaches();
			return true;
		}
		final ServerStatus endpointStatus = ClusterNodeStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, "resetCache", endpointAddress, endpointStatus));
			return false;
		}
		try {
			final String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/cache/reset";
			final Request request = Request.Get(requestUrl)
					.addHeader("Content-Type", "application/json")
					.connectTimeout(ClusterNode.CONNECTION_TIMEOUT)
					.socketTimeout(ClusterNode.READ_TIMEOUT);
			final HttpResponse response = request.execute().returnResponse();
			if (response.getStatusLine().getStatusCode() > 299) {
				log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "resetCache", endpointAddress, response.getStatusLine().getStatusCode()));
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "resetCache", endpointAddress, ExceptionUtils.getCauseMessage(e)));
			return false;
		}
	}

	/**
	 * The local node compiles every active workspace in-process. An offline remote node yields an
	 * empty map.
	 */
	public Map<Integer, List<String>> compileClassLibrary() {
		if (isLocalServer) {
			return ClassLibraryUtils.compileClassLibrary();
		}

		final ServerStatus endpointStatus = ClusterNodeStatusCache.getInstance().get(endpointAddress).getServerStatus();
		if (endpointStatus != ServerStatus.ONLINE) {
			log.warn(String.format(SKIP_COMMAND, "compileClassLibrary", endpointAddress, endpointStatus));
			return new HashMap<>();
		}

		try {
			final String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/classlibrary/compile";
			// Only the connect timeout is set here, so reading the response is not bound by
			// READ_TIMEOUT.
			final Request request = Request.Get(requestUrl)
					.addHeader("Content-Type", "application/json")
					.connectTimeout(ClusterNode.CONNECTION_TIMEOUT);
			final HttpResponse response = request.execute().returnResponse();
			if (response.getStatusLine().getStatusCode() > 299) {
				log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "compileClassLibrary", endpointAddress, response.getStatusLine().getStatusCode()));
			}
			// The body is parsed even after an error status has been logged above.
			return JSONUtils.json2Map(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			final String errorMsg = String.format(FAILED_TO_CONNECT_MESSAGE_WITH_EXCEPTION, "compileClassLibrary", endpointAddress, ExceptionUtils.getCauseMessage(e));
			log.error(errorMsg, e);
			// Unlike the other operations, a failure here is thrown to the caller.
			throw new ServerException("Failed to connect to " + endpointAddress + ". Exception: " + ExceptionUtils.getCauseMessage(e));
		}
	}
}
