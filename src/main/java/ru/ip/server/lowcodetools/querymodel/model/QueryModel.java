package ru.ip.server.lowcodetools.querymodel.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Модель запроса конструктора запросов: части запроса, объединяемые через UNION ALL
 * (unions - объединения между соседними частями, их на одно меньше, чем частей).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryModel {

    private List<QueryPart> queryParts = new ArrayList<>();
    private List<String> unions = new ArrayList<>();

    public List<QueryPart> getQueryParts() {
        return queryParts;
    }

    public void setQueryParts(List<QueryPart> queryParts) {
        this.queryParts = queryParts;
    }

    public List<String> getUnions() {
        return unions;
    }

    public void setUnions(List<String> unions) {
        this.unions = unions;
    }
}
