/*
 * Exposes three POST endpoints under /v2/query_model that pass a deserialized query model to
 * NativeQueryGenerator and wrap the outcome in a JSON response. Each handler follows the same
 * pattern: it calls the generator inside a try block and returns toSuccessResponse. On any
 * exception it logs the model with its cause message and returns toErrorResponse. The
 * generate_native_query_part endpoint returns the generated query text. The generate_table and
 * update_table endpoints return an empty BaseServerResponse, so callers learn only whether the
 * call succeeded.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.logging.Log;
import ru.ip.server.lowcodetools.querymodel.NativeQueryGenerator;
import ru.ip.server.lowcodetools.querymodel.model.QueryModel;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.QueryModelResponse;
import ru.ip.server.utils.ExceptionUtils;

/**
 * REST API v2 контроллер для генерации запроса
 */
@Path("/v2/query_model")
public class QueryModelRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(QueryModelRestController.class.getName());

    /**
     * Получить нативный запрос QueryPart
     * @param queryPart модель запроса
     */
    @POST
    @GZIP
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/generate_native_query_part")
    public Response generateNativeQueryPart(QueryPart queryPart) {
        try {
            QueryModelResponse queryModelResponse = new QueryModelResponse();
            // The generated query string is the only payload; if generation throws, no partial
            // response is sent and the catch block answers instead.
            queryModelResponse.setQuery(NativeQueryGenerator.generateQuery(queryPart));

            return toSuccessResponse(queryModelResponse);
        } catch (Exception e) {
            // Every exception is caught, so a malformed model produces an error response instead
            // of escaping the JAX-RS method; the model's toString is written to the log for
            // diagnosis.
            log.error("Failed generate nativeQuery by queryPart=" +
                queryPart + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Создать запрос по модели.
     * @param tableName таблица запроса.
     * @param sysQueryModelId id модели запроса
     * @param displayName отображаемое название
     * @param queryModel тело модели запроса
     */
    @POST
    @GZIP
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/generate_table/{tableName}")
    public Response generateTable(@PathParam("tableName") String tableName,
                                  @QueryParam("sys_querymodelid") Integer sysQueryModelId,
                                  @QueryParam("displayname") String displayName,
                                  QueryModel queryModel) {
        try {

            // tableName comes from the path, while sysQueryModelId and displayName come from query
            // parameters that JAX-RS injects as null when omitted; all are passed to the generator
            // unchanged.
            NativeQueryGenerator.generateQueryTable(tableName, sysQueryModelId, displayName, queryModel);

            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            log.error("Failed generate table by queryModel=" +
                    queryModel + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Обновить запрос по модели.
     * @param sysQueryModelId id модели запроса
     * @param queryModel тело модели запроса
     */
    @POST
    @GZIP
    @NoCache
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/update_table")
    public Response updateTable(@QueryParam("sys_querymodelid") Integer sysQueryModelId,
                                QueryModel queryModel) {
        try {
            // sys_querymodelid is optional in the URL, so the generator receives null when it is
            // omitted.
            NativeQueryGenerator.updateQueryTable(sysQueryModelId, queryModel);

            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            log.error("Failed update table by queryModel=" +
                    queryModel + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

}
