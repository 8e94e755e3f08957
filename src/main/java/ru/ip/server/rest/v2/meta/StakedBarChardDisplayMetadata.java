/*
 * Builds the metadata for a stacked bar chart display on top of the chart metadata. Only in FULL
 * mode does it copy the series, colour, axis and group-number field names, the stacked chart type
 * and the two hide flags, and attach the entity description. In other modes all of these stay
 * null, and so does every getter's result.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.StackedBarchartType;

public class StakedBarChardDisplayMetadata extends ChartDisplayMetadata {
    private String seriesField;
    private String seriesColorField;
    private String xValueField;
    private String yValueField;
    private String groupNumberField;
    private StackedBarchartType stackedBarchartType;
    private Boolean hideTotalAmount;
    private Boolean hideLegendEmptyAreas;

    public StakedBarChardDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        // Every field is assigned only in this branch, which is why none of them is final.
        if (metadataMode == DisplayMetadataMode.FULL) {
            seriesField = displayDescription.getSeriesField();
            seriesColorField = displayDescription.getSeriesColorField();
            xValueField = displayDescription.getXValueField();
            yValueField = displayDescription.getYValueField();
            groupNumberField = displayDescription.getGroupNumberField();
            stackedBarchartType = displayDescription.getStackedBarchartType();
            hideTotalAmount = displayDescription.getHideTotalAmount();
            hideLegendEmptyAreas = displayDescription.getHideLegendEmptyAreas();
            Arrays.asList(seriesColorField, xValueField, yValueField, groupNumberField);

            // The entity type id goes to the cache without a null check, so FULL mode expects the
            // display to name an entity.
            setEntity(
                    CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()),
                    displayDescription.getKeyField());
        }
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }

    public String getxValueField() {
        return xValueField;
    }

    public String getyValueField() {
        return yValueField;
    }

    public String getGroupNumberField() {
        return groupNumberField;
    }

    /**
     * Null outside FULL mode, as with every getter in this class.
     */
    public StackedBarchartType getStackedBarchartType() {
        return stackedBarchartType;
    }

    public Boolean getHideTotalAmount() {
        return hideTotalAmount;
    }

    public Boolean getHideLegendEmptyAreas() {
        return hideLegendEmptyAreas;
    }
}
