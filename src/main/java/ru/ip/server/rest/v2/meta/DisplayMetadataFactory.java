/*
 * Chooses and builds the DisplayMetadata subclass for a display's view type, then layers
 * per-request settings on top. getCachedMetadata takes the instance from APIv2MetadataCache,
 * except for scheduler and schedule-planner views, which are built fresh on each call. It then
 * passes the instance through applyUserSettings, which re-localizes the form definition and
 * rebuilds the search fields. When the display supports user settings and the user has non-empty
 * ones, applyUserSettings switches to a clone carrying the user's form, flags and list ordering.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class DisplayMetadataFactory {

    /**
     * View types built on every request instead of taken from the metadata cache.
     */
    private static final List<ViewType> NON_CACHEABLE_TYPES = Collections
            .unmodifiableList(Arrays.asList(ViewType.SCHEDULER, ViewType.SCHEDULE_PLANNER));

    private DisplayMetadataFactory() {
    }

    public static DisplayMetadata getCachedMetadata(DisplayDescription displayDescription,
                                             DisplayMetadataMode metadataMode) {
        // Both branches end in applyUserSettings, so fresh and cached metadata receive the same
        // per-request changes.
        DisplayMetadata displayMetadata = !NON_CACHEABLE_TYPES.contains(displayDescription.getViewType())
                ? APIv2MetadataCache.getInstance().get(displayDescription.getDisplayId(), metadataMode)
                : getMetadata(displayDescription, metadataMode);
        displayMetadata = applyUserSettings(displayMetadata, displayDescription);
        return displayMetadata;
    }

    public static DisplayMetadata applyUserSettings(DisplayMetadata displayMetadata,
                                                    DisplayDescription displayDescription) {
        // These two steps run on the instance passed in, before any clone. The localized system
        // form definition and current search fields are therefore set on it in every case,
        // including when user settings are unsupported.
        displayMetadata.setBaseFormDefinition(displayDescription.getSystemLocalizedBaseFormDefinition());
        displayMetadata.recalculateSearchFields();
        if (!displayMetadata.getSupportUserSettings()) {
            return displayMetadata;
        }
        // Settings are looked up by display id together with the favorites id taken from the
        // request context.
        Optional<DisplayUserSettings> optionalDisplayUserSettings = DisplayUserSettings
                .getDisplayUserSettings(displayDescription.getDisplayId(),
                        ContextUtils.getDisplayUserSettingsFavoritesId());
        if (optionalDisplayUserSettings.isPresent()) {
            // User-specific values are written to a clone; the copy is shallow, so only the fields
            // reassigned on it differ from the original.
            displayMetadata = displayMetadata.cloneMetaData();
            DisplayUserSettings displayUserSettings = optionalDisplayUserSettings.get();
            // Empty settings fall through to the skip check below, the same as when none are
            // found.
            if (!displayUserSettings.isEmpty()) {
                displayMetadata.setUserSettingsApplied(true);
                displayMetadata.setHasUserSettings(true);
                Optional<String> localizedUserFormDefinition = displayUserSettings.getLocalizedBaseFormDefinition(ContextUtils.getLocalization());
                // A user form definition replaces the system one only when it is present and
                // non-empty.
                if (localizedUserFormDefinition.isPresent() && !CommonUtils.isEmpty(localizedUserFormDefinition.get())) {
                    displayMetadata.setBaseFormDefinition(localizedUserFormDefinition.get());
                }
                // Order-by, group-by and pinned columns apply only to list metadata; other types
                // keep just the flags and the form definition.
                if (displayMetadata instanceof ListDisplayMetadata) {
                    ((ListDisplayMetadata) displayMetadata).setOrderByFields(displayUserSettings.getOrderByFields());
                    ((ListDisplayMetadata) displayMetadata).setGroupByFields(displayUserSettings.getGroupByFields());
                    ((ListDisplayMetadata) displayMetadata)
                            .setPinnedColumnDefinition(displayUserSettings.getPinnedColumnDefinition());
                }
                return displayMetadata;
            }
        }
        // Reached when the settings are absent or empty. With the context skip flag set, a clone
        // records only whether the current user has settings for this display, leaving
        // userSettingsApplied unset.
        if (ContextUtils.getSkipDisplayUserSettings()) {
            displayMetadata = displayMetadata.cloneMetaData();
            displayMetadata.setHasUserSettings(
                    DisplayUserSettings.hasUserSeeings(displayMetadata.getDisplayId(), ContextUtils.getCurrentUserId()));
        }
        return displayMetadata;
    }

    /**
     * Tests the view type in a fixed order and builds the class of the first check that matches. A
     * type that meets several checks therefore gets the earliest one's class: BUBBLE_CHART is
     * tested before the general chart check, and Gantt, SCHEDULER and SCHEDULE_PLANNER before the
     * calendar check. Types that match nothing get plain DisplayMetadata.
     */
    public static DisplayMetadata getMetadata(DisplayDescription displayDescription,
                                              DisplayMetadataMode metadataMode) {
        ViewType viewType = displayDescription.getViewType();
        if (ViewType.isSingleRecordType(viewType)) {
            return new SingleRecordDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.BUBBLE_CHART.equals(viewType)) {
            return new BubbleChartDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isChartType(viewType)) {
            return new ChartDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isStackedBarChart(viewType)) {
            return new StakedBarChardDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isListType(viewType)) {
            return new ListDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isMultiPlotType(viewType)) {
            return new MultiplotDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isCardType(viewType)) {
            return new CardDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.PROGRESS_CARDS.equals(viewType)) {
            return new ProgressCardsDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isProgressBar(viewType)) {
            return new ProgressBarDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isGantt(viewType)) {
            return new GanttDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.SCHEDULER) {
            return new SchedulerDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.SCHEDULE_PLANNER) {
            return new SchedulePlannerDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.isCalendarType(viewType)) {
            return new CalendarDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.GEO_MAP) {
            return new GeoMapDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.NEWS_FEED) {
            return new NewsDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.TILES) {
            return new TilesDisplayMetadata(displayDescription, metadataMode);
        }
        if (ViewType.PIVOT_TABLE.equals(viewType)) {
            return new PivotTableMetadata(displayDescription, metadataMode);
        }
        // IFrame and custom metadata are built without a mode.
        if (ViewType.IFRAME.equals(viewType)) {
            return new IFrameDisplayMetadata(displayDescription);
        }
        if (ViewType.GAUGE_CHART.equals(viewType)) {
            return new GaugeDisplayMetadata(displayDescription, metadataMode);
        }
        if (viewType == ViewType.CUSTOM) {
            return new CustomDisplayMetadata(displayDescription);
        }
        return new DisplayMetadata(displayDescription, metadataMode);
    }
}
