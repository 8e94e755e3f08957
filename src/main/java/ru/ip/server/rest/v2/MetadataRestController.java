/*
 * Serves JSON metadata under /v2/meta for field formats, displays, dashboards and entity tables,
 * and accepts edits to display and dashboard form definitions. Read endpoints resolve an
 * id-or-name path value through the CacheManager singleton, wrap the found description in a
 * metadata object and return it with a 200 response. The GET display and dashboard endpoints
 * delegate to their POST twins with a freshly built request object. Update endpoints query the
 * stored record directly, write only the form definitions present in the body, persist them
 * through ExternalLogicEngine and then answer by rebuilding metadata through the read path. Every
 * endpoint catches any exception, logs it and turns it into a response with toErrorResponse.
 */
package ru.ip.server.rest.v2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.rest.v2.meta.DashboardMetadata;
import ru.ip.server.rest.v2.meta.DisplayMetadataFactory;
import ru.ip.server.rest.v2.meta.DisplayMetadataMode;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.meta.cache.VersionedEntityMetadataCache;
import ru.ip.server.rest.v2.meta.version.VersionedEntityMetadata;
import ru.ip.server.rest.v2.request.DashboardRequest;
import ru.ip.server.rest.v2.request.MetadataRequest;
import ru.ip.server.rest.v2.request.MetadataUpdateRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/meta")
public class MetadataRestController implements ApiV2RestController {
    /**
     * One static logger shared by all requests; each catch block logs the failure here before
     * building the error response.
     */
    private static final Log log = Log.getLogger(MetadataRestController.class.getName());

    /**
     * Looks up a field format by id or name in the cache and hands it to getFieldFormatMetadata,
     * which builds the 200 response.
     */
    @GET
    @Path("/fieldformat/{fieldFormatIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFieldFormatMetadataByIdOrName(@PathParam("fieldFormatIdOrName") String fieldFormatIdOrName) {
        try {
            // The literal text "null" in any letter case counts as a missing value, so
            // "/fieldformat/NULL" throws IllegalArgumentException, which the catch turns into an
            // error response without a cache lookup.
            if (fieldFormatIdOrName == null || "null".equalsIgnoreCase(fieldFormatIdOrName)) {
                throw new IllegalArgumentException("fieldFormatIdOrName can't be null");
            } else {
                return getFieldFormatMetadata(CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName));
            }
        } catch (Exception e) {
            log.error("Failed to build FieldFormatMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Plain public helper with no HTTP mapping; it wraps the result of
     * RecordMetadata.getFieldFormatMetadata in a 200 response, and any failure while building it
     * becomes an error response instead of propagating.
     */
    public Response getFieldFormatMetadata(FieldFormat fieldFormat) {
        try {
            return Response.ok(RecordMetadata.getFieldFormatMetadata(fieldFormat)).build();
        } catch (Exception e) {
            log.error("Failed to build FieldFormatMetadata", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/display/{displayIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplayMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName) {
        try {
            // Delegates with a new MetadataRequest, so that object's default values drive the
            // form-editor check and the context setup in the POST handler.
            return postDisplayMetadataByIdOrName(displayIdOrName, new MetadataRequest());
        } catch (Exception e) {
            log.error("Failed to build DisplayMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/display/{displayIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response postDisplayMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName, MetadataRequest request) {
        try {
            // Same rule as for field formats: a null value or the text "null" in any case is
            // rejected before the cache lookup.
            if (displayIdOrName == null || "null".equalsIgnoreCase(displayIdOrName)) {
                throw new IllegalArgumentException("displayIdOrName can't be null");
            } else {
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
                // A request flagged as form editor also needs edit-form access on the display's
                // workspace; without it AccessException is thrown and reaches the client as an
                // error response.
                if (request.isFormEditor() && !EntityAccess.canEditFormAccess(displayDescription.getWorkspaceId())) {
                    throw new AccessException("Access denied");
                }
                // The request context is applied before getDisplayMetadata runs, so the metadata
                // is built with that context already in place.
                setContextByDisplayDataRequest(displayDescription, request);
                return getDisplayMetadata(displayDescription);
            }
        } catch (Exception e) {
            log.error("Failed to build DisplayMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/display/{displayIdOrName}/simple")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDisplaySimpleMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName) {
        try {
            // GET form of the simple endpoint; it passes a default MetadataRequest just as the
            // full display GET does.
            return postDisplaySimpleMetadataByIdOrName(displayIdOrName, new MetadataRequest());
        } catch (Exception e) {
            log.error("getDisplaySimpleMetadataByIdOrName: Failed to build DisplaySimpleMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/display/{displayIdOrName}/simple")
    @Produces(MediaType.APPLICATION_JSON)
    public Response postDisplaySimpleMetadataByIdOrName(@PathParam("displayIdOrName") String displayIdOrName, MetadataRequest request) {
        try {
            // The path value goes to the cache lookup as given; there is no separate check for the
            // text "null" here.
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(displayIdOrName);
            if (request.isFormEditor() && !EntityAccess.canEditFormAccess(displayDescription.getWorkspaceId())) {
                throw new AccessException("Access denied");
            }
            setContextByDisplayDataRequest(displayDescription, request);
            return getDisplaySimpleMetadata(displayDescription);
        } catch (Exception e) {
            log.error("postDisplaySimpleMetadataByIdOrName: Failed to build DisplaySimpleMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    public Response getDisplayMetadata(DisplayDescription displayDescription) {
        try {
            // FULL mode goes through getCachedMetadata, so repeated calls for one display can
            // reuse built metadata.
            return Response.ok(DisplayMetadataFactory.getCachedMetadata(displayDescription, DisplayMetadataMode.FULL)).build();
        } catch (Exception e) {
            log.error("Failed to build DisplayMetadata", e);
            return toErrorResponse(e);
        }
    }

    public Response getDisplaySimpleMetadata(DisplayDescription displayDescription) {
        try {
            // SIMPLE mode calls getMetadata, so the simple metadata is built again on each
            // request.
            return Response.ok(DisplayMetadataFactory.getMetadata(displayDescription, DisplayMetadataMode.SIMPLE)).build();
        } catch (Exception e) {
            log.error("Failed to build DisplaySimpleMetadata", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/display/{displayIdOrName}/update")
    public Response updateDisplayMetadata(@PathParam("displayIdOrName") String displayIdOrName, MetadataUpdateRequest updateRequest) {
        try {
            // Reads the Display record straight from the database with a query, not from the
            // cache, because the record is changed and saved below.
            SimpleQuery displayQuery = QueryUtils.select().from("Display");
            // Numeric text selects by id and anything else by short name: "42" becomes
            // whereId(42), while "ordersForm" becomes whereShortName("ordersForm").
            if (CastUtils.isNumberContent(displayIdOrName)) {
                displayQuery.whereId(CastUtils.getIntegerValue(displayIdOrName));
            } else {
                displayQuery.whereShortName(displayIdOrName);
            }
            EntityDTO display = displayQuery.getRecord();
            // No matching record ends in LocalizedNotFoundException with the key Display.notFound
            // and the requested value as its argument.
            if (CommonUtils.isEmpty(display)) {
                throw new LocalizedNotFoundException("Display.notFound", displayIdOrName);
            }
            // Only definitions present in the body are written, into the baseFormDefinitionTmp and
            // searchFormDefinitionTmp fields; when both are null nothing is saved, but the current
            // metadata is still returned.
            boolean isChanged = false;
            if (updateRequest.getBaseFormDefinition() != null) {
                display.set("baseFormDefinitionTmp", updateRequest.getBaseFormDefinition());
                isChanged = true;
            }
            if (updateRequest.getSearchFormDefinition() != null) {
                display.set("searchFormDefinitionTmp", updateRequest.getSearchFormDefinition());
                isChanged = true;
            }
            if (isChanged) {
                // The engine is created for the record's own entity type and saves the changed
                // record.
                ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(display.getEntityTypeId());
                externalLogicEngine.updateEntity(display);
            }
            // The reply is produced by the GET display handler, which reads the description again
            // through CacheManager and applies its usual access and context steps.
            return getDisplayMetadataByIdOrName(displayIdOrName);
        } catch (Exception e) {
            log.error("Failed update display metadata", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/dashboard/{dashboardIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardMetadataByIdOrName(@PathParam("dashboardIdOrName") String dashboardIdOrName) {
        // Delegates with a new DashboardRequest, so the dashboard parameters come from that
        // object's defaults.
        return getDashboardMetadataByIdOrName(dashboardIdOrName, new DashboardRequest());
    }

    @POST
    @Path("/dashboard/{dashboardIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDashboardMetadataByIdOrName(@PathParam("dashboardIdOrName") String dashboardIdOrName, DashboardRequest request) {
        try {
            if (dashboardIdOrName == null || "null".equalsIgnoreCase(dashboardIdOrName)) {
                throw new IllegalArgumentException("dashboardIdOrName can't be null");
            } else {
                // getDashboardParamsOrDefault supplies the parameter map, so the builder receives
                // a map even when the body carries no parameters.
                return getDashboardMetadata(CacheManager.getInstance().getDashboardDescriptionByIdOrName(dashboardIdOrName), request.getDashboardParamsOrDefault());
            }
        } catch (Exception e) {
            log.error("Failed to build DashboardMetadataByName", e);
            return toErrorResponse(e);
        }
    }

    public Response getDashboardMetadata(DashboardDescription dashboardDescription, Map<String, Object> dashboardParams) {
        try {
            // A new DashboardMetadata is built on every call from the description and parameters;
            // nothing here caches it.
            DashboardMetadata dashboardMetadata = new DashboardMetadata(dashboardDescription, dashboardParams);
            return Response.ok(dashboardMetadata).build();
        } catch (Exception e) {
            log.error("Failed to build DashboardMetadata", e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/dashboard/{dashboardIdOrName}/update")
    public Response updateDashboardMetadata(@PathParam("dashboardIdOrName") String dashboardIdOrName, MetadataUpdateRequest updateRequest) {
        try {
            // Same id-or-short-name selection as for displays, run against the table named by
            // EntityNameConstants.DASHBOARDTYPE.
            SimpleQuery dashboardQuery = QueryUtils.select().from(EntityNameConstants.DASHBOARDTYPE);
            if (CastUtils.isNumberContent(dashboardIdOrName)) {
                dashboardQuery.whereId(CastUtils.getIntegerValue(dashboardIdOrName));
            } else {
                dashboardQuery.whereShortName(dashboardIdOrName);
            }
            EntityDTO display = dashboardQuery.getRecord();
            if (CommonUtils.isEmpty(display)) {
                throw new LocalizedNotFoundException("Dashboard.notFound", dashboardIdOrName);
            }
            // The base definition is written to baseFormDefinitionTmp and the search definition to
            // searchFormDefinition; the record is saved only if at least one of them was given.
            boolean isChanged = false;
            if (updateRequest.getBaseFormDefinition() != null) {
                display.set("baseFormDefinitionTmp", updateRequest.getBaseFormDefinition());
                isChanged = true;
            }
            if (updateRequest.getSearchFormDefinition() != null) {
                display.set("searchFormDefinition", updateRequest.getSearchFormDefinition());
                isChanged = true;
            }
            if (isChanged) {
                ExternalLogicEngine externalLogicEngine = new ExternalLogicEngine(display.getEntityTypeId());
                externalLogicEngine.updateEntity(display);
            }
            // The reply comes from the GET dashboard handler, so it is built with the default
            // DashboardRequest parameters.
            return getDashboardMetadataByIdOrName(dashboardIdOrName);
        } catch (Exception e) {
            log.error("Failed update dashboard metadata", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/entity/{tableIdOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityMetadataByIdOrName(@PathParam("tableIdOrName") String tableIdOrName) {
        try {
            if (tableIdOrName == null || "null".equalsIgnoreCase(tableIdOrName)) {
                throw new IllegalArgumentException("tableIdOrName can't be null");
            } else {
                // The entity description is wrapped in a RecordMetadata, and that object is the
                // response body.
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableIdOrName);
                RecordMetadata recordMetadata = new RecordMetadata(entityDescription);
                return Response.ok(recordMetadata).build();
            }
        } catch (Exception e) {
            log.error("Failed to build getEntityMetadataByIdOrName for " + tableIdOrName, e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/entity")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityMetadataByIdOrName(List<String> tableNames) {
        try {
            Map<String, Object> metadataMap = new HashMap<>();
            for (String tableName : tableNames) {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(tableName);
                metadataMap.put(tableName, new RecordMetadata(entityDescription));
            }
            return Response.ok(metadataMap).build();
        } catch (Exception e) {
            log.error("Failed to build getEntityMetadataByIdOrName for tableNames: " + tableNames, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("entity/versioned/{idOrName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getVersionedMetadataByIdOrName(@PathParam("idOrName") String idOrName) {
        try {
            if (idOrName == null || "null".equalsIgnoreCase(idOrName)) {
                throw new IllegalArgumentException("idOrName can't be null");
            } else {
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescriptionByIdOrName(idOrName);
                // The versioned cache is keyed by the entity type id taken from the resolved
                // description, so an id and a name for the same table give the same result.
                VersionedEntityMetadata versionedEntityMetadata = VersionedEntityMetadataCache.getInstance().get(entityDescription.getEntityTypeId());
                return Response.ok(versionedEntityMetadata).build();
            }
        } catch (Exception e) {
            log.error("Failed to build getVersionedMetadataByIdOrName for " + idOrName, e);
            return toErrorResponse(e);
        }
    }

}
