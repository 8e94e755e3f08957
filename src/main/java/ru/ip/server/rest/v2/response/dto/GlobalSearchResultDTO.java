/*
 * Immutable result row of a global search. It identifies the matched record by view, entity name
 * and id, and carries its title, a relevance score and a context string. All values are stored as
 * the constructor receives them, with no checks.
 */
package ru.ip.server.rest.v2.response.dto;

/**
 * Класс, описывающий DTO для результата GlobalSearchResult.
 */
public class GlobalSearchResultDTO {
    private final String viewName;
    private final String entityName;
    private final Integer id;
    private final String title;

    /**
     * Score is boxed and may be null; nothing here orders results by it.
     */
    private final Float score;
    private final String context;

    public GlobalSearchResultDTO(String viewName, String entityName, Integer id, String title, Float score, String context) {
        this.viewName = viewName;
        this.entityName = entityName;
        this.id = id;
        this.title = title;
        this.score = score;
        this.context = context;
    }

    public String getViewName() {
        return viewName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Float getScore() {
        return score;
    }

    public String getContext() {
        return context;
    }
}
