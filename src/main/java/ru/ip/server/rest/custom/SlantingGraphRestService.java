package ru.ip.server.rest.custom;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Endpoints under /custom for the slanting graph. As in SlantingGraphRestServiceV2, the data goes
 * into a map; on an exception the map gets an "error" entry, with 400 for IllegalArgumentException
 * and 500 otherwise.
 */
@Path("/custom")
public class SlantingGraphRestService {

    /**
     * The two tasks of a redeployment, from the first task to the second, under "first_task" and
     * "second_task".
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_graph/redeployment/{firstTaskId}/{secondTaskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRedeploymentTask(@PathParam("firstTaskId") int firstTaskId, @PathParam("secondTaskId") int secondTaskId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;
        try {
            EntityDescription taskDescription = CacheManager.getInstance().getEntityDescription("task");
            responseData.put("first_task", getTask(taskDescription, firstTaskId));
            responseData.put("second_task", getTask(taskDescription, secondTaskId));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = e instanceof IllegalArgumentException ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
        }
        return Response.status(status).entity(responseData).build();
    }

    private static Map<String, Object> getTask(EntityDescription taskDescription, int taskId) {
        EntityDTO task = QueryUtils.select().from(taskDescription).whereId(taskId).getRecord();
        if (task == null) {
            throw new IllegalArgumentException("Task not found: " + taskId);
        }
        return Server2ClientConverter.toSlantingGraphClientDTO(task, taskDescription, false);
    }
}
