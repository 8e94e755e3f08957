/*
 * Holds the settings of one display and exposes them through getters, building them from a
 * DisplayDescription or around an EntityDescription. The mode-aware constructor copies the common
 * settings in any mode, takes the form definition and related displays only in FULL mode, and
 * always builds the search-field map. Entity metadata is attached through setEntity, either by the
 * entity constructor or by subclasses. After construction, setters and recalculateSearchFields let
 * the factory re-localize and personalize an instance, and cloneMetaData returns a shallow copy so
 * those changes can go onto a copy instead of the original.
 */
package ru.ip.server.rest.v2.meta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayRelation;
import ru.ip.server.presentation.DisplayUserSettings;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;

public class DisplayMetadata implements IMetadata, Cloneable {
    /**
     * Defaults to FULL, so instances made by the constructors that take no mode report full
     * metadata.
     */
    private DisplayMetadataMode metadataMode = DisplayMetadataMode.FULL;

    private RecordMetadata entity;

    private Integer displayId;
    private String displaySettingsName;
    private String keyFieldName;
    private ViewType displayType;
    private String title;
    private String titleField;
    private String kmArticle;
    private String subtitleField;
    private String baseFormDefinition;
    private String createButtonLabel;

    private String descriptionField;
    private Boolean isExportOn;
    private Boolean hideExcelReport;
    /**
     * These flags start as false rather than null, but the DisplayDescription constructors
     * overwrite isReplicated, isSeparatePage and supportUserSettings with whatever the description
     * returns.
     */
    private Boolean isReplicated = false;
    private Boolean isSeparatePage = false;
    private Integer autoRefreshInterval;
    private String legend;
    private Boolean supportUserSettings = false;
    /**
     * userSettingsApplied and hasUserSettings change only through their setters, which
     * DisplayMetadataFactory.applyUserSettings calls on a clone.
     */
    private Boolean userSettingsApplied = false;
    private Boolean showSearchFormBeforeDisplay;
    private Boolean hasUserSettings = false;

    private List<DisplayRelation> relatedDisplays = new ArrayList<>();

    /**
     * Keyed by search field name, with each value being the property map from
     * RecordMetadata.getSearchFieldProperties; it stays empty unless the mode-aware constructor or
     * recalculateSearchFields fills it.
     */
    private Map<String, Map<String, Object>> searchFields = new HashMap<>();

    public DisplayMetadata() {
    }

    /**
     * keyFieldName is still null when setEntity runs here, and the entity's own key field is also
     * passed as the external key of the record metadata.
     */
    public DisplayMetadata(EntityDescription entityDescription) {
        setEntity(entityDescription, entityDescription.getKeyFieldName());
    }

    /**
     * Takes no mode, so the form definition and related displays are always copied, but
     * searchFields keeps the empty map from its declaration.
     */
    public DisplayMetadata(DisplayDescription displayDescription) {
        displayId = displayDescription.getDisplayId();
        displayType = displayDescription.getViewType();
        title = CommonUtils.emptySub(displayDescription.getDisplayNameTemplate(), displayDescription.getDisplayName());
        titleField = CommonUtils.toSystemCase(displayDescription.getTitleField());
        kmArticle = displayDescription.getKmArticle();
        displaySettingsName = displayDescription.getViewName();
        keyFieldName = displayDescription.getKeyField();
        baseFormDefinition = displayDescription.getBaseFormDefinitionTmp();
        descriptionField = displayDescription.getDescriptionField();
        isExportOn = displayDescription.getIsExportOn();
        isReplicated = displayDescription.getReplicated();
        autoRefreshInterval = displayDescription.getAutoRefreshInterval();
        legend = displayDescription.getLegend();
        // User settings are supported only when the view type allows them and the display does not
        // opt out through skipUserSettings.
        supportUserSettings = DisplayUserSettings.isSupportedViewType(displayType) && !displayDescription.skipUserSettings();
        isSeparatePage = displayDescription.getIsSeparatePage();
        hideExcelReport = displayDescription.getHideExcelReport();
        createButtonLabel = displayDescription.getCreateButtonLabel();
        showSearchFormBeforeDisplay = displayDescription.getShowSearchFormBeforeDisplay();
        // relatedDisplays keeps the empty list from its declaration unless the relation map has
        // entries, so callers get an empty list rather than null.
        if (!CommonUtils.isEmpty(displayDescription.getDisplaySettingsRelationMap())) {
            relatedDisplays = new ArrayList<>(displayDescription.getDisplaySettingsRelationMap().values());
        }
    }

    /**
     * Copies the same settings as the constructor above, but takes the form definition and related
     * displays only in FULL mode and builds search fields in every mode.
     */
    public DisplayMetadata(DisplayDescription displayDescription, DisplayMetadataMode displayMetadataMode) {
        metadataMode = displayMetadataMode;

        displayId = displayDescription.getDisplayId();
        displayType = displayDescription.getViewType();
        title = CommonUtils.emptySub(displayDescription.getDisplayNameTemplate(), displayDescription.getDisplayName());
        titleField = CommonUtils.toSystemCase(displayDescription.getTitleField());
        kmArticle = displayDescription.getKmArticle();
        displaySettingsName = displayDescription.getViewName();
        keyFieldName = displayDescription.getKeyField();
        descriptionField = displayDescription.getDescriptionField();
        isExportOn = displayDescription.getIsExportOn();
        isReplicated = displayDescription.getReplicated();
        autoRefreshInterval = displayDescription.getAutoRefreshInterval();
        legend = displayDescription.getLegend();
        supportUserSettings = DisplayUserSettings.isSupportedViewType(displayType) && !displayDescription.skipUserSettings();
        isSeparatePage = displayDescription.getIsSeparatePage();
        hideExcelReport = displayDescription.getHideExcelReport();
        createButtonLabel = displayDescription.getCreateButtonLabel();
        showSearchFormBeforeDisplay = displayDescription.getShowSearchFormBeforeDisplay();
        // In SIMPLE mode baseFormDefinition stays null and relatedDisplays stays empty.
        if (metadataMode == DisplayMetadataMode.FULL) {
            baseFormDefinition = displayDescription.getBaseFormDefinitionTmp();
            if (!CommonUtils.isEmpty(displayDescription.getDisplaySettingsRelationMap())) {
                relatedDisplays = new ArrayList<>(displayDescription.getDisplaySettingsRelationMap().values());
            }
        }
        searchFields = getSearchFieldsMetadata(displayDescription);
    }

    /**
     * Walks the search fields in ascending sort order and maps each field name to its properties.
     * When two entries share a field name, the one put last wins: with sort orders 1 and 3 under
     * the same name, the properties of the order-3 entry remain.
     */
    private Map<String, Map<String, Object>> getSearchFieldsMetadata(DisplayDescription displayDescription) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (!CommonUtils.isEmpty(displayDescription.getSearchFieldMap())) {
            displayDescription.getSearchFieldMap().values().stream()
                    .sorted(Comparator.comparingInt(SearchField::getSortOrder))
                    .forEach(searchField -> result.put(searchField.getFieldName(), RecordMetadata.getSearchFieldProperties(searchField)));
        }
        return result;
    }

    public String getApiVersion() {
        return "v2";
    }

    public DisplayMetadataMode getMetadataMode() {
        return metadataMode;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public ViewType getDisplayType() {
        return displayType;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleField() {
        return titleField;
    }

    public String getSubtitleField() {
        return subtitleField;
    }

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getDisplaySettingsName() {
        return displaySettingsName;
    }

    public String getKeyFieldName() {
        return keyFieldName;
    }

    public Boolean getSupportUserSettings() {
        return supportUserSettings;
    }

    public String getDescriptionField() {
        return descriptionField;
    }

    public Boolean getIsExportOn() {
        return isExportOn;
    }

    public Boolean getHideExcelReport() {
        return hideExcelReport;
    }

    public Boolean getIsReplicated() {
        return isReplicated;
    }

    public RecordMetadata getEntity() {
        return entity;
    }

    /**
     * Replaces only the entity metadata; unlike the overload below, it leaves keyFieldName and
     * subtitleField alone.
     */
    public void setEntity(RecordMetadata recordMetadata) {
        this.entity = recordMetadata;
    }

    /**
     * keyFieldName is computed with emptySub from its current value and the entity's key field
     * before the entity is replaced. extKeyFieldName is recorded on the new record metadata as its
     * external key, and subtitleField is derived from the entity.
     */
    public void setEntity(EntityDescription entityDescription, String extKeyFieldName) {
        this.keyFieldName = CommonUtils.emptySub(this.keyFieldName, entityDescription.getKeyFieldName());
        this.entity = new RecordMetadata(entityDescription);
        entity.setExtKeyFieldName(extKeyFieldName);
        subtitleField = DisplayUtils.getSubtitleField(entityDescription);
    }

    public Integer getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public String getLegend() {
        return legend;
    }

    public List<DisplayRelation> getRelatedDisplays() {
        return relatedDisplays;
    }

    public Map<String, Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public String getKmArticle() {
        return kmArticle;
    }

    public Boolean getUserSettingsApplied() {
        return userSettingsApplied;
    }

    public void setUserSettingsApplied(Boolean userSettingsApplied) {
        this.userSettingsApplied = userSettingsApplied;
    }

    public Boolean getHasUserSettings() {
        return hasUserSettings;
    }

    public void setHasUserSettings(Boolean hasUserSettings) {
        this.hasUserSettings = hasUserSettings;
    }

    /**
     * Rebuilds searchFields from the DisplayDescription that CacheManager holds for displayId. It
     * assigns a new map rather than editing the old one, so a clone that shares the old map keeps
     * it.
     */
    public void recalculateSearchFields() {
        searchFields = getSearchFieldsMetadata(CacheManager.getInstance().getDisplayDescription(displayId));
    }

    public void setBaseFormDefinition(String baseFormDefinition) {
        this.baseFormDefinition = baseFormDefinition;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares entity, relatedDisplays and
     * searchFields with the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Implementing Cloneable means Object.clone does not throw for this class or its subclasses;
     * the catch branch would fall back to returning this same instance.
     */
    public DisplayMetadata cloneMetaData() {
        try {
            return (DisplayMetadata) this.clone();
        } catch (CloneNotSupportedException e) {
            return this;
        }
    }

    public Boolean getIsSeparatePage() {
        return isSeparatePage;
    }

    public String getCreateButtonLabel() {
        return createButtonLabel;
    }

    public Boolean getShowSearchFormBeforeDisplay() {
        return showSearchFormBeforeDisplay;
    }
}
