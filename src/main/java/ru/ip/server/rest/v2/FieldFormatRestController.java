/*
 * Serves the /v2/fieldformat REST endpoints, which turn a field format's lookup settings into
 * value lists for clients. They return distinct values of an entity field, key/display strings
 * with or without a total count, grid and tree lookups, a single display value and a duplicate
 * check. Endpoints that take a fieldFormatIdentity path parameter resolve the FieldFormat through
 * CacheManager by id or name and delegate to a public helper that takes the FieldFormat directly.
 * Any exception is logged and turned into a response by toErrorResponse. The list helpers share
 * getLookupListEntityDTO, which builds a context record from the request so lookup queries resolve
 * against the client's current values.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.TreeQueryBuilder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetTypeUtils;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.LookupListRequest;
import ru.ip.server.rest.v2.response.LookupValuesDataResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/fieldformat")
public class FieldFormatRestController implements ApiV2RestController {

    /**
     * Format for error logs: the failing method name, the field format identity from the path,
     * then the cause message taken from ExceptionUtils.
     */
    private static final String EXCEPTION_BASE_MESSAGE = "Failed to execute %s for %s: %s";
    /**
     * Localization key for the error logged when the distinct-data lookup fails; it is resolved
     * with the entity type and the field name as arguments.
     */
    @SuppressWarnings("squid:S1192")
    private static final String LOCALIZATION_DISTINCT_DATA_EXCEPTION_MESSAGE
            = "FieldFormatRestController.distinctDataExceptionMessage";
    /**
     * Localization key for the warning logged when a lookup map contains a null key; its arguments
     * are the lookup entity, the lookup field and the field format id.
     */
    private static final String LOCALIZATION_LOOKUP_WITH_NULLS_MESSAGE
            = "FieldFormatRestController.lookupWithNullsMessage";
    private static final Log log = Log.getLogger(FieldFormatRestController.class);

    /**
     * Method returns collection of distinct values for field of filter
     * @param entityType Entity type or its id
     * @param entityFieldName Field of entity which we want to filter
     * @param lookupListRequest Paging, filter and search part of the request
     * @return Response with collection of distinct values
     */
    @POST
    @Path("/lookup_data/{entityType}/{entityFieldName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValuesByName(@PathParam("entityType") final String entityType,
                                          @PathParam("entityFieldName") final String entityFieldName,
                                          final LookupListRequest lookupListRequest) {
        try {
            // The entity is found by id or name, and an unknown field name throws here; the catch
            // below turns both failures into an error response.
            final EntityDescription entityDescription =
                    CacheManager.getInstance().getEntityDescriptionByIdOrName(entityType);
            final EntityField entityField = entityDescription.getEntityFieldOrThrowException(entityFieldName);
            final FieldFormat searchFieldFormat = entityField.getSearchFieldFormat();

            // Combobox-family widgets get distinct raw values of the field itself, each decorated
            // with its display text from the search field format. The word part of the request is
            // not applied in this branch. All other widgets take the joined lookup path below.
            if (WidgetTypeUtils.isComboboxFamily(searchFieldFormat.getWidgetType())) {
                final SimpleQuery query = QueryUtils.select(Collections.singletonList(entityField.getFieldName()))
                        .distinct(entityField.getFieldName())
                        .from(entityField.getEntityTypeId());

                // Paging and filter are both optional; when they are absent the query has no row
                // limit and no extra condition.
                Optional.ofNullable(lookupListRequest.getPaging()).ifPresent(paging ->
                        query.limitWithOffset(paging.getStartRow(), paging.getCount())
                );
                Optional.ofNullable(lookupListRequest.getFilter()).ifPresent(filters ->
                        query.andWhere(JsonFilterBuilder.getFilter(entityDescription, filters).toQueryPart())
                );

                final List<Object> values = query.getObjectList();
                final List<String> resultList = values.stream()
                        .map((value) -> {
                            return PresentationUtils.appendDisplayValue(value, searchFieldFormat.getLookupValueDisplay(value));
                        })
                        .collect(Collectors.toList());
                return Response.ok(resultList).build();
            }
            // Builds a join-chain path from the requested field to a field of the referenced
            // entity, so the display and icon columns are read through the reference.
            final Function<String, String> makeJoinChain = (fieldName) ->
                    QueryBuilderHelper.makeJoinChain(entityFieldName, fieldName);
            final String dspFieldName = makeJoinChain.apply(searchFieldFormat.getLookupFieldDisplay());
            // Column order is key field, then display path, then the optional icon path. Distinct
            // is keyed on the display path, so rows that share a display value are collapsed.
            final List<String> selectFields = new ArrayList(Arrays.asList(entityField.getFieldName(), dspFieldName));
            searchFieldFormat.getLookupFieldIcon().ifPresent((iconFieldName) ->
                    selectFields.add(makeJoinChain.apply(iconFieldName))
            );

            final SimpleQuery query = QueryUtils.select(Collections.unmodifiableList(selectFields))
                    .distinct(dspFieldName)
                    .from(entityField.getEntityTypeId());

            // A null or empty word part adds no search condition. Otherwise
            // buildWhereQueryByFields builds the search over the key field (with its own data
            // type) and the display path (treated as STRING).
            Optional.ofNullable(lookupListRequest.getWordPart()).filter(wordPart -> !CommonUtils.isEmpty(wordPart))
                    .ifPresent((wordPart) -> {
                        query.where(FieldFormat.buildWhereQueryByFields(
                                entityField.getFieldName(), dspFieldName, entityDescription.getKeyFieldName(),
                                entityField.getSystemDataType(), SystemDataType.STRING, wordPart));
                    });
            Optional.ofNullable(lookupListRequest.getPaging()).ifPresent((paging) -> {
                query.limitWithOffset(paging.getStartRow(), paging.getCount());
            });
            Optional.ofNullable(lookupListRequest.getFilter()).ifPresent((filters) -> {
                query.andWhere(JsonFilterBuilder.getFilter(entityDescription, filters).toQueryPart());
            });

            // A null column becomes an empty string, so every row string keeps the same number of
            // parts.
            final Function<Object, String> convertToStringOrEmpty = object -> Objects.isNull(object) ? "" : CastUtils.getStringValue(object);
            // Record fields are keyed by the SQL alias of a joined column, not by the join path
            // itself, so reads go through getJoinedFieldSqlAlias.
            final Function<String, String> makeJoinChainFieldAlias = fieldName -> QueryBuilderHelper.getJoinedFieldSqlAlias(makeJoinChain.apply(fieldName));
            // Each record becomes one string made of key, display and, when an icon field is
            // configured, icon, joined by "$>$>$". For example, key 7 with display Moscow and no
            // icon gives "7$>$>$Moscow".
            return query.getRecordList().stream()
                    .map(EntityDTO::getFieldList)
                    .map((fields) -> {
                        final ArrayList<String> row = new ArrayList(3);
                        row.add(convertToStringOrEmpty.apply(fields.get(entityFieldName)));
                        row.add(convertToStringOrEmpty.apply(fields.get(makeJoinChainFieldAlias.apply(searchFieldFormat.getLookupFieldDisplay()))));
                        searchFieldFormat.getLookupFieldIcon().ifPresent((iconFieldName) -> {
                            row.add(convertToStringOrEmpty.apply(fields.get(makeJoinChainFieldAlias.apply(iconFieldName))));
                        });
                        return String.join("$>$>$", row);
                    })
                    .collect(Collectors.collectingAndThen(Collectors.toList(), (list) -> Response.ok(list).build()));
        } catch (Exception e) {
            // The localized message carries the entity type and field name, and the exception is
            // passed to the log so its stack trace is kept.
            log.error(LocalizationService.getInstance().getLocalizedSystemMessage(
                    LOCALIZATION_DISTINCT_DATA_EXCEPTION_MESSAGE, entityType, entityFieldName), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Plain lookup: resolves the field format by id or name and returns the key/display string
     * list from getLookupValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValuesByName(@PathParam("fieldFormatIdentity") String fieldFormatIdentity,
                                          LookupListRequest lookupListRequest){
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupValuesByName"
                    , fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Same as the plain lookup, but the response also carries a total count of matches through
     * getLookupListValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookuplist")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLookupValuesWithDataByName(@PathParam("fieldFormatIdentity") String fieldFormatIdentity,
                                                  LookupListRequest lookupListRequest){
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupListValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupValuesWithDataByName",
                    fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Wraps getLookupList in a 200 response. Any failure is logged and mapped through
     * toErrorResponse, so callers always get a Response back.
     */
    @SuppressWarnings("unused")
    public Response getLookupValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        try {
            return Response.ok(getLookupList(fieldFormat, lookupListRequest)).build();
        } catch (Exception exception) {
            log.error("Failed to get lookup data", exception);
            return toErrorResponse(exception);
        }
    }

    /**
     * getLookupList and getCountLookupList each build their own context record from the same
     * request. The page and the count therefore follow the same fields and word part.
     */
    @SuppressWarnings("unused")
    public Response getLookupListValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        try {
            List<String> lookupList = getLookupList(fieldFormat, lookupListRequest);

            LookupValuesDataResponse response = new LookupValuesDataResponse(lookupList, getCountLookupList(fieldFormat, lookupListRequest));
            return Response.ok(response).build();
        } catch (Exception exception) {
            log.error("Failed to get lookup data", exception);
            return toErrorResponse(exception);
        }
    }

    /**
     * The count is computed from the context record, fields and word part only. Paging is not
     * passed, so it covers every page of matches.
     */
    public Integer getCountLookupList(FieldFormat fieldFormat, LookupListRequest lookupListRequest){
        EntityDTO entityDTO = getLookupListEntityDTO(lookupListRequest);
        return fieldFormat.getCountLookupValues(entityDTO, lookupListRequest.getFields(), lookupListRequest.getWordPart());
    }

    /**
     * Asks the field format for a key-to-display map built from the context record, fields, word
     * part and paging. Each entry is rendered with Server2ClientConverter.getKeyValueString, and
     * the list follows the map's iteration order.
     */
    public List<String> getLookupList(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        final EntityDTO entityDTO = getLookupListEntityDTO(lookupListRequest);
        final Map<?, ?> lookupValues = fieldFormat.getLookupValues(
                entityDTO, lookupListRequest.getFields(), lookupListRequest.getWordPart(),
                lookupListRequest.getPaging()
        );
        // A null key is logged with the lookup entity, lookup field and field format id, then
        // removed, so no entry without a key reaches the client.
        if (lookupValues.containsKey(null)) {
            log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(
                    LOCALIZATION_LOOKUP_WITH_NULLS_MESSAGE, fieldFormat.getLookupEntity(),
                    fieldFormat.getLookupField(), fieldFormat.getFieldFormatId()));
            lookupValues.remove(null);
        }
        return lookupValues.entrySet().stream()
                .map(e -> Server2ClientConverter.getKeyValueString(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Builds the context record. With an entity type id, the fields are converted using that
     * entity's description. With only fields, they are converted without a description. With
     * neither, an empty EntityDTO is returned.
     */
    private EntityDTO getLookupListEntityDTO(LookupListRequest lookupListRequest){
        EntityDTO entityDTO = new EntityDTO();
        if (lookupListRequest.getEntityTypeId() != null) {
            final EntityDescription entityDescription =
                    CacheManager.getInstance().getEntityDescription(lookupListRequest.getEntityTypeId());
            entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, lookupListRequest.getFields());
        } else if (lookupListRequest.getFields() != null) {
            entityDTO = Client2ServerConverter.toEntityDTO(lookupListRequest.getFields());
        }
        return entityDTO;
    }

    /**
     * Grid lookup: resolves the field format by id or name and delegates to getLookupGridValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookupgrid")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("rawtypes")
    public Response getLookupGridValuesById(@PathParam("fieldFormatIdentity") String fieldFormatIdentity,
                                       LookupListRequest lookupListRequest){
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupGridValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupGridValuesById"
                    , fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    /**
     * A grid lookup needs a lookup view name. Without one it throws IllegalArgumentException,
     * which the catch turns into an error response.
     */
    @SuppressWarnings({"unused", "rawtypes"})
    public Response getLookupGridValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        try {
            if (fieldFormat.getLookupViewName() == null) {
                throw new IllegalArgumentException("Can't process lookup subgrind for fieldFormat " +
                        fieldFormat.getFieldFormatId() + ": lookupDisplayId is null");
            }

            // Context record built by the same three-way rule as getLookupListEntityDTO.
            EntityDTO entityDTO;
            if (lookupListRequest.getEntityTypeId() != null) {
                final EntityDescription entityDescription =
                        CacheManager.getInstance().getEntityDescription(lookupListRequest.getEntityTypeId());
                entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, lookupListRequest.getFields());
            } else if (lookupListRequest.getFields() != null) {
                entityDTO = Client2ServerConverter.toEntityDTO(lookupListRequest.getFields());
            } else {
                entityDTO = new EntityDTO();
            }
            // The lookup query, resolved against the context record, fields and word part, becomes
            // the extra query part that restricts the view's rows.
            String ffQuery = fieldFormat.getLookupEntityResolvedQuery(entityDTO, lookupListRequest.getFields(), lookupListRequest.getWordPart());

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            // The view data is produced by a fresh ViewRestController. The request passes on the
            // client's select fields, filter, paging and skip-user-settings flag unchanged.
            ViewRestController viewRestController = new ViewRestController();

            DisplayDataRequest displayDataRequest = new DisplayDataRequest();
            displayDataRequest.setAddlQueryPart(ffQuery);
            displayDataRequest.setSelectFields(lookupListRequest.getSelectFields());
            displayDataRequest.setFilter(lookupListRequest.getFilter());
            displayDataRequest.setPaging(lookupListRequest.getPaging());
            displayDataRequest.setSkipUserSettings(lookupListRequest.getSkipUserSettings());

            return viewRestController.getDisplayData(displayDescription, displayDataRequest);
        } catch (Exception e) {
            log.error("Failed to get LookupGridValues", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Tree lookup: resolves the field format by id or name and delegates to getLookupTreeValues.
     */
    @POST
    @Path("/{fieldFormatIdentity}/lookuptree")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("rawtypes")
    public Response getLookupTreeValuesById(@PathParam("fieldFormatIdentity") String fieldFormatIdentity, LookupListRequest lookupListRequest) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getLookupTreeValues(fieldFormat, lookupListRequest);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getLookupTreeValuesById"
                    , fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    //TODO REFACTOR
    @SuppressWarnings({"unused", "rawtypes", "squid:S3776", "squid:S138"})
    public Response getLookupTreeValues(FieldFormat fieldFormat, LookupListRequest lookupListRequest) {
        // Builds and runs a hierarchical query over the field format's lookup view. It returns one
        // field map per node, plus a child count when the request has no search word.
        try {
            if (fieldFormat.getLookupViewName() == null) {
                throw new IllegalArgumentException("Can't process lookup tree for fieldFormat " +
                        fieldFormat.getFieldFormatId() + ": lookupDisplayId is null");
            }

            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            // A tree needs a hierarchy field on the view. That field holds each row's parent
            // reference: below, children are selected by it and counted where it equals a node's
            // id.
            if (displayDescription.getHierarchyField() == null) {
                throw new IllegalArgumentException("Can't process lookup tree for fieldFormat " +
                        fieldFormat.getFieldFormatId() + ": hierarchyField is null for display " +
                        displayDescription.getViewName());
            }
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            EntityField hEntityField = eDescription.getEntityFieldOrThrowException(displayDescription.getHierarchyField());


            // "1=1" is a neutral condition, so TreeQueryBuilder receives a valid condition even
            // when a part does not apply.
            String whereQueryPart = "1=1";
            String overallWhereQuery = "1=1";
            String whereQueryWordPart = "1=1";
            
            EntityDTO entity = new EntityDTO();
            if (lookupListRequest.getEntityTypeId() != null) {
                final EntityDescription entityDescription =
                        CacheManager.getInstance().getEntityDescription(lookupListRequest.getEntityTypeId());
                entity = Client2ServerConverter.toEntityDTO(entityDescription, lookupListRequest.getFields());
            } else if (lookupListRequest.getFields() != null) {
                entity = Client2ServerConverter.toEntityDTO(lookupListRequest.getFields());
            }
            // Restriction from the lookup definition and the context record, built without a
            // search string. An empty result falls back to the neutral condition.
            QueryWherePart queryWherePart = fieldFormat.getLookupEntityQueryWithSearchString(entity, lookupListRequest.getFields(), null);
            whereQueryPart = queryWherePart.getWhereQuery();
            if (Boolean.TRUE.equals(CommonUtils.isEmpty(whereQueryPart))) {
                whereQueryPart = "1=1";
            }
            
            // Access restriction for the view's entity. It is appended to the root query further
            // down.
            String accessQuery = EntityAccess.getRestrictQuery(eDescription.getEntityTypeId());

            // Child counts are added only when the request has no search word, so search results
            // are not enriched.
            Boolean enrichChildrenCount = CommonUtils.isEmpty(lookupListRequest.getWordPart());
            String wordPartParameter = null;
            String parentIdParameter = null;
            // user input is passed to the query as bind parameters
            if (!CommonUtils.isEmpty(lookupListRequest.getWordPart())) {
                // A search word gives a case-insensitive contains match on the display field; for
                // example, "mos" is bound as "%mos%". Without a search word, a parent id selects
                // that parent's children, and with neither the query selects the top level.
                whereQueryWordPart = "lower(" + fieldFormat.getLookupFieldDisplay() + ") like lower(:lookupWordPart)";
                wordPartParameter = "%" + lookupListRequest.getWordPart() + "%";
            } else if (lookupListRequest.getParentId() != null) {
                if (CastUtils.isNumberContent(lookupListRequest.getParentId())) {
                    // A numeric parent id is written into the condition directly. For example,
                    // parentId 42 gives "<hierarchy field>=42". Any other value is bound as
                    // lookupParentId.
                    overallWhereQuery = hEntityField.getFieldName() + "=" + lookupListRequest.getParentId();
                } else {
                    overallWhereQuery = hEntityField.getFieldName() + "=:lookupParentId";
                    parentIdParameter = String.valueOf(lookupListRequest.getParentId());
                }
            } else {
                overallWhereQuery = "level=1";
            }
            // The view's hierarchy root query is first resolved with the context record's fields.
            // "<hierarchy field> is null" is the substitute given to CommonUtils.emptySub for an
            // empty result, and the access restriction is then appended.
            String hierarchyRootQuery = SQLUtils.appendQuery(CommonUtils.emptySub(SQLUtils.resolveQueryParameters(
                    displayDescription.getHierarchyRootQuery(), entity.getFieldList()),
                    hEntityField.getFieldName() + " is null"), accessQuery);
            String treeSqlQuery = TreeQueryBuilder.resolveAutocompleteTreeQuery(eDescription, fieldFormat,
                    hEntityField.getFieldName(), hierarchyRootQuery, whereQueryPart, whereQueryWordPart, overallWhereQuery);

            final SimpleQuery simpleQuery = QueryUtils.selectSql(treeSqlQuery);
            // Each parameter is bound only when its placeholder was put into the query above.
            if (wordPartParameter != null) {
                simpleQuery.bind("lookupWordPart", wordPartParameter);
            }
            if (parentIdParameter != null) {
                simpleQuery.bind("lookupParentId", parentIdParameter);
            }
            // Without paging, the result is capped at the first 5000 rows.
            if (lookupListRequest.getPaging() != null) {
                simpleQuery.limitWithOffset(lookupListRequest.getPaging().getStartRow(), lookupListRequest.getPaging().getCount());
            } else {
                simpleQuery.limitWithOffset(0, 5000);
            }
            List<EntityDTO> recordList = simpleQuery.getRecordList();

            List<Map<String,Object>> resultList = new ArrayList<>();

            // Child counts read the hierarchy field's own table, except for entities sourced from
            // a query, where the entity's view name is used.
            String hEFSqlTableName = hEntityField.getSqlTableName();
            if (eDescription.getSourceType() == SourceType.QUERY) {
                hEFSqlTableName = eDescription.getViewName();
            }

            // Counts the rows whose hierarchy field equals a node's id. It runs as one extra query
            // per returned node.
            String childrenCountSql = "select count(1) from "+hEFSqlTableName+" where " +
                    hEntityField.getSqlFieldName() +"=:id";
            recordList.forEach(entityDTO -> {
                Map<String,Object> fields = entityDTO.getFieldList();
                if (enrichChildrenCount) {
                    // The count is stored in the node's field map under the system-case form of
                    // "_$_HIERARCHYCHILDCOUNT", with the node's "id" field bound as the parent id.
                    fields.put(CommonUtils.toSystemCase("_$_HIERARCHYCHILDCOUNT"),
                            QueryUtils.selectSql(childrenCountSql)
                                    .bind("id", fields.get("id"))
                                    .getCount());
                }
                resultList.add(fields);
            });

            return Response.ok(resultList).build();
        } catch (Exception e) {
            log.error("Failed to get lookupTreeValuess", e);
            return toErrorResponse(e);
        }
    }

    /**
     * Display value for one stored value: resolves the field format by id or name and delegates to
     * getFieldDisplayValue.
     */
    @GET
    @Path("/{fieldFormatIdentity}/displayvalue/{rowId}")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings("rawtypes")
    public Response getDisplayValueByFFId(@PathParam("fieldFormatIdentity") String fieldFormatIdentity,
                                          @PathParam("rowId") String stringRowId) {
        try {
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdentity);
            return getFieldDisplayValue(fieldFormat, stringRowId);
        } catch (Exception e) {
            log.error(String.format(EXCEPTION_BASE_MESSAGE, "getDisplayValueByFFId"
                    , fieldFormatIdentity, ExceptionUtils.getCauseMessage(e)), e);
            return toErrorResponse(e);
        }
    }

    @SuppressWarnings({"unchecked", "unused", "rawtypes"})
    public Response getFieldDisplayValue(FieldFormat fieldFormat, String storedValue) {
        Map valuesMap = new HashMap<>();
        // The literal "null" is looked up only for string-family formats; otherwise it, like a
        // Java null, yields a "null"-to-"null" pair. For a numeric format, "null" returns that
        // single pair, while "5" is looked up as a one-element list. Each entry is rendered with
        // getKeyValueString.
        if (storedValue != null && (!("null".equalsIgnoreCase(storedValue)) ||
                SystemDataType.isStringFamily(fieldFormat.getSystemDataType()))) {
            valuesMap = fieldFormat.getLookupDisplayMap(Collections.singletonList(storedValue));
        } else {
            valuesMap.put("null", "null");
        }
        List<String> resultList = new ArrayList<>();
        valuesMap.forEach((k, v) -> resultList.add(Server2ClientConverter.getKeyValueString(k, v)));
        return Response.ok(resultList).build();
    }

    /**
     * Endpoint to check if same fieldformat was already created
     * @param fields fieldformat represented as collection of key-value
     * @return Collection of existed (completely the same) fieldformats
     * , otherwise return empty collection.
     */
    @POST
    @Path("/check_duplicates")
    @Produces(MediaType.APPLICATION_JSON)
    @SuppressWarnings({"unused", "squid:S1192"})
    public Response checkForDuplicates(Map<String, Object> fields) {
        // The posted map is wrapped as a FIELDFORMAT record and compared against stored field
        // formats by FieldFormatUtils.
        final EntityDTO ffRecord = new EntityDTO("FIELDFORMAT", fields);
        final List<EntityDTO> existedRecords = FieldFormatUtils.checkForDuplicates(ffRecord);

        // No match gives an empty JSON array.
        if (existedRecords.isEmpty()) {
            return Response.ok(Collections.emptyList()).build();
        }

        // Only the short name, display name and field format id are returned. Keys are compared
        // exactly against these lower-cased names, so other record fields are dropped.
        final List<String> responseFields
                = Arrays.asList(FieldNameConstants.SHORT_NAME.toLowerCase(),
                                FieldNameConstants.DISPLAY_NAME.toLowerCase(),
                                "fieldFormatId".toLowerCase());
        // Values are put into a HashMap directly, so a null in any of these fields is kept as
        // null.
        final List<Map<String, Object>> responseBody = existedRecords.stream()
                .map(r -> r.getFieldList().entrySet().stream()
                        .filter(e -> responseFields.contains(e.getKey()))
                        .collect(HashMap<String, Object>::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll))
                .collect(Collectors.toList());

        // One map per matching field format, in the order returned by the duplicate check.
        return Response.ok(responseBody).build();
    }
}
