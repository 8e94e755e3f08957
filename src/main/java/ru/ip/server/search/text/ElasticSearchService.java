/*
 * Talks to an Elasticsearch server through HTTP requests built with the Apache fluent client and
 * JSON bodies built with org.json. Every call goes through execute, which turns any status from
 * 300 up into a ServerException, except a 404 where the caller allows it, as drops and removals
 * do. Each entity type gets an index named from its workspace id and table name. indexRecord
 * writes one document keyed by the record key with refresh=true, so a later search sees it. A
 * search posts one bool query of match clauses to all requested indexes at once and maps each hit
 * back to its entity type through the index name.
 */
package ru.ip.server.search.text;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * ELASTIC_SEARCH provider: the client of an Elasticsearch server at textSearchEngineUrl, over its REST API.
 * Each entity type has its own index; a record is a document holding its string fields and all of them
 * together in ALL_FIELD.
 */
public class ElasticSearchService implements TextIndexSearcher, TextIndexUpdater {

    private final static Log log = Log.getLogger(ElasticSearchService.class);
    /**
     * Name of the combined text of a record. Search matches the phrase against it and reads it
     * back from _source to cut the context.
     */
    private static final String ALL_FIELD = "alltext";
    /**
     * Sent as size, so a search returns at most this many hits.
     */
    private static final int MAX_HITS = 1000;
    /**
     * Held without a trailing slash so that paths can be appended after a "/".
     */
    private final String baseUrl;

    public ElasticSearchService(String baseUrl) {
        // Trims one trailing slash, so "base/" becomes "base" and url + "/" + index gives no
        // double slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public ElasticSearchService() {
        // A null property value makes the delegating constructor throw NullPointerException at
        // endsWith.
        this(SystemProperties.getInstance().getTextSearchEngineUrl());
    }

    private static String indexName(EntityDescription entityDescription) {
        // Elasticsearch index names must be lowercase. For example, workspace 3 and table Contract
        // give ws3_contract.
        return ("ws" + entityDescription.getWorkspaceId() + "_" + entityDescription.getTableName()).toLowerCase();
    }

    /**
     * Returns the response body read as UTF-8, or "" when there is no entity. A ServerException
     * raised by the status check is rethrown unchanged, and IO and other failures are wrapped, so
     * callers only ever see ServerException.
     */
    private String execute(Request request, boolean allowNotFound) {
        try {
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (statusCode > 299 && !(allowNotFound && statusCode == 404)) {
                throw new ServerException(statusCode + ": " + body);
            }
            return body;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * Sets the JSON content type and a UTF-8 body, and returns the same request for chaining.
     */
    private static Request json(Request request, String body) {
        return request.addHeader("Content-Type", "application/json")
                .body(new StringEntity(body, StandardCharsets.UTF_8));
    }

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        return search(Collections.singletonList(CacheManager.getInstance().getEntityDescription(tableName)), textSearchQuery);
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        TextSearchQuery textSearchQuery = new TextSearchQuery();
        textSearchQuery.setSearchPhrase(searchPhrase);
        // Hits from all the indexes arrive in one response; they are then sorted best first by
        // TextSearchResultUtils.
        return TextSearchResultUtils.orderByScore(search(entityDescriptionList, textSearchQuery));
    }

    /**
     * Every word of the phrase and of each field text must occur (match with operator and).
     */
    private List<TextSearchResult> search(List<EntityDescription> entityDescriptionList, TextSearchQuery textSearchQuery) {
        List<TextSearchResult> results = new ArrayList<>();
        // There is no index to name in the URL, so nothing is sent.
        if (entityDescriptionList.isEmpty()) {
            return results;
        }
        // Maps each index name back to its description so a hit's _index finds its entity type.
        // Duplicate names keep the first entry, and LinkedHashMap keeps the input order in the
        // URL.
        Map<String, EntityDescription> indexMap = entityDescriptionList.stream()
                .collect(Collectors.toMap(ElasticSearchService::indexName, ed -> ed, (a, b) -> a, LinkedHashMap::new));
        List<Object> must = new ArrayList<>();
        // With no phrase and no field texts the must list is empty, and a bool query without
        // clauses matches every document, up to MAX_HITS.
        if (textSearchQuery.getSearchPhrase() != null) {
            must.add(match(ALL_FIELD, textSearchQuery.getSearchPhrase()));
        }
        textSearchQuery.getFieldTexts().forEach((field, text) -> must.add(match(field, text)));
        JSONObject request = new JSONObject()
                .put("size", MAX_HITS)
                .put("query", new JSONObject().put("bool", new JSONObject().put("must", new JSONArray(must))));
        // One comma-separated list searches all the indexes in one request. ignore_unavailable
        // skips indexes that do not exist instead of failing the search.
        String url = baseUrl + "/" + String.join(",", indexMap.keySet()) + "/_search?ignore_unavailable=true";
        JSONArray hits = new JSONObject(execute(json(Request.Post(url), request.toString()), false))
                .getJSONObject("hits").getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            // _id comes back as the record key written by indexRecord and is parsed to Integer
            // here. The context is cut from the stored alltext around the phrase.
            results.add(new TextSearchResultBuilder()
                    .typeId(indexMap.get(hit.getString("_index")).getEntityTypeId())
                    .id(Integer.valueOf(hit.getString("_id")))
                    .score(hit.getFloat("_score"))
                    .context(TextSearchResultUtils.getContext(hit.getJSONObject("_source").optString(ALL_FIELD), textSearchQuery.getSearchPhrase()))
                    .build());
        }
        return results;
    }

    private static JSONObject match(String field, String text) {
        // Builds {match:{field:{query:text, operator:and}}}, so every analysed word of text must
        // occur in the field.
        return new JSONObject().put("match", new JSONObject().put(field, new JSONObject().put("query", text).put("operator", "and")));
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {
        String url = baseUrl + "/" + indexName(entityDescription);
        try {
            // A PUT of an index that already exists returns an error status. That failure, like a
            // connection failure wrapped by execute, is only logged.
            execute(Request.Put(url), false);
        } catch (ServerException e) {
            // An index that is already there is kept.
            log.warn("Index " + url + " not created: " + e.getMessage());
        }
    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
        // A 404 is allowed, so dropping an index that does not exist succeeds.
        execute(Request.Delete(baseUrl + "/" + indexName(entityDescription)), true);
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        // Only STRING and TEXT fields with a non-null value go into the document. A list value is
        // joined with spaces, so [a, b] becomes "a b".
        Map<String, Object> source = new HashMap<>();
        StringBuilder allText = new StringBuilder();
        for (EntityField entityField : entityDescription.getEntityFields()) {
            SystemDataType dataType = entityField.getSystemDataType();
            Object value = entityDTO.get(entityField.getFieldName());
            if ((dataType == SystemDataType.STRING || dataType == SystemDataType.TEXT) && value != null) {
                String text = value instanceof List ? ((List<?>) value).stream().map(String::valueOf).collect(Collectors.joining(" ")) : value.toString();
                source.put(entityField.getFieldName(), text);
                allText.append(text).append(' ');
            }
        }
        // The texts of those fields, separated by spaces and trimmed. This is "" when the record
        // has no text field with a value.
        source.put(ALL_FIELD, allText.toString().trim());
        // The document id is the record key, so indexing the record again replaces its earlier
        // document.
        String url = baseUrl + "/" + indexName(entityDescription) + "/_doc/" + entityDTO.getKeyValue() + "?refresh=true";
        execute(json(Request.Put(url), JSONUtils.map2json(source)), false);
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
        // Loads every matching record from the database and sends one indexing request per record.
        for (EntityDTO entityDTO : QueryUtils.select().from(entityDescription).where(queryWherePart).getRecordList()) {
            indexRecord(entityDescription, entityDTO);
        }
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
        // A 404 is allowed, so removing a record that was never indexed does not fail.
        execute(Request.Delete(baseUrl + "/" + indexName(entityDescription) + "/_doc/" + entityId + "?refresh=true"), true);
    }
}
