/*
 * Offers a generic record API under /xapi, working through ExternalLogicEngine. It can read one
 * record by table and id, list a table's records by a filter string, and create or update records
 * through the create and update buttons. It deletes a record by loading it and running the delete
 * button. Routes keyed by table name look up the EntityDescription in CacheManager, and numeric
 * routes use the entity type id. Create and update return the resulting key as plain text. Most
 * failures return 500 with the messages collected in ContextUtils.
 */
package ru.ip.server.rest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.rest.data.ClientEntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Деперкейтед
 */
@Deprecated
@Path("/xapi")
public class CaseExchangeRestService {

    private static final Log log = Log.getLogger(CaseExchangeRestService.class.getName());

    /**
     * Получение сущности по id
     *
     */
    @GZIP
    @NoCache
    @GET
    @Path("entity/{tableName: [a-zA-Z\\_]+}/rows/{id}")
    @Produces("application/json")
    public Response getRecordById(@PathParam("tableName") String tableName, @PathParam("id") String stringId) {
        log.info("tableName: " + tableName + ", stringId: " + stringId);
        try {
            // A non-numeric id throws NumberFormatException, which the catch turns into a 500 with
            // no body.
            Integer id = Integer.parseInt(stringId);
            // Unlike the other methods, this one builds the engine straight from the table name
            // rather than from a cached description's entity type id.
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(tableName);
            EntityDTO entityDTO = externalEngine.getEntity(id);
            //Поиск ошибок
            for (Message message : ContextUtils.getMessages()) {
                // The first ERROR message in the context turns the reply into a 500 carrying that
                // message's text, even though an entity was fetched.
                if (message.getType() == MessageType.ERROR) {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message.getMessage()).build();
                }
            }

            // The body is the record's field list mapped to a JSON object.
            return Response.ok(RestClientUtils.mapToJson(entityDTO.getFieldList())).build();
        } catch (Exception e) {
            log.error("Failed to get RecordById", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Получение по имени таблицы (коннектор, объектный тип) и условию (фильтру) списка записей
     *
     */
    @GZIP
    @NoCache
    @GET
    @Path("entity/{tableName: [a-zA-Z\\_]+}")
    @Produces("application/json")
    public Response getRecordList(@PathParam("tableName") String tableName, @QueryParam("search") String searchString) {
        try {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);

            // Passing null for the ordering means the GET route never sorts its results.
            return getRecordList(eDescription, searchString, null);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            ContextUtils.addMessage(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
        }
    }

    /**
     * searchString goes to where(...) unchanged. orderByFields is added only when it is not empty.
     */
    public Response getRecordList(EntityDescription eDescription,
                                  String searchString,
                                  String orderByFields) {
        try {
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());
            SimpleQuery searchQuery = QueryUtils.select().from(eDescription).where(searchString);
            if (!CommonUtils.isEmpty(orderByFields)) {
                searchQuery.orderBy(orderByFields);
            }
            // QueryType.DEFAULT is the query type used for every listing from this class.
            List<EntityDTO> recordList = externalEngine.getEntityList(searchQuery, QueryType.DEFAULT);

            // Each record is turned into JSON on its own, and listToJson then joins the strings
            // into the response body.
            List<String> jsonList = new ArrayList<>();
            for (EntityDTO recordDTO : recordList) {
                jsonList.add(RestClientUtils.mapToJson(recordDTO.getFieldList()));
            }

            //Результат вызова не используется
            RestClientUtils.toJsonString(jsonList);

            return Response.ok(RestClientUtils.listToJson(jsonList)).build();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            ContextUtils.addMessage(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
        }
    }

    /**
     * The \d+ pattern means only all-digit segments reach this method. For example, "12/create"
     * comes here, while "case_item/create" matches the letter-and-underscore route below.
     */
    @GZIP
    @NoCache
    @POST
    @Path("entity/{entityTypeId: \\d+}/create")
    @Produces("application/json")
    public Response createEntity(@PathParam("entityTypeId") int entityTypeId,
                                 Map<String, Object> fields) {

        return processButton(
                CacheManager.getInstance().getEntityDescription(entityTypeId),
                ExternalLogicEngine.CREATE_BUTTON_ID,
                fields
        );
    }

    @GZIP
    @NoCache
    @POST
    @Path("entity/{tableName: [a-zA-Z\\_]+}/create")
    @Produces("application/json")
    public Response createEntity(@PathParam("tableName") String tableName,
                                 Map<String, Object> fields) {

        return processButton(
                CacheManager.getInstance().getEntityDescription(tableName),
                ExternalLogicEngine.CREATE_BUTTON_ID,
                fields
        );
    }

    @GZIP
    @NoCache
    @PUT
    @Path("entity/{entityTypeId: \\d+}/row/{id}")
    @Produces("application/json")
    public Response updateEntity(@PathParam("entityTypeId") int entityTypeId,
                                 @PathParam("id") Integer id,
                                 Map<String, Object> fields) {

        // The record of the path is the one updated, whatever key the body holds.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // For a path id of 42 and a body holding key 7, put leaves 42 in the map before
        // processButton converts it.
        fields.put(eDescription.getKeyFieldName(), id);
        return processButton(
                eDescription,
                ExternalLogicEngine.UPDATE_BUTTON_ID,
                fields
        );
    }

    @GZIP
    @NoCache
    @PUT
    @Path("entity/{tableName: [a-zA-Z\\_]+}/row/{id}")
    @Produces("application/json")
    public Response updateEntity(@PathParam("tableName") String tableName,
                                 @PathParam("id") Integer id,
                                 Map<String, Object> fields) {

        // The record of the path is the one updated, whatever key the body holds.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        fields.put(eDescription.getKeyFieldName(), id);
        return processButton(
                eDescription,
                ExternalLogicEngine.UPDATE_BUTTON_ID,
                fields
        );
    }

    /**
     * Converts the field map to a ClientEntityDTO, then to an EntityDTO, and runs the given button
     * on it. The description lookup happens in the callers, before this try block.
     */
    private Response processButton(EntityDescription eDescription,
                                   Integer buttonId,
                                   Map<String, Object> fields) {

        try {
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());

            EntityDTO requestEntityDTO = ClientEntityDTO.fromFieldMap(
                    eDescription, fields
            ).toEntityDTO();

            EntityDTO responseEntityDTO = externalEngine.processButton(buttonId, requestEntityDTO);
            // Only the resulting key goes back. For example, a newly created record with key 57
            // gives the body "57".
            return Response.ok(CastUtils.getStringValue(responseEntityDTO.getKeyValue())).build();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            ContextUtils.addMessage(e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ContextUtils.getMessages()).build();
        }
    }

    /**
     * The record is loaded first so the delete button gets the full entity rather than just its
     * id. Errors here return the cause message text, not the collected context messages.
     */
    @GZIP
    @NoCache
    @POST
    @Path("entity/{tableName: [a-zA-Z\\_]+}/delete/{recordId}")
    @Produces("application/json")
    @Consumes("application/json")
    public Response deleteEntity(@PathParam("tableName") String tableName, @PathParam("recordId") Integer recordId) {
        try {
            // Поиск кэша
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            // Получаем записи
            EntityDTO entityDTO = externalEngine.getEntity(recordId);
            // Удаляем сущность в БД
            externalEngine.processButton(ExternalLogicEngine.DELETE_BUTTON_ID, entityDTO);

            return Response.ok().build();
        } catch (Exception e) {
            log.error("Failed to delete record in table: " + tableName, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }
}
