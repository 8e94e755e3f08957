/*
 * Serves kanban board views: it loads a display's group columns, fetches the card records with the
 * paging, ordering and filter settings resolved for the request, and packs records, per-group
 * contents, filter metadata and a field mapping into a KanbanResponse. Groups come from one of
 * three sources chosen by the display's group type, and the same group lookup also backs the
 * static helpers that check card moves. Moves between groups are checked against per-display
 * restriction rows whose conditions run through JavaInterpreter, against workflow transitions when
 * the group field is a workflow step, and against a group's WIP limit. getData needs
 * enrichDisplayDataRequest to run first, because the later paging calls read the Paging it fills
 * in.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.presentation.KanbanGroupType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.ListFilterMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GroupState;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.rest.v2.request.PagingGroups;
import ru.ip.server.rest.v2.request.PagingOrder;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ApiV2ResponseFactory;
import ru.ip.server.rest.v2.response.KanbanResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class KanbanDataService implements ViewDataService {
    /**
     * Candidate system columns for the generic select list; each is added only when the entity
     * actually has that field.
     */
    private static final List<String> DEFAULT_SYSTEM_FIELDS = Stream.of(FieldNameConstants.SHORT_NAME, FieldNameConstants.IS_ACTIVE).collect(Collectors.toList());

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // Must come first: it guarantees a non-null Paging, which setListPagingParameters and
        // isCollapsedAllState read below.
        enrichDisplayDataRequest(request, displayDescription);
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());

        // Any select list sent by the client is replaced with the fixed set of kanban card columns
        // before the query is built.
        request.setSelectFields(getSelectFields(displayDescription));

        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
        setListPagingParameters(query, request.getPaging());

        // With no ordering from paging or user settings, cards fall back to being ordered by the
        // display's date field.
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(query.getQueryBuilder().getOrderByQuery()))) {
            query.orderBy(displayDescription.getDataDateField());
        }

        // Groups are loaded before the records so that enrichKanbanData can distribute each record
        // into its group's content list.
        List<Map<String, Object>> groups = getGroups(displayDescription);
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        Map<String, List<Map<String, Object>>> contents = EnrichmentUtils.enrichKanbanData(recordList,  entityDescription, displayDescription, groups);
        KanbanResponse listResponse = ApiV2ResponseFactory.createCommonBasedResponse(KanbanResponse.class, displayDescription, request);

        // When every group is collapsed, only group placeholders are added to the records and the
        // complex-field format metadata is skipped.
        if (isCollapsedAllState(request.getPaging())) {
            EnrichmentUtils.addGroupPlaceholder(recordList);
        } else {
            EnrichmentUtils.addComplexFieldFormatMetadataV2(entityDescription, recordList);
        }

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        listResponse.setContentsKanbanData(contents);
        // The kanban response is not paged by group, so the expanded total equals the record count
        // and the group total is fixed at zero.
        listResponse.setTotal(CastUtils.getLongValue(query.getCount()));
        listResponse.setTotalExpanded(listResponse.getTotal());
        listResponse.setTotalGroups(0L);
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));
        listResponse.setGroups(groups);
        listResponse.setFieldsMapping(getFieldsMapping(displayDescription));

        return listResponse;
    }

    /**
     * Collects the columns a card needs: key, group, display name, description, date and short
     * name, then every tag and color column, and the details display id column when one is
     * configured. Tag and color settings may name several columns, so CastUtils.getStringArray
     * splits each into a list before it is appended.
     */
    private List<String> getSelectFields(DisplayDescription displayDescription) {
        List<String> selectFields = new ArrayList<>();
        selectFields.add(displayDescription.getKeyField());
        selectFields.add(displayDescription.getDataGroupField());
        selectFields.add(displayDescription.getDataDisplayNameField());
        selectFields.add(displayDescription.getDataDescriptionField());
        selectFields.add(displayDescription.getDataDateField());
        selectFields.add(displayDescription.getDataShortnameField());

        List<String> tagFields = CastUtils.getStringArray(displayDescription.getDataTagsField());
        List<String> colorFields = CastUtils.getStringArray(displayDescription.getDataColorsField());
        selectFields.addAll(tagFields);
        selectFields.addAll(colorFields);
        if (displayDescription.getDetailsDisplayIdField()!= null) {
            selectFields.add(displayDescription.getDetailsDisplayIdField());
        }

        return selectFields;
    }

    /**
     * Tells the client which configured column fills each card role; the keys are the literal
     * names the client looks up, so renaming one changes the response contract.
     */
    private Map<String, String> getFieldsMapping(DisplayDescription displayDescription) {
        Map<String, String> fieldsMapping = new HashMap<>();
        fieldsMapping.put("dataIdField", displayDescription.getDataIdField());
        fieldsMapping.put("dataGroupField", displayDescription.getDataGroupField());
        fieldsMapping.put("dataDisplaynameField", displayDescription.getDataDisplayNameField());
        fieldsMapping.put("dataDescriptionField", displayDescription.getDataDescriptionField());
        fieldsMapping.put("dataTagsField", displayDescription.getDataTagsField());
        fieldsMapping.put("dataDateField", displayDescription.getDataDateField());
        fieldsMapping.put("dataColorsField", displayDescription.getDataColorsField());
        fieldsMapping.put("dataShortnameField", displayDescription.getDataShortnameField());
        return fieldsMapping;
    }

    /**
     * Returns one map per group column in display order, or an empty list when the group type is
     * none of MANUAL, ENTITY or QUERY. MANUAL reads sys_kanban_groups rows for this display sorted
     * by sortorder; ENTITY reads the configured column set from the group entity, filtered and
     * sorted by the configured fields; QUERY runs the configured SQL as is. Every branch passes
     * its rows through enrichGroupList with the group type before converting them to maps.
     */
    public static List<Map<String, Object>> getGroups(DisplayDescription displayDescription) {
        KanbanGroupType groupType = displayDescription.getGroupType();
        List<Map<String, Object>> groups = new ArrayList<>();
        if (KanbanGroupType.MANUAL.equals(groupType)) {
            List<EntityDTO> groupList = QueryUtils.select().from("sys_kanban_groups")
                    .where("displayid = :displayid").orderBy("sortorder")
                    .bind("displayid", displayDescription.getDisplayId())
                    .getRecordList();
            return CastUtils.entityListFields2ListMap(EnrichmentUtils.enrichGroupList(groupList, groupType, displayDescription));
        } else if (KanbanGroupType.ENTITY.equals(groupType)) {
            // Builds a comma-separated select list from the configured group columns, so each
            // configured name is used verbatim as a column expression.
            StringBuilder sb = new StringBuilder();
            sb.append(displayDescription.getGroupSysNameField()).append(", ");
            sb.append(displayDescription.getGroupDisplayNameField()).append(", ");
            sb.append(displayDescription.getGroupSortOrderField()).append(", ");
            sb.append(displayDescription.getGroupIsFinishField()).append(", ");
            sb.append(displayDescription.getGroupWipLimitField()).append(", ");
            sb.append(displayDescription.getGroupNormEiField()).append(", ");
            sb.append(displayDescription.getGroupNormField()).append(", ");
            sb.append(displayDescription.getGroupInitialDateField()).append(", ");
            sb.append(displayDescription.getCanEditItemField());

            List<EntityDTO> groupList = QueryUtils.select(sb.toString()).from(displayDescription.getGroupEntityId())
                    .where(getGroupsQueryFilter(displayDescription))
                    .orderBy(displayDescription.getGroupSortOrderField())
                    .getRecordList();
            return CastUtils.entityListFields2ListMap(EnrichmentUtils.enrichGroupList(groupList, groupType, displayDescription));
        } else if (KanbanGroupType.QUERY.equals(groupType)) {
            List<EntityDTO> groupList = QueryUtils.selectSql(displayDescription.getGroupQueryField()).getRecordList();
            return CastUtils.entityListFields2ListMap(EnrichmentUtils.enrichGroupList(groupList, groupType, displayDescription));
        }
        return groups;
    }

    /**
     * Builds the select list for generic data requests: the request's own fields, or the user's
     * saved display fields when the request has none. An empty base list is returned at once
     * without any extras. Otherwise the entity key, the display key, the available system fields,
     * the paging order-by fields, the partition fields and, for updatable displays, every required
     * entity field are appended in that order; nothing removes repeats, so a field may appear more
     * than once.
     */
    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request, DisplayDescription displayDescription, EntityDescription entityDescription) {
        List<String> selectFields;
        if (!CommonUtils.isEmpty(request.getSelectFields())) {
            selectFields = new ArrayList<>(request.getSelectFields());
        } else {
            selectFields = new ArrayList<>(displayDescription.getUserSettingsDisplayFields());
        }
        if (CommonUtils.isEmpty(selectFields)) {
            return selectFields;
        }

        selectFields.add(entityDescription.getKeyFieldName());
        selectFields.add(displayDescription.getKeyField());

        List<String> defaultSystemFields = DEFAULT_SYSTEM_FIELDS.stream()
                .filter(entityDescription::hasField).collect(Collectors.toList());
        if (!CommonUtils.isEmpty(defaultSystemFields)) {
            selectFields.addAll(defaultSystemFields);
        }

        // A missing Paging or order-by list yields an empty list rather than a null, so only the
        // field names of explicit sort entries are added.
        List<String> orderByFields = Optional.ofNullable(request.getPaging())
                .map(Paging::getOrderBy).orElse(new ArrayList<>()).stream()
                .map(PagingOrder::getFieldName).collect(Collectors.toList());
        if (!CommonUtils.isEmpty(orderByFields)) {
            selectFields.addAll(orderByFields);
        }

        // Partition fields sent in the paging win; the user's saved group-by fields are used only
        // when the paging has none.
        List<String> groupByFields = Optional.ofNullable(request.getPaging()).map(Paging::getPartitionBy).orElse(new ArrayList<>());
        if (CommonUtils.isEmpty(groupByFields)) {
            groupByFields = displayDescription.getUserSettingsGroupByFields();
        }
        if (!CommonUtils.isEmpty(groupByFields)) {
            selectFields.addAll(groupByFields);
        }

        // Required fields are selected only when the display allows updates, so that edited
        // records carry every mandatory value.
        if (displayDescription.getCanUpdate()) {
            List<String> mandatoryFields = entityDescription.getFieldList().values().stream()
                    .filter(EntityField::isRequired)
                    .map(EntityField::getFieldName)
                    .collect(Collectors.toList());
            if (!CommonUtils.isEmpty(mandatoryFields)) {
                selectFields.addAll(mandatoryFields);
            }
        }

        return selectFields;
    }

    /**
     * Wraps the resolved query filter and, when there is one, a per-field list of display strings
     * built from each filter value and its looked-up display text, so the client can show readable
     * filter chips.
     */
    ListFilterMetadata buildListFilterMetadata(DisplayDescription displayDescription,
                                               EntityDescription entityDescription, DisplayDataRequest request) {
        ListFilterMetadata listFilterMetadata = new ListFilterMetadata();
        listFilterMetadata.setFilter(getQueryFilter(request, displayDescription, entityDescription));

        if (listFilterMetadata.getFilter() != null) {
            Map<String, Map<String, String>> displayValues = PresentationUtils.getFieldDisplayMap(entityDescription,
                    listFilterMetadata.getFilter().extractFieldValues());
            Map<String, List<String>> fieldDisplayValuesMap = new HashMap<>();
            // For a field whose value map holds two entries, the list gets two strings, each
            // produced by appendDisplayValue from one value and its display text.
            displayValues.forEach((fieldName, vMap) -> fieldDisplayValuesMap.put(fieldName,
                    vMap.entrySet().stream()
                            .map(e -> PresentationUtils.appendDisplayValue(e.getKey(), e.getValue()))
                            .collect(Collectors.toList())));
            listFilterMetadata.setDisplayValues(fieldDisplayValuesMap);
        }
        return listFilterMetadata;
    }

    /**
     * Applies only the sort order from the paging; no offset or page size is set here, so the
     * whole result set is loaded.
     */
    void setListPagingParameters(SimpleQuery query, Paging paging) {
        query.orderByFields(QueryBuilderHelper.getOrderByMap(paging.getOrderBy()));
    }

    /**
     * True only when a Paging exists and carries a non-empty grouping section.
     */
    boolean hasPagingGroups(Paging paging) {
        return (paging != null && !CommonUtils.isEmpty(paging.getGrouping()));
    }

    /**
     * Null-safe check: a missing paging, grouping or state all yield false instead of throwing.
     */
    boolean isCollapsedAllState(Paging paging) {
        return GroupState.COLLAPSED_ALL.equals(Optional.ofNullable(paging)
                .map(Paging::getGrouping)
                .map(PagingGroups::getState)
                .orElse(null));
    }

    /**
     * Ensures the request has a Paging, building defaults from the display when it is absent, then
     * fills in the default partition settings on whichever Paging is present.
     */
    void enrichDisplayDataRequest(DisplayDataRequest request, DisplayDescription displayDescription) {
        if (request.getPaging() == null) {
            request.setPaging(getDefaultPagingByDisplayDescription(displayDescription));
        }

        // With no display description the generated default paging is kept and no partition
        // defaults are applied.
        if (displayDescription == null) {
            return;
        }

        Paging paging = request.getPaging();
        setDefaultPagingPartition(paging, displayDescription);
    }

    /**
     * Starts at offset 0 with the standard list page size, copies the user's saved sort fields
     * into PagingOrder entries when there are any, and adds the default partition settings.
     */
    Paging getDefaultPagingByDisplayDescription(DisplayDescription displayDescription) {
        Paging paging = new Paging(0, Constants.DEFAULT_LIST_PAGING_SIZE);
        if (displayDescription != null) {
            Optional.ofNullable(displayDescription.getUserSettingsOrderByFields())
                    .ifPresent(orderFields -> paging.setOrderBy(
                            orderFields.stream()
                                    .map(PagingOrder::of)
                                    .collect(Collectors.toList())));

            setDefaultPagingPartition(paging, displayDescription);
        }
        return paging;
    }

    /**
     * Partition fields and their aggregations come from the display only when the paging has no
     * partition list at all; an empty list already set on the paging is kept unchanged.
     */
    private void setDefaultPagingPartition(Paging paging, DisplayDescription displayDescription) {
        if (displayDescription == null) {
            return;
        }
        if (paging.getPartitionBy() == null) {
            paging.setPartitionBy(displayDescription.getUserSettingsGroupByFields());
            paging.setPartitionByAggregates(displayDescription.getFieldAggregations());
        }
    }

    /**
     * Checks a card move against the restriction row for this display whose group_in is the old
     * group and group_out is the new group. The move is allowed when either group name is missing
     * or no row matches; otherwise the row's condition is evaluated over the submitted fields, and
     * any exception during evaluation counts as a refusal.
     */
    public static Boolean isTransitionAllowed(Integer displayId, Map<String, Object> fields) {
        Boolean allowTransition = true;
        if ((fields.get("group_sysname_old") != null) && (fields.get("group_sysname_new") != null)) {
            ServerDTO serverDTO = new ServerDTO();
            serverDTO.set(fields);
            EntityDTO restrictDTO = QueryUtils.select().from("sys_group_restrictions")
                    .where("displaysettingsid = :displayId")
                    .andWhere("group_in= :group_in")
                    .andWhere("group_out= :group_out")
                    .bind("displayId", displayId)
                    .bind("group_in", fields.get("group_sysname_old"))
                    .bind("group_out", fields.get("group_sysname_new"))
                    .getRecord();
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(restrictDTO))) {
                try {
                    allowTransition = JavaInterpreter.evalCondition(restrictDTO.getAsString("condition"), serverDTO);
                } catch (Exception e) {
                    return false;
                }
            }
            return allowTransition;
        } else {
            return allowTransition;
        }
    }

    /**
     * Evaluates a workflow transition's condition against the client's fields, converted into an
     * entity record first. Unlike the display-restriction overload, an exception thrown while
     * loading or evaluating is passed on to the caller.
     */
    public static Boolean isTransitionAllowed(Integer transitionId, EntityDescription entityDescription, Map<String, Object> fields) {
        EntityDTO record = Client2ServerConverter.toEntityDTO(entityDescription, fields);
        EntityDTO transition = QueryUtils.getRecordById(EntityNameConstants.WORKFLOWTRANSITION, transitionId);
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.setRecord(record);
        return JavaInterpreter.evalCondition(transition.getAsString("transitionCondition"), serverDTO);
    }

    /**
     * Maps every group name on the board to whether a card currently in groupSysname may move
     * there, using the same restriction lookup and rules as the display-based isTransitionAllowed.
     * Groups with no restriction row map to true, and a condition that throws maps to false.
     */
    public static Map<String, Boolean> getTransitionRestrictions(DisplayDescription displayDescription, Map<String, Object> fields, String
            groupSysname) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set(fields);
        List<Map<String, Object>> groups = getGroups(displayDescription);
        // Names come from each group map's sysname entry; if two groups share a name, the later
        // result replaces the earlier one in the map.
        List<String> groupNames = groups.stream().map(group -> CastUtils.getStringValue(group.get("sysname"))).collect(Collectors.toList());
        Map<String, Boolean> groupRestrictions = new HashMap<>();
        for (String name : groupNames) {
            EntityDTO restrictDTO = QueryUtils.select().from("sys_group_restrictions")
                    .where("displaysettingsid = :displayId")
                    .andWhere("group_in= :group_in")
                    .andWhere("group_out= :group_out")
                    .bind("displayId", displayDescription.getDisplayId())
                    .bind("group_in", groupSysname)
                    .bind("group_out", name)
                    .getRecord();
            Boolean allowTransition = true;
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(restrictDTO))) {
                try {
                    allowTransition = JavaInterpreter.evalCondition(restrictDTO.getAsString("condition"), serverDTO);
                } catch (Exception e) {
                    allowTransition = false;
                }
            }
            groupRestrictions.put(name, allowTransition);
        }
        return groupRestrictions;
    }

    /**
     * Reports whether adding one more card to the named group would exceed that group's WIP limit.
     * The limit is read from the first group map holding the name among any of its values; with no
     * match an empty map leaves the limit null. Records are counted in the group with the
     * display's search fields applied.
     */
    public static Boolean isWipLimitExceeded(EntityDescription entityDescription, DisplayDescription displayDescription, String groupName,
                                             DisplaySearchFields searchFields) {
        List<Map<String, Object>> groups = getGroups(displayDescription);
        Map<String, Object> groupMap = groups.stream()
                .filter(group -> group.containsValue(groupName))
                .findFirst()
                .orElse(new HashMap<>());
        Integer wipLimit = CastUtils.getIntegerValue(groupMap.get(displayDescription.getGroupWipLimitField()));

        // Without explicit search fields, each search field of the display is filled with its
        // configured default value so the count uses the same default filtering as the board.
        if (searchFields == null) {
            Map<String, Object> sfMap = new HashMap<>();
            displayDescription.getSearchFieldMap()
                    .forEach((searchField, searchFieldDescription) -> sfMap.put(searchField,
                            DisplayDescriptionHelper.getSearchFieldDefaultValue(searchFieldDescription))
                    );
            searchFields = new DisplaySearchFields(displayDescription, sfMap);
        }

        Integer groupCount = QueryUtils.select(displayDescription.getDataGroupField()).from(entityDescription)
                .where(displayDescription.getDataGroupField() + " = :group_sysname")
                .setDisplayData(searchFields)
                .bind("group_sysname", (Boolean.TRUE.equals(CastUtils.isNumberContent(groupName))) ? CastUtils.getIntegerValue(groupName) : groupName)
                .getCount();
        // A null count becomes 0, then the card being moved is added: with 5 cards already in the
        // group, 6 is compared against the limit.
        groupCount = CommonUtils.nullSub(groupCount, 0) + 1;
        return CommonUtils.isMore(groupCount, wipLimit);
    }

    /**
     * Resolves the configured group filter with an empty parameter map into a where part, or
     * returns null when the display has no group filter.
     */
    public static QueryWherePart getGroupsQueryFilter(DisplayDescription displayDescription) {
        if (displayDescription.getGroupFilterQuery() != null) {
            return new QueryWherePart(SQLUtils.resolveQueryParameters(displayDescription.getGroupFilterQuery(), new HashMap<>()));
        }
        return null;
    }

    /**
     * Chooses which transition or button ids to execute for a card move. The caller's buttonId is
     * returned alone when the group does not change, when the group field is neither the workflow
     * step id nor the step name, or when the display has no kanban workflow. Otherwise the active
     * manual transitions between the two steps are looked up, and a null lookup result aborts the
     * move with a ValidationException.
     */
    public static List<Integer> getTransitionId(DisplayDescription displayDescription, Map<String, Object> fields, int buttonId) {
        Object oldGroup = fields.get("group_sysname_old");
        Object newGroup = fields.get("group_sysname_new");
        if (oldGroup.equals(newGroup)) return Collections.singletonList(buttonId);

        // Field-name comparison ignores case, so either spelling of the step id or step name
        // column selects the workflow path.
        boolean isStepName = FieldNameConstants.WORKFLOW_STEP_NAME.equalsIgnoreCase(displayDescription.getDataGroupField());
        boolean isStepId = FieldNameConstants.WORKFLOW_STEP_ID.equalsIgnoreCase(displayDescription.getDataGroupField());
        if (!isStepId && !isStepName) return Collections.singletonList(buttonId);

        Integer wfId = displayDescription.getKanbanWorkflowId();
        if (wfId == null) return Collections.singletonList(buttonId);

        List<Integer> transitionButtonId = getTransitionIdByIdOrName(wfId, oldGroup, newGroup, isStepId);

        if (transitionButtonId == null) {
            throw new ValidationException("Переход между группами запрещен, т.к. данный переход не поддерживается ЖЦ." +
                    " Необходимо доработать ЖЦ, чтобы переход был доступен.");
        }

        return CommonUtils.nullSub(transitionButtonId, Collections.singletonList(buttonId));
    }

    /**
     * Step-id groups are used directly; step-name groups are first resolved to step ids within the
     * workflow.
     */
    private static List<Integer> getTransitionIdByIdOrName(Integer wfId, Object oldGroup, Object newGroup, boolean isStepId) {
        if (isStepId) {
            return getTransitionIdByStepId(wfId, oldGroup, newGroup);
        }

        return getTransitionIdByStepName(wfId, oldGroup, newGroup);
    }

    /**
     * Looks up the step whose internal name matches each group value within the given workflow,
     * then searches transitions between the two resulting step ids.
     */
    private static List<Integer> getTransitionIdByStepName(Integer wfId, Object oldGroup, Object newGroup) {
        Object fromStepId = QueryUtils.select(FieldNameConstants.WORKFLOW_STEP_ID)
                .from(EntityNameConstants.WORKFLOWSTEP)
                .where("workflowid = :wfid and internalname = :wfstepname")
                .bind("wfid", wfId)
                .bind("wfstepname", CastUtils.getStringValue(oldGroup))
                .getSingleObject();

        Object toStepId = QueryUtils.select(FieldNameConstants.WORKFLOW_STEP_ID)
                .from(EntityNameConstants.WORKFLOWSTEP)
                .where("workflowid = :wfid and internalname = :wfstepname")
                .bind("wfid", wfId)
                .bind("wfstepname", CastUtils.getStringValue(newGroup))
                .getSingleObject();

        return getTransitionIdByStepId(wfId, fromStepId, toStepId);
    }

    private static Integer getTransitionButtonIdByStepId(Integer wfId, Object oldGroup, Object newGroup) {
        String query = "select b.buttonid from system.v_workflowtransition wt\n" +
                "inner join system.v_button b on wt.workflowtransitionid = b.workflowtransitionid\n" +
                "where wt.workflowid = :wfid and wt.isactive = 1 and transitiontype = 'MANUAL'\n" +
                "and wt.fromstepid = :fromstepid\n" +
                "and wt.tostepid = :tostepid";

        Object transitionObject = QueryUtils.selectSql(query)
                .bind("wfid", wfId)
                .bind("fromstepid", CastUtils.getIntegerValue(oldGroup))
                .bind("tostepid", CastUtils.getIntegerValue(newGroup))
                .getSingleObject();
        return CastUtils.getIntegerValue(transitionObject);
    }

    /**
     * Returns the ids of every active MANUAL transition in the workflow from one step to the
     * other; several matching transitions give several ids. Group values are cast to integers
     * before binding.
     */
    private static List<Integer> getTransitionIdByStepId(Integer wfId, Object oldGroup, Object newGroup) {
        String query = "select wt.workflowtransitionid from system.v_workflowtransition wt\n" +
                "where wt.workflowid = :wfid and wt.isactive = 1 and transitiontype = 'MANUAL'\n" +
                "and wt.fromstepid = :fromstepid\n" +
                "and wt.tostepid = :tostepid";

        return QueryUtils.selectSql(query)
                .bind("wfid", wfId)
                .bind("fromstepid", CastUtils.getIntegerValue(oldGroup))
                .bind("tostepid", CastUtils.getIntegerValue(newGroup))
                .getIntegerList();
    }
}
