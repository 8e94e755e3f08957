/*
 * Builds the metadata payload for a schedule-planner display from a DisplayDescription, adding a
 * calendar start date and a default time scale to the calendar metadata; both are set in every
 * mode. In FULL mode it also copies the permission flags, field names and grouping fields. It
 * resolves each configured event-type display name through CacheManager into a labelled entry, and
 * attaches the display's entity when one is configured. In any other mode those extra fields stay
 * null, so clients must read null as "not sent" rather than false or empty. The getters only
 * expose the state fixed at construction.
 */
package ru.ip.server.rest.v2.meta;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class SchedulePlannerDisplayMetadata extends CalendarDisplayMetadata {
    private static final Log log = Log.getLogger(SchedulePlannerDisplayMetadata.class);

    private Timestamp calendarStartDate;
    private TimeUnits defaultTimeScale;
    private List<String> groupByFields;
    private Boolean canCreateItem;
    private Boolean canEdit;
    private Boolean canEditItemDates;
    private Boolean canEditItemInterval;
    private Boolean canEditLevel;
    private List<String> eventTypes;
    private String startDateField;
    private String endDateField;
    private String seriesField;
    private String dayTypeField;
    private String predecessorsField;
    private String predecessorLagsField;
    private String detailDisplayIdField;
    private String colorField;
    private String canEditItemField;
    private String canEditDatesField;

    /**
     * Leaves every field null, including the calendar start date and time scale; only the public
     * constructor fills them.
     */
    SchedulePlannerDisplayMetadata() {
    }

    public SchedulePlannerDisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode metadataMode) {
        super(displayDescription, metadataMode);
        calendarStartDate = CastUtils.getTimestampValue(displayDescription.getCalendarStartDate());
        // A display with no configured time scale falls back to MONTH, so after the public
        // constructor this value is never null.
        defaultTimeScale = CommonUtils.nullSub(displayDescription.getDefaultTimeScale(), TimeUnits.MONTH);
        // Everything in this block is skipped for other modes, which is why these fields are not
        // final.
        if (metadataMode == DisplayMetadataMode.FULL) {
            groupByFields = displayDescription.getSystemGroupByFields();
            canCreateItem = displayDescription.getGanttCanCreateItem();
            canEdit = displayDescription.getGanttCanEdit();
            canEditItemDates = displayDescription.getGanttCanEditItemDates();
            canEditItemInterval = displayDescription.getGanttCanEditItemInterval();
            canEditLevel = displayDescription.getGanttCanEditLevel();
            seriesField = displayDescription.getSeriesField();
            startDateField = displayDescription.getStartDateField();
            endDateField = displayDescription.getEndDateField();
            dayTypeField = displayDescription.getDayTypeField();
            predecessorsField = displayDescription.getPredecessorsField();
            predecessorLagsField = displayDescription.getPredecessorLagsField();
            detailDisplayIdField = displayDescription.getDetailsDisplayIdField();
            colorField = displayDescription.getSeriesColorField();
            canEditItemField = displayDescription.getCanEditItemField();
            canEditDatesField = displayDescription.getCanEditDatesField();

            // Created before the lookup loop so FULL mode always yields a list, empty when no
            // event types are configured or none of them resolve.
            eventTypes = new ArrayList<>();
            if (!CommonUtils.isEmpty(displayDescription.getGanttEventTypeList())) {
                // Each name is resolved to its display, then to that display's entity, and the
                // name is combined with the entity's localized name by
                // PresentationUtils.appendDisplayValue. Any exception in these steps is logged
                // with the owning display id and that name is skipped, so the list can be shorter
                // than the configured one.
                displayDescription.getGanttEventTypeList().forEach(displayName -> {
                    try {
                        DisplayDescription evDisplayDescription =
                                CacheManager.getInstance().getDisplayDescription(displayName);
                        EntityDescription evEntityDescription =
                                CacheManager.getInstance().getEntityDescription(evDisplayDescription.getEntityTypeId());
                        eventTypes.add(PresentationUtils.appendDisplayValue(displayName,
                                evEntityDescription.getLocalizedDisplayName()));
                    } catch (Exception e) {
                        log.error("DisplayDescription with displayName='" + displayName +
                                "' or related EntityDescription not found. See GanttEventTypeList for " +
                                "displayDescription with id=" + displayDescription.getDisplayId());
                    }
                });
            }

            // Entity details are attached only when an entity type id is configured, unlike the
            // single-record and stacked-chart metadata, which look it up unconditionally in FULL
            // mode.
            if (displayDescription.getEntityTypeId() != null) {
                setEntity(CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId()),
                        displayDescription.getKeyField());
            }
        }
    }

    public Timestamp getCalendarStartDate() {
        return calendarStartDate;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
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

    /**
     * Null outside FULL mode; in FULL mode, only the event types that resolved.
     */
    public List<String> getEventTypes() {
        return eventTypes;
    }

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }

    public String getStartDateField() {
        return startDateField;
    }

    public String getEndDateField() {
        return endDateField;
    }

    public String getSeriesField() {
        return seriesField;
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
}
