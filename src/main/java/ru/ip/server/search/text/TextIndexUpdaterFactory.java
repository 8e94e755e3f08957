package ru.ip.server.search.text;

import ru.ip.server.SystemProperties;

public class TextIndexUpdaterFactory {

    private TextIndexUpdaterFactory() {
    }

    /**
     * Same choice as TextIndexSearcherFactory: each provider's service both searches and indexes.
     */
    public static TextIndexUpdater getIndexUpdater() {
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
