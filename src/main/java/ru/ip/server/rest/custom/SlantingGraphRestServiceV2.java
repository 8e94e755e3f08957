/*
 * Serves the slanting graph of a working period as JSON through four GET endpoints under
 * /v2/custom. Each endpoint fills one map of named sections and returns it with status 200. If an
 * exception escapes, it adds an error entry and returns 400 for IllegalArgumentException or 500
 * otherwise. Sections come from three sources: entity queries through QueryUtils, SQL text
 * produced by interpreted library code and then bound to an id, and record lists returned directly
 * by interpreted library code. Interpreted calls that return record lists are wrapped so that a
 * failure yields an empty list and a context message instead of failing the request.
 */
package ru.ip.server.rest.custom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/custom")
public class SlantingGraphRestServiceV2 {

    /**
     * Returns the full graph sections plus an sps_location list. Sections are put one by one into
     * the same map, so an exception after some of them leaves the ones already added in the error
     * response beside the error entry.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_graph/sps_location/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardSPSById(@PathParam("recordId") int recordId) {
        // response data
        Map<String, Object> responseData = new HashMap<>();

        Response.Status status = Response.Status.OK;
        try {
            // fill response data
            getSlatingGraphResultList(responseData, recordId);
            // Runs only if the graph sections succeeded. A failure of the SPS script itself is
            // caught in getEntityDtoListFromCode and gives an empty list, not an error.
            responseData.put("sps_location", getSpsLocationListData(recordId));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error",ExceptionUtils.getCauseMessage(e));
            // IllegalArgumentException, which is thrown for a missing working period or request,
            // maps to 400; any other exception maps to 500.
            status = getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Same flow as the SPS endpoint, without the sps_location section.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_graph/{recordId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardById(@PathParam("recordId") int recordId) {
        // response data
        Map<String, Object> responseData = new HashMap<>();

        Response.Status status = Response.Status.OK;
        try {
            // fill response data
            getSlatingGraphResultList(responseData, recordId);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error",ExceptionUtils.getCauseMessage(e));
            status = getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    /**
     * Returns only the tasks section and never checks that the working period exists; a failing
     * task script gives an empty tasks list with status 200.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/slanting_graph/{recordId}/tasks")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTasksById(@PathParam("recordId") int recordId) {
        // response data
        Map<String, Object> responseData = new HashMap<>();

        Response.Status status = Response.Status.OK;
        try {
            // fill response data
            responseData.put("tasks", getTasksData(recordId));
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            responseData.put("error",ExceptionUtils.getCauseMessage(e));
            status = getHttpStatusByExceptionClass(e);
        }
        return Response.status(status).entity(responseData).build();
    }

    @GET
    @GZIP
    @NoCache
    @Path("/slanting_graph/redeployment/{firstTaskId}/{secondTaskId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRedeploymentTask(@PathParam("firstTaskId") int firstTaskId, @PathParam("secondTaskId") int secondTaskId) {
        // Delegates to a new SlantingGraphRestService instance, so the response and its status
        // come entirely from that call.
        return new SlantingGraphRestService().getRedeploymentTask(firstTaskId, secondTaskId);
    }

    //<editor-fold defaultstate="collapsed" desc="HELPER METHODS">

    private void getSlatingGraphResultList(Map<String, Object> responseData, int recordId) {
        // get working_period data
        EntityDescription wpEntityDescription = CacheManager.getInstance().getEntityDescription("working_period");
        // The period is looked up by id; an empty result ends the request with 400 through the
        // IllegalArgumentException below.
        EntityDTO workingPeriod = QueryUtils.select().from(wpEntityDescription).whereId(recordId).getRecord();
        if (CommonUtils.isEmpty(workingPeriod)) {
            throw new IllegalArgumentException("Период времени с id=" + recordId + " не найден");
        }

        // fill working period data into response data
        responseData.put("working_period", Server2ClientConverter.toSlantingGraphClientDTO(workingPeriod, wpEntityDescription,false));

        // get tasks list
        responseData.put("tasks", getTasksData(recordId));

        // get working_period.request data
        EntityDTO request = null;
        // When the period has no request, requestId and request stay null: the request section is
        // converted from null, the track where texts become request=null through string
        // concatenation, and unusual_km binds null.
        Integer requestId = null;
        if (workingPeriod.get("request") != null) {
            requestId = workingPeriod.getAsInteger("request");
            request = QueryUtils.getRecordById("request", requestId);
            if (CommonUtils.isEmpty(request)) {
                throw new IllegalArgumentException("Запрос в период времени с id=" + recordId + " не найден");
            }
        }

        // fill request data into response data
        EntityDescription rqEntityDescription = CacheManager.getInstance().getEntityDescription("request");
        responseData.put("request", Server2ClientConverter.toSlantingGraphClientDTO(request, rqEntityDescription,false));

        // Each track table is filtered by a where text built from the request id, for example id
        // 42 gives request=42.
        responseData.put("track_topology", getListData("track_topology", "request=" + requestId));

        responseData.put("track_situation", getListData("track_situation", "request=" + requestId));

        responseData.put( "track_point_object", getListData("track_point_object", "request=" + requestId));

        responseData.put( "track_constructions", getListData("track_constructions", "request=" + requestId));

        responseData.put( "track_grading", getListData("track_grading", "request=" + requestId));

        responseData.put( "track_sep_layer", getListData("track_sep_layer", "request=" + requestId));

        responseData.put( "track_ballast_depth", getListData("track_ballast_depth", "request=" + requestId));

        responseData.put( "track_turnout", getListData("track_turnout", "request=" + requestId));

        // The requirement, turnout and machine sections are keyed by the working period id, while
        // unusual_kms uses the request id.
        responseData.put( "personal_daily_requirements", getPersonalDailyRequirement(recordId));

        responseData.put( "machine_daily_requirements", getMachineDailyRequirement(recordId));

        responseData.put( "summary_requirements", getSummaryRequirement(recordId));

        responseData.put( "unusual_kms", getUnusualKms(requestId));

        responseData.put( "request_turnout_to_working_periods", getRequestTurnoutWorkingPeriod(recordId));

        responseData.put( "wp_m_req", getFilteredWPMachineRequirements(recordId));

        // get head_data
        responseData.put("head_data", getHeadData(recordId));
    }

    /**
     * Loads every row matching a raw where text with the DEFAULT_DISPLAY query type and converts
     * each row through toSlantingGraphClientDTO, unlike the list overload below, which returns raw
     * field maps.
     */
    private static List<Map<String, Object>> getListData(String tableName, String whereQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<EntityDTO> itemList = QueryUtils.select().from(entityDescription).where(whereQuery).getRecordList(QueryType.DEFAULT_DISPLAY);
        List<Map<String, Object>> resultList = new ArrayList<>();
        itemList.forEach(item -> resultList.add(Server2ClientConverter.toSlantingGraphClientDTO(item, entityDescription, false)));
        return resultList;
    }

    public static List<Map<String, Object>> getTasksData(Integer recordId) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("task");

        // Task records come from interpreted library code rather than a table query, so a script
        // error yields an empty list instead of an exception.
        List<EntityDTO> itemList = getTasksDataFromClassLibraryCode(recordId);

        List<Map<String, Object>> resultList = new ArrayList<>();
        itemList.forEach(item -> {
            Map<String, Object> itemFields = Server2ClientConverter.toSlantingGraphClientDTO(item, entityDescription, false);
            // Each task is queried for its subtasks by its taskid, for example taskid 7 selects
            // subtask rows with task=7, so there is one query per task.
            itemFields.put("subtasks", getListData("subtask", "task=" + item.getAsInteger("taskid")));
            resultList.add(itemFields);
        });
        return resultList;
    }

    public static List<EntityDTO> getTasksDataFromClassLibraryCode(Integer recordId) {
        return getEntityDtoListFromCode("task", "Lib.SlantingGraphUtils.getTasksData(recordId)", recordId);
    }

    public static List<Map<String, Object>> getPersonalDailyRequirement(Integer recordId) {
        // The SQL text is produced by interpreted library code and read back from its clQuery
        // variable; the working period id is then bound to the reqid parameter. Exceptions on this
        // path are not caught here and reach the endpoint handler.
        String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase(
                "String clQuery = Lib.SlantingGraphQueries.getPersonalDailyRequirementQuery()",
                new ServerDTO(),
                "clQuery"));

       List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
       List<Map<String, Object>> resultList = new ArrayList<>();
       itemList.forEach(item -> resultList.add(item.getFieldList()));
       return resultList;
    }

    /**
     * Same pattern as getPersonalDailyRequirement, using the summary query and the working period
     * id bound as reqid.
     */
    public static List<Map<String, Object>> getSummaryRequirement(Integer recordId) {
        String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase(
                "String clQuery = Lib.SlantingGraphQueries.getSummaryRequirementQuery()",
                new ServerDTO(),
                "clQuery"));

        List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
        List<Map<String, Object>> resultList = new ArrayList<>();
        itemList.forEach(item -> resultList.add(item.getFieldList()));
        return resultList;
    }

    /**
     * Same pattern as getPersonalDailyRequirement, using the machine query.
     */
    static List<Map<String, Object>> getMachineDailyRequirement(Integer recordId) {
        String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase(
                "String clQuery = Lib.SlantingGraphQueries.getMachineDailyRequirementQuery()",
                new ServerDTO(),
                "clQuery"));

        List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("reqid", recordId).getRecordList();
        List<Map<String, Object>> resultList = new ArrayList<>();
        itemList.forEach(item -> resultList.add(item.getFieldList()));
        return resultList;
    }

    static List<Map<String, Object>> getUnusualKms(Integer requestId) {
        // Selects only the km and pk_count columns of unusual_km rows whose request matches, and
        // returns the raw field maps.
        List<EntityDTO> itemList = QueryUtils.select(Arrays.asList("km", "pk_count"))
                .from("unusual_km")
                .where("request=:reqid")
                .bind("reqid", requestId)
                .getRecordList();
        List<Map<String, Object>> resultList = new ArrayList<>();
        itemList.forEach(item -> resultList.add(item.getFieldList()));
        return resultList;
    }

    static List<Map<String, Object>> getRequestTurnoutWorkingPeriod(Integer recordId) {
        String QUERY = CastUtils.getStringValue(JavaInterpreter.evalBase(
                "String clQuery = Lib.SlantingGraphQueries.getRequestTurnoutWorkingPeriodQuery()",
                new ServerDTO(),
                "clQuery"));

        // This query receives the working period id under the parameter name recid, not reqid.
        List<EntityDTO> itemList = QueryUtils.selectSql(QUERY).bind("recid", recordId).getRecordList();
        return itemList.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
    }

    static List<Map<String, Object>> getFilteredWPMachineRequirements(Integer recordId) {
        SimpleQuery wp_m_req = QueryUtils.select().from("wp_m_req");
        HashMap<String, Object> map = new HashMap<>();
        map.put("working_periodid", recordId);

        // The search fields restrict rows to a working_periodid equal to the id, and the where
        // text also drops four machine types listed by name.
        wp_m_req.setDisplayData(new DisplaySearchFields(map));
        wp_m_req.where("machine_type NOT IN ('Хоппер-дозаторы', 'Платформы УСО', 'Платформы универсальные', 'Вагоны для сопровождения техники')");

        return wp_m_req.getRecordList().stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
    }

    public static List<Map<String, Object>> getSpsLocationListData(Integer recordId) {
        return getDataFromCode("sps_location", "Lib.SlantingGraphUtils.getSPSLocationByWP(recordId)", recordId);
    }

    static Map<String, Object> getHeadData(Integer recordId) {
        // A LinkedHashMap keeps the seven sections in the order they are added. Each section's
        // script fails on its own and leaves an empty list under its key.
        Map<String, Object> headData = new LinkedHashMap<>();
        collectDataFromCode("track_topology", "Lib.SlantingGraphUtils.getWPTrackTopologyData(recordId)", recordId, headData);
        collectDataFromCode("track_sep_layer", "Lib.SlantingGraphUtils.getWPTrackSepLayerData(recordId)", recordId, headData);
        collectDataFromCode("track_uploading_place", "Lib.SlantingGraphUtils.getWPTrackUploadingPlace(recordId)", recordId, headData);
        collectDataFromCode("cuvett_cleaning", "Lib.SlantingGraphUtils.getWPCuvettCleaningData(recordId)", recordId, headData);
        collectDataFromCode("track_sep_layer_by_km", "Lib.SlantingGraphUtils.getWPTrackSepLayerByKm(recordId)", recordId, headData);
        collectDataFromCode("track_ballast", "Lib.SlantingGraphUtils.getWPTrackBallastByKm(recordId)", recordId, headData);
        collectDataFromCode("track_rail_distance", "Lib.SlantingGraphUtils.getWPTrackRailDistanceByKm(recordId)", recordId, headData);

        return headData;
    }

    private static void collectDataFromCode(String fieldName, String code, Integer recordId, Map<String, Object> data) {
        data.put(fieldName, getDataFromCode(fieldName, code, recordId));
    }

    private static List<Map<String, Object>> getDataFromCode(String fieldName, String code, Integer recordId) {
        return getListData(getEntityDtoListFromCode(fieldName, code, recordId));
    }

    /**
     * Binds recordId in a fresh ServerDTO, runs the code as the right side of an assignment to
     * recordList, then reads recordList back and casts it without a type check.
     */
    private static List<EntityDTO> getEntityDtoListFromCode(String fieldName, String code, Integer recordId) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("recordId", recordId);

        try {
            return (List<EntityDTO>) JavaInterpreter.evalBase("recordList = " + code, serverDTO, "recordList");
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            ContextUtils.addMessage("Выполнение кода: " + code + " привело к ошибке, данные для поля "
                    + fieldName + " не сформированы. Ошибка: " + ExceptionUtils.getCauseMessage(e));
            // Any exception is logged and reported to the context as a message naming the code and
            // the field. It is then turned into an empty list, so callers never see script
            // failures.
            return Collections.emptyList();
        }
    }

    /**
     * Returns raw field maps without the client DTO conversion used by the other getListData.
     */
    private static List<Map<String, Object>> getListData(List<EntityDTO> data) {
        return data.stream().map(EntityDTO::getFieldList).collect(Collectors.toList());
    }

    private Response.Status getHttpStatusByExceptionClass(Exception e) {
        if (e instanceof IllegalArgumentException) {
            return Response.Status.BAD_REQUEST;
        }
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    //</editor-fold>
}
