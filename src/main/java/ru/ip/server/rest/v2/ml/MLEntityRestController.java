/*
 * Serves the ENTITYTYPE records visible in the current and system workspaces, each one enriched
 * with lists of searchable field names from the table it describes. The endpoint builds one query
 * over ENTITYTYPE from the request's fields, filter, order and paging, and runs it through
 * ExternalLogicEngine. It then drops rows whose tables lack either the created or updated time
 * field and decorates each remaining row in prepareResponseFields. Entity descriptions come from
 * CacheManager throughout. The expand flag decides both which columns the query loads and which
 * ones are stripped from the output.
 */
package ru.ip.server.rest.v2.ml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.v2.ApiV2RestController;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.xapi.RecordListRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/ml/entity")
public class MLEntityRestController implements ApiV2RestController {
    private static final Log log = Log.getLogger(MLEntityRestController.class);

    /**
     * These names are left out of the indivisible_phrases and tags lists even when the fields
     * qualify.
     */
    private static final List<String> excludedFields = Arrays.asList(FieldNameConstants.CREATED_BY_ID, FieldNameConstants.UPDATED_BY_ID);
    /**
     * A described table must have every one of these fields, compared after toSystemCase, for its
     * row to be returned.
     */
    private static final List<String> necessaryFields = Arrays.asList(FieldNameConstants.CREATED_TIME, FieldNameConstants.UPDATED_TIME);

    /**
     * Answers with a map holding the processed rows under "tables" and the current workspace id
     * under "workspaceId". Any exception is logged together with the request and converted by
     * toErrorResponse.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/metadata")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    public Response getGlobalSearchEntityList(@DefaultValue("false") @QueryParam("expand") Boolean isExpanded,
                                              RecordListRequest request) {
        try {
            // The bound IN list covers both the caller's workspace and the system workspace.
            List<Integer> workspaces = Arrays.asList(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID);
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription("ENTITYTYPE");
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(eDescription.getEntityTypeId());

            List<String> selectFields = new ArrayList<>();
            // The key field is appended only when the caller names fields; when none are named,
            // the empty list goes to select unchanged.
            if (!CommonUtils.isEmpty(request.getSelectFields())) {
                selectFields.addAll(request.getSelectFields());
                selectFields.add(eDescription.getKeyFieldName());
            }

            // Unless the request is expanded, linked and calculated fields are skipped at query
            // time, and prepareResponseFields also removes them from the output.
            SimpleQuery searchQuery = QueryUtils.select(selectFields)
                    .skipLinkedFields(!isExpanded)
                    .skipCalculatedFields(!isExpanded)
                    .from(eDescription);
            searchQuery.where("workspaceId in (:wsids)");
            searchQuery.bind("wsids", workspaces);

            if (!CommonUtils.isEmpty(request.getSearch())) {
                // The search value, converted to a string, is joined to the workspace filter as a
                // further condition.
                searchQuery.andWhere(CastUtils.getStringValue(request.getSearch()));
            }

            // When no paging object is sent, the query reads up to API_SELECT_MAX_SIZE rows
            // starting at row 0.
            Paging paging = Optional.ofNullable(request.getPaging()).orElse(new Paging(0, Constants.API_SELECT_MAX_SIZE));

            // An explicit order string wins; the paging orderBy map is used only when no order
            // string is given.
            if (!CommonUtils.isEmpty(request.getOrder())) {
                searchQuery.orderBy(CastUtils.getStringValue(request.getOrder()));
            } else if (!CommonUtils.isEmpty(paging.getOrderBy())) {
                searchQuery.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
            }

            // Null fields in a supplied paging object get the same defaults; for example, startRow
            // 20 with no count reads from row 20 onward, up to API_SELECT_MAX_SIZE rows.
            Integer startRow = Optional.ofNullable(paging.getStartRow()).orElse(0);
            Integer count = Optional.ofNullable(paging.getCount()).orElse(Constants.API_SELECT_MAX_SIZE);
            searchQuery.limitWithOffset(startRow, count);

            List<EntityDTO> resultList = externalEngine.getEntityList(searchQuery, QueryType.DEFAULT);

            // Filtering runs before decoration, so prepareResponseFields only sees rows whose
            // tables pass validateTableFields.
            List<Map<String, Object>> tables = resultList
                    .stream()
                    .filter(this::validateTableFields)
                    .map(entityDTO -> prepareResponseFields(eDescription, entityDTO, entityDTO.getFieldList(), isExpanded))
                    .collect(Collectors.toList());

            Map<String, Object> response = new HashMap<>();
            response.put("tables", tables);
            response.put("workspaceId", ContextUtils.getWorkspaceId());
            return Response.ok(response).build();
        } catch (Exception e) {
            log.error("Failed getGlobalSearchEntityList from table ENTITYTYPE with parameters: " + request, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Looks up the table named in the row's "tablename" value and keeps the row only when that
     * table has both required time fields.
     */
    private boolean validateTableFields(EntityDTO entityDTO) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getAsString("tablename"));
        Set<String> necessaryFieldsFromTable = eDescription.getFieldList().values()
                .stream()
                .map(field -> CommonUtils.toSystemCase(field.getFieldName()))
                .filter(necessaryFields::contains)
                .collect(Collectors.toSet());
        // Collecting into a set removes duplicate matches, so the size reaches 2 only when both
        // names occur; a table with just the created time gives 1 and is dropped.
        return necessaryFieldsFromTable.size() == necessaryFields.size();
    }

    /**
     * Writes the search-related lists into fieldValues, which is the row's field map, and returns
     * that same map. entityDescription is the ENTITYTYPE description, used only for stripping
     * fields; the table the row describes is looked up separately.
     */
    private Map<String, Object> prepareResponseFields(EntityDescription entityDescription,
                                                      EntityDTO entityType, Map<String,
                                                      Object> fieldValues, Boolean isExpanded) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityType.getAsString("tablename"));
        // Only active fields with a positive text search boost factor count. Every list below is
        // drawn from this set, so the order of names in each list is not fixed.
        Set<EntityField> tableFields = eDescription.getFieldList().values().stream()
                .filter(field -> field.getTextSearchBoostFactor() > 0)
                .filter(EntityField::isActive)
                .collect(Collectors.toSet());

        List<String> commentFields = tableFields.stream()
                .filter(field -> WidgetType.COMMENT_LIST.equals(field.getFieldFormat().getWidgetType()))
                .map(EntityField::getFieldName)
                .collect(Collectors.toList());
        // Each widget list names the fields whose format uses that widget: first comment lists,
        // then single attachments, then attachment lists.
        fieldValues.put("comments", commentFields);

        List<String> singleAttachmentFields = tableFields.stream()
                .filter(field -> WidgetType.ATTACHMENT.equals(field.getFieldFormat().getWidgetType()))
                .map(EntityField::getFieldName)
                .collect(Collectors.toList());
        fieldValues.put("attachment", singleAttachmentFields);

        List<String> multipleAttachmentFields = tableFields.stream()
                .filter(field -> WidgetType.ATTACHMENT_LIST.equals(field.getFieldFormat().getWidgetType()))
                .map(EntityField::getFieldName)
                .collect(Collectors.toList());
        fieldValues.put("attachment_list", multipleAttachmentFields);

        // The phrase and tag lists leave out the names in excludedFields, while the widget lists
        // above do not.
        List<String> indivisiblePhraseFields = tableFields.stream()
                .filter(field -> Boolean.TRUE.equals(field.getIndivisiblePhrase()))
                .map(EntityField::getFieldName)
                .filter(fieldName -> !excludedFields.contains(fieldName))
                .collect(Collectors.toList());
        fieldValues.put("indivisible_phrases", indivisiblePhraseFields);

        List<String> tags = tableFields.stream()
                .filter(field -> {
                    // Tags build a FieldFormat from the field's format id and accept autocomplete
                    // widgets and both kinds of combobox.
                    FieldFormat fieldFormat = new FieldFormat(field.getFieldFormatId());
                    WidgetType widgetType = fieldFormat.getWidgetType();
                    return WidgetType.isAutocompleteType(widgetType) || WidgetType.COMBOBOX.equals(widgetType) || WidgetType.COMBOBOX_WITH_ICON.equals(widgetType);
                }).map(EntityField::getFieldName)
                .filter(fieldName -> !excludedFields.contains(fieldName))
                .collect(Collectors.toList());
        fieldValues.put("tags", tags);

        // Reads this table's ML search settings row from sys_entitymlsearch by entity type id, if
        // such a row exists.
        EntityDTO entityMlSearchDTO = QueryUtils.select()
                .from("sys_entitymlsearch")
                .where("entitytypeid = " + eDescription.getEntityTypeId())
                .getRecord();

        // Without a settings row the id list is empty, so tags_search comes out empty.
        List<Integer> tagFieldsIds = entityMlSearchDTO == null ? new ArrayList<>() : CommonUtils.emptySub(entityMlSearchDTO.getIntegerArray("tags"), new ArrayList<>());

        List<String> tagsSearch = new ArrayList<>();
        // tags_search keeps only the qualifying fields whose entity field id is listed; for
        // example, ids [12, 40] where only field 12 is active and boosted yields that one name.
        tableFields.forEach(field -> {
            if (tagFieldsIds.contains(field.getEntityFieldId())) {
                tagsSearch.add(field.getFieldName());
            }
        });
        fieldValues.put("tags_search", tagsSearch);

        // Expanded requests keep the linked and calculated values.
        if (Boolean.TRUE.equals(isExpanded)) {
            return fieldValues;
        }

        // The names removed come from the ENTITYTYPE description, matching what the query skipped
        // when not expanded.
        entityDescription.getLinkedFieldNames().forEach(fieldValues::remove);
        entityDescription.getCalculatedFieldNames().forEach(fieldValues::remove);
        return fieldValues;
    }
}
