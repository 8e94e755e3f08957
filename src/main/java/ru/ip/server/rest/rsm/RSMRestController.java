/*
 * Provides two POST endpoints under /modules/rsm that return a CI record's RSM tree as JSON. Each
 * one resolves a CI type id from the table name and builds an RSMTreeService for that type and
 * record. The service is then filled, either as a tree from the request's expand list or as direct
 * children, and its relations and items are put into a plain map. On any exception the same map
 * instead carries an error message, and the HTTP status is chosen from the exception class.
 */
package ru.ip.server.rest.rsm;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.RSMTreeService;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.ExceptionUtils;

@Path("/modules/rsm")
public class RSMRestController {
    private static final Log log = Log.getLogger(RSMRestController.class);

    /**
     * Получение RSM-дерева CI-записи на нужном уровне
     *
     * @param tableName внутреннее имя таблицы CIType
     * @param recordId идентификатор записи
     * @param rsmTreeRequest настройки запроса
     * @return дерево на нужном уровне
     */
    @POST
    @GZIP
    @NoCache
    @Path("/get_tree/{tableName}/{recordId}")
    @Produces("application/json")
    public Response getTree(@PathParam("tableName") String tableName,
                            @PathParam("recordId") int recordId,
                            RSMTreeRequest rsmTreeRequest) {
        // The map becomes the JSON body. On success it holds the keys "relations" and "items"; on
        // failure it holds "error", plus any entries that were added before the throw.
        Map<String, Object> responseData = new HashMap<>();
        // OK is replaced only by the catch block, so any completed run answers 200.
        Response.Status status = Response.Status.OK;

        try {
            // The CI type id is resolved from both the table name and the record id, which differs
            // from getChildren's cache lookup by short name.
            Integer ciTypeId = CIType.getCiTypeIdByInternalNames(tableName, recordId);
            RSMTreeService rsmTreeService = new RSMTreeService(ciTypeId, recordId);
            // Expand ids must be set before buildTree runs. A missing request body leaves
            // rsmTreeRequest null, and the exception thrown here falls into the catch block.
            rsmTreeService.setExpandRsmIds(rsmTreeRequest.getExpandRsmIds());
            rsmTreeService.buildTree(2);
            responseData.put("relations", rsmTreeService.getRelations());
            responseData.put("items", rsmTreeService.getCIItems());
        } catch (Exception e) {
            // Catching Exception means no failure leaves this method unanswered; the client gets
            // the cause message and a class-derived status instead.
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }

        return Response.status(status).entity(responseData).build();
    }

    /**
     * Получение дочерних элементов RSM-дерева CI-записи
     *
     * @param tableName внутреннее имя таблицы CIType
     * @param recordId идентификатор записи
     * @return дочерние элементы дерева
     */
    @POST
    @GZIP
    @NoCache
    @Path("/get_children/{tableName}/{recordId}")
    @Produces("application/json")
    public Response getChildren(@PathParam("tableName") String tableName,
                                @PathParam("recordId") int recordId) {
        Map<String, Object> responseData = new HashMap<>();
        Response.Status status = Response.Status.OK;

        try {
            // The CI type id is looked up in the cache under the "citype" entity by the table's
            // short name; no request body is read here.
            Integer ciTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", tableName);
            RSMTreeService rsmTreeService = new RSMTreeService(ciTypeId, recordId);
            // Only the children are built, so no expand list is needed.
            rsmTreeService.buildChildren();
            responseData.put("relations", rsmTreeService.getRelations());
            responseData.put("items", rsmTreeService.getCIItems());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error", ExceptionUtils.getCauseMessage(e));
            status = ExceptionUtils.getHttpStatusByExceptionClass(e);
        }

        return Response.status(status).entity(responseData).build();
    }
}
