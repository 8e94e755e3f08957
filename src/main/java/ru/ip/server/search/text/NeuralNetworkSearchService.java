/*
 * Connects the text search and index updater contracts to an external HTTP search engine. The
 * engine's base URL is set at construction, and the no-argument constructor takes it from system
 * properties. Each call turns a map into JSON, sends it to an endpoint path appended to baseUrl,
 * treats any status above 299 as an error, and parses the JSON reply with org.json or Jackson. The
 * search, searchByEntity and searchGlobal calls log their failures and return an empty list.
 * reindexTable, stopIndexingTable and getIndexResult log and rethrow as ServerException.
 * searchByGroup lets transport and HTTP errors reach its caller.
 */
package ru.ip.server.search.text;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.JSONUtils;

public class NeuralNetworkSearchService implements TextIndexSearcher, TextIndexUpdater {

    private final static Log log = Log.getLogger(NeuralNetworkSearchService.class);
    /**
     * Shared Jackson mapper, used only by searchByGroup; reading with an already configured
     * ObjectMapper is thread-safe, so one static instance serves all calls.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    /**
     * Endpoint paths such as search/ are concatenated directly onto this value, so it must end
     * with a slash or the path runs into the last URL segment.
     */
    private final String baseUrl;

    public NeuralNetworkSearchService(String baseUrl){
        this.baseUrl = baseUrl;
    }

    public NeuralNetworkSearchService() {
        this(SystemProperties.getInstance().getTextSearchEngineUrl());
    }

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        // The table name is resolved to its cached EntityDescription because the response parser
        // needs each table's entity type id to map hits back from the engine's type names.
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return search(entityDescription, textSearchQuery);
    }

    private List<TextSearchResult> search(EntityDescription entityDescription, TextSearchQuery textSearchQuery) {
        return search(Collections.singletonList(entityDescription), textSearchQuery);
    }

    /**
     * Builds the body {"request": phrase, "types": [table names]} and POSTs it to search/. Any
     * failure is caught, logged and turned into an empty list: transport errors, status errors,
     * malformed JSON and missing hit fields all end this way. A caller therefore cannot tell a
     * failed search from a search with no hits.
     */
    private List<TextSearchResult> search(List<EntityDescription> entityDescriptionList, TextSearchQuery textSearchQuery) {
        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("request", textSearchQuery.getSearchPhrase());
        List<String> types = entityDescriptionList.stream().map(EntityDescription::getTableName).collect(Collectors.toList());
        searchRequest.put("types", types);
        String searchRequestJson = JSONUtils.map2json(searchRequest);

        try {
            Request request = Request.Post(baseUrl + "search/")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(searchRequestJson, StandardCharsets.UTF_8));

            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            // Every status of 300 or more counts as failure, redirects included; the
            // ServerException thrown here is caught below, so for this method it only reaches the
            // log.
            if (statusCode > 299) {
                throw new ServerException(statusCode+": " + EntityUtils.toString(response.getEntity()));
            }

            // The entity is read only after the status check, so a successful body is consumed
            // once, here.
            String respJson = EntityUtils.toString(response.getEntity());

            return getTextSearchResultsFromResponse(respJson, entityDescriptionList);
        } catch (Exception e) {
            log.error("Failed to searchIdsByQueryString: indexName="+types+", queryString="+searchRequestJson, e);
        }
        return new ArrayList<>();
    }

    /**
     * Forwards the caller's payload unchanged to search_from_entity/. Hits come back with type
     * names and display names rather than entity type ids, because there is no entity description
     * list to map them against. Failures are logged and return an empty list.
     */
    public List<TextSearchResult> searchByEntity(Map<String, Object> payload) {
        String jsonBody = JSONUtils.map2json(payload);
        try {
            Request request = Request.Post(baseUrl + "search_from_entity/")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(jsonBody, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(statusCode+": " + EntityUtils.toString(response.getEntity()));
            }

            String respJson = EntityUtils.toString(response.getEntity());
            return getTextSearchByEntityResult(respJson);
        } catch (Exception e) {
            log.error("Failed to searchFromEntity", e);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike the other search calls, this one lets network errors and status errors propagate to
     * the caller. Only a reply that Jackson cannot parse into a list of maps is logged and turned
     * into an empty list.
     */
    public List<Map<String, Object>> searchByGroup(Map<String, Object> payload) throws Exception {
        String jsonBody = JSONUtils.map2json(payload);
        Request request = Request.Post(baseUrl + "cluster_group")
                .addHeader("Content-Type", "application/json")
                .body(new StringEntity(jsonBody, StandardCharsets.UTF_8));
        HttpResponse response = request.execute().returnResponse();
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode > 299) {
            throw new ServerException(statusCode+": " + EntityUtils.toString(response.getEntity()));
        }

        String respJson = EntityUtils.toString(response.getEntity());
        try {
            // The anonymous TypeReference subclass keeps the generic type at runtime, so Jackson
            // builds a List of Maps instead of raw objects.
            return mapper.readValue(respJson, new TypeReference<List<Map<String, Object>>>(){});
        } catch (Exception e) {
            log.error("Failed to parse response for group search, response: " + respJson, e);
        }
        return new ArrayList<>();
    }

    /**
     * Sends a reindex request on its own HttpClient, which try-with-resources closes. Every
     * failure is wrapped in a new ServerException and rethrown, including the status
     * ServerException thrown inside the try, so callers always see an exception when the engine
     * does not accept the request.
     */
    public void reindexTable(Map<String, Object> payload) {
        String jsonBody = JSONUtils.map2json(payload);
        // In Apache HttpClient a timeout of 0 means no limit, so this call blocks its thread until
        // the engine answers, however long the reindex takes.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(0)
                .setConnectTimeout(0)
                .setSocketTimeout(0)
                .build();
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build()) {
            Executor executor = Executor.newInstance(httpClient);
            Request request = Request.Post(baseUrl + "add_new_entity_specific/")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(jsonBody, StandardCharsets.UTF_8));
            HttpResponse response = executor.execute(request).returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(statusCode + ": " + EntityUtils.toString(response.getEntity()));
            }
        }
        catch (Exception e) {
            log.error("Failed to request /add_new_entity_specific", e);
            throw new ServerException(e);
        }
    }

    /**
     * Uses the fluent default executor, unlike reindexTable. A status above 299 or a transport
     * error is logged and rethrown as ServerException.
     */
    public void stopIndexingTable(Map<String, Object> payload) {
        String jsonBody = JSONUtils.map2json(payload);
        try {
            Request request = Request.Post(baseUrl + "stop_index_entity_specific/")
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(jsonBody, StandardCharsets.UTF_8));
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(statusCode + ": " + EntityUtils.toString(response.getEntity()));
            }
        } catch (Exception e) {
            log.error("Failed to request /stop_index_entity_specific", e);
            throw new ServerException(e);
        }
    }

    /**
     * GETs get_status/ followed by the raw table name. The reply must be a JSON object holding all
     * five status keys; a missing key makes the parser throw. Every error, parse errors included,
     * is logged and rethrown wrapped in ServerException.
     */
    public TableIndexResult getIndexResult(String tableName) {
        try {
            Request request = Request.Get(baseUrl + "get_status/" + tableName);
            HttpResponse response = request.execute().returnResponse();
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode > 299) {
                throw new ServerException(statusCode + ": " + EntityUtils.toString(response.getEntity()));
            }

            String respJson = EntityUtils.toString(response.getEntity());
            TableIndexResult tableIndexResultByResponse = getTableIndexResultByResponse(respJson);
            if (tableIndexResultByResponse == null) {
                throw new ServerException("Failed to parse response: " + respJson);
            } else {
                return tableIndexResultByResponse;
            }
        } catch (Exception e) {
            log.error("Failed to request /get_status/" + tableName, e);
            throw new ServerException(e);
        }
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        TextSearchQuery textSearchQuery = new TextSearchQuery();
        textSearchQuery.setSearchPhrase(searchPhrase);
        // All given entity types go to the engine in a single request, and the combined hits are
        // then ordered by score.
        return TextSearchResultUtils.orderByScore(search(entityDescriptionList, textSearchQuery));
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {

    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {

    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {

    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {

    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {

    }

    /**
     * Maps each hit's "type" back to an entity type id through the table names that were
     * requested. Collectors.toMap throws if two descriptions share a table name. A hit whose type
     * was not requested gets a null typeId. Example: with Contract mapped to 12, the hit
     * {"type":"Contract","id":7,"score":0.83,"context":"..."} becomes a result with typeId 12 and
     * id 7.
     */
    private static List<TextSearchResult> getTextSearchResultsFromResponse(String responseJson, List<EntityDescription> entityDescriptionList) {
        Map<String, Integer> tableNameToEntityTypeIdMap = entityDescriptionList.stream().
                collect(Collectors.toMap(EntityDescription::getTableName, EntityDescription::getEntityTypeId));

        // The reply must be a JSON array of objects; a non-array reply, or a hit without type, id,
        // score or context, throws JSONException, which the calling search method catches.
        return Optional.of(new JSONArray(responseJson)).map(
                array -> IntStream.range(0, array.length()).mapToObj(array::getJSONObject).map(
                        hitInfo -> new TextSearchResultBuilder()
                                .typeId(tableNameToEntityTypeIdMap.get(hitInfo.getString("type")))
                                .id(hitInfo.getInt("id"))
                                .score(hitInfo.getFloat("score"))
                                .context(hitInfo.getString("context")).build()
                ).collect(Collectors.toList())
        ).orElse(Collections.emptyList());
    }

    /**
     * Parses the same array shape as a text search, but keeps the type name and also requires a
     * displayName on every hit.
     */
    private static List<TextSearchResult> getTextSearchByEntityResult(String responseJson) {
        return Optional.of(new JSONArray(responseJson)).map(
                array -> IntStream.range(0, array.length()).mapToObj(array::getJSONObject).map(
                        res -> new TextSearchResultBuilder()
                                .typeName(res.getString("type"))
                                .id(res.getInt("id"))
                                .score(res.getFloat("score"))
                                .context(res.getString("context"))
                                .displayName(res.getString("displayName"))
                                .build()
                ).collect(Collectors.toList())
        ).orElse(Collections.emptyList());
    }

    /**
     * Reads the snake_case status keys into the builder; last_updated and start_time are kept as
     * raw strings. getBoolean and getInt throw when a key is missing or has the wrong type.
     */
    private static TableIndexResult getTableIndexResultByResponse(String responseJson) {
        return Optional.of(new JSONObject(responseJson)).map(
                res -> new TableIndexResultBuilder()
                        .updating(res.getBoolean("is_updating"))
                        .processedRecords(res.getInt("processed_records"))
                        .totalRecords(res.getInt("total_records"))
                        .lastUpdated(res.getString("last_updated"))
                        .startTime(res.getString("start_time"))
                        .build()
        ).orElse(null);
    }
}
