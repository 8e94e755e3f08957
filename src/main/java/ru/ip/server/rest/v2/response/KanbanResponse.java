package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.presentation.DisplayDescription;

/**
 * A kanban board: the list response with the records also sorted into the board's groups, the
 * groups themselves and the mapping of the board's card fields.
 */
public class KanbanResponse extends ListRecordResponse {
    private Map<String, List<Map<String, Object>>> contentsKanbanData;
    private List<Map<String, Object>> groups;
    private Map<String, String> fieldsMapping;

    public KanbanResponse() {
    }

    public KanbanResponse(DisplayDescription displayDescription) {
        super(displayDescription);
    }

    public Map<String, List<Map<String, Object>>> getContentsKanbanData() {
        return contentsKanbanData;
    }

    public void setContentsKanbanData(Map<String, List<Map<String, Object>>> contentsKanbanData) {
        this.contentsKanbanData = contentsKanbanData;
    }

    public List<Map<String, Object>> getGroups() {
        return groups;
    }

    public void setGroups(List<Map<String, Object>> groups) {
        this.groups = groups;
    }

    public Map<String, String> getFieldsMapping() {
        return fieldsMapping;
    }

    public void setFieldsMapping(Map<String, String> fieldsMapping) {
        this.fieldsMapping = fieldsMapping;
    }
}
