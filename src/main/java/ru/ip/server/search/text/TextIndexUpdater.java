package ru.ip.server.search.text;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

/**
 * Writes records of an entity type into the text index of the configured provider.
 */
public interface TextIndexUpdater {

    void createIndex(EntityDescription entityDescription);

    void dropIndex(EntityDescription entityDescription);

    void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO);

    void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart);

    void removeRecord(EntityDescription entityDescription, Integer entityId);
}
