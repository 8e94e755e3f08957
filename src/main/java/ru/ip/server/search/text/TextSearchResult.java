package ru.ip.server.search.text;

/**
 * One hit of a text search: the record (entity type and id), its score and the text around the match.
 */
public class TextSearchResult {

    private final Integer typeId;
    private final String typeName;
    private final Integer id;
    private final Float score;
    private final String context;
    private final String displayName;

    public TextSearchResult(Integer typeId, String typeName, Integer id, Float score, String context, String displayName) {
        this.typeId = typeId;
        this.typeName = typeName;
        this.id = id;
        this.score = score;
        this.context = context;
        this.displayName = displayName;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public Integer getId() {
        return id;
    }

    public Float getScore() {
        return score;
    }

    public String getContext() {
        return context;
    }

    public String getDisplayName() {
        return displayName;
    }
}
