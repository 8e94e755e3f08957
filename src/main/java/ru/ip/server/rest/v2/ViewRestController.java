/*
 * Serves the /v2/view REST endpoints that read, initialize and change records through configured
 * displays, and that run buttons, workflow transitions and list actions on them. Each endpoint
 * resolves a DisplayDescription from CacheManager by id or name, puts request data into the
 * execution context, and hands the work to a view-type data service, ExternalLogicEngine,
 * RuleEngine, or another server. Most endpoints convert any exception into an error response
 * instead of letting it escape. Requests that return one record finish in
 * prepareSingleRecordResponse, which decides which details view the client should open for that
 * record.
 */
package ru.ip.server.rest.v2;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static ru.ip.server.database.sql.SQLUtils.resolveQueryParameters;
import static ru.ip.server.javainterpreter.CodeExecutorConstants.MASS_RECORD_LIST;
import static ru.ip.server.javainterpreter.CodeExecutorConstants.MASS_UPDATE_FIELDS;
import static ru.ip.server.javainterpreter.CodeExecutorConstants.SEARCH_FIELDS;
import static ru.ip.server.rest.v2.Client2ServerConverter.toEntityDTO;
import static ru.ip.server.utils.CastUtils.getIntegerValue;
import static ru.ip.server.utils.CastUtils.getStringValue;
import static ru.ip.server.utils.CastUtils.getTimestampValue;
import static ru.ip.server.utils.CastUtils.isNumberContent;
import static ru.ip.server.utils.CommonUtils.emptySub;
import static ru.ip.server.utils.CommonUtils.isEmpty;
import static ru.ip.server.utils.CommonUtils.isEmptyOrUndefined;
import static ru.ip.server.utils.CommonUtils.join;
import static ru.ip.server.utils.CommonUtils.nullSub;
import static ru.ip.server.utils.CommonUtils.size;
import static ru.ip.server.utils.ContextUtils.addEnvironmentVar;
import static ru.ip.server.utils.ContextUtils.addMessage;
import static ru.ip.server.utils.ContextUtils.setEnvironmentVars;
import static ru.ip.server.utils.ExceptionUtils.getCauseMessage;
import static ru.ip.server.utils.ValidationUtils.throwIllegalArgumentExceptionIfEmpty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.access.DisplayAccessService;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarEventType;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.external.ExternalAppsUtils;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EntityFieldMapping;
import ru.ip.server.logic.EntityInitializationType;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.ViewRestService;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.rest.v2.client.ViewRestClient;
import ru.ip.server.rest.v2.meta.CalendarDisplayMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.rest.v2.request.ListUpdateRequest;
import ru.ip.server.rest.v2.request.MassUpdateComplexRequest;
import ru.ip.server.rest.v2.request.MassUpdateRequest;
import ru.ip.server.rest.v2.request.RecordInitializationRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.CalendarResponse;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.rest.v2.response.SingleRecordResponse;
import ru.ip.server.rest.v2.service.DataServiceFactory;
import ru.ip.server.rest.v2.service.KanbanDataService;
import ru.ip.server.rest.v2.service.TimeFrameUtils;
import ru.ip.server.rest.v2.service.TreeListDataService;
import ru.ip.server.rest.v2.service.ViewDataService;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DataUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * All routes below are relative to /v2/view. toSuccessResponse, toErrorResponse and
 * setContextByDisplayDataRequest are not declared in this class, so they come from the
 * ApiV2RestController interface it implements.
 */
@Path("/v2/view")
public class ViewRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(ViewRestController.class);
    /**
     * Format template for the ServerException thrown when prepareSingleRecordResponse cannot match
     * the display's view type to any response kind.
     */
    private static final String UNSUPPORTED_VIEW_TYPE_MESSAGE = "Unsupported viewType: %s";

    /**
     * Used only by the two display-data methods to reject a display the current user may not open,
     * before any context is set or data is read.
     */
    DisplayAccessService displayAccessService = new DisplayAccessService();

    /**
     * Resolves the display and delegates to getDisplayData(DisplayDescription, request). Every
     * exception, including a failed cache lookup or access check, is logged together with the
     * request and returned through toErrorResponse.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}") @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayData(@PathParam("displayIdOrName") String displayIdOrName, DisplayDataRequest request) {
        try {
            // Rejects a missing path segment before the cache is queried, so the error message
            // names the expected route instead of reporting an unknown display.
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            return getDisplayData(displayDescription, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get getDisplayData for %s with request %s", displayIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Same flow as the plain data endpoint, but it ends in the tree-list service's
     * getDataWithoutDisplayFilters.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/withoutfilters") @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayDataWithoutFilters(@PathParam("displayIdOrName") String displayIdOrName, DisplayDataRequest request) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            return getDisplayDataWithoutFilters(displayDescription, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get getDisplayData for %s with request %s", displayIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * @deprecated use subview API Instead
     */
    @Deprecated
    @POST @GZIP @NoCache @Path("/subgrid/{displayIdOrName}/fieldformat/{fieldFormatIdOrName}") @Produces(MediaType.APPLICATION_JSON)
    public Response getSubgridDisplayData(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("fieldFormatIdOrName") String fieldFormatIdOrName, DisplayDataRequest request) {
        // This deprecated route and the subview route do the same thing: both end in
        // getSubViewDisplayData(DisplayDescription, FieldFormat, request).
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /subgrid/{displayIdOrName}/fieldformat/{fieldFormatId}");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // The field format supplies the lookup query that restricts the sub-display's rows to
            // those linked to the parent record.
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);
            return getSubViewDisplayData(displayDescription, fieldFormat, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get subgrid data by fieldFormat %s with request %s", fieldFormatIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Sub-view of a parent record: the field format's lookup query is filled in from the parent
     * fields in the request and added to the sub-display's query.
     */
    @POST @GZIP @NoCache @Path("/subview/{displayIdOrName}/fieldformat/{fieldFormatIdOrName}") @Produces(MediaType.APPLICATION_JSON)
    public Response getSubViewDisplayData(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("fieldFormatIdOrName") String fieldFormatIdOrName, DisplayDataRequest request) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /subview/{displayIdOrName}/fieldformat/{fieldFormatId}");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);
            return getSubViewDisplayData(displayDescription, fieldFormat, request);
        } catch (Exception e) {
            log.error(String.format("Failed to get subView data for subDisplay=%s with fieldFormat %s with request %s", displayIdOrName, fieldFormatIdOrName, request), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Order matters here. The access check comes first, so a denied display throws before the
     * request changes the context or reaches a data service. Exceptions are not caught here. The
     * endpoint callers catch them and turn them into error responses.
     */
    public Response getDisplayData(DisplayDescription displayDescription, @NotNull DisplayDataRequest request) {
        displayAccessService.checkAccessOrThrowException(displayDescription);
        setContextByDisplayDataRequest(displayDescription, request);
        // The factory picks the data service that matches the display's view type, so list, tree,
        // kanban and similar views each get their own loading logic.
        ViewDataService dataService = DataServiceFactory.getDataService(displayDescription.getViewType());
        return toSuccessResponse(dataService.getData(displayDescription, request));
    }

    /**
     * Works only for view types whose service is a TreeListDataService. For any other view type
     * the cast fails with a ClassCastException, and the calling endpoint returns that as an error
     * response.
     */
    public Response getDisplayDataWithoutFilters(DisplayDescription displayDescription, @NotNull DisplayDataRequest request) {
        displayAccessService.checkAccessOrThrowException(displayDescription);
        setContextByDisplayDataRequest(displayDescription, request);
        TreeListDataService dataService = (TreeListDataService) DataServiceFactory.getDataService(
                displayDescription.getViewType());

        return toSuccessResponse(dataService.getDataWithoutDisplayFilters(displayDescription, request));
    }

    /**
     * Builds the parent record and, when needed, derives search fields from it. It then resolves
     * the field format's lookup query against the parent record and runs the normal access-checked
     * display load with that query attached.
     */
    public Response getSubViewDisplayData(DisplayDescription displayDescription, FieldFormat fieldFormat, DisplayDataRequest request) {
        EntityDTO parentRecord;
        // When the client names the parent table, the parent fields are typed against that table's
        // entity description. Otherwise they are wrapped as an untyped EntityDTO and no search
        // fields are derived.
        if (request.getParentTableName() != null) {
            EntityDescription parentEntityDescription = CacheManager.getInstance().getEntityDescription(request.getParentTableName());
            parentRecord = toEntityDTO(parentEntityDescription, displayDescription.getDisplayId(), request.getParentFields());
            // Search fields are derived only when the client sent none and the display defines
            // some, so explicit client values always win. Example: display search field
            // "projectId" with default 0 and parent record projectId=42 gives {projectId: 42}. If
            // the parent has no projectId, the default 0 is used.
            if (MapUtils.isEmpty(request.getSearchFields()) && !isEmpty(displayDescription.getSearchFields())) {
                Map<String, Object> searchFieldsByParentRecord = new HashMap<>();
                for (SearchField searchField : displayDescription.getSearchFieldMap().values()) {
                    Object searchFieldValue = parentRecord.get(searchField.getFieldName());
                    if (searchFieldValue == null) {
                        searchFieldValue = searchField.getDefaultValue();
                    }
                    searchFieldsByParentRecord.put(searchField.getFieldName(), searchFieldValue);
                }
                request.setSearchFields(searchFieldsByParentRecord);
            }
        } else {
            parentRecord = new EntityDTO(request.getParentFields());
        }
        // Query variables in the lookup query are replaced with the parent record's values. The
        // result replaces any additional query part the client sent.
        String fieldFormatQuery = JavaInterpreter.resolveQueryVars(fieldFormat.getLookupQuery(), parentRecord);
        request.setAddlQueryPart(fieldFormatQuery);
        return getDisplayData(displayDescription, request);
    }

    /**
     * The path checks and cache lookups here sit outside the try, so their exceptions leave the
     * method directly. Only the recompute-and-save step is turned into an error response.
     */
    @POST @Path("/{displayIdOrName}/updatecollapsedfield/{fieldName}") @Produces(MediaType.APPLICATION_JSON)
    public Response updateCollapsedFieldValue(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("fieldName") String fieldName, SingleRecordRequest singleRecordRequest) {
        if (Boolean.TRUE.equals(isEmptyOrUndefined(displayIdOrName))) {
            throw new IllegalArgumentException("Please provide displayIdOrName for request /{displayIdOrName}/updatecollapsedfield/{fieldName}");
        }
        if (Boolean.TRUE.equals(isEmpty(fieldName))) {
            throw new IllegalArgumentException("Can't update collapsed value for Field " + fieldName + ". Value is null or empty");
        }
        DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        EntityDTO parentRecord = toEntityDTO(entityDescription, displayDescription.getDisplayId(), singleRecordRequest.getFields());
        try {
            // The collapsed value is recomputed from the record's own fields and written back into
            // the named field. The engine then saves the record, so the response reflects the
            // stored value.
            parentRecord.set(fieldName, DataUtils.getFieldCollapsedValue(fieldName, parentRecord));
            externalEngine.updateEntity(parentRecord);
        } catch (Exception e) {
            log.error("Failed to update collapsed value for field " + fieldName, e);
            return toErrorResponse(e);
        }
        // Built only after a successful save. Errors while building the response are not caught in
        // this method.
        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, parentRecord);
        return toSuccessResponse(singleRecordResponse);
    }

    @POST
    @Path("/calendar/{calendarIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCalendarData(@PathParam("calendarIdOrName") String calendarIdOrName,
                                    DisplayDataRequest request) {

        try {
            // A numeric path value builds a CalendarDescription directly from the id, and any
            // other value is looked up by name in the cache. Example: "15" gives new
            // CalendarDescription(15), while "work" goes through CacheManager.
            CalendarDescription calendarDescription = isNumberContent(calendarIdOrName) ?
                    new CalendarDescription(getIntegerValue(calendarIdOrName))
                    : CacheManager.getInstance().getCalendarDescription(calendarIdOrName);

            // Both ends of the time frame come from the request's search fields. If either is
            // missing, the request fails with the matching message before any query runs.
            Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.extractFromToDateTime(request.getSearchFields());
            DateTime fromDateTime = timeFrame.getLeft();
            DateTime toDateTime = timeFrame.getRight();

            throwIllegalArgumentExceptionIfEmpty(fromDateTime, "Please provide fromDateTime field in milliseconds");
            throwIllegalArgumentExceptionIfEmpty(toDateTime, "Please provide toDateTime field in milliseconds");

            // Builds a time-frame condition over the event's startTime and endTime columns, using
            // the placeholders :_f_start and :_f_end that the query binds below.
            final String timeFrameQuery = CalendarFrame.getTimeFrameQuery("startTime", "endTime", ":_f_start", ":_f_end");

            // Selects only this calendar's events inside the frame whose eventType is one of the
            // exception types. Calculated, linked and array fields are skipped, so only the stored
            // columns are loaded.
            List<EntityDTO> events = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT).skipCalculatedFields(true)
                    .skipLinkedFields(true).skipArrayFields(true).where("calendarId=:_c_id").bind("_c_id", calendarDescription.getCalendarId())
                    .andWhere(timeFrameQuery).bind("_f_start", getTimestampValue(fromDateTime))
                    .bind("_f_end", getTimestampValue(toDateTime)).andWhere("eventType in (:_day_types)")
                    .bind("_day_types", CalendarEventType.getExceptionTypes()).getRecordList();

            CalendarResponse calendarResponse = new CalendarResponse();
            calendarResponse.setMetadata(new CalendarDisplayMetadata(calendarDescription));
            // Each event goes to the client as its plain field list, not as a full EntityDTO.
            calendarResponse.setEvents(events.stream().map(EntityDTO::getFieldList).collect(Collectors.toList()));

            return toSuccessResponse(calendarResponse);

        } catch (Exception e) {
            log.error("Failed to getCalendarData by calendarIdOrName=" + calendarIdOrName, e);
            return toErrorResponse(e);
        }
    }

    /**
     * The request's context is applied before the lookup, so the record is read with the request's
     * display data in place.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/row/{entityIdOrName}") @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityById(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("entityIdOrName") String entityIdOrName, DisplayDataRequest displayDataRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/row/<entityIdOrName>");
            }
            if (isEmptyOrUndefined(entityIdOrName)) {
                throw new IllegalArgumentException("Please provide entityIdOrName for request /v2/view/<displayIdOrName>/row/<entityIdOrName>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, displayDataRequest);
            return getEntityById(displayDescription, entityIdOrName);
        } catch (Exception e) {
            log.error("Failed to getEntityById by displayIdOrName=" + displayIdOrName + ", entityIdOrName=" + entityIdOrName, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Finds the display's key field, loads exactly one record by key or shortName under the
     * entity's access restriction, and passes it through the engine's processDisplay. The result
     * is wrapped as a single-record response.
     */
    private Response getEntityById(DisplayDescription displayDescription, String entityIdOrShortName) {
        // Repeats the endpoint's check because this method receives the raw value, and the literal
        // "undefined" is treated as a missing identifier.
        if (entityIdOrShortName == null || entityIdOrShortName.isEmpty() || "undefined".equals(entityIdOrShortName)) {
            throw new IllegalArgumentException("Please provide record identifier (id/shortName)");
        }
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        EntityField keyField = getKeyEntityField(displayDescription, entityDescription);
        EntityDTO entityDTO = getEntityByIdOrShortName(entityDescription, keyField, entityIdOrShortName, displayDescription.getDisplayId());
        // getEntityByIdOrShortName already throws when no row matches. This check covers a row
        // that comes back empty, and reports it with a localized not-found message.
        if (entityDTO == null || entityDTO.isEmpty()) {
            throw new LocalizedNotFoundException("Common.recordIdNotFoundInTable", entityIdOrShortName, entityDescription.getLocalizedDisplayName());
        }
        ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        externalLogicEngine.processDisplay(entityDTO);
        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityDTO);
        singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());
        return toSuccessResponse(singleRecordResponse);
    }

    /**
     * Returns the single record matched by the request's filter, with the display's context
     * applied first.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/row_by_filter") @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityByFilter(@PathParam("displayIdOrName") String displayIdOrName, DisplayDataRequest displayDataRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/row_by_filter");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, displayDataRequest);
            return getEntityByFilter(displayDescription, displayDataRequest);
        } catch (Exception e) {
            log.error("Failed getEntityByFilter from " + displayIdOrName + ": " + getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Failures inside this method are turned into error responses here, so the caller's log.error
     * runs only for failures before this call, such as a cache lookup or context error.
     */
    private Response getEntityByFilter(DisplayDescription displayDescription, DisplayDataRequest displayDataRequest) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            // false leaves out the display's own filter query. Only the access restriction, the
            // request or user-settings filter, the additional query part and the display data
            // shape the query.
            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, displayDataRequest, false);
            EntityDTO entityDTO = query.getRecord();
            if (entityDTO == null || entityDTO.isEmpty()) {
                // A filter that matches nothing gives NotFoundException, which is returned as an
                // error response.
                throw new NotFoundException("Record not found");
            }
            ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            externalLogicEngine.processDisplay(entityDTO);
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityDTO);
            singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());
            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Builds a new, unsaved record for the display through the engine's initialization logic. A
     * source record from a parent is supplied when the initialization type is not NEW.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/init") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response initializeViewById(@PathParam("displayIdOrName") String displayIdOrName, RecordInitializationRequest initRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/init");
            }
            // Search fields and environment variables are registered before the engine is created,
            // so they are already in the context when initializeEntity runs.
            addEnvironmentVar(SEARCH_FIELDS, initRequest.getSearchFields());
            setEnvironmentVars(initRequest.getEnvVars());
            DisplayDescription resultDisplaySettings = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            // A read-only display cannot create records, so initialization is refused with a
            // ServerException.
            if (resultDisplaySettings.isReadOnly()) {
                throw new ServerException("Добавление новых объектов для представления " + resultDisplaySettings.getDisplayName() + " не поддерживается.");
            }
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(resultDisplaySettings.getEntityTypeId());
            // An empty initialization type in the request falls back to NEW.
            EntityInitializationType initializationType = emptySub(initRequest.getInitType(), EntityInitializationType.NEW);
            EntityDTO sourceEntity = null;
            if (initializationType != EntityInitializationType.NEW) {
                EntityDescription parentEntityDescription;
                // parentDisplay takes priority over parentTableName for choosing the parent's
                // entity description. If neither is given, any type other than NEW fails here.
                if (initRequest.getParentDisplay() != null) {
                    DisplayDescription sourceDisplaySettings = CacheManager.getInstance().getDisplayDescriptionByIdOrName(initRequest.getParentDisplay());
                    parentEntityDescription = CacheManager.getInstance().getEntityDescription(sourceDisplaySettings.getEntityTypeId());
                } else if (initRequest.getParentTableName() != null) {
                    parentEntityDescription = CacheManager.getInstance().getEntityDescription(initRequest.getParentTableName());
                } else {
                    throw new IllegalArgumentException("Please provide parentDisplay or parentTableName for " + initializationType + " initialization type");
                }
                sourceEntity = new EntityDTO(parentEntityDescription, initRequest.getParentFields());
            }
            // sourceEntity stays null for NEW, so only the other initialization types receive
            // parent data.
            EntityDTO entityDTO = externalEngine.initializeEntity(initializationType, sourceEntity);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(resultDisplaySettings.getEntityTypeId());
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(resultDisplaySettings, entityDescription, entityDTO);
            singleRecordResponse.setOriginDisplayId(resultDisplaySettings.getDisplayId());
            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            // Prints the stack trace instead of writing to the class log, then returns the error
            // response.
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Create, update and delete are fixed engine button ids, so they pass through processButton,
     * including its possible forwarding to an HLO server.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/create") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response createEntity(@PathParam("displayIdOrName") String displayIdOrName, SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.CREATE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Runs the engine's update button through the same processButton path as create.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/update") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response updateEntity(@PathParam("displayIdOrName") String displayIdOrName, SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.UPDATE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Runs the engine's delete button through the same processButton path as create.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/delete") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response deleteEntity(@PathParam("displayIdOrName") String displayIdOrName, SingleRecordRequest singleRecordRequest) {
        return processButton(displayIdOrName, ExternalLogicEngine.DELETE_BUTTON_ID, singleRecordRequest);
    }

    /**
     * Runs a workflow transition on the record built from the request fields and returns it as a
     * single-record response.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/transition/{transitionIdOrName}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processTransition(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("transitionIdOrName") String transitionIdOrName, SingleRecordRequest singleRecordRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/transition/<transitionIdOrName>");
            }
            // Search fields are added to the environment only when the client sent them, so a
            // missing map does not overwrite any earlier value.
            if (Objects.nonNull(singleRecordRequest.getSearchFields())) {
                addEnvironmentVar(SEARCH_FIELDS, singleRecordRequest.getSearchFields());
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            EntityDTO processedEntity = processTransitionLogic(entityDescription, transitionIdOrName, singleRecordRequest);
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, processedEntity);
            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * The path check, environment update and button lookup sit outside any try, so their
     * exceptions leave this method directly. Errors inside processButtonLocal or the forwarding
     * path become error responses there.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/process/{buttonId : \\d+}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processButton(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("buttonId") int buttonId, SingleRecordRequest singleRecordRequest) {
        if (isEmptyOrUndefined(displayIdOrName)) {
            throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process/<buttonId>");
        }
        if (Objects.nonNull(singleRecordRequest.getSearchFields())) {
            addEnvironmentVar(SEARCH_FIELDS, singleRecordRequest.getSearchFields());
        }
        Button button = CacheManager.getInstance().getButton(buttonId);
        // The request is forwarded only when the button is marked to run on an HLO server, names
        // one, and this node is not itself in HLO mode. A node running in HLO mode therefore
        // executes the button itself.
        if (button.getRunOnHLOServer() && !isEmpty(button.getHloServer()) && !SystemProperties.getInstance().getIsHloModeOn()) {
            log.info("Forwarding request to HLO Service: " + button.getHloServer());
            return processButtonOnHLOServer(button.getHloServer(), displayIdOrName, buttonId, singleRecordRequest);
        }

        return processButtonLocal(displayIdOrName, buttonId, singleRecordRequest);
    }

    /**
     * Unlike processButton, the record is read from the database by the path id rather than taken
     * from the client's fields.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/id/{entityId}/process/{buttonId : \\d+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response processButtonWithoutOpenDisplay(@PathParam("displayIdOrName") String displayIdOrName,
                                                    @PathParam("entityId") String id, @PathParam("buttonId") int buttonId, SingleRecordRequest singleRecordRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/id/{entityId}/process/<buttonId>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            // The response is built from this loaded record object after the engine has processed
            // it. processButton's return value is not used.
            EntityDTO recordToProcess = externalLogicEngine.getEntity(QueryUtils.select().from(entityDescription).whereId(id));
            externalLogicEngine.processButton(buttonId, recordToProcess);
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, recordToProcess);
            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            return toErrorResponse(e);
        }
    }

    /**
     * Entry point for button logic requested by another application instance. The controller
     * passes itself so that ExternalAppsUtils can call back into its methods.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/process/external/{buttonId : \\d+}")
    @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processButtonFromExternalNode(@Context UriInfo uriInfo, @PathParam("displayIdOrName") String displayIdOrName, @PathParam("buttonId") int buttonId, ExternalButtonRequest externalButtonRequest) {
        try {
            // Only an empty BaseServerResponse is returned on success. No record data goes back to
            // the calling node.
            ExternalAppsUtils.runExternalButtonLogic(uriInfo, displayIdOrName, buttonId, externalButtonRequest, this);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            // An InterruptedException is caught by the generic handler, so the thread's interrupt
            // flag is set again before returning.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return toErrorResponse(e);
        }
    }

    /**
     * Builds the record from the request fields without a display id, runs the named transition on
     * it, and returns that same object. The public endpoint and the query-based path both use it.
     */
    public EntityDTO processTransitionLogic(EntityDescription entityDescription,
                                            String transitionIdOrName, SingleRecordRequest singleRecordRequest) {
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        EntityDTO entityToProcess = toEntityDTO(entityDescription, singleRecordRequest.getFields());
        externalEngine.processTransition(transitionIdOrName, entityToProcess);
        return entityToProcess;
    }

    /**
     * For a query-sourced entity, the row is mapped onto the real record of the entity behind it,
     * and the transition runs on that record. Any other entity type is handled by the ordinary
     * transition endpoint, using the display's view name.
     */
    private Response processTransitionLocalQueryBasedEntityType(DisplayDescription displayDescription,
                                                                String transitionIdOrName, SingleRecordRequest singleRecordRequest) {
        // The row's key value selects the target record. The detailsDisplayIdField value names the
        // display whose entity type that record belongs to.
        Integer entityId = getIntegerValue(singleRecordRequest.getFields().get(displayDescription.getKeyField()));
        String detailsDisplayField = displayDescription.getDetailsDisplayIdField();

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        // Example: the details field is "target_display" and the row is {id: 7, target_display:
        // "tasks"}. Record 7 of the "tasks" display's entity type is loaded, updated from the row,
        // transitioned, and returned for the "tasks" display.
        if (entityDescription.isQuerySourceType()) {
            String targetDisplayIdOrName = getStringValue(singleRecordRequest.getFields().get(detailsDisplayField));
            DisplayDescription targetDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(targetDisplayIdOrName);
            EntityDescription targetEntityDescription = CacheManager.getInstance().getEntityDescription(targetDisplayDescription.getEntityTypeId());

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(targetDisplayDescription.getEntityTypeId());
            EntityDTO entityToProcess = externalEngine.getEntity(entityId);

            EntityFieldMapping entityFieldMapping = new EntityFieldMapping(displayDescription.getEntityTypeId(), targetDisplayDescription.getEntityTypeId());
            // The row's fields are copied onto the loaded record according to the mapping between
            // the two entity types, so edits made in the query view reach the real record before
            // the transition.
            entityFieldMapping.processUpdateMapping(new EntityDTO(singleRecordRequest.getFields()), entityToProcess);

            externalEngine.processTransition(transitionIdOrName, entityToProcess);
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(targetDisplayDescription, targetEntityDescription, entityToProcess);
            return toSuccessResponse(singleRecordResponse);
        } else {
            // The display is resolved again by view name, and its cache lookup, context and error
            // handling run once more through the public endpoint.
            return processTransition(displayDescription.getViewName(), transitionIdOrName, singleRecordRequest);
        }
    }

    /**
     * Convenience overload for local runs that have no external execution log to update.
     */
    public Response processButtonLocal(String displayIdOrName, int buttonId, SingleRecordRequest singleRecordRequest) {
        return processButtonLocal(displayIdOrName, buttonId, singleRecordRequest, null);
    }

    /**
     * Chooses the button path by view type: Gantt and schedule planner use the query-based path,
     * kanban uses processKanbanButton, and every other type uses the default path. The timer
     * covers the whole dispatch and is given a 2000 ms limit.
     */
    public Response processButtonLocal(String displayIdOrName, int buttonId, SingleRecordRequest singleRecordRequest, EntityDTO externalExecLog) {
        ExecutionTimer timer = new ExecutionTimer(ViewRestController.class, "processButtonLocal", 2000L);
        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            if (displayDescription.getViewType() == ViewType.GANTT || displayDescription.getViewType() == ViewType.SCHEDULE_PLANNER) {
                return processButtonLocalQueryBasedEntityType(displayDescription, buttonId, singleRecordRequest);
            } else if (displayDescription.getViewType() == ViewType.KANBAN) {
                return processKanbanButton(displayDescription, buttonId, singleRecordRequest);
            } else {
                return processButtonLocalDefault(displayDescription, buttonId, singleRecordRequest);
            }
        } catch (Exception e) {
            // Only set when another application instance asked for the run. The log record is
            // marked FAILED and saved before the error response is returned, so the calling node
            // can see the outcome.
            if (!isEmpty(externalExecLog)) {
                externalExecLog.set("status", "FAILED");
                externalExecLog.doUpdate();
                log.INFO(externalExecLog.getAsString("calculatingTag") + " Остановлено с ошибкой выполнение логики кнопки '"
                        + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));
            }
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        } finally {
            // Stopped in finally, so the timer ends on success, on error, and on an early return.
            timer.stop();
        }
    }

    /**
     * Kanban moves are buttons that may turn into workflow transitions. The request fields are
     * enriched for the move, the group change is validated, and then either a matching allowed
     * transition or the button itself is run.
     */
    private Response processKanbanButton(DisplayDescription kanbanDisplayDescription, int buttonId,
                                         SingleRecordRequest singleRecordRequest) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(kanbanDisplayDescription.getEntityTypeId());
        Map<String, Object> fields = singleRecordRequest.getFields();
        EnrichmentUtils.enrichKanbanRequestFields(kanbanDisplayDescription, buttonId, fields);
        // Puts the enriched map back on the request, so the transition and button paths below read
        // the enriched fields.
        singleRecordRequest.setFields(fields);

        // Only an explicit FALSE blocks the move. A null result counts as allowed, because
        // FALSE.equals(null) is false.
        Boolean allowTransition = KanbanDataService.isTransitionAllowed(kanbanDisplayDescription.getDisplayId(),
                fields);
        if (FALSE.equals(allowTransition)) {
            return toErrorResponse(new ValidationException("Переход между группами запрещен"));
        }
        Boolean isWipLimitExceeded = KanbanDataService.isWipLimitExceeded(
                entityDescription, kanbanDisplayDescription, getStringValue(fields.get("group_sysname_new")),
                singleRecordRequest.getDisplaySearchFields());
        // An exceeded WIP limit only adds a message to the context. The move still goes ahead.
        if (TRUE.equals(isWipLimitExceeded)) {
            addMessage("WIP-лимит группы превышен");
        }

        List<Integer> transitionIds = KanbanDataService.getTransitionId(
                kanbanDisplayDescription,fields, buttonId);

        // Example with buttonId 10: for ids [12, 10], if 12 is not allowed the loop moves on, and
        // 10 equals the button, so button 10 runs. For [12] with 12 allowed, transition 12 runs
        // instead. If no id is allowed, the button runs after the loop.
        for (Integer transitionId : transitionIds) {
            // The Integer is unboxed to compare with the int button id. The null check comes
            // first, so a null id never unboxes and instead goes straight to running the button.
            if (transitionId != null && transitionId != buttonId) {
                if (KanbanDataService.isTransitionAllowed(transitionId, entityDescription, fields)) {
                    // Table-sourced entities use the ordinary transition endpoint. Query-sourced
                    // ones first resolve the real record behind the row.
                    if (entityDescription.isTableSourceType()) {
                        return processTransition(kanbanDisplayDescription.getViewName(), String.valueOf(transitionId),
                                singleRecordRequest);
                    } else {
                        return processTransitionLocalQueryBasedEntityType(kanbanDisplayDescription,
                                String.valueOf(transitionId), singleRecordRequest);
                    }
                }
            } else {
                if (entityDescription.isTableSourceType()) {
                    return processButtonLocalDefault(kanbanDisplayDescription, buttonId, singleRecordRequest);
                } else {
                    return processButtonLocalQueryBasedEntityType(kanbanDisplayDescription, buttonId,
                            singleRecordRequest);
                }
            }
        }
        // Reached when the list is empty or no listed transition was allowed, so the button itself
        // runs.
        if (entityDescription.isTableSourceType()) {
            return processButtonLocalDefault(kanbanDisplayDescription, buttonId, singleRecordRequest);
        } else {
            return processButtonLocalQueryBasedEntityType(kanbanDisplayDescription, buttonId,
                    singleRecordRequest);
        }
    }

    /**
     * The default button path: context first, then the record built from the request fields with
     * the display id, then the engine's button logic. The response is built from the record the
     * engine returns.
     */
    private Response processButtonLocalDefault(DisplayDescription displayDescription, int buttonId,
                                               SingleRecordRequest singleRecordRequest) {
        setContextByDisplayDataRequest(displayDescription, singleRecordRequest);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        EntityDTO processedEntity = processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest, displayDescription.getDisplayId());
        SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, processedEntity);
        return toSuccessResponse(singleRecordResponse);
    }

    /**
     * Button counterpart of the query-based transition path. The row's fields are mapped onto the
     * real record named by the details field, the button runs on that record, and the response is
     * built for the target display. Entities that are not query-sourced use the default path.
     */
    private Response processButtonLocalQueryBasedEntityType(DisplayDescription displayDescription, int buttonId, SingleRecordRequest singleRecordRequest) {
        EntityDTO processedEntity;
        // Read before the source-type check, so a missing key field value reaches getIntegerValue
        // even when the default path is taken afterwards.
        Integer entityId = getIntegerValue(singleRecordRequest.getFields().get(displayDescription.getKeyField()));
        String detailsDisplayField = displayDescription.getDetailsDisplayIdField();

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        if (entityDescription.isQuerySourceType()) {
            String targetDisplayIdOrName = getStringValue(singleRecordRequest.getFields().get(detailsDisplayField));
            DisplayDescription targetDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(targetDisplayIdOrName);
            EntityDescription targetEntityDescription = CacheManager.getInstance().getEntityDescription(targetDisplayDescription.getEntityTypeId());

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(targetDisplayDescription.getEntityTypeId());
            EntityDTO entityToProcess = externalEngine.getEntity(entityId);

            EntityFieldMapping entityFieldMapping = new EntityFieldMapping(displayDescription.getEntityTypeId(), targetDisplayDescription.getEntityTypeId());
            entityFieldMapping.processUpdateMapping(new EntityDTO(singleRecordRequest.getFields()), entityToProcess);

            // The engine's returned record, not the loaded one, is used for the response.
            processedEntity = externalEngine.processButton(buttonId, entityToProcess);
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(targetDisplayDescription, targetEntityDescription, processedEntity);
            return toSuccessResponse(singleRecordResponse);
        } else {
            return processButtonLocalDefault(displayDescription, buttonId, singleRecordRequest);
        }
    }

    /**
     * Returns the processed record rather than a Response, for callers that build their own reply.
     * Only the complex rows action uses it, once per record. Gantt displays go through the
     * query-based mapping and every other type through the default logic.
     */
    private EntityDTO processButtonLogicLocal(DisplayDescription displayDescription, EntityDescription entityDescription, int buttonId, SingleRecordRequest singleRecordRequest) {
        EntityDTO entityToProcess;
        if (displayDescription.getViewType() == ViewType.GANTT) {
            entityToProcess = processButtonLogicLocalGantt(displayDescription, entityDescription, buttonId, singleRecordRequest);
        } else {
            entityToProcess = processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest, displayDescription.getDisplayId());
        }
        return entityToProcess;
    }

    /**
     * The display id is passed into toEntityDTO so the record is built in that display's terms.
     * The engine's returned record is the result.
     */
    private EntityDTO processButtonLogicLocalDefault(EntityDescription entityDescription, int buttonId, SingleRecordRequest singleRecordRequest, Integer displayId) {
        ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
        EntityDTO entityToProcess = toEntityDTO(entityDescription, displayId, singleRecordRequest.getFields());
        return externalEngine.processButton(buttonId, entityToProcess);
    }

    /**
     * Same mapping as the query-based button path, but it returns the processed record without
     * building a response. Entities that are not query-sourced fall back to the default logic.
     */
    private EntityDTO processButtonLogicLocalGantt(DisplayDescription displayDescription, EntityDescription entityDescription, int buttonId, SingleRecordRequest singleRecordRequest) {
        EntityDTO entityToProcess;
        Integer entityId = getIntegerValue(singleRecordRequest.getFields().get(displayDescription.getKeyField()));
        String detailsDisplayField = displayDescription.getDetailsDisplayIdField();

        if (entityDescription.isQuerySourceType()) {
            String targetDisplayIdOrName = getStringValue(singleRecordRequest.getFields().get(detailsDisplayField));
            DisplayDescription targetDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(targetDisplayIdOrName);

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(targetDisplayDescription.getEntityTypeId());
            entityToProcess = externalEngine.getEntity(entityId);

            EntityFieldMapping entityFieldMapping = new EntityFieldMapping(displayDescription.getEntityTypeId(), targetDisplayDescription.getEntityTypeId());
            entityFieldMapping.processUpdateMapping(new EntityDTO(singleRecordRequest.getFields()), entityToProcess);

            entityToProcess = externalEngine.processButton(buttonId, entityToProcess);
        } else {
            entityToProcess = processButtonLogicLocalDefault(entityDescription, buttonId, singleRecordRequest, displayDescription.getDisplayId());
        }
        return entityToProcess;
    }

    /**
     * Forwards the button request to another server and relays its reply unchanged: the status
     * code, every header, and the body read as a string.
     */
    private Response processButtonOnHLOServer(String hloServer, String displayIdOrName, int buttonId,
                                              SingleRecordRequest singleRecordRequest) {
        // Outside the try, so a null name throws to the caller instead of becoming an error
        // response.
        if (hloServer == null) {
            throw new IllegalArgumentException("hloServer can't be null");
        }
        try {
            // The configured value is the shortName of an external_application record.
            // ExternalAppsUtils turns that record into the server address the client connects to.
            EntityDTO externalApplication = QueryUtils.getRecordByShortName("external_application", hloServer);
            hloServer = ExternalAppsUtils.findExternalServer(externalApplication);
            ViewRestClient viewRestClient = new ViewRestClient(hloServer);
            HttpResponse hloResponse = viewRestClient.processExternalButton(displayIdOrName, buttonId, singleRecordRequest);
            Response.ResponseBuilder responseBuilder = Response.status(hloResponse.getStatusLine().getStatusCode());
            for (Header header : hloResponse.getAllHeaders()) {
                responseBuilder.header(header.getName(), header.getValue());
            }
            // EntityUtils.toString reads the whole remote body into memory before the local
            // response is built.
            return responseBuilder.entity(EntityUtils.toString(hloResponse.getEntity())).build();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Chooses the details view for the record in this order: a view name computed for the record,
     * the same display for single-record view types, a details display id for list types, or a
     * generated DETAILS description for Gantt and schedule planner. Anything else throws
     * ServerException. The origin display id and field access are set on every response it
     * returns.
     */
    private SingleRecordResponse prepareSingleRecordResponse(DisplayDescription sourceDisplayDescription, EntityDescription entityDescription, EntityDTO processedRecord) {
        String calculatedViewName = ViewRestService.getDisplayViewName(sourceDisplayDescription, entityDescription, ViewType.DETAILS, processedRecord);
        SingleRecordResponse singleRecordResponse = null;
        if (calculatedViewName != null) {
            singleRecordResponse = new SingleRecordResponse(calculatedViewName, processedRecord);
        } else if (ViewType.isSingleRecordType(sourceDisplayDescription.getViewType())) {
            singleRecordResponse = new SingleRecordResponse(sourceDisplayDescription, processedRecord);
        } else if (ViewType.isListType(sourceDisplayDescription.getViewType())) {
            // Example: the details field is "form_id". A record with form_id=55 opens display 55.
            // A record without it falls back to the display's configured details display. If both
            // are empty, a ValidationException is thrown.
            Integer detailsDisplayId = null;
            if (sourceDisplayDescription.getDetailsDisplayIdField() != null) {
                detailsDisplayId = processedRecord.getAsInteger(sourceDisplayDescription.getDetailsDisplayIdField());
            }
            detailsDisplayId = nullSub(detailsDisplayId, sourceDisplayDescription.getDetailsDisplayId());

            if (isEmpty(detailsDisplayId)) {
                throw new ValidationException("Для настроек отображения " + sourceDisplayDescription.getViewName() + " не задан экран для перехода в форму одной записи или поле с id экрана одной записи.");
            }
            singleRecordResponse = new SingleRecordResponse(detailsDisplayId, processedRecord);
        } else if (ViewType.GANTT == sourceDisplayDescription.getViewType() || ViewType.SCHEDULE_PLANNER == sourceDisplayDescription.getViewType()) {
            DisplayDescription detailsDisplayDescription = new DisplayDescription(sourceDisplayDescription.getEntityTypeId(), ViewType.DETAILS);
            singleRecordResponse = new SingleRecordResponse(detailsDisplayDescription, processedRecord);
        }
        if (singleRecordResponse == null) {
            throw new ServerException(String.format(UNSUPPORTED_VIEW_TYPE_MESSAGE, sourceDisplayDescription.getViewType()));
        }
        singleRecordResponse.setOriginDisplayId(sourceDisplayDescription.getDisplayId());
        // Field access in the returned metadata is adjusted to the record's workflow step, so
        // access that depends on the step matches the record being shown.
        singleRecordResponse.getMetadata().getEntity().updateFieldAccessProperties(processedRecord.getWorkflowStepId());
        return singleRecordResponse;
    }

    /**
     * Builds an OR query that matches the value against the key field and/or shortName, under the
     * entity's access restriction and the display's search fields. Exactly one row must match:
     * zero rows gives RecordNotFoundException, and several rows are logged with SQL and bindings,
     * then rejected with ValidationException.
     */
    private EntityDTO getEntityByIdOrShortName(EntityDescription entityDescription, EntityField keyField, String entityIdOrShortName, Integer displayId) {
        Map<String, Object> bindingMap = new HashMap<>();
        List<String> whereParts = new ArrayList<>();
        // && binds tighter than ||, so the key part is added when the key is an INTEGER and the
        // value is numeric, or when the key is a STRING. Example: integer key "id" with value
        // "abc" uses only shortName. With value "17" the query is id=17 or shortName='17'.
        if (keyField.getSystemDataType() == SystemDataType.INTEGER && isNumberContent(entityIdOrShortName) || keyField.getSystemDataType() == SystemDataType.STRING) {
            bindingMap.put("_id_value", CastUtils.toType(entityIdOrShortName, keyField.getSystemDataType()));
            whereParts.add(keyField.getFieldName() + "=:_id_value");
        }
        if (entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            whereParts.add(FieldNameConstants.SHORT_NAME + "=:_sn_name");
            bindingMap.put("_sn_name", entityIdOrShortName);
        }
        // Reached when the key is neither usable type, or the value is non-numeric for an integer
        // key, and the entity has no shortName field.
        if (isEmpty(whereParts)) {
            throw new ServerException("Невозможно найти запись в таблице " + entityDescription.getTableName() + " по значению " + entityIdOrShortName + " ключевого поля " + keyField.getFieldName() + "/shortName");
        }
        SimpleQuery query = QueryUtils.select().from(entityDescription).where(join(whereParts, " or ")).bind(bindingMap);
        // The display's search fields are attached only when the context holds them for this
        // display id.
        ContextUtils.getDisplaySearchFields(displayId).ifPresent(query::setDisplayData);
        appendRestrictionQueryOrThrowException(entityDescription, query);
        List<EntityDTO> recordList = query.getRecordList();
        int listSize = size(recordList);
        if (listSize == 1) {
            return recordList.get(0);
        } else if (listSize == 0) {
            throw new RecordNotFoundException("Запись " + entityIdOrShortName + " не найдена в таблице " + entityDescription.getTableName());
        } else {
            // Logs the exact SQL and bindings so that ambiguous key or shortName data can be
            // traced.
            log.error("getEntityByIdOrShortName sql:\n" + query.getQuery() + "\nbindings: " + query.getQueryBuilder().getBindingMap());
            throw new ValidationException("Найдено " + listSize + " (более одной) записей в таблице " + entityDescription.getTableName() + " по id/shortName=" + entityIdOrShortName);
        }
    }

    /**
     * The display's own key field overrides the entity's. If both are absent the display cannot
     * address single records, and a ValidationException is thrown. A configured name that is not a
     * field of the entity makes getEntityFieldOrThrowException throw.
     */
    private EntityField getKeyEntityField(DisplayDescription displayDescription, EntityDescription entityDescription) {
        String keyFieldName = emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName());
        if (keyFieldName != null) {
            return entityDescription.getEntityFieldOrThrowException(keyFieldName);
        }
        throw new ValidationException("Невозможно определить ключевое поле для настроек отображения " + displayDescription.getViewName());
    }

    /**
     * Conditions are ANDed in this order: the access restriction, the request filter or the
     * user-settings filter, the additional query part, then the display data. The display's filter
     * query is added only when appendDisplayFilter is true, and the only call in this class passes
     * false.
     */
    private SimpleQuery prepareBaseQuery(DisplayDescription displayDescription, EntityDescription entityDescription,
                                         DisplayDataRequest request, boolean appendDisplayFilter) {

        SimpleQuery query = QueryUtils.select().from(entityDescription);

        appendRestrictionQueryOrThrowException(entityDescription, query);
        query.andWhere(getQueryFilter(request, displayDescription, entityDescription));
        query.andWhere(request.getAddlQueryPart());
        query.setDisplayData(request.getDisplaySearchFields());

        if (appendDisplayFilter) {
            // The display's filter query has its parameters filled from the request's display
            // search field values before it is ANDed.
            query.andWhere(resolveQueryParameters(displayDescription.getFilterQuery(),
                    request.getDisplaySearchFields().getSearchFieldValues()));
        }

        return query;
    }

    /**
     * A JSON filter in the request replaces the user-settings filter of the display. The two are
     * never combined.
     */
    private QueryFilter getQueryFilter(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        if (request.getFilter() != null) {
            return JsonFilterBuilder.getFilter(entityDescription, request.getFilter());
        } else{
            return displayDescription.getUserSettingsAddlFilterQuery();
        }
    }

    /**
     * The entity's access restriction is ANDed into the query. Any exception thrown by
     * EntityAccess here aborts building the query.
     */
    private void appendRestrictionQueryOrThrowException(EntityDescription entityDescription, SimpleQuery query) {
        query.andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));
    }

    /**
     * Runs a list-level button with no record: the filter fields and update fields go into the
     * environment, and the button's rules run on two empty EntityDTOs. The reply is only a
     * ListRecordResponse for the display.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/process_list_action/{buttonId}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processListAction(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("buttonId") int buttonId, ListUpdateRequest listUpdateRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process_list_action/<buttonId>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, listUpdateRequest);
            addEnvironmentVar(CodeExecutorConstants.EXCEL_EXPORT_VAR.FILTER_FIELDS.getVarName(), listUpdateRequest.getFilterFields());
            addEnvironmentVar(CodeExecutorVariable.MASS_UPDATE_FIELDS.getVarName(), listUpdateRequest.getUpdateFields());

            RuleEngine.processButtonRules(buttonId, new EntityDTO(), new EntityDTO());
            return toSuccessResponse(new ListRecordResponse(displayDescription));
        } catch (Exception e) {
            log.error("Failed process listAction buttonId=" + buttonId + ", listUpdateRequest=" + listUpdateRequest);
            return toErrorResponse(e);
        }
    }

    /**
     * Loads every record whose display key field is among the given ids, puts the list and the
     * update fields into the environment, and runs the button once for the whole list.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/process_rows_action/{buttonId}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processRowsAction(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("buttonId") int buttonId, MassUpdateRequest massUpdateRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process_rows_action/<buttonId>");
            }
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            setContextByDisplayDataRequest(displayDescription, massUpdateRequest);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            // The IN condition uses the display's key field, not the entity's key field name used
            // by the complex rows action.
            List<EntityDTO> entityList = QueryUtils.select().from(entityDescription)
                    .where(displayDescription.getKeyField() + " in (:_ids)").bind("_ids", massUpdateRequest.getEntityIds()).setDisplayData(massUpdateRequest.getDisplaySearchFields()).getRecordList();

            addEnvironmentVar(MASS_RECORD_LIST, entityList);
            addEnvironmentVar(MASS_UPDATE_FIELDS, massUpdateRequest.getUpdateFields());

            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            externalEngine.processButton(buttonId, entityList);

            ListRecordResponse listResponse = new ListRecordResponse(displayDescription);
            return toSuccessResponse(listResponse);
        } catch (Exception e) {
            log.error("Failed process rowsAction buttonId=" + buttonId + ", massUpdateRequest=" + massUpdateRequest);
            return toErrorResponse(e);
        }
    }

    /**
     * Runs the button separately for each record in the id-to-fields map, without reading the
     * record from the database first.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/process_complex_rows_action/{buttonId}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response processComplexRowsAction(@PathParam("displayIdOrName") String displayIdOrName, @PathParam("buttonId") int buttonId, MassUpdateComplexRequest updateComplexRequest) {
        try {
            if (isEmptyOrUndefined(displayIdOrName)) {
                throw new IllegalArgumentException("Please provide displayIdOrName for request /v2/view/<displayIdOrName>/process_complex_rows_action/<buttonId>");
            }
            addEnvironmentVar(SEARCH_FIELDS, updateComplexRequest.getSearchFields());
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

            updateComplexRequest.getComplexUpdateFields().forEach((id, updateFields) -> {
                // The map key is written into the entity's key field, overwriting any value with
                // the same name in the client's fields, so each built record points at its own
                // row.
                updateFields.put(entityDescription.getKeyFieldName(), id);
                SingleRecordRequest updateRequest = new SingleRecordRequest();
                updateRequest.setFields(updateFields);
                // Records are processed one after another. An exception leaves forEach, so later
                // entries are not processed, and it is returned as an error response.
                processButtonLogicLocal(displayDescription, entityDescription, buttonId, updateRequest);
            });
            BaseServerResponse baseServerResponse = new BaseServerResponse();
            return toSuccessResponse(baseServerResponse);
        } catch (Exception e) {
            log.error("Failed process rowsAction buttonId=" + buttonId + ", updateComplexRequest=" + updateComplexRequest);
            return toErrorResponse(e);
        }
    }

    /**
     * Reads nothing from the database. The record is built from the client's fields, and only the
     * choice of details view and its metadata is returned.
     */
    @POST @GZIP @NoCache @Path("/{displayIdOrName}/details") @Produces(MediaType.APPLICATION_JSON)
    public Response getDetailsDisplay(@PathParam("displayIdOrName") String displayIdOrName, SingleRecordRequest singleRecordRequest) {
        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            EntityDTO entityToProcess = toEntityDTO(entityDescription, displayDescription.getDisplayId(), singleRecordRequest.getFields());
            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityToProcess);
            singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());

            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            log.error("Failed calculate details display by currentDisplay=" + displayIdOrName + ", singleRecordRequest=" + singleRecordRequest);
            return toErrorResponse(e);
        }
    }
    /**
     * Works out which kanban groups the record may move to from its current group and returns that
     * map inside a single-record response.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/{displayIdOrName}/allowTransition")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayAllowTransition(@PathParam("displayIdOrName") String displayIdOrName, SingleRecordRequest singleRecordRequest) {
        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            EntityDTO entityToProcess = toEntityDTO(entityDescription, displayDescription.getDisplayId(), singleRecordRequest.getFields());
            // The current group comes from the field "group_sysname_old" of the typed record,
            // while the restrictions are computed from the raw request fields.
            Map<String, Boolean> groupRestrictions = KanbanDataService.getTransitionRestrictions(
                    displayDescription, singleRecordRequest.getFields(),
                    entityToProcess.getAsString("group_sysname_old"));
            // The restrictions travel as an extra field named "groupRestrictions" on the record,
            // so the client gets them with the details response.
            entityToProcess.set("groupRestrictions", groupRestrictions);

            SingleRecordResponse singleRecordResponse = prepareSingleRecordResponse(displayDescription, entityDescription, entityToProcess);
            singleRecordResponse.setOriginDisplayId(displayDescription.getDisplayId());

            return toSuccessResponse(singleRecordResponse);
        } catch (Exception e) {
            log.error("Failed check allow transition for display by currentDisplay=" + displayIdOrName + ", singleRecordRequest=" + singleRecordRequest);
            return toErrorResponse(e);
        }
    }

}
