/*
 * Extends the shared display metadata with the field names a bubble chart needs: axes, series,
 * series color, value and detail-display id. Each name is copied once from the DisplayDescription
 * in the constructor and exposed read-only. Last of all, the entity description for the display's
 * entity type is fetched from CacheManager and attached through setEntity together with the
 * display's key field.
 */
package ru.ip.server.rest.v2.meta;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

public class BubbleChartDisplayMetadata extends DisplayMetadata {

    private final String xValueField;
    private final String yValueField;
    private final String seriesField;
    private final String seriesColorField;
    private final String valueField;
    private final String detailDisplayIdField;

    public BubbleChartDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);

        xValueField = displayDescription.getXValueField();
        yValueField = displayDescription.getYValueField();
        seriesColorField = displayDescription.getSeriesColorField();
        seriesField = displayDescription.getSeriesField();
        valueField = displayDescription.getValueField();
        detailDisplayIdField = displayDescription.getDetailsDisplayIdField();

        Arrays.asList(
                seriesColorField,
                xValueField,
                yValueField,
                seriesField,
                valueField,
                detailDisplayIdField,
                getDescriptionField(),
                getKeyFieldName()
        );

        // This runs after the superclass constructor and the field copies, and the entity
        // description is fetched from CacheManager on every construction.
        setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
    }

    /**
     * The explicit names keep the JSON keys as xValueField and yValueField. Jackson's default
     * naming for getXValueField and getYValueField would lowercase the leading capitals and give
     * xvalueField and yvalueField.
     */
    @JsonProperty("xValueField")
    public String getXValueField() {
        return xValueField;
    }

    @JsonProperty("yValueField")
    public String getYValueField() {
        return yValueField;
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }

    public String getValueField() {
        return valueField;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }
}
