/*
 * Implements both the searcher and the updater, so one object serves either role when text search
 * is off. Every search returns a new empty list, and every index call returns at once without
 * doing anything or throwing.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

/**
 * Text search turned off (textSearchProvider DISABLED): nothing is indexed and nothing is found.
 */
public class DisabledSearchService implements TextIndexSearcher, TextIndexUpdater {

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        // A new mutable ArrayList on each call, so a caller that sorts or adds to the result does
        // not hit an unmodifiable list.
        return new ArrayList<>();
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        return new ArrayList<>();
    }

    /**
     * Creating, dropping, writing and removing all have no effect here.
     */
    @Override
    public void createIndex(EntityDescription entityDescription) {
    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
    }
}
