package ru.ip.server.search.text;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.utils.CommonUtils;

/**
 * Text search of a query: a phrase over all indexed text of a record and texts per field (field names in
 * system case, as the index holds them).
 */
public class TextSearchQuery {

    private String searchPhrase;
    private final Map<String, String> fieldTexts = new LinkedHashMap<>();

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public void addFieldText(String fieldName, String text) {
        fieldTexts.put(CommonUtils.toSystemCase(fieldName), text);
    }

    public Map<String, String> getFieldTexts() {
        return fieldTexts;
    }

    public boolean isEmpty() {
        return StringUtils.isBlank(searchPhrase) && fieldTexts.isEmpty();
    }
}
