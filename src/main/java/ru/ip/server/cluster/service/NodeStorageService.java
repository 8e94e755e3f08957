/*
 * Checks shared attachment storage across the cluster by writing a test file and reading back what
 * each node sees in it. The local node reads through a StorageConnection rooted at the system
 * workspace's attachment path. Other nodes are asked over HTTP at their
 * /json/cluster/local/storage/test endpoint, and getClusterTestFileContents gathers both kinds of
 * result into one map keyed by endpoint address.
 */
package ru.ip.server.cluster.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.ClusterNode;
import ru.ip.server.logging.Log;
import ru.ip.server.support.monitoring.StorageConnection;
import ru.ip.server.utils.ExceptionUtils;

public class NodeStorageService extends NodeService {

	private static final Log log = Log.getLogger(NodeStorageService.class);
	private final StorageConnection storageConnection = new StorageConnection(SystemProperties.getAttachmentPath(Constants.SYSTEM_WORKSPACE_ID));

	/**
	 * The checked IOException from the write is rethrown unchecked, so callers need no throws
	 * clause.
	 */
	public void createTestFile(String testFileContent) {
		try {
			storageConnection.createTestFile(testFileContent);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getLocalTestFileContents() {
		return storageConnection.getTestFileContents();
	}

	public String getRemoteTestFileContents(String endpointAddress) {
		try {
			String requestUrl = "http://" + endpointAddress + CLUSTER_NODE_LOCAL_URI + "/storage/test";

			Request request = Request.Get(requestUrl).addHeader("Content-Type", MediaType.APPLICATION_JSON).connectTimeout(CONNECTION_TIMEOUT);
			final HttpResponse response = request.execute().returnResponse();
			// A status above 299 is logged, but the body is still read and returned as that node's
			// contents.
			if (response.getStatusLine().getStatusCode() > 299) {
				log.error(String.format(FAILED_TO_CONNECT_MESSAGE_WITH_STATUS_CODE, "/storage/test", endpointAddress, response.getStatusLine().getStatusCode()));

			}
			return EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			log.error("getConfig: Failed to connect to " + endpointAddress + ": " + ExceptionUtils.getCauseMessage(e));
			// Failures become a text value rather than an exception, so one unreachable node does
			// not stop the cluster-wide map from being filled.
			return "Connection failed with exception:" + ExceptionUtils.getCauseMessage(e);
		}
	}

	public Map<String, String> getClusterTestFileContents() {
		Map<String, String> clusterTestFileContents = new HashMap<>();
		for (ClusterNode clusterNode : ServerContext.getInstance().getClusterNodes()) {
			if (clusterNode.isLocalServer()) {
				clusterTestFileContents.put(clusterNode.getEndpointAddress(), getLocalTestFileContents());
			} else {
				clusterTestFileContents.put(clusterNode.getEndpointAddress(), getRemoteTestFileContents(clusterNode.getEndpointAddress()));
			}
		}

		return clusterTestFileContents;
	}
}
