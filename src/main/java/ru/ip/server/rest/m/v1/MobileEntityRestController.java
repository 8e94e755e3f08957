/*
 * Serves one record to the mobile client. The current user's role must name a mobile role whose
 * record exists. Only then is the entity description of the path's table looked up, and an
 * ExternalLogicEngine of that entity type reads the record, which MobileResponseFactory wraps.
 * Failures map to 403 for AccessException, 404 for NotFoundException and 500 otherwise, each with
 * an ErrorResponse.
 */
package ru.ip.server.rest.m.v1;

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
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.m.v1.response.ErrorResponse;
import ru.ip.server.rest.m.v1.response.MobileResponseFactory;
import ru.ip.server.utils.ContextUtils;

/**
 * Records for the mobile client: read with the access of the user's role, for a role that has a
 * mobile role.
 */
@Path("/m/entity")
public class MobileEntityRestController {
    private static final Log log = Log.getLogger(MobileEntityRestController.class);

    @GET
    @GZIP
    @NoCache
    @Path("/{tableName}/{entityId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntity(@PathParam("tableName") String tableName, @PathParam("entityId") Integer entityId) {
        try {
            Integer mobileRoleId = CacheManager.getInstance().getRole(ContextUtils.getCurrentUserRoleId()).getMobileRoleId();
            // A role without a mobile role is refused before any record is read, and the
            // AccessException becomes 403 in the catch block.
            if (mobileRoleId == null) {
                throw new AccessException("Role " + ContextUtils.getCurrentUserRoleShortName() + " has no mobile role");
            }
            // MobileRoleCache throws when the mobile role's record is missing
            CacheManager.getInstance().getMobileRole(mobileRoleId);
            // Runs after both role checks, so a caller without a mobile role gets 403 before the
            // table name is even looked up.
            EntityDescription description = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO record = new ExternalLogicEngine(description.getEntityTypeId()).getEntity(entityId);
            return Response.ok(MobileResponseFactory.createSingleResponse(record, description)).build();
        } catch (Exception e) {
            log.error("Failed mobile read of " + tableName + " #" + entityId, e);
            Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
            // instanceof also matches subclasses of these exceptions, and anything else, runtime
            // errors included, stays 500.
            if (e instanceof AccessException) {
                status = Response.Status.FORBIDDEN;
            } else if (e instanceof NotFoundException) {
                status = Response.Status.NOT_FOUND;
            }
            return Response.status(status).entity(new ErrorResponse(e)).build();
        }
    }
}
