/*
 * Holds the hits of a global search as contents and the list of searchable table names, on top of
 * CommonRecordResponse.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.response.dto.GlobalSearchResultDTO;

/**
 * Hits of a global text search and the tags of all tables that can be searched.
 */
public class GlobalSearchResponse extends CommonRecordResponse {
    private List<GlobalSearchResultDTO> contents;
    private List<String> tableNames;

    /**
     * ApiV2ResponseFactory calls this constructor through reflection for a contentsOnly request,
     * and the DisplayDescription one otherwise; removing either makes that path throw
     * ServerException.
     */
    public GlobalSearchResponse() {
    }

    public GlobalSearchResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public List<GlobalSearchResultDTO> getContents() {
        return contents;
    }

    public void setContents(List<GlobalSearchResultDTO> contents) {
        this.contents = contents;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }
}
