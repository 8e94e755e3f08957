package ru.ip.server.logic.forms;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;

/**
 * A list form of the first form format (baseFormDefinition of list displays): a title and the
 * names of the columns in display order, as JSON {"title", "columnList": [...]}.
 */
public class ListFormDescription {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @JsonProperty("title")
    protected String title;
    @JsonProperty("columnList")
    protected List<String> columnList = new ArrayList<>();

    protected ListFormDescription() {
    }

    /**
     * Empty text gives a form with no columns; text that isn't such JSON throws.
     */
    public ListFormDescription(String jsonString) {
        if (CommonUtils.isEmpty(jsonString)) {
            return;
        }
        try {
            MAPPER.readerForUpdating(this).readValue(SectionFormDescription.readObject(jsonString));
        } catch (Exception e) {
            throw new ServerException("Failed to parse list form definition:\n" + jsonString, e);
        }
        columnList = CommonUtils.nullSub(columnList, new ArrayList<>());
    }

    public List<String> getColumnNames() {
        return columnList;
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            throw new ServerException("Failed to generate json", e);
        }
    }
}
