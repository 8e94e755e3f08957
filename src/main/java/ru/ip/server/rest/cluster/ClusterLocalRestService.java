/*
 * Each endpoint acts on this node alone and returns the local result. Only execCommand catches
 * exceptions; any other endpoint's failure propagates to the JAX-RS runtime.
 */
package ru.ip.server.rest.cluster;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.cluster.service.NodeStatusService;
import ru.ip.server.cluster.service.NodeStorageService;
import ru.ip.server.cluster.service.NodeTelemetryService;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * The endpoints one node of the cluster serves to the others (and to itself): ClusterNode, NodeStatusService,
 * NodeStorageService and NodeTelemetryService call them over HTTP at ClusterNode.CLUSTER_NODE_LOCAL_URI.
 * SecurityCheckInterceptor lets /cluster paths through without a session.
 */
@Path("/cluster/local")
public class ClusterLocalRestService {

    private static final Log log = Log.getLogger(ClusterLocalRestService.class.getName());

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getStatus() {
        // A new service is created per request, so no status is kept between calls.
        return Response.ok(new NodeStatusService().getLocalNodeStatus()).build();
    }

    /**
     * Runs a command that another node sent (ClusterCommand, encrypted when clusterKey is set).
     */
    @POST
    @Path("/command")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response execCommand(String commandString) {
        try {
            // On success the reply has no body; only the status tells the sender that the command
            // ran.
            ClusterCommand.executeClusterCommand(commandString);
            return Response.ok().build();
        } catch (Exception e) {
            log.error("execCommand failed: " + ExceptionUtils.getCauseMessage(e), e);
            // A failing command answers 400 with the cause message as plain text, so the sending
            // node receives the reason.
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @GET
    @Path("/cache/reset")
    public Response resetCache() {
        // Clears the caches of this node only; ClusterRestService reaches every node through this
        // path.
        CacheUpdater.invalidateAllCaches();
        return Response.ok().build();
    }

    @GET
    @Path("/classlibrary/compile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response compileClassLibrary() {
        // The compilation result is written as JSON for the calling node to collect.
        return Response.ok(ClassLibraryUtils.compileClassLibrary()).build();
    }

    @GET
    @Path("/storage/test")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getStorageTestFileContents() {
        // Returns the test file as this node reads it, so answers from different nodes can be
        // compared for shared storage.
        return Response.ok(new NodeStorageService().getLocalTestFileContents()).build();
    }

    @GET
    @Path("/telemetry")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTelemetry() {
        // Telemetry of this node only; NodeTelemetryService.getClusterTelemetry collects it from
        // every node.
        return Response.ok(new NodeTelemetryService().getLocalNodeTelemetry()).build();
    }
}
