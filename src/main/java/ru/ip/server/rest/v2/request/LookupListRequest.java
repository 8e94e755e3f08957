package ru.ip.server.rest.v2.request;

import java.util.Map;

/**
 * Lookup values request: the word typed so far, the field values of the record being edited (of
 * entityTypeId when given), and the parent id of a tree lookup, on top of the select fields,
 * filter and paging of a display data request.
 */
public class LookupListRequest extends DisplayDataRequest {
    private String wordPart;
    private Integer entityTypeId;
    private Map<String, Object> fields;
    private String parentId;

    public String getWordPart() {
        return wordPart;
    }

    public void setWordPart(String wordPart) {
        this.wordPart = wordPart;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
