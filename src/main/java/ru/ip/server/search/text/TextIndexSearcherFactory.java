/*
 * Picks the text search back end from the configured provider and builds a new instance on every
 * call. Any value other than EMBEDDED, ELASTIC_SEARCH or NEURAL_NETWORK, including DISABLED or
 * null, yields DisabledSearchService.
 */
package ru.ip.server.search.text;

import ru.ip.server.SystemProperties;

public class TextIndexSearcherFactory {

    private TextIndexSearcherFactory() {
    }

    /**
     * Because the provider is read again on each call, a configuration change takes effect on the
     * next call.
     */
    public static TextIndexSearcher getIndexSearcher() {
        TextSearchProvider searchProvider = SystemProperties.getInstance().getTextSearchProvider();
        if (TextSearchProvider.EMBEDDED.equals(searchProvider)) {
            return new LuceneIndexSearcher();
        } else if (TextSearchProvider.ELASTIC_SEARCH.equals(searchProvider)) {
            return new ElasticSearchService();
        } else if (TextSearchProvider.NEURAL_NETWORK.equals(searchProvider)) {
            return new NeuralNetworkSearchService();
        } else {
            return new DisabledSearchService();
        }
    }
}
