/*
 * Carries chart settings taken from a DisplayDescription: the grouping field, the aggregate
 * argument field, a search form, legend and detail flags, and a color relation map. Besides
 * copying these values, the constructor resolves a display label for the aggregate argument field
 * from the entity description in CacheManager. Finally it attaches the entity and the display's
 * key field through setEntity.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;

public class ChartDisplayMetadata extends DisplayMetadata {

    private final String aggregateFunctionArgumentField;
    /**
     * Marked deprecated, but the constructor still fills it and
     * getAggregateFunctionArgumentFieldLabel still returns it.
     */
    @Deprecated
    private String aggregateFunctionArgumentFieldLabel;
    private final String groupByField;
    private final String searchFormDefinition;
    private final Boolean isExpandedLegend;
    private final Map<String, String> displayColorRelationMap;
    private final Boolean isDetailed;


    public ChartDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        groupByField = displayDescription.getGroupByField();
        aggregateFunctionArgumentField = displayDescription.getAggregateFunctionArgumentField();
        searchFormDefinition = displayDescription.getSearchFormDefinitionTmp();
        isExpandedLegend = displayDescription.getExpandedLegend();
        displayColorRelationMap = displayDescription.getDisplayColorRelationMap();
        isDetailed = displayDescription.isDetailed();

        // The label is looked up only when both the argument field and the entity type id are set
        // and CacheManager returns an entity description. If any of these is missing, the label
        // stays null.
        if (aggregateFunctionArgumentField != null && displayDescription.getEntityTypeId() != null) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            if (entityDescription != null) {
                // For example, argument field "amount" whose EntityField has display name "Amount"
                // gives the label "Amount". A name the entity does not know gives null through the
                // Optional instead of throwing.
                aggregateFunctionArgumentFieldLabel = Optional.ofNullable(entityDescription.getEntityField(aggregateFunctionArgumentField))
                        .map(EntityField::getDisplayName)
                        .orElse(null);
            }
        }

        Arrays.asList(
                aggregateFunctionArgumentField,
                groupByField
        );

        // The entity description is fetched again here, apart from the lookup above. This call
        // runs even when the entity type id is null.
        setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
    }

    public Map<String, String> getDisplayColorRelationMap() {
        return displayColorRelationMap;
    }

    public Boolean getIsExpandedLegend() {
        return isExpandedLegend;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public String getAggregateFunctionArgumentField() {
        return aggregateFunctionArgumentField;
    }

    public String getAggregateFunctionArgumentFieldLabel() {
        return aggregateFunctionArgumentFieldLabel;
    }

    public Boolean getIsDetailed() {
        return isDetailed;
    }
}
