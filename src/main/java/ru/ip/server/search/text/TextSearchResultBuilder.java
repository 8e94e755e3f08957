/*
 * Collects the six values of a TextSearchResult through chained setters that each return this, and
 * build passes them to its constructor. Any value never set stays null. ElasticSearchService and
 * LuceneService set only typeId, id, score and context, so typeName and displayName stay null in
 * their results.
 */
package ru.ip.server.search.text;

public class TextSearchResultBuilder {
    private Integer typeId;
    private String typeName;
    private Integer id;
    private Float score;
    private String context;
    private String displayName;

    public TextSearchResultBuilder typeId(Integer typeId) {
        this.typeId = typeId;
        return this;
    }

    public TextSearchResultBuilder typeName(String typeName) {
        this.typeName = typeName;
        return this;
    }

    public TextSearchResultBuilder id(Integer id) {
        this.id = id;
        return this;
    }

    public TextSearchResultBuilder score(Float score) {
        this.score = score;
        return this;
    }

    public TextSearchResultBuilder context(String context) {
        this.context = context;
        return this;
    }

    public TextSearchResultBuilder displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    /**
     * Each call makes a new result from the current values, so the builder can be reused.
     */
    public TextSearchResult build() {
        return new TextSearchResult(typeId, typeName, id, score, context, displayName);
    }
}
