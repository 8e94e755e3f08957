/*
 * Serves tree-shaped list displays, where each record's hierarchy field holds the key of its
 * parent. With a filter and no parent value given, it finds the matching keys, expands them
 * through a tree ids query, and pages that id list in memory. Otherwise it loads one level: the
 * roots, or the children of the given parent value, using a filter built from the hierarchy field.
 * Both paths add hierarchy data to the records before converting them for the client. The request
 * object is changed along the way: its filter and additional query part are overwritten.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.TreeQueryBuilder;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.filters.FilterFactory;
import ru.ip.server.rest.filters.SimpleOperator;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class TreeListDataService extends PlainListDataService {

    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        // The request is enriched before any check, so later reads of paging, filter and hierarchy
        // value see the enriched request.
        enrichDisplayDataRequest(request, displayDescription);
        if (displayDescription.getHierarchyField() == null) {
            throw new UnsupportedOperationException("Поле иерархии не задано для настройки отображения " + displayDescription.getViewName()
                    + ". Задайте поле иерархии или измените тип отображения на " + ViewType.LIST);
        }

        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        if (displayDescription.getKeyField() == null && entityDescription.getKeyEntityField() == null) {
            throw new ValidationException("Поле ключа не задано для настройки отображения " + displayDescription.getViewName() + ". Таблица " + entityDescription.getTableName() + ".");
        }

        // The key field comes from the display when it is set, otherwise from the entity's key
        // field name. The entity lookup throws if the field does not exist.
        EntityField keyField = entityDescription.getEntityFieldOrThrowException(CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName()));
        EntityField hEntityField = entityDescription.getEntityFieldOrThrowException(displayDescription.getHierarchyField());
        // Parent values in the hierarchy field are compared with key values, both in the SQL and
        // when binding ids. The two fields must therefore share a system data type.
        if (keyField.getSystemDataType() != hEntityField.getSystemDataType()) {
            throw new ValidationException("Тип данных " + keyField.getSystemDataType() + " ключевого поля " + keyField.getFieldName() +
                    " не совпадает с типом данных " + hEntityField.getSystemDataType() + " поля иерархии.");
        }

        List<EntityDTO> recordList = new ArrayList<>();
        Integer total;

        boolean hasHierarchyFieldValue = request.getHierarchyFieldValue() != null;
        // Search mode is used when a filter is present and no parent node was requested. Browsing
        // one level at a time cannot show filtered matches in their tree context.
        if (!MapUtils.isEmpty(request.getFilter()) && !hasHierarchyFieldValue) {
            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request);
            query.select(keyField.getFieldName());
            // Ids the client has excluded are removed from the matches; with none, the condition
            // is just "true".
            String whereQuery = buildWhereQuery(keyField, request.getExcludedIds());
            query.andWhere(whereQuery);

            // The paging for the match query comes from the display's default paging. Its size is
            // the request's default list size, or DEFAULT_LIST_PAGING_SIZE when none is given.
            setListPagingParameters(query, getDefaultPagingByDisplayDescription(displayDescription,
                    Optional.ofNullable(request.getDefaultListSize()).orElse(Constants.DEFAULT_LIST_PAGING_SIZE)));
            // Ids are read as integers or strings according to the key's data type. This keeps
            // them bindable to the key column later.
            List<?> matchIds = keyField.getSystemDataType() == SystemDataType.INTEGER ? query.getIntegerList() : query.getStringList();
            // In this mode the total is the count of filter matches, not the number of tree ids
            // shown.
            total = query.getCount();

            // The warning is added only when the matches reach SELECT_RESULT_LIST_MAX_SIZE. At
            // that point the tree built from them may be incomplete.
            if (matchIds.size() >= Constants.SELECT_RESULT_LIST_MAX_SIZE) {
                ContextUtils.addMessage(String.format("Количество записей после применения фильтров больше %d" +
                        ", возможно некорректное отображение дерева", Constants.SELECT_RESULT_LIST_MAX_SIZE), MessageType.WARNING);
            }

            if (!CommonUtils.isEmpty(matchIds)) {
                String excludedIds = request.getExcludedIds();

                // The ids query is built from the matched keys, the key and hierarchy fields, and
                // the excluded ids. The matched keys are bound below as :match_ids, and the query
                // returns its ids in a column named "id".
                String idsQuery = TreeQueryBuilder.resolveTreeListIdsQuery(entityDescription, keyField, hEntityField, keyField.getSqlFieldName() + " in (:match_ids)", excludedIds);
                SimpleQuery treeIdsQuery = QueryUtils.selectSql(idsQuery).bind("match_ids", matchIds);
                List<?> treeIds = keyField.getSystemDataType() == SystemDataType.INTEGER ?
                        treeIdsQuery.getIntegerList("id") :
                        treeIdsQuery.getStringList("id");
                boolean isPagingExists = !CommonUtils.isEmpty(request.getPaging());
                // The window over the tree ids starts at the request's start row, or 0. It is as
                // long as the request's count, or DEFAULT_LIST_PAGING_SIZE. For example, with 25
                // tree ids, start row 20 and count 10, lastRow is 30. Then 21 <= 25 but 31 > 25,
                // so the sublist is ids 20 to 24. A start row of 30 gives an empty page.
                int startRow = (isPagingExists && !CommonUtils.isEmpty(request.getPaging().getStartRow()) ? request.getPaging().getStartRow() : 0);
                int lastRow = startRow + (isPagingExists && !CommonUtils.isEmpty(request.getPaging().getCount()) ? request.getPaging().getCount() : Constants.DEFAULT_LIST_PAGING_SIZE);

                List<?> subList;
                if (startRow + 1 <= treeIds.size()) {
                    if (lastRow + 1 <= treeIds.size()) {
                        subList = treeIds.subList(startRow, lastRow);
                    } else {
                        subList = treeIds.subList(startRow, treeIds.size());
                    }
                } else {
                    subList = Collections.emptyList();
                }

                // An empty page skips the query, which also avoids binding an empty list to the IN
                // clause.
                recordList = subList.isEmpty() ?
                        Collections.emptyList() :
                        QueryUtils.select()
                                .from(entityDescription)
                                .setDisplayData(request.getDisplaySearchFields())
                                .where(keyField.getFieldName() + " in (:_tree_ids)")
                                .bind("_tree_ids", subList)
                                .getRecordList();
            }
        } else {
            if (request.getHierarchyFieldValue() == null) {
                // Root level: with no root query configured, roots are the rows whose hierarchy
                // field is null. The root query, which may be null, becomes the additional query
                // part.
                if (displayDescription.getHierarchyRootQuery() == null) {
                    request.setFilter(FilterFactory.createSimpleFilter(hEntityField.getFieldName(), SimpleOperator.ISNULL, null));
                }
                request.setAddlQueryPart(displayDescription.getHierarchyRootQuery());
            } else {
                // The existing filter is turned into query text before the filter is overwritten
                // below. The order matters, because getQueryFilter reads the filter that is about
                // to be replaced. The children returned therefore still respect the client's
                // filter.
                if (!MapUtils.isEmpty(request.getFilter())) {
                    request.setAddlQueryPart(getQueryFilter(request, displayDescription, entityDescription).toQueryPart());
                }
                request.setFilter(FilterFactory.createSimpleFilter(hEntityField.getFieldName(), SimpleOperator.EQ, request.getHierarchyFieldValue()));
            }
            // Two separate queries are built, so paging applies only to the record query and the
            // count covers the whole level.
            SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request, true);
            SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request, true);

            setListPagingParameters(query, request.getPaging());
            recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
            total = countQuery.getCount();
        }

        // Hierarchy data is added to the records before they are converted for the client.
        EnrichmentUtils.addHierarchyFieldV2(recordList, entityDescription, keyField, hEntityField, request, displayDescription);

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        listResponse.setTotal(CastUtils.getLongValue(total));
        // Only getData returns filter metadata. getDataWithoutDisplayFilters leaves it out.
        listResponse.setFilters(buildListFilterMetadata(displayDescription, entityDescription, request));

        return listResponse;
    }


    /**
     * Returns a NOT IN condition over the comma-separated ids, formatted for the field's data
     * type. A null or blank list gives the always-true condition "true", so the caller can pass
     * the result to andWhere unconditionally.
     */
    private String buildWhereQuery(EntityField field, String idsList) {
        if (idsList != null && !idsList.trim().isEmpty()) {
            return field.getFieldName() + " NOT IN (" + QueryBuilderHelper.buildFormattedStringList(field.getSystemDataType(), idsList) + ")";
        } else {
            return "true";
        }
    }

    /**
     * Loads one tree level like the browse branch of getData, but passes false instead of true
     * when building the base queries. It has no search mode: any client filter is dropped, because
     * it is always replaced by the root or parent filter. It also sets no filter metadata on the
     * response.
     */
    public ApiV2Response getDataWithoutDisplayFilters(DisplayDescription displayDescription, DisplayDataRequest request) {
        enrichDisplayDataRequest(request, displayDescription);
        if (displayDescription.getHierarchyField() == null) {
            throw new UnsupportedOperationException("Поле иерархии не задано для настройки отображения " + displayDescription.getViewName()
                    + ". Задайте поле иерархии или измените тип отображения на " + ViewType.LIST);
        }

        ListRecordResponse listResponse = new ListRecordResponse(displayDescription);

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
        if (displayDescription.getKeyField() == null && entityDescription.getKeyEntityField() == null) {
            throw new ValidationException("Поле ключа не задано для настройки отображения " + displayDescription.getViewName() + ". Таблица " + entityDescription.getTableName() + ".");
        }

        EntityField keyField = entityDescription.getEntityFieldOrThrowException(CommonUtils.emptySub(displayDescription.getKeyField(), entityDescription.getKeyFieldName()));
        EntityField hEntityField = entityDescription.getEntityFieldOrThrowException(displayDescription.getHierarchyField());
        if (keyField.getSystemDataType() != hEntityField.getSystemDataType()) {
            throw new ValidationException("Тип данных " + keyField.getSystemDataType() + " ключевого поля " + keyField.getFieldName() +
                    " не совпадает с типом данных " + hEntityField.getSystemDataType() + " поля иерархии.");
        }

        if (request.getHierarchyFieldValue() == null) {
            if (displayDescription.getHierarchyRootQuery() == null) {
                request.setFilter(FilterFactory.createSimpleFilter(hEntityField.getFieldName(), SimpleOperator.ISNULL, null));
            }
            request.setAddlQueryPart(displayDescription.getHierarchyRootQuery());
        } else {
            request.setFilter(FilterFactory.createSimpleFilter(hEntityField.getFieldName(), SimpleOperator.EQ, request.getHierarchyFieldValue()));
        }
        SimpleQuery countQuery = prepareBaseQuery(displayDescription, entityDescription, request, false);
        SimpleQuery query = prepareBaseQuery(displayDescription, entityDescription, request, false);

        setListPagingParameters(query, request.getPaging());
        List<EntityDTO> recordList = query.getRecordList(QueryType.DEFAULT_DISPLAY);
        Integer total = countQuery.getCount();

        EnrichmentUtils.addHierarchyFieldV2(recordList, entityDescription, keyField, hEntityField, request, displayDescription);

        listResponse.setContents(Server2ClientConverter.toClientDTO(recordList, entityDescription));
        listResponse.setTotal(CastUtils.getLongValue(total));

        return listResponse;
    }

    @Override
    public List<String> getDataSelectFields(DisplayDataRequest request,
                                            DisplayDescription displayDescription, EntityDescription entityDescription) {
        // The list returned by the superclass is added to in place, so it must be mutable.
        List<String> selectFields = super.getDataSelectFields(request, displayDescription, entityDescription);

        // The hierarchy field and style field names are added only when there is a non-empty
        // select list. An empty list is returned unchanged.
        if (!CommonUtils.isEmpty(selectFields)) {
            selectFields.add(displayDescription.getHierarchyField());
            selectFields.addAll(getStyleFieldNames(entityDescription, selectFields));
        }
        return selectFields;
    }
}
