/*
 * Turns one display-settings record into a set of typed settings for a view: list, chart,
 * calendar, Gantt, map, kanban and others. setContents copies each column into a field and applies
 * defaults. Missing flags mostly become false, and empty filters become the condition 1=1, which
 * matches every row. It then loads the related rows keyed by the display id (aggregations, list
 * groupings, relations, search fields, hide-column buttons, colour relations) and derives the
 * visible and default field lists; the last of these steps reads what the earlier loads built, so
 * their order matters. Callers read the result through getters. The getUserSettings* family first
 * looks for the current user's favourites settings and falls back to the values stored here. Some
 * getters do work on every call: they evaluate script calculations, look up entity metadata, or
 * fill a per-localization cache of form definitions.
 */
package ru.ip.server.presentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.ListFormDescription;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.measureunit.TimeUnits;
import ru.ip.server.rest.filters.ComplexFilter;
import ru.ip.server.rest.filters.QueryFilter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Every constructor ends in setContents, so a constructed instance is fully populated or
 * construction failed with an exception. After that the fields change only through
 * setSearchFieldMap, the two enum setters and the lazily filled localization cache.
 */
public class DisplayDescription {

    /**
     * Shared by all instances and returned by getLog, so messages from other callers can appear
     * under this class's logger name.
     */
    private static final Log               log = Log.getLogger(DisplayDescription.class.getName());

    /**
     * Key of the source display record. Every dependent query uses it as the bound filter value:
     * aggregations, list groupings, relations, search fields, hide-column buttons. The favourites
     * user-settings lookup is also keyed by it.
     */
    private Integer                        displayId;
    private Integer                        entityTypeId;
    private Integer                        workspaceId;
    private String                         tableName;
    private ViewType                       viewType;
    private ViewUsageType                  viewUsageType;
    private Integer                        userId;

    private String                         displayName;
    private String                         displayNameTemplate;
    private String                         shortName;
    private String                         viewName;
    private String                         kmArticle;
    private Boolean                        isActive;
    private Boolean                        isReplicated;
    private Boolean                        isExpandedLegend;
    private Integer                        detailsDisplayId;
    private String                         detailsDisplayIdField;
    /**
     * Taken from the record when present, otherwise from the entity description's key field. It is
     * the first candidate added to defaultDisplayFields.
     */
    private String                         keyField;
    private String                         legend;

    /**
     * After setContents this holds the stored SQL condition or, when that is empty, 1=1, so
     * callers can always embed it in a WHERE clause.
     */
    private String                         filterQuery;
    /**
     * Stays null when the column is empty or when ComplexFilter fails to parse the stored text;
     * the parse error is logged and construction goes on.
     */
    private QueryFilter                    addlFilterQuery;
    private String                         hierarchyField;
    private String                         hierarchyRootQuery;
    /**
     * @deprecated использовать baseFormDefinitionTmp
     */
    @Deprecated
    private String                         baseFormDefinition;
    /**
     * Per-instance cache of localized form definitions, keyed by the localization string and
     * filled on demand by getSystemLocalizedBaseFormDefinition; it is never cleared, so a changed
     * definition needs a new instance.
     */
    private final Map<String, String>      localizedBaseFormDefinitionMap = new HashMap<>();
    private String                         baseFormDefinitionTmp;
    private String                         pinnedColumnDefinition;
    /**
     * @deprecated использовать searchFormDefinitionTmp
     */
    @Deprecated
    private String                         searchFormDefinition;
    private String                         searchFormDefinitionTmp;
    private boolean                        defaultCollapsed               = false;
    private List<String>                   groupByFields;
    private List<String>                   orderByFields;
    private List<DisplayFieldAggregation>  fieldAggregations;
    /**
     * Keyed by DisplayListGrouping.getFieldName(); a later row with the same field name replaces
     * an earlier one. It is empty for non-list view types.
     */
    private Map<String, DisplayListGrouping> displayListGroupings;
    private List<String>                   rows;
    private List<String>                   columns;
    private List<String>                   eventTypes;

    /**
     * Set to 0 by setContents when the record has no value, so callers never see null here.
     */
    private Integer                        autoRefreshInterval;

    private DisplayAccessType              accessType;
    /**
     * These true initializers never reach callers: setContents, run by every constructor,
     * overwrites all five flags and uses false when the column is null.
     */
    private Boolean                        canCreate                      = true;
    private Boolean                        canCreateModal                 = true;
    private Boolean                        canRelate                      = true;
    private Boolean                        canUpdate                      = true;
    private Boolean                        canDelete                      = true;

    /**
     * Replaced in setContents by SelectionType.fromString of the stored text, so this initial
     * value is not what callers read.
     */
    private SelectionType                  selectionType                  = SelectionType.FILTER;
    private Boolean                        showSearchFormBeforeDisplay;

    private String                         groupByField;
    private String                         aggregateFunction;
    private String                         aggregateFunctionArgumentField;
    private Boolean                        isExportOn                     = false;
    private String                         excelDataHolderCode;
    private Boolean                        isSeparatePage                 = false;
    private Boolean                        skipUserSettings               = false;
    private Boolean                        forceRedraw                    = false;

    private String                         xValueField;
    private String                         yValueField;
    private String                         seriesField;
    private String                         seriesColorField;
    private String                         groupNumberField;
    private String                         graphTypeField;
    private String                         yAxisField;
    
    private String                         eventIdField;
    
    private Integer                        newsFeedId;
    /**
     * When non-empty, this script takes precedence over newsFeedId; getNewsFeedId evaluates it on
     * every call.
     */
    private String                         newsFeedIdCalculation;
    
    private Integer                        calendarId;
    private String                         calendarIdCalculation;
    private List<String>                   ganttEventTypeList;
    
    private Boolean                        ganttCanEdit;
    private Boolean                        ganttCanEditItemInterval;
    private Boolean                        ganttCanEditItemDates;
    private Boolean                        ganttCanCreateItem;
    private Boolean                        ganttCanEditLevel;
    
    private String                         startDateField;
    private String                         endDateField;
    private String                         dayTypeField;
    private String                         predecessorsField;
    private String                         predecessorLagsField;
    private String                         executionPercent;
    private String                         isMilestone;
    private String                         executionPeriod;
    private String                         seriesBackgroundColorField;
    private String                         predictedDateField;
    private String                         actualDateField;
    private String                         titleField;
    private String                         descriptionField;
    private String                         dateField;
    private String                         canEditLevelField;
    private String                         iconField;
    
    private String                         calendarStartDateCalculation;
    private TimeUnits                      defaultTimeScale;
    
    private String                         latitudeField;
    private String                         longitudeField;
    private String                         valueField;
    private String                         valueDescField;
    private Double                         centerLatitude;
    private Double                         centerLongitude;
    private Double                         geoScale;
    
    private Boolean                        isReadOnlyForm                 = false;
    private String                         canEditItemField;
    private String                         canEditDatesField;
    private String                         canEditRelationsField;
    
    /**
     * Unmodifiable once set by setDisplayFields for non-global-search views; for GLOBAL_SEARCH it
     * remains this empty, modifiable list.
     */
    private List<String>                   displayFields                  = new ArrayList<>();
    /**
     * Rebuilt by setDefaultDisplayFields; for GLOBAL_SEARCH views it stays this empty list.
     */
    private List<String>                   defaultDisplayFields           = new ArrayList<>();
    /**
     * Keyed by SearchField.getFieldName(); rebuilt as a new map each time setSearchFieldMap runs,
     * so references to the old map keep the old contents.
     */
    private Map<String, SearchField>       searchFieldMap                 = new HashMap<>();
    /**
     * Set-valued multimap keyed by the relation's parent field, so one parent field can carry
     * several relations. Null for GLOBAL_SEARCH views, which skip setDisplaySettingsRelationMap.
     */
    private MultiValuedMap<String, DisplayRelation> displayRelationMap;
    
    /**
     * Maps a value to a hex colour for this display's viewName and workspace; it is an immutable
     * empty map when the colour-relation entity is not registered.
     */
    private Map<String, String>            displayColorRelationMap;
    
    private Integer                        detailsWizardId;
    private String                         createButtonLabel;
    private String                         createModalButtonLabel;
    
    private boolean                        disableCalendarTimeScale;

    /**
     * Named bind parameters found in filterQuery. The set is wrapped as unmodifiable, so callers
     * can read it but not add to it.
     */
    private Set<String>                    filterQueryBindingParameters   = new HashSet<>();

    private SectionsType                   sectionsType;
    
    private Integer                        listCustomRowsNumber;
    
    private StackedBarchartType            stackedBarchartType;
    
    private ProgressBarAbsWidthType        progressBarAbsWidthType;
    /**
     * Настройки kanban досок
     */
    private KanbanGroupType groupType;
    private String  groupFilterQuery;
    /**
     * Same role as filterQueryBindingParameters, but derived from groupFilterQuery, which also
     * falls back to 1=1.
     */
    private Set<String> groupFilterQueryBindingParameters = new HashSet<>();
    // настройки для данных
    private String  dataIdField;
    private String  dataGroupField;
    private String  dataDisplayNameField;
    private String  dataDescriptionField;
    private String  dataDateField;
    private String  dataShortnameField;
    private String  dataTagsField;
    private String  dataColorsField;
    // настройки групп
    private Integer groupEntityId;
    private String  groupSysNameField;
    private String  groupDisplayNameField;
    private String  groupSortOrderField;
    private String  groupIsFinishField;
    private String  groupWipLimitField;
    private String  groupNormEiField;
    private String  groupNormField;
    private String  groupInitialDateField;
    private String  groupQueryField;
    // настройки воркфлоу карточек на канбан доске
    private Integer kanbanWorkflowId;
    
    private boolean                        isHideId;
    private boolean                        useDeclination;
    private boolean                        hideExcelReport;
    private Boolean                        detailed;
    private String                         docFormTemplate;
    private String                         dateDescription;
    private String                         progressDescription;
    private String                         progressField;
    private String                         progressColorField;
    private String                         subProgressDescription1;
    private String                         subProgressDescription2;
    private String                         subProgressDescription3;
    private String                         headerColor;   
    /**
     * Filled only for list view types; for other view types it stays null, and
     * getHideColumnsButtons returns that null.
     */
    private List<DisplayHideColumnsButtons> hideColumnsButtons;
    private boolean                        disableColumnsSettings;
    private boolean                        disableGroupSettings;
    private boolean                        disableSortSettings;
    private boolean                        disableFilterSettings;
    private boolean                        hideTotalAmount;
    private boolean                        hideLegendEmptyAreas;

    /**
     * Uses an already loaded settings record as is; an empty DTO makes setContents throw
     * IllegalArgumentException.
     */
    public DisplayDescription(EntityDTO displaySettingsDTO) {
        setContents(displaySettingsDTO);
    }

    /**
     * Loads the Display record by id first; if no record comes back, setContents rejects the empty
     * DTO with IllegalArgumentException.
     */
    public DisplayDescription(Integer displaySettingsId) {
        EntityDTO displaySettingsDTO = QueryUtils.select()
                .from("Display")
                .whereId(displaySettingsId)
                .getRecord();
        setContents(displaySettingsDTO);
    }

    /**
     * Looks up the DEFAULT-usage display for the entity type and view type. If none is found, it
     * logs a warning and retries with USER usage; if that is also empty, it throws
     * ServerException.
     */
    public DisplayDescription(Integer entityTypeId, ViewType viewType) {
        EntityDTO ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.DEFAULT);
        if (CommonUtils.isEmpty(ds)) {
            log.warn("Display for entityTypeId=" + entityTypeId + " and viewType=" + viewType + " and viewUsageType=" + ViewUsageType.DEFAULT + " not found! Trying to use viewUsageType=USER");
            ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.USER);
        }
        if (CommonUtils.isEmpty(ds)) {
            throw new ServerException("Display for entityTypeId=" + entityTypeId + " and viewType=" + viewType + " not found");
        }
        setContents(ds);
    }

    /**
     * Order inside this method matters. Scalar fields come first. collectColorRelationMap needs
     * viewName and workspaceId already set. The dependent loads at the end need displayId,
     * viewType, keyField, groupByFields and the form definitions. setDefaultDisplayFields must
     * stay last.
     */
    private void setContents(EntityDTO displayDTO) {
        if (CommonUtils.isEmpty(displayDTO)) {
            throw new IllegalArgumentException("DisplaySettings is NULL");
        }
        displayId = displayDTO.getKeyValue();
        entityTypeId = displayDTO.getAsInteger("entityTypeId");
        workspaceId = displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        tableName = displayDTO.getAsString("tableName");
        userId = displayDTO.getAsInteger("userId");

        displayName = displayDTO.getAsString("displayName");
        displayNameTemplate = displayDTO.getAsString("displayNameTemplate");
        shortName = displayDTO.getAsString("shortName");
        viewName = displayDTO.getAsString("viewName");
        kmArticle = displayDTO.getAsString("km_article");
        // viewType is parsed here, before any branch on it. The details check for
        // showSearchFormBeforeDisplay and the list and global-search branches at the end all
        // depend on it.
        viewType = ViewType.fromString(displayDTO.getAsString("displayType"));
        // An empty usageType column is read as the DEFAULT usage name before parsing.
        viewUsageType = ViewUsageType.fromString(CommonUtils.emptySub(displayDTO.getAsString("usageType"), ViewUsageType.DEFAULT.getName()));
        isActive = displayDTO.isActive();
        isReplicated = displayDTO.getAsBooleanNullSub("is_replicated", false);
        isExpandedLegend = displayDTO.getAsBooleanNullSub("is_expanded_legend", false);
        legend = displayDTO.getAsString("legend");
        skipUserSettings = displayDTO.getAsBooleanNullSub("skipUserSettings", false);
        forceRedraw = displayDTO.getAsBooleanNullSub("forceRedraw", false);
        detailsDisplayId = displayDTO.getAsInteger("detailsDisplayId");
        detailsDisplayIdField = displayDTO.getAsString("detailsDisplayIdField");
        keyField = displayDTO.getAsString("keyField");
        // Fallback for records without an explicit key field. It asks the cached entity
        // description for its key field name, and is skipped when entityTypeId is null.
        if (keyField == null && entityTypeId != null) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            keyField = eDescription.getKeyFieldName();
        }

        // An empty stored filter becomes 1=1, so the binding-parameter scan below always has a
        // string to work on.
        filterQuery = CommonUtils.emptySub(displayDTO.getAsString("filterQuery"), "1=1");
        if (filterQuery != null) {
            filterQueryBindingParameters = Collections.unmodifiableSet(SQLUtils.findBindingParameters(filterQuery));
        }
        // A malformed stored filter must not stop the display from loading: the exception is
        // printed and logged with the display id, and addlFilterQuery stays null.
        if (!displayDTO.isFieldEmpty("addlFilterQuery")) {
            try {
                addlFilterQuery = new ComplexFilter(displayDTO.getAsString("addlFilterQuery"));
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                log.error("Display " + displayId + " - Ошибка при десериализации фильтра: " + ExceptionUtils.getCauseMessage(e));
            }
        }
        hierarchyField = displayDTO.getAsString("hierarchyField");
        hierarchyRootQuery = displayDTO.getAsString("hierarchyRootQuery");
        baseFormDefinition = displayDTO.getAsString("baseFormDefinition");
        baseFormDefinitionTmp = displayDTO.getAsString("baseFormDefinitionTmp");
        pinnedColumnDefinition = displayDTO.getAsString("pinned_column_definition");
        searchFormDefinition = displayDTO.getAsString("searchFormDefinition");
        searchFormDefinitionTmp = displayDTO.getAsString("searchFormDefinitionTmp");
        groupByFields = displayDTO.getStringArray("groupByFields");
        orderByFields = displayDTO.getStringArray("orderByFields");
        defaultCollapsed = displayDTO.getAsBooleanNullSub("defaultCollapsed", false);
        rows = displayDTO.getStringArray("rows");
        columns = displayDTO.getStringArray("columns");
        eventTypes = displayDTO.getStringArray("eventTypes");

        groupByField = displayDTO.getAsString("groupByField");
        aggregateFunction = displayDTO.getAsString("aggregateFunction");
        aggregateFunctionArgumentField = displayDTO.getAsString("aggregateFunctionArgumentField");
        autoRefreshInterval = CommonUtils.nullSub(displayDTO.getAsInteger("autoRefreshInterval"), 0);

        xValueField = displayDTO.getAsString("xValueField");
        yValueField = displayDTO.getAsString("yValueField");
        seriesField = displayDTO.getAsString("seriesField");
        seriesColorField = displayDTO.getAsString("seriesColorField");
        groupNumberField = displayDTO.getAsString("groupNumberField");
        graphTypeField = displayDTO.getAsString("graphtypefield");
        yAxisField = displayDTO.getAsString("yaxisfield");


        // Must run after viewName and workspaceId are assigned above, because both are bound into
        // the colour-relation query.
        displayColorRelationMap = collectColorRelationMap();

        isExportOn = displayDTO.getAsBooleanNullSub("isExportOn", false);
        excelDataHolderCode = displayDTO.getAsString("excel_dataHolder_code");
        isSeparatePage = displayDTO.getAsBooleanNullSub("is_separate_page", false);

        eventIdField = displayDTO.getAsString("eventIdField");
        newsFeedId = displayDTO.getAsInteger("newsFeedId");
        newsFeedIdCalculation = displayDTO.getAsString("newsFeedIdCalculation");
        
        selectionType = SelectionType.fromString(displayDTO.getAsString("selectionType"));
        // Для формы детализации поле не заполняется
        if (!ViewType.DETAILS.equals(viewType)) {
            showSearchFormBeforeDisplay = displayDTO.getAsBoolean("showSearchFormBeforeDisplay");
        }
        
        // When the stored access type does not map to a DisplayAccessType, the display falls back
        // to ANY.
        accessType = CommonUtils.emptySub(DisplayAccessType.fromString(displayDTO.getAsString("accessType")), DisplayAccessType.ANY);
        // For these permission flags, a null column means the action is not allowed.
        canCreate = displayDTO.getAsBooleanNullSub("canCreate", false);
        canCreateModal = displayDTO.getAsBooleanNullSub("canCreateModal", false);
        canRelate = displayDTO.getAsBooleanNullSub("canRelate", false);
        canUpdate = displayDTO.getAsBooleanNullSub("canUpdate", false);
        canDelete = displayDTO.getAsBooleanNullSub("canDelete", false);
        detailsWizardId = displayDTO.getAsInteger("detailsWizardId");
        
        calendarId = displayDTO.getAsInteger("calendarId");
        calendarIdCalculation = displayDTO.getAsString("calendarIdCalculation");
        disableCalendarTimeScale = displayDTO.getAsBooleanNullSub("disableCalendarTimeScale", false);
        
        ganttEventTypeList = displayDTO.getStringArray("ganttEventType");
        ganttCanCreateItem = displayDTO.getAsBooleanNullSub("ganttCanCreateItem", false);
        ganttCanEdit = displayDTO.getAsBooleanNullSub("ganttCanEdit", false);
        ganttCanEditItemDates = displayDTO.getAsBooleanNullSub("ganttCanEditItemDates", false);
        ganttCanEditItemInterval = displayDTO.getAsBooleanNullSub("ganttCanEditItemInterval", false);
        ganttCanEditLevel = displayDTO.getAsBooleanNullSub("ganttCanEditLevel", false);
        
        startDateField = displayDTO.getAsString("startDateField");
        endDateField = displayDTO.getAsString("endDateField");
        dayTypeField = displayDTO.getAsString("dayTypeField");
        predecessorsField = displayDTO.getAsString("predecessorsField");
        predecessorLagsField = displayDTO.getAsString("predecessorLagsField");
        
        canEditItemField = displayDTO.getAsString("canEditItemField");
        canEditDatesField = displayDTO.getAsString("canEditDatesField");
        canEditRelationsField = displayDTO.getAsString("canEditRelationsField");
        
        executionPercent = displayDTO.getAsString("executionPercent");
        isMilestone = displayDTO.getAsString("isMilestone");
        executionPeriod = displayDTO.getAsString("executionPeriod");
        seriesBackgroundColorField = displayDTO.getAsString("seriesBackgroundColorField");
        
        predictedDateField = displayDTO.getAsString("predictedDateField");
        actualDateField = displayDTO.getAsString("actualDateField");
        titleField = displayDTO.getAsString("titleField");
        descriptionField = displayDTO.getAsString("descriptionField");
        dateField = displayDTO.getAsString("dateField");
        canEditLevelField = displayDTO.getAsString("canEditLevelField");
        iconField = displayDTO.getAsString("iconField");

        calendarStartDateCalculation = displayDTO.getAsString("calendarStartDateCalculation");
        defaultTimeScale = TimeUnits.fromString(displayDTO.getAsString("defaultTimeScale"));

        latitudeField = displayDTO.getAsString("latitudeField");
        longitudeField = displayDTO.getAsString("longitudeField");
        valueField = displayDTO.getAsString("valueField");
        valueDescField = displayDTO.getAsString("valueDescField");
        centerLatitude = displayDTO.getAsDouble("centerLatitude");
        centerLongitude = displayDTO.getAsDouble("centerLongitude");
        geoScale = displayDTO.getAsDouble("geoScale");

        
        isReadOnlyForm = displayDTO.getAsBooleanNullSub("isReadOnly", false);

        createButtonLabel = displayDTO.getAsString("createButtonLabel");
        createModalButtonLabel = displayDTO.getAsString("createModalButtonLabel");

        // Unlike the chart defaults below, an unrecognised sections type leaves the field null;
        // getSectionsType wraps it in an Optional.
        sectionsType = SectionsType.fromString(displayDTO.getAsString("sectionsType")).orElse(null);
        listCustomRowsNumber = displayDTO.getAsInteger("list_custom_rows_number");
        
        // Unrecognised or missing values fall back to STACKED, and the progress-bar width type
        // below falls back to DEPENDONDATA.
        stackedBarchartType = StackedBarchartType.fromString(displayDTO.getAsString("stackedType"))
                .orElse(StackedBarchartType.STACKED);
        
        progressBarAbsWidthType = ProgressBarAbsWidthType.fromString(displayDTO.getAsString("progressbarAbsWidthType"))
                .orElse(ProgressBarAbsWidthType.DEPENDONDATA);
        
        // Kanban group filter, defaulted to 1=1 and scanned for bind parameters exactly like
        // filterQuery.
        groupFilterQuery = CommonUtils.emptySub(displayDTO.getAsString("groupFilterQuery"), "1=1");
        if (groupFilterQuery != null) {
            groupFilterQueryBindingParameters = Collections.unmodifiableSet(SQLUtils.findBindingParameters(groupFilterQuery));
        }
        
        groupType = KanbanGroupType.fromString(displayDTO.getAsString("groupType"));
        
        dataIdField = displayDTO.getAsString("data_id_field");
        dataGroupField = displayDTO.getAsString("data_group_field");
        dataDisplayNameField = displayDTO.getAsString("data_displayname_field");
        dataDescriptionField = displayDTO.getAsString("data_description_field");
        dataTagsField = displayDTO.getAsString("data_tags_field");
        dataDateField = displayDTO.getAsString("data_date_field");
        dataColorsField = displayDTO.getAsString("data_colors_field");
        dataShortnameField = displayDTO.getAsString("data_shortname_field");
        
        groupEntityId = displayDTO.getAsInteger("kanban_entitytypeid");
        groupSysNameField = displayDTO.getAsString("kanban_sysname_field");
        groupDisplayNameField = displayDTO.getAsString("kanban_displayname_field");
        groupSortOrderField = displayDTO.getAsString("kanban_sortorder_field");
        groupIsFinishField = displayDTO.getAsString("kanban_isfinish_field");
        groupWipLimitField = displayDTO.getAsString("kanban_wiplimit_field");
        groupNormEiField = displayDTO.getAsString("kanban_norm_ei_field");
        groupNormField = displayDTO.getAsString("kanban_norm_field");
        groupInitialDateField = displayDTO.getAsString("kanban_initialdate_field");
        groupQueryField = displayDTO.getAsString("groups_sqlquery");
        
        kanbanWorkflowId = displayDTO.getAsInteger("kanban_workflowid");
        
        isHideId = displayDTO.getAsBooleanNullSub("hideId", false);
        useDeclination = displayDTO.getAsBooleanNullSub("useDeclination", false);
        hideExcelReport = displayDTO.getAsBooleanNullSub("hideExcel", false);
        detailed = displayDTO.getAsBooleanNullSub("isDetailed", false);
        docFormTemplate = displayDTO.getAsString("docFormTemplate");
        dateDescription = displayDTO.getAsString("dateDescription");
        progressDescription = displayDTO.getAsString("progressDescription");
        progressField = displayDTO.getAsString("progressField");
        progressColorField = displayDTO.getAsString("progressColorField");
        subProgressDescription1 = displayDTO.getAsString("subProgressDescription1");
        subProgressDescription2 = displayDTO.getAsString("subProgressDescription2");
        subProgressDescription3 = displayDTO.getAsString("subProgressDescription3");
        headerColor = displayDTO.getAsString("headerColor");
        disableColumnsSettings = displayDTO.getAsBooleanNullSub("disableColumnsSettings", false);
        disableGroupSettings = displayDTO.getAsBooleanNullSub("disableGroupSettings", false);
        disableSortSettings = displayDTO.getAsBooleanNullSub("disableSortSettings", false);
        disableFilterSettings = displayDTO.getAsBooleanNullSub("disableFilterSettings", false);
        hideTotalAmount = displayDTO.getAsBooleanNullSub("hideTotalAmount", false);
        // The only flag in this method whose null default is true: a record without the column
        // hides empty legend areas.
        hideLegendEmptyAreas = displayDTO.getAsBooleanNullSub("hideLegendEmptyAreas", true);
        
        // Hide-column buttons exist only for list view types; for all others the field stays null.
        if (ViewType.isListType(viewType)) {
            setHideColumnsButtons();
        }
        // Global search displays skip every dependent load. Their aggregations, groupings and
        // search fields stay at their initial values, displayRelationMap stays null, and
        // displayFields stays empty. The order of the calls below matters: setDefaultDisplayFields
        // reads the aggregations and relations built before it.
        if (viewType != ViewType.GLOBAL_SEARCH) {
            setListAggregationMap();
            setListGroupingMap();
            setDisplaySettingsRelationMap();
            setSearchFieldMap();
            setDisplayFields();
            setDefaultDisplayFields();
        }
    }

    /**
     * Returns an empty map when the sys_display_color_relation entity is not registered in the
     * system workspace. Otherwise it queries its active rows whose display equals this viewName
     * and whose workspace equals this workspaceId, and maps value to hexColor.
     */
    private Map<String, String> collectColorRelationMap() {
        return EntityDescriptionCache.getInstance()
                .findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "sys_display_color_relation")
                .map(entityDescription -> QueryUtils.select()
                        .from(entityDescription)
                        .where(FieldNameConstants.IS_ACTIVE + " = 1")
                        .andWhere("display = :vn").andWhere(FieldNameConstants.WORKSPACE_ID + " = :ws").bind("vn", viewName).bind("ws", workspaceId)
                        .getMapStrStr("value", "hexColor"))
                .orElse(Collections.emptyMap());
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameTemplate() {
        return displayNameTemplate;
    }

    public String getShortName() {
        return shortName;
    }

    public String getKmArticle() {
        return kmArticle;
    }

    public ViewType getViewType() {
        return viewType;
    }
    
    public Boolean getHideExcelReport() {
        return hideExcelReport;
    }

    public ViewUsageType getViewUsageType() {
        return viewUsageType;
    }

    public Boolean isActive() {
        return isActive;
    }

    public Boolean getReplicated() {
    	return isReplicated;
    }
    
    public Boolean getExpandedLegend() {
    	return isExpandedLegend;
    }

    /**
     * Returns the legacy baseFormDefinition, the same value as the deprecated
     * getBaseFormDefinition, not baseFormDefinitionTmp.
     */
    public String getMainFormDefinition() {
        return baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }
    
    public String getSearchFormDefinitionTmp() {
        return searchFormDefinitionTmp;
    }

    /**
     * Returns the key set view of the current map. setSearchFieldMap replaces the map, so a key
     * set obtained earlier keeps showing the old fields.
     */
    public Collection<String> getSearchFields() {
        return searchFieldMap.keySet();
    }

    public Map<String, SearchField> getSearchFieldMap() {
        return searchFieldMap;
    }

    @Deprecated
    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getBaseFormDefinitionTmp() {
        return baseFormDefinitionTmp;
    }

    public String getPinnedColumnDefinition() {
        return pinnedColumnDefinition;
    }

    public String getSystemLocalizedBaseFormDefinition() {
        return getSystemLocalizedBaseFormDefinition(ContextUtils.getLocalization());
    }

    /**
     * Checks the per-localization cache first, then builds the definition from shortName, viewType
     * and baseFormDefinitionTmp and stores it. A null result is stored too, but it fails the null
     * check on the next call, so it is rebuilt each time.
     */
    public String getSystemLocalizedBaseFormDefinition(String localization) {
        String localizedFormDefinition = localizedBaseFormDefinitionMap.get(localization);
        if (localizedFormDefinition != null) {
            return localizedFormDefinition;
        }
        localizedFormDefinition = DisplayUtils.localizedBaseFormDefinition(localization, getShortName(), getViewType(), getBaseFormDefinitionTmp());
        localizedBaseFormDefinitionMap.put(localization, localizedFormDefinition);
        return localizedFormDefinition;
    }

    /**
     * Uses the favourites settings only if they exist, are non-empty and hold a definition for
     * this localization. Otherwise it returns the cached system definition. For example,
     * favourites that define only one localization give the system definition for any other.
     */
    public String getUserSettingsLocalizedBaseFormDefinition(String localization) {
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        // Если мы не скипаем настройки пользователя и есть представление "Избранное"
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())
                && dus.get().getLocalizedBaseFormDefinition(localization).isPresent()) {
            return dus.get().getLocalizedBaseFormDefinition(localization).get();
        }
        return getSystemLocalizedBaseFormDefinition(localization);
    }

    public String getUserSettingsLocalizedBaseFormDefinition() {
        return getUserSettingsLocalizedBaseFormDefinition(ContextUtils.getLocalization());
    }

    /**
     * Non-empty favourites settings replace the system group-by list as a whole. The two lists are
     * not merged, and the same rule holds for order-by below.
     */
    public List<String> getUserSettingsGroupByFields() {
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        // Если мы не скипаем настройки пользователя и есть представление "Избранное"
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getGroupByFields();
        }
        return getSystemGroupByFields();
    }

    public List<String> getSystemGroupByFields() {
        return groupByFields;
    }

    public List<String> getUserSettingsOrderByFields() {
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        // Если мы не скипаем настройки пользователя и есть представление "Избранное"
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getOrderByFields();
        }
        return getSystemOrderByFields();
    }

    public List<String> getSystemOrderByFields() {
        return orderByFields;
    }

    public List<String> getRows() {
        return rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<String> getEventTypes() {
        return eventTypes;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public String getAggregateFunctionArgumentField() {
        return aggregateFunctionArgumentField;
    }

    public Boolean getIsExportOn() {
        return isExportOn;
    }

    /**
     * Builds an assignment statement for the code executor: the name of the DATA export variable,
     * then " = ", then the stored expression. It returns an empty Optional when no expression is
     * stored.
     */
    public Optional<String> getExcelDataHolderCode() {
        if (CommonUtils.isEmpty(excelDataHolderCode)) {
            return Optional.empty();
        }
        return Optional.of(CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName() + " = " + excelDataHolderCode);
    }

    public String getXValueField() {
        return xValueField;
    }

    public String getYValueField() {
        return yValueField;
    }

    public String getSeriesField() {
        return seriesField;
    }

    public String getSeriesColorField() {
        return seriesColorField;
    }

    public String getGroupNumberField() {
        return groupNumberField;
    }
    
    public String getEventIdField() {
		return eventIdField;
    }
    
    public List<String> getGanttEventTypeList() {
        return ganttEventTypeList;
    }
    
    public Boolean getGanttCanEdit() {
        return ganttCanEdit;
    }
    
    public Boolean getGanttCanEditItemInterval() {
        return ganttCanEditItemInterval;
    }
    
    public Boolean getGanttCanEditItemDates() {
        return ganttCanEditItemDates;
    }
    
    public Boolean getGanttCanCreateItem() {
        return ganttCanCreateItem;
    }
    
    public Boolean getGanttCanEditLevel() {
        return ganttCanEditLevel;
    }
    
    public String getMilestone() {
        return isMilestone;
    }
    
    public String getExecutionPercent() {
		return executionPercent;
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
    
    public String getLegend() {
        return legend;
    }

    public String getLatitudeField() {
        return latitudeField;
    }

    public String getLongitudeField() {
        return longitudeField;
    }

    public String getValueField() {
        return valueField;
    }

    public String getValueDescField() {
        return valueDescField;
    }

    public Double getCenterLatitude() {
        return centerLatitude;
    }

    public Double getCenterLongitude() {
        return centerLongitude;
    }

    public Double getGeoScale() {
        return geoScale;
    }

    public DisplayAccessType getAccessType() {
        return accessType;
    }

    public Boolean getCanCreate() {
        return canCreate;
    }

    public Boolean getCanUpdate() {
        return canUpdate;
    }

    public Boolean getCanDelete() {
        return canDelete;
    }

    public Boolean getCanCreateModal() {
        return canCreateModal;
    }

    public Boolean getCanRelate() {
        return canRelate;
    }
    
    public Boolean getIsSeparatePage() {
        return isSeparatePage;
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

    public Integer getDetailsWizardId() {
        return detailsWizardId;
    }
    
    public Map<String, String> getDisplayColorRelationMap() {
        return displayColorRelationMap;
    }

    /**
     * Each call evaluates the script with a fresh, empty ServerDTO and converts the returned
     * object with CastUtils.getIntegerValue. The stored newsFeedId is used only when no script is
     * set.
     */
    public Integer getNewsFeedId() {
        if (!CommonUtils.isEmpty(newsFeedIdCalculation)) {        
            Object rawNewsFeedId = JavaInterpreter.evalBase(newsFeedIdCalculation, new ServerDTO(), "newsFeedId");
            return CastUtils.getIntegerValue(rawNewsFeedId);
        } else {
            return newsFeedId;
        }
    }

    public Integer getUserId() {
        return userId;
    }

    /**
     * Loads the rows only when the sys_hide_columns_buttons entity is registered in the system
     * workspace and is active; otherwise the list is empty. The display id is concatenated into
     * the condition rather than bound.
     */
    private void setHideColumnsButtons() {
        hideColumnsButtons = EntityDescriptionCache.getInstance()
                .findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "sys_hide_columns_buttons")
                .filter(EntityDescription::isActive)
                .map(ed -> QueryUtils.select().from(ed).where("displaySettingsId=" + displayId)
                        .getRecordList().stream()
                        .map(DisplayHideColumnsButtons::new)
                        .collect(Collectors.toList()))
                .orElseGet(Collections::emptyList);
    }

    /**
     * Reads the active DisplayRelation rows whose parent display is this one. A relation is filed
     * under its parent field, and equal relations for the same field collapse because the values
     * are sets.
     */
    private void setDisplaySettingsRelationMap() {
        displayRelationMap = new HashSetValuedHashMap<>();
        List<EntityDTO> relatedDisplaySettingsRecords = QueryUtils.select()
                .from("DisplayRelation")
                .where("isActive=1 and parentDisplaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();
        for (EntityDTO relatedDisplaySettingsRecord : relatedDisplaySettingsRecords) {
            DisplayRelation dsr = new DisplayRelation(relatedDisplaySettingsRecord);
            displayRelationMap.put(dsr.getParentField(), dsr);
        }
    }

    /**
     * The list is always created first, so callers get an empty list rather than null for view
     * types other than list and pivot table. Only active rows are read, and missing overall-result
     * or from-mark flags count as false.
     */
    private void setListAggregationMap() {
        fieldAggregations = new ArrayList<>();
        if (!ViewType.isListType(viewType) && !ViewType.PIVOT_TABLE.equals(viewType)) {
            return;
        }
        List<EntityDTO> fieldAggregationList = QueryUtils.select()
                .from("DisplayListAggregation")
                .where("isActive=1 and displaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();
        for (EntityDTO fieldAggregationDTO : fieldAggregationList) {
            fieldAggregations.add(new DisplayFieldAggregation(
                    fieldAggregationDTO.getAsString("aggregateFunction"),
                    fieldAggregationDTO.getAsString("fieldName"),
                    fieldAggregationDTO.getAsBooleanNullSub("showoverallresult", false),
                    fieldAggregationDTO.getAsString("mark"),
                    fieldAggregationDTO.getAsBooleanNullSub("is_from_mark", false)));
        }
    }

    /**
     * Query or construction errors are logged, not thrown. Any groupings added before the failure
     * stay in the map, and the display still loads.
     */
    private void setListGroupingMap() {
        displayListGroupings = new HashMap<>();
        if (!ViewType.isListType(viewType)) {
            return;
        }
        try {
        List<EntityDTO> groupingList = QueryUtils.select()
                .from("sys_displaylistgrouping")
                .where("isActive=1 and displayId=:_d_id")
                .bind("_d_id", displayId)
                    .getRecordList();

            groupingList.forEach(groupingDTO -> {
                DisplayListGrouping displayListGrouping = new DisplayListGrouping(groupingDTO);
                displayListGroupings.put(displayListGrouping.getFieldName(), displayListGrouping);
            });
        } catch (Exception e) {
            log.error("Failed initialize displayListGroupings: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * Public, so it can be called again after construction to reload the search fields from the
     * database into a new map.
     */
    public void setSearchFieldMap() {
        searchFieldMap = new HashMap<>();
        List<EntityDTO> searchFieldDTOList = QueryUtils.select()
                .from("DisplaySearchField")
                .where("isActive=1 and displaySettingsId=:_display_id")
                .bind("_display_id", displayId)
                .getRecordList();
        for (EntityDTO searchFieldDTO : searchFieldDTOList) {
            SearchField sField = new SearchField(searchFieldDTO);
            searchFieldMap.put(sField.getFieldName(), sField);
        }
    }

    public MultiValuedMap<String, DisplayRelation> getDisplaySettingsRelationMap() {
        return displayRelationMap;
    }

    public String getIconField() {
        return iconField;
    }

    public static Log getLog() {
        return log;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public String getHierarchyField() {
        return hierarchyField;
    }

    public String getHierarchyRootQuery() {
        return hierarchyRootQuery;
    }

    /**
     * Answers for the whole entity, not this display. It looks the entity description up on every
     * call, whereas getIsReadOnlyForm returns this display's own flag.
     */
    public Boolean isReadOnly() {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return eDescription.isReadOnly();
    }

    public Boolean getIsReadOnlyForm() {
        return isReadOnlyForm;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * The requested name is converted with CommonUtils.toSystemCase before lookup, while the map
     * keys are the names SearchField.getFieldName() returned. A mismatch in case form gives null.
     */
    public SearchField getSearchField(String searchFieldName) {
        return searchFieldMap.get(CommonUtils.toSystemCase(searchFieldName));
    }

    public Integer getDetailsDisplayId() {
        return detailsDisplayId;
    }

    public String getDetailsDisplayIdField() {
        return detailsDisplayIdField;
    }

    public String getKeyField() {
        return keyField;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public Boolean getShowSearchFormBeforeDisplay() {
        return showSearchFormBeforeDisplay;
    }

    public String getTitleField() {
        return titleField;
    }

    public String getDescriptionField() {
        return descriptionField;
    }
    
    public String getDateField() {
        return dateField;
    }

    public List<DisplayFieldAggregation> getFieldAggregations() {
        return fieldAggregations;
    }

    /**
     * Uses the same toSystemCase normalisation as getSearchField. It returns null for fields
     * without grouping settings and for non-list displays, whose grouping map is empty.
     */
    public DisplayListGrouping getListGrouping(String fieldName) {
        return displayListGroupings.get(CommonUtils.toSystemCase(fieldName));
    }

    @Override
    public String toString() {
        return "DisplayDescription [displayId=" + displayId + ", viewType=" + viewType + ", entityTypeId=" + entityTypeId + "]";
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    public Set<String> getFilterQueryBindingParameters() {
        return filterQueryBindingParameters;
    }

    public String getTableName() {
        return tableName;
    }

    public String getGraphTypeField() {
        return graphTypeField;
    }

    public String getYAxisField() {
        return yAxisField;
    }
    
    public String getCalendarIdCalculation() {
        return calendarIdCalculation;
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
    
    public String getCanEditLevelField() {
        return canEditLevelField;
    }
    
    /**
     * The calendarIdCalculation script takes precedence. It runs on every call with an empty
     * ServerDTO under the CALENDAR_ID name, and its result is cast to Integer.
     */
    public Integer getCalendarId() {
        if (!CommonUtils.isEmpty(calendarIdCalculation)) {
            Object rawCalendarId = JavaInterpreter.evalBase(calendarIdCalculation, new ServerDTO(), CodeExecutorConstants.CALENDAR_ID);
            return CastUtils.getIntegerValue(rawCalendarId);
        } else {
            return calendarId;
        }
    }

    /**
     * Non-empty favourites settings return their own filter. The display's additional filter, and
     * the skip check in getSystemAddlFilterQuery, then play no part in the result.
     */
    public QueryFilter getUserSettingsAddlFilterQuery() {
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        // Если мы не скипаем настройки пользователя и есть представление "Избранное"
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getQueryFilter();
        }
        return getSystemAddlFilterQuery();
    }
    
    /**
     * Returns null when the current context asks to skip the display's additional filter, and also
     * when the stored filter failed to parse or was empty.
     */
    public QueryFilter getSystemAddlFilterQuery() {
        if (!ContextUtils.getSkipDisplayAddlFilter()) {
            return addlFilterQuery;
        }
        return null;
    }
    
    /**
     * Falls back to displayFields: the list-form visible columns, or the entity's physical fields
     * when the form yields none.
     */
    public List<String> getUserSettingsDisplayFields() {
        Optional<DisplayUserSettings> dus = getDisplayUserSettings();
        // Если мы не скипаем настройки пользователя и есть представление "Избранное"
        if (dus.isPresent() && !CommonUtils.isEmpty(dus.get())) {
            return dus.get().getDisplayFields();
        }
        return displayFields;
    }
    
    /**
     * For list views it prefers the newer form definition's visible columns and uses the legacy
     * definition only when the newer one is empty. When neither applies or the list comes out
     * empty, every physical field of the entity is used. For example, a chart view always gets all
     * physical fields.
     */
    private void setDisplayFields() {
        if (ViewType.isListType(viewType)) {
            if (!CommonUtils.isEmpty(baseFormDefinitionTmp)) {
                ListForm lf = new ListForm(baseFormDefinitionTmp);
                displayFields = Collections.unmodifiableList(lf.takeVisibleColumnNames());
            } else if (!CommonUtils.isEmpty(baseFormDefinition)) {
                ListFormDescription lfd = new ListFormDescription(baseFormDefinition);
                displayFields = Collections.unmodifiableList(lfd.getColumnNames());
            }
        }
        if (CommonUtils.isEmpty(displayFields)) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            displayFields = Collections.unmodifiableList(eDescription.getPhysicalFieldNames());
        }
    }

    /**
     * Collects the fields a query must always fetch: key field, details-display field, colour and
     * isActive fields, group-by fields, relation parent fields and aggregated fields. It depends
     * on displayRelationMap and fieldAggregations already being built.
     */
    private void setDefaultDisplayFields() {
        defaultDisplayFields = new ArrayList<>();
        defaultDisplayFields.add(keyField);
        defaultDisplayFields.add(detailsDisplayIdField);
        if (getEntityTypeId() != null) {
            // Selects the active entity fields whose name contains color, or whose name is exactly
            // isActive. For example, an entity with id, name, bgcolor and isActive fields
            // contributes bgcolor and isActive.
            String fieldsQuery = "entityTypeId="+getEntityTypeId()+" and isActive=1 and (fieldName like '%color%' or fieldName='isActive')";
            defaultDisplayFields.addAll(QueryUtils.select("fieldName")
                    .from(EntityNameConstants.ENTITYFIELD)
                    .where(fieldsQuery)
                    .getStringList());
        }
        defaultDisplayFields.addAll(groupByFields);
        // Flattens every relation's field mappings into their parent field names. Two relations
        // that map the same parent field add that name twice.
        defaultDisplayFields.addAll(displayRelationMap.values().stream()
                .flatMap(v->v.getFieldsMapping().stream().map(DisplayRelationEntry::getParentFieldName))
                .collect(Collectors.toList()));
        defaultDisplayFields.addAll(fieldAggregations.stream().map(DisplayFieldAggregation::getFieldName).collect(Collectors.toList()));
        // keyField or detailsDisplayIdField may be null and are dropped by
        // CommonUtils.removeNulls. This method does nothing itself to remove duplicate names.
        defaultDisplayFields = CommonUtils.removeNulls(defaultDisplayFields);
    }

    public List<String> getDefaultDisplayFields() {
        return defaultDisplayFields;
    }

	/**
	 * The file name is the normalised viewName with .docx for single-record view types and .xlsx
	 * for every other type, matching document versus spreadsheet export.
	 */
	public String getExportFileName() {
        String exportFileName = OSUtils.normalizeFileName(viewName);
        if (ViewType.isSingleRecordType(viewType)) {
        	exportFileName += ".docx";
        } else {
        	exportFileName += ".xlsx";
        }
        return exportFileName;
    }

	public boolean skipUserSettings() {
	    return skipUserSettings;
    }

	public boolean forceRedraw() {
        return forceRedraw;
    }

    /**
     * Returns empty when the display skips user settings or its view type is not supported.
     * Otherwise it looks up settings for this display and the favourites id held in the current
     * context. Every getUserSettings* method goes through here.
     */
    private Optional<DisplayUserSettings> getDisplayUserSettings() {
        if (!skipUserSettings() && DisplayUserSettings.isSupportedViewType(viewType)) {
            return DisplayUserSettings.getDisplayUserSettings(displayId, ContextUtils.getDisplayUserSettingsFavoritesId());
        }
        return Optional.empty();
    }

    public String getCreateButtonLabel() {
        return createButtonLabel;
    }
    
    public String getCreateModalButtonLabel() {
        return createModalButtonLabel;
    }

    public Integer getAutoRefreshInterval() {
        return autoRefreshInterval;
    }
    
    public boolean isDefaultCollapsed() {
        return defaultCollapsed;
    }

    public String getCalendarStartDateCalculation() {
        return calendarStartDateCalculation;
    }

    /**
     * Evaluates the start-date script with the context's search-field values available to it. A
     * null result, no script, or any exception during evaluation falls back to the current time.
     */
    public DateTime getCalendarStartDate() {
        try {
            if (!CommonUtils.isEmpty(calendarStartDateCalculation)) {
                ServerDTO serverDTO = new ServerDTO();
                // When the context has no search-field values, an empty map is supplied instead,
                // so the script always finds the variable set.
                serverDTO.set(CodeExecutorConstants.SEARCH_FIELDS, CommonUtils.emptySub(ContextUtils.getEnvironmentVar(CodeExecutorConstants.SEARCH_FIELDS), new HashMap<>()));
                Object calendarStartDate = JavaInterpreter.evalBase(calendarStartDateCalculation, serverDTO, CodeExecutorConstants.CALENDAR_START_DATE);
                if (calendarStartDate != null) {
                    return new DateTime(calendarStartDate);
                }
            }
        } catch (Exception e) {
            // Building this message calls getCalendarId, which can itself evaluate
            // calendarIdCalculation.
            log.error("Failed calculate calendarStartDate from CalendarId=" + getCalendarId()
                + ": " + ExceptionUtils.getCauseMessage(e), e);
        }

        // Reached when there is no script, when the script returned null, or after a logged
        // failure.
        return DateTime.now();
    }

    public TimeUnits getDefaultTimeScale() {
        return defaultTimeScale;
    }

    public boolean isDisableCalendarTimeScale() {
        return disableCalendarTimeScale;
    }

    /**
     * Empty when the stored sections type was missing or not recognised by
     * SectionsType.fromString.
     */
    public Optional<SectionsType> getSectionsType() {
        return Optional.ofNullable(sectionsType);
    }
    
    public Integer getListCustomRowsNumber() {
        return listCustomRowsNumber;
    }

    public StackedBarchartType getStackedBarchartType() {
        return stackedBarchartType;
    }

    /**
     * One of the few mutators after construction: it overrides the chart type that setContents
     * defaulted to STACKED.
     */
    public void setStackedBarchartType(StackedBarchartType stackedBarchartType) {
        this.stackedBarchartType = stackedBarchartType;
    }

    public ProgressBarAbsWidthType getProgressBarAbsWidthType() {
        return progressBarAbsWidthType;
    }

    public void setProgressBarAbsWidthType(ProgressBarAbsWidthType progressBarAbsWidthType) {
        this.progressBarAbsWidthType = progressBarAbsWidthType;
    }

    public String getGroupFilterQuery() {
        return groupFilterQuery;
    }

    public Set<String> getGroupFilterQueryBindingParameters() {
        return groupFilterQueryBindingParameters;
    }
    
    public String getDataIdField() {
        return dataIdField;
    }

    public String getDataGroupField() {
        return dataGroupField;
    }

    public String getDataDisplayNameField() {
        return dataDisplayNameField;
    }

    public String getDataDescriptionField() {
        return dataDescriptionField;
    }
    
    public String getDataDateField() {
        return dataDateField;
    }

    public String getDataShortnameField() {
        return dataShortnameField;
    }
    
    public String getDataTagsField() {
        return dataTagsField;
    }

    public String getDataColorsField() {
        return dataColorsField;
    }

    public KanbanGroupType getGroupType() {
        return groupType;
    }

    public Integer getGroupEntityId() {
        return groupEntityId;
    }

    public String getGroupSysNameField() {
        return groupSysNameField;
    }

    public String getGroupDisplayNameField() {
        return groupDisplayNameField;
    }

    public String getGroupSortOrderField() {
        return groupSortOrderField;
    }

    public String getGroupIsFinishField() {
        return groupIsFinishField;
    }

    public String getGroupWipLimitField() {
        return groupWipLimitField;
    }
    
    public String getGroupNormEiField() {
        return groupNormEiField;
    }
    
    public String getGroupNormField() {
        return groupNormField;
    }

    public String getGroupInitialDateField() {
        return groupInitialDateField;
    }

    public String getGroupQueryField() {
        return groupQueryField;
    }
    
    public boolean isHideId() {
        return isHideId;
    }
    
    public Integer getKanbanWorkflowId() {
        return kanbanWorkflowId;
    }

    public boolean isUseDeclination() {
        return useDeclination;
    }
    
    public Boolean isDetailed() {
        return detailed;
    }
    
    /**
     * Returns null when no template short name is stored. Otherwise it fetches the
     * sys_docformtemplate record with that short name on each call, without caching.
     */
    public EntityDTO getExcelExportTemplate() {
        if (docFormTemplate == null) {
            return null;
        }
        return QueryUtils.getRecordByShortName("sys_docformtemplate", docFormTemplate);
    }
    
    public String getDateDescription() {
        return dateDescription;
    }

    public String getProgressDescription() {
        return progressDescription;
    }

    public String getProgressField() {
        return progressField;
    }

    public String getProgressColorField() {
        return progressColorField;
    }

    public String getSubProgressDescription1() {
        return subProgressDescription1;
    }

    public String getSubProgressDescription2() {
        return subProgressDescription2;
    }

    public String getSubProgressDescription3() {
        return subProgressDescription3;
    }
    
    /**
     * Null for non-list view types, because setHideColumnsButtons runs only for list types.
     */
    public List<DisplayHideColumnsButtons> getHideColumnsButtons() {
        return hideColumnsButtons;
    }

    public boolean isDisableColumnsSettings() {
        return disableColumnsSettings;
    }

    public boolean isDisableGroupSettings() {
        return disableGroupSettings;
    }

    public boolean isDisableSortSettings() {
        return disableSortSettings;
    }

    public boolean isDisableFilterSettings() {
        return disableFilterSettings;
    }

    public String getHeaderColor() {
        return headerColor;
    }

    public boolean getHideTotalAmount() {
        return hideTotalAmount;
    }

    /**
     * True unless the record explicitly stores false, since setContents defaults this flag to
     * true.
     */
    public boolean getHideLegendEmptyAreas() {
        return hideLegendEmptyAreas;
    }
}
