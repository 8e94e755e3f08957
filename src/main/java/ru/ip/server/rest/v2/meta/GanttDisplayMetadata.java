/*
 * Extends calendar metadata with Gantt chart settings: edit permission flags, the field names that
 * carry dates, predecessors, colors, hierarchy and progress, and a default time scale. These
 * values are copied from the DisplayDescription only in FULL mode; in SIMPLE mode they stay null
 * and only the inherited settings are filled. In FULL mode the entity metadata is also attached
 * when the display has an entity type id.
 */
package ru.ip.server.rest.v2.meta;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CommonUtils;

public class GanttDisplayMetadata extends CalendarDisplayMetadata {

    /**
     * Every field of this class is null in SIMPLE mode, and the getters return the raw values.
     */
    private Boolean canCreateItem;
    private Boolean canEdit;
    private Boolean canEditItemDates;
    private Boolean canEditItemInterval;
    private Boolean canEditLevel;
    /**
     * Holds the list returned by getGanttEventTypeList, assigned as is.
     */
    private List<String> eventTypes;
    private String startDateField;
    private String endDateField;
    private String dayTypeField;
    private String predecessorsField;
    private String predecessorLagsField;
    private String detailDisplayIdField;
    private String colorField;
    private String canEditItemField;
    private String canEditDatesField;
    private String canEditRelationsField;
    private String canEditLevelField;
    private String hierarchyField;
    private String orderByField;
    private TimeUnits defaultTimeScale;
    private String executionPercent;
    /**
     * String value, exposed through getMilestone.
     */
    private String isMilestone;
    private String executionPeriod;
    private String seriesBackgroundColorField;
    private String predictedDateField;
    private String actualDateField;

    /**
     * Package-private no-argument constructor that leaves every Gantt field null.
     */
    GanttDisplayMetadata() {
    }

    /**
     * The calendar constructor runs first, so base and calendar settings exist before the
     * Gantt-only values are added.
     */
    public GanttDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        if (metadataMode == DisplayMetadataMode.FULL) {
            canCreateItem = displayDescription.getGanttCanCreateItem();
            canEdit = displayDescription.getGanttCanEdit();
            canEditItemDates = displayDescription.getGanttCanEditItemDates();
            canEditItemInterval = displayDescription.getGanttCanEditItemInterval();
            canEditLevel = displayDescription.getGanttCanEditLevel();
            eventTypes = displayDescription.getGanttEventTypeList();
            startDateField = displayDescription.getStartDateField();
            endDateField = displayDescription.getEndDateField();
            dayTypeField = displayDescription.getDayTypeField();
            predecessorsField = displayDescription.getPredecessorsField();
            predecessorLagsField = displayDescription.getPredecessorLagsField();
            detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
            colorField = displayDescription.getSeriesColorField();
            canEditItemField = displayDescription.getCanEditItemField();
            canEditDatesField = displayDescription.getCanEditDatesField();
            canEditRelationsField = displayDescription.getCanEditRelationsField();
            canEditLevelField = displayDescription.getCanEditLevelField();
            hierarchyField = displayDescription.getHierarchyField();
            defaultTimeScale = displayDescription.getDefaultTimeScale();
            executionPercent = displayDescription.getExecutionPercent();
            executionPeriod = displayDescription.getExecutionPeriod();
            isMilestone = displayDescription.getMilestone();
            seriesBackgroundColorField = displayDescription.getSeriesBackgroundColorField();
            predictedDateField = displayDescription.getPredictedDateField();
            actualDateField = displayDescription.getActualDateField();
            // Only the first system order-by field is kept: for a list of two fields the second is
            // dropped, and an empty list leaves orderByField null.
            if (!CommonUtils.isEmpty(displayDescription.getSystemOrderByFields())) {
                orderByField = displayDescription.getSystemOrderByFields().get(0);
            }
            // The entity is set here only when the entity type id is not null, and the display's
            // key field is used as the external key.
            if (displayDescription.getEntityTypeId() != null) {
                setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()), displayDescription.getKeyField());
            }
        }
    }

    public Boolean getCanCreateItem() {
        return canCreateItem;
    }

    public Boolean getCanEdit() {
        return canEdit;
    }

    public Boolean getCanEditItemDates() {
        return canEditItemDates;
    }

    public Boolean getCanEditItemInterval() {
        return canEditItemInterval;
    }

    public Boolean getCanEditLevel() {
        return canEditLevel;
    }

    public List<String> getEventTypes() {
        return eventTypes;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEndDateField() {
        return endDateField;
    }

    public String getDayTypeField() {
        return dayTypeField;
    }

    public String getPredecessorsField() {
        return predecessorsField;
    }

    public String getPredecessorLagsField() {
        return predecessorLagsField;
    }

    public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }

    public String getColorField() {
        return colorField;
    }

    public String getCanEditItemField() {
        return canEditItemField;
    }

    public String getCanEditDatesField() {
        return canEditDatesField;
    }

    public String getCanEditRelationsField() {
        return canEditRelationsField;
    }

    public String getCanEditLevelField() {
        return canEditLevelField;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    /**
     * First system order-by field, or null when there is none or the mode is SIMPLE.
     */
    public String getOrderByField() {
        return orderByField;
    }

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }

    public String getExecutionPercent() {
        return executionPercent;
    }

    public String getMilestone() {
        return isMilestone;
    }

    public String getExecutionPeriod() {
        return executionPeriod;
    }

    public String getSeriesBackgroundColorField() {
        return seriesBackgroundColorField;
    }

    public String getPredictedDateField() {
        return predictedDateField;
    }

    public String getActualDateField() {
        return actualDateField;
    }
}
