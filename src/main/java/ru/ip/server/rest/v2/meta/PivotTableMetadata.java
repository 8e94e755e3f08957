/*
 * Describes a pivot table: the row and column field lists, the aggregations and the search form,
 * all read from a DisplayDescription. Unlike the list and map metadata, these values are copied
 * whatever the metadata mode is. The entity is attached only when the description names an entity
 * type.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;

/**
 * Metadata for Pivot Table
 *
 */
public class PivotTableMetadata extends DisplayMetadata {

    private final List<String> rows;
    private final List<String> columns;
    private final List<DisplayFieldAggregation> aggregations;
    private final String searchFormDefinition;

    /**
     * The fields are final and assigned once here; the getters hand back the description's values
     * as received.
     */
    public PivotTableMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
        super(dd, metadataMode);
        rows = dd.getRows();
        columns = dd.getColumns();
        aggregations = dd.getFieldAggregations();
        searchFormDefinition = dd.getSearchFormDefinitionTmp();

        // Without an entity type id, no entity is set on the base metadata.
        if (dd.getEntityTypeId() != null)
            setEntity(CacheManager.getInstance().getEntityDescription(dd.getEntityTypeId()), dd.getKeyField());
    }

    public List<String> getRows() {
        return rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<DisplayFieldAggregation> getAggregations() {
        return aggregations;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
}
