/*
 * Each endpoint hands off to a cluster service: ClusterCommandService for compiling and cache
 * reset, ClusterNodeStatusCache for health, NodeTelemetryService and NodeStorageService for
 * telemetry and the storage test. Most endpoints catch any exception, log it and turn it into a
 * response with toErrorResponse from ApiV2RestController. The sync flag, liveness and readiness
 * endpoints have no try, so their failures reach the JAX-RS runtime. The cluster result endpoints
 * carry @NoCache, so a client asks again each time instead of reusing an earlier reply.
 */
package ru.ip.server.rest.cluster;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cluster.ActuatorHealthService;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.cluster.ClusterNodeStatusCache;
import ru.ip.server.cluster.ReportHtmlUtils;
import ru.ip.server.cluster.service.NodeStorageService;
import ru.ip.server.cluster.service.NodeTelemetryService;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ApiV2RestController;

/**
 * Cluster-wide commands and views: each goes to every node (ServerContext.getClusterNodes) through
 * the nodes' /cluster/local URLs, and the answer is keyed by node address. SecurityCheckInterceptor
 * lets /cluster paths through without a session.
 */
@Path("/cluster")
public class ClusterRestService implements ApiV2RestController {

    private static final Log log = Log.getLogger(ClusterRestService.class.getName());

    /**
     * Compiles the class library on every node; the compilation errors by node, then by workspace id.
     */
    @GET
    @NoCache
    @Path("/classlibrary/compile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response compileClassLibrary() {
        try {
            // One blocking call gathers the results of all nodes before the response is built.
            return Response.ok(ClusterCommandService.compileClassLibrary()).build();
        } catch (Exception e) {
            log.error("Failed to compile the class library on the cluster", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @NoCache
    @Path("/cache/reset")
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetCache() {
        try {
            // The result, keyed by node, is returned as JSON so a node that failed can be seen.
            return Response.ok(ClusterCommandService.resetCache()).build();
        } catch (Exception e) {
            log.error("Failed to reset the caches of the cluster", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @NoCache
    @Path("/cache/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public Response isClusterSyncEnabled() {
        // Returns the flag as ClusterCommandService reports it; an exception here goes unlogged to
        // the runtime.
        return Response.ok(ClusterCommandService.isClusterSyncEnabled()).build();
    }

    @GET
    @NoCache
    @Path("/health")
    @Produces(MediaType.TEXT_HTML)
    public Response getHealth() {
        try {
            // updateStatus must run before getAsMap, so the page shows statuses refreshed by this
            // request rather than those left from an earlier one.
            ClusterNodeStatusCache.getInstance().updateStatus();
            // The status map is rendered as an HTML page, not JSON, to match the TEXT_HTML type.
            return Response.ok(ReportHtmlUtils.getHealthHtml(ClusterNodeStatusCache.getInstance().getAsMap())).build();
        } catch (Exception e) {
            log.error("Failed to get the health of the cluster", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @NoCache
    @Path("/telemetry")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTelemetry() {
        try {
            // A fresh NodeTelemetryService collects the telemetry from the nodes on each request.
            return Response.ok(new NodeTelemetryService().getClusterTelemetry()).build();
        } catch (Exception e) {
            log.error("Failed to get the telemetry of the cluster", e);
            return toErrorResponse(e);
        }
    }

    /**
     * The storage test file as each node reads it.
     */
    @GET
    @NoCache
    @Path("/storage/test")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStorageTestFileContents() {
        try {
            // Comparing the per-node answers shows whether every node sees the same shared
            // storage.
            return Response.ok(new NodeStorageService().getClusterTestFileContents()).build();
        } catch (Exception e) {
            log.error("Failed to read the storage test file on the cluster", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Writes the storage test file (in the shared attachment storage) with the given text.
     */
    @POST
    @Path("/storage/test")
    @Consumes(MediaType.TEXT_PLAIN)
    public Response createStorageTestFile(String contents) {
        try {
            // Written once, not per node, since the file lives in storage the nodes share; GET
            // /storage/test then reads it back on each node.
            new NodeStorageService().createTestFile(contents);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to write the storage test file", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/liveness")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getLiveness() {
        // Plain-text status from ActuatorHealthService. Unlike the other endpoints it has neither
        // @NoCache nor a try.
        return Response.ok(ActuatorHealthService.getLivenessStatus()).build();
    }

    @GET
    @Path("/readiness")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getReadiness() {
        // Readiness is reported the same way as liveness, through its own ActuatorHealthService
        // status.
        return Response.ok(ActuatorHealthService.getReadinessStatus()).build();
    }
}
