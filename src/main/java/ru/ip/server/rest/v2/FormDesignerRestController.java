/*
 * Stores a form designer's base form definition into a Display record looked up by id or name. It
 * answers 200 with an info message, or 404 with an error message when no record exists. On any
 * exception it returns a status chosen from the exception class.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.request.FormDesignerUpdateRequest;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/api/v2/formdesigner")
public class FormDesignerRestController {

    private static final Log log = Log.getLogger(FormDesignerRestController.class);

    @POST
    @GZIP
    @NoCache
    @Path("/update/{displayId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateDisplayById(@PathParam("displayId") String displayId, FormDesignerUpdateRequest request){
        try {
            // A lookup that returns null is wrapped as an empty Optional, which selects the 404
            // branch.
            Optional<EntityDTO> display = Optional.ofNullable(QueryUtils.getRecordByIdOrName("Display", displayId));
            if (display.isPresent()) {
                EntityDTO entity = display.get();
                // The definition is written to the baseFormDefinitionTmp field and is persisted
                // only by the following doUpdate.
                entity.set("baseFormDefinitionTmp", request.getBaseFormDefinition());
                entity.doUpdate();
                String info = "Настройки отображения с id "+displayId+" обновлены.";
                log.info(info);
                return Response.status(Response.Status.OK).entity(Collections.singletonMap("info", info)).build();
            } else {
                String error = "Настроек отображения с id "+displayId+" не существует.";
                log.error(error);
                return Response.status(Response.Status.NOT_FOUND).entity(Collections.singletonMap("error", error)).build();
            }
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // The failure response has no body; its status comes from
            // ExceptionUtils.getHttpStatusByExceptionClass.
            return Response.status(ExceptionUtils.getHttpStatusByExceptionClass(e)).build();
        }
    }
}
