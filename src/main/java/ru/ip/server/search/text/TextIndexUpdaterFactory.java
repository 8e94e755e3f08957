package ru.ip.server.search.text;

public class TextIndexUpdaterFactory {

    private TextIndexUpdaterFactory() {
    }

    /**
     * Each provider's service both searches and indexes, so the updater is the searcher that
     * TextIndexSearcherFactory chooses.
     */
    public static TextIndexUpdater getIndexUpdater() {
        return (TextIndexUpdater) TextIndexSearcherFactory.getIndexSearcher();
    }
}
