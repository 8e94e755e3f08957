/*
 * REST endpoints under /v2/xapi/batch that let an external caller read a table's metadata and
 * create, update or upsert many records in one request. Each batch endpoint first resolves the
 * table's description and access rights from CacheManager and rejects non-table sources and users
 * without the needed rights. It then caps the list size and processes the items one at a time.
 * Failures inside createItem, updateItem and the save loop become ErrorItem entries in the
 * BatchResponse instead of stopping the batch, while table-level failures become one error
 * response through toErrorResponse. Records to update are found by reconciliation fields ANDed
 * with the user's restriction query, and create and update both run through ExternalLogicEngine
 * button processing.
 */
package ru.ip.server.rest.v2.xapi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.XAPIClient2ServerConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.xapi.batch.BatchResponse;
import ru.ip.server.rest.v2.xapi.batch.BatchResponseItem;
import ru.ip.server.rest.v2.xapi.batch.ErrorItem;
import ru.ip.server.rest.v2.xapi.batch.SuccessItem;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/xapi/batch")
public class XAPIBatchRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(XAPIBatchRestController.class.getName());

    /**
     * Upper bound on the number of items in one request; validateSize checks it only after the
     * table and access checks pass.
     */
    private static final Integer BATCH_MAX_SIZE = 10_000;

    /**
     * Message templates whose %s placeholders receive the table name, or the record and the table
     * name for the delete message.
     */
    private static final String READ_ONLY_TABLE_EXCEPTION = "Table '%s' is on read only mode.";

    private static final String FAILED_CREATE_RECORD_IN_TABLE = "Failed to create record in table: %s";

    private static final String FAILED_UPDATE_RECORD_IN_TABLE = "Failed to update record in table: %s";

    private static final String FAILED_DELETE_RECORD_IN_TABLE = "Failed to delete record %s from table: %s";

    private static final String NOT_AUTHORIZED_CREATE_RECORDS = "You are not authorized to create records in table %s";

    private static final String NOT_AUTHORIZED_UPDATE_RECORDS = "You are not authorized to update records in table %s";

    private static final String NOT_AUTHORIZED_UPDATE_RECORD = "You are not authorized to update this record";

    /**
     * Shared by all requests; the validator has no instance fields, so one instance serves every
     * call.
     */
    XAPIDataValidator dataValidator = new XAPIDataValidator();

    @GET
    @GZIP
    @NoCache
    @Path("{tableName}/metadata")
    @Produces("application/json")
    public Response getMetadata(@PathParam("tableName") String tableName) {
        // Any exception raised while looking up the table description or building the metadata is
        // logged and returned as an error response.
        try {
            RecordMetadata recordMetadata = new RecordMetadata(
                    CacheManager.getInstance().getEntityDescription(tableName)
            );

            return Response.ok(recordMetadata).build();
        } catch (Exception e) {
            log.error("Failed to generate metadata for " + tableName, e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/create")
    @Produces("application/json")
    @Consumes("application/json")
    public Response createEntities(@PathParam("tableName") String tableName,
                                   List<Map<String, Object>> dataList) {
        try {

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
            // The create right is checked before the read-only check, so a user without that right
            // gets the authorization message even for a non-table source.
            if (!entityAccess.canCreate()) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_CREATE_RECORDS, tableName));
            }
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
            }
            // A null list passes validateSize, but the forEach below then throws
            // NullPointerException, which the outer catch turns into an error response.
            validateSize(dataList);
            BatchResponse batchResponse = new BatchResponse();
            // createItem catches its own exceptions, so each input map yields exactly one response
            // item and one bad item does not stop the rest.
            dataList.forEach(itemFields -> {
                BatchResponseItem responseItem = createItem(entityDescription, itemFields);
                batchResponse.addBatchResponseItem(responseItem);
            });
            return Response.ok(batchResponse).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_CREATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/update")
    @Produces("application/json")
    @Consumes("application/json")
    public Response updateEntities(@PathParam("tableName") String tableName,
                                   List<Map<String, Object>> dataList) {
        try {

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
            }

            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
            // The restriction query "0=1" matches no rows, so it is read as having no update
            // access to the table at all.
            if ("0=1".equals(entityAccess.getRestrictQuery())) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_UPDATE_RECORDS, tableName));
            }

            ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
            // Reconciliation fields are how existing rows are found; without any, no item could be
            // matched, so the whole batch is rejected.
            if (CommonUtils.isEmpty(reconciliationQueryService.getReconciliationFields())) {
                throw new ValidationException(String.format(
                        "Reconciliation fields not found for tableName=%s", entityDescription.getTableName()));
            }

            // Size is checked only after the access and reconciliation checks, so those errors
            // take precedence over the size error.
            validateSize(dataList);
            BatchResponse batchResponse = new BatchResponse();

            dataList.forEach(itemFields -> {
                BatchResponseItem responseItem = updateItem(entityDescription, reconciliationQueryService, entityAccess, itemFields);
                batchResponse.addBatchResponseItem(responseItem);
            });

            return Response.ok(batchResponse).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @GZIP
    @NoCache
    @Path("{tableName}/save")
    @Produces("application/json")
    @Consumes("application/json")
    public Response saveEntities(@PathParam("tableName") String tableName,
                                   List<Map<String, Object>> dataList) {
        try {

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            if (!entityDescription.isTableSourceType()) {
                throw new IllegalArgumentException(String.format(READ_ONLY_TABLE_EXCEPTION, tableName));
            }

            ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
            if (CommonUtils.isEmpty(reconciliationQueryService.getReconciliationFields())) {
                throw new ValidationException(String.format(
                        "Reconciliation fields not found for tableName=%s", entityDescription.getTableName()));
            }

            // Save may either update or create each item, so it requires both rights before any
            // item is touched.
            EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
            if ("0=1".equals(entityAccess.getRestrictQuery())) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_UPDATE_RECORDS, tableName));
            }
            if (Boolean.FALSE.equals(entityAccess.canCreate())) {
                throw new ValidationException(String.format(NOT_AUTHORIZED_CREATE_RECORDS, tableName));
            }

            validateSize(dataList);
            BatchResponse batchResponse = new BatchResponse();

            dataList.forEach(itemFields -> {
                BatchResponseItem responseItem;
                // This try covers findSavedRecord as well, so a failing lookup query becomes an
                // ErrorItem for that item instead of ending the batch.
                try {
                    // A match sends the item to updateItem, which loads the record again with its
                    // own reconciliation query; no match sends it to createItem.
                    responseItem = findSavedRecord(entityDescription, itemFields)
                            .map(r -> {
                                Client2ServerConverter.applyFields(entityDescription, itemFields, r);
                                return r;
                            })
                            .map(r -> {
                                return updateItem(entityDescription, reconciliationQueryService, entityAccess, itemFields);
                            })
                            .orElseGet(() -> createItem(entityDescription, itemFields));
                } catch (Exception e) {
                    String causeMessage = ExceptionUtils.getCauseMessage(e);
                    log.error(String.format("Failed save record in table %s: %s", entityDescription.getSignature(), causeMessage));
                    responseItem = new ErrorItem(itemFields, causeMessage);
                }
                batchResponse.addBatchResponseItem(responseItem);
            });

            return Response.ok(batchResponse).build();
        } catch (Exception e) {
            log.error(String.format(FAILED_UPDATE_RECORD_IN_TABLE, tableName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * ANDs the user's restriction query with the reconciliation match, so a record the user cannot
     * see counts as absent and save will try to create it instead. A fresh
     * ReconciliationQueryService and EntityAccess are fetched on every call, even when the caller
     * already holds them.
     */
    public Optional<EntityDTO> findSavedRecord(EntityDescription entityDescription, Map<String, Object> fields) {
        ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(entityDescription);
        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        QueryWherePart whereQuery = reconciliationQueryService.getReconciliationQueryPart(fields);
        EntityDTO savedRecord = QueryUtils
                .select()
                .from(entityDescription)
                .where(whereQuery)
                .andWhere(entityAccess.getRestrictQuery())
                .getRecord();

        // getRecord returning null is the only case that yields an empty Optional.
        if (savedRecord != null) {
            return Optional.of(savedRecord);
        }

        return Optional.empty();
    }

    /**
     * Validates the map, converts it to an entity DTO and runs the create button logic, returning
     * the processed record's fields. Any exception becomes an ErrorItem carrying the cause
     * message, and it is logged without a stack trace.
     */
    private BatchResponseItem createItem(EntityDescription entityDescription, Map<String, Object> itemFields) {
        try {
            dataValidator.validateCreateData(entityDescription, itemFields);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

            EntityDTO entityDTO = XAPIClient2ServerConverter.toEntityDTO(entityDescription, itemFields);
            EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.CREATE_BUTTON_ID, entityDTO);
            // Attachments are applied after the create button logic has run, and to the converted
            // DTO rather than to the processed record that the response reports.
            XAPIClient2ServerConverter.applyMultipleAttachments(entityDescription, itemFields, entityDTO);

            return new SuccessItem(processedRecord.getFieldList());
        } catch (Exception e) {
            String causeMessage = ExceptionUtils.getCauseMessage(e);
            log.error(String.format("Failed create record in table %s: %s", entityDescription.getSignature(), causeMessage));
            return new ErrorItem(itemFields, causeMessage);
        }
    }

    /**
     * Requires at least one reconciliation value and loads the single matching record. It then
     * checks the per-record update right, overlays the incoming fields and runs the update button
     * logic. Any exception becomes an ErrorItem, just as in createItem.
     */
    private BatchResponseItem updateItem(EntityDescription entityDescription,
                                   ReconciliationQueryService reconciliationQueryService, EntityAccess entityAccess, Map<String, Object> itemFields
                                   ) {
        try {

            dataValidator.validateUpdateData(reconciliationQueryService.getReconciliationFields(), itemFields);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());

            EntityDTO entityToUpdate = getEntityToUpdate(entityDescription, reconciliationQueryService, entityAccess, itemFields);
            // This per-record check comes on top of the table-level "0=1" check done by the
            // endpoint.
            if (!entityAccess.canUpdate(entityToUpdate)) {
                throw new ValidationException(NOT_AUTHORIZED_UPDATE_RECORD);
            }

            XAPIClient2ServerConverter.applyFields(entityDescription, itemFields, entityToUpdate);
            EntityDTO processedRecord = externalEngine.processButton(ExternalLogicEngine.UPDATE_BUTTON_ID, entityToUpdate);

            return new SuccessItem(processedRecord.getFieldList());
        } catch (Exception e) {
            String causeMessage = ExceptionUtils.getCauseMessage(e);
            log.error(String.format("Failed update record in table %s: %s", entityDescription.getSignature(), causeMessage));
            return new ErrorItem(itemFields, causeMessage);
        }
    }

    /**
     * Exactly one match is required: for example zero matches give "0 records for update found by
     * reconciliationQuery [fields]" and two give "2 records ...". Either case throws, and
     * updateItem turns the exception into an ErrorItem.
     */
    private EntityDTO getEntityToUpdate(EntityDescription entityDescription, ReconciliationQueryService reconciliationQueryService,
                                        EntityAccess entityAccess, Map<String, Object> itemFields) {
        QueryWherePart rqQuery = reconciliationQueryService.getReconciliationQueryPart(itemFields);
        List<EntityDTO> entityList = QueryUtils
                .select()
                .from(entityDescription)
                .where(entityAccess.getRestrictQuery())
                .andWhere(rqQuery)
                .getRecordList();
        int listSize = CommonUtils.size(entityList);
        if (listSize != 1) {
            throw new IllegalArgumentException(String.format("%s records for update found by reconciliationQuery %s",
                    listSize, reconciliationQueryService.getReconciliationFields()));
        }
        return entityList.get(0);
    }

    private void validateSize(List<Map<String, Object>> itemFields) {
        // Only lists longer than the maximum are rejected, so exactly 10,000 items are allowed and
        // a null list is not rejected here.
        if (itemFields != null && itemFields.size() > BATCH_MAX_SIZE) {
            throw new IllegalArgumentException("Too large batch data. Max allowed size " + BATCH_MAX_SIZE);
        }
    }
}
