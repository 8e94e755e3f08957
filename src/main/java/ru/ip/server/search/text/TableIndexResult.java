/*
 * Holds the progress of a table's index run: whether it is still updating, how many records have
 * been processed out of the total, and when the run started and was last updated, with both times
 * kept as the engine's strings. The Jackson annotations serialize the fields under the same
 * snake_case keys that the engine's status reply uses, and NON_NULL drops any field left unset.
 */
package ru.ip.server.search.text;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableIndexResult {
    @JsonProperty("is_updating")
    private Boolean updating;

    @JsonProperty("processed_records")
    private Integer processedRecords;

    @JsonProperty("total_records")
    private Integer totalRecords;

    @JsonProperty("last_updated")
    private String lastUpdated;

    @JsonProperty("start_time")
    private String startTime;

    /**
     * All-args constructor, reached through TableIndexResultBuilder. Null values are accepted and
     * simply left out when serialized.
     */
    public TableIndexResult(Boolean updating, Integer processedRecords, Integer totalRecords, String lastUpdated, String startTime) {
        this.updating = updating;
        this.processedRecords = processedRecords;
        this.totalRecords = totalRecords;
        this.lastUpdated = lastUpdated;
        this.startTime = startTime;
    }

    public Boolean getUpdating() {
        return updating;
    }

    public Integer getProcessedRecords() {
        return processedRecords;
    }

    public Integer getTotalRecords() {
        return totalRecords;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TableIndexResult{" +
                "updating=" + updating +
                ", processedRecords=" + processedRecords +
                ", totalRecords=" + totalRecords +
                ", lastUpdated=" + lastUpdated +
                ", startTime=" + startTime +
                '}';
    }
}
