package ru.ip.server.search.text;

/**
 * Provider of the text index and text search, set by the property textSearchProvider.
 */
public enum TextSearchProvider {
    EMBEDDED, ELASTIC_SEARCH, NEURAL_NETWORK, DISABLED;

    /**
     * Matches the constant name ignoring case. An absent or unknown value turns text search off.
     */
    public static TextSearchProvider fromString(String value) {
        for (TextSearchProvider provider : values()) {
            if (provider.name().equalsIgnoreCase(value)) {
                return provider;
            }
        }
        return DISABLED;
    }
}
