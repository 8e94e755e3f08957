/*
 * Builds client metadata for a dashboard from a DashboardDescription and a map of parameter
 * values. The constructor copies the dashboard's names, templates and form definitions. It turns
 * each display relation into a map tagged with the display's view type, then builds a property map
 * for each search field, using a default value computed by DashboardSearchFields. A field's
 * properties combine a localized label, flags, a default that may be paired with its lookup
 * display text, and field-format metadata. A field format that fails to load is logged and
 * replaced by FieldFormat.UNKNOWN_FORMAT, so construction goes on.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.DashboardDisplayRelation;
import ru.ip.server.presentation.DashboardSearchFields;
import ru.ip.server.report.DashboardDescription;
import ru.ip.server.report.DashboardField;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ExceptionUtils;

public class DashboardMetadata implements IMetadata {
    private static final Log log = Log.getLogger(DashboardMetadata.class.getName());

    private final Integer dashboardId;
    private final String displayName;
    private final String dashboardName;
    private final String shortName;
    private final String baseFormDefinition;
    private final String searchFormDefinition;
    private final String linkToObject;
    private final String displayNameTemplate;

    /**
     * Keyed by the relation key from the description's display relation map. Each value is that
     * relation's toMapV2 map with a displayType entry added.
     */
    private final Map<String, Map<String, Object>> dashboardDisplays = new HashMap<>();
    /**
     * The constructor replaces this map with the result of getSearchFieldsMetadata, so the initial
     * empty map is never returned.
     */
    private Map<String, Map<String, Object>> dashboardParamFields = new HashMap<>();

    public DashboardMetadata(DashboardDescription dashboardDescription, Map<String, Object> dashboardParams) {
        dashboardId = dashboardDescription.getDashboardTypeId();
        displayName = dashboardDescription.getDisplayName();
        dashboardName = dashboardDescription.getDashboardName();
        shortName = dashboardDescription.getShortName();
        baseFormDefinition = dashboardDescription.getBaseFormDefinitionTmp();
        searchFormDefinition = dashboardDescription.getSearchFormDefinition();
        linkToObject = dashboardDescription.getLinkToObject();
        displayNameTemplate = dashboardDescription.getDisplayNameTemplate();

        for (Map.Entry<String, DashboardDisplayRelation> displayRelationEntry : dashboardDescription.getDisplayRelationMap().entrySet()) {
            Map<String, Object> values = displayRelationEntry.getValue().toMapV2();

            // The relation's displayId selects the display description whose view type is stored.
            // If CacheManager returns null for that id, the getViewType call below throws
            // NullPointerException.
            Integer displaySettingsId = CastUtils.getIntegerValue(values.get("displayId"));

            // Добавляем в эту мапу тип представления (displayType)
            values.put("displayType", CacheManager.getInstance().getDisplayDescription(displaySettingsId).getViewType());

            // Кладем в мапу с представлениями
            dashboardDisplays.put(displayRelationEntry.getKey(), values);
        }

        dashboardParamFields = getSearchFieldsMetadata(dashboardDescription, dashboardParams);
    }

    public Integer getDashboardId() {
        return dashboardId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    public String getSearchFormDefinition() {
        return searchFormDefinition;
    }

    public String getLinkToObject() {
        return linkToObject;
    }

    public Map<String, Map<String, Object>> getDashboardDisplays() {
        return dashboardDisplays;
    }

    public Map<String, Map<String, Object>> getDashboardParamFields() {
        return dashboardParamFields;
    }

    public String getDisplayNameTemplate() {
        return displayNameTemplate;
    }

    private Map<String, Map<String, Object>> getSearchFieldsMetadata(DashboardDescription dashboardDescription, Map<String, Object> dashboardParams) {

        // DashboardSearchFields computes the values for the search fields from the description and
        // the supplied parameters. Each field's value, or null if none is computed, becomes its
        // default.
        DashboardSearchFields dashboardSearchFields = new DashboardSearchFields(dashboardDescription, dashboardParams);
        Map<String, Map<String, Object>> result = new HashMap<>();
        // Fields are visited in ascending sort order and stored by field name. If two fields share
        // a name, the one with the higher sort order overwrites the other.
        dashboardDescription.getFieldMap().values().stream()
                .sorted(Comparator.comparingInt(DashboardField::getSortOrder))
                .forEach(dashboardField -> result.put(dashboardField.getFieldName(), getDashboardFieldProperties(dashboardField, dashboardSearchFields.getSearchFieldValues().get(dashboardField.getFieldName()))));

        return result;
    }

    /**
     * The LinkedHashMap keeps insertion order, so the serialized keys run from label to
     * fieldFormat. It is static and public, so it can build a field's property map without a
     * DashboardMetadata instance.
     */
    public static Map<String, Object> getDashboardFieldProperties(DashboardField dashboardField, Object calculatedDefaultValue) {
        Map<String, Object> properties = new LinkedHashMap<>();

        Integer dashboardFieldId = dashboardField.getDashboardFieldId();
        FieldFormat fieldFormat = getFieldFormatOrUnknown(dashboardField.getFieldFormatId(), dashboardField);

        properties.put("label", LocalizationService.getInstance().getLocalizedName(dashboardField));
        properties.put("fieldName", dashboardField.getFieldName());
        properties.put("dashboardFieldId", dashboardFieldId);

        properties.put("isActive", dashboardField.isActive());
        properties.put("isVisible", dashboardField.isVisible());
        // isReadOnly is set to false for every dashboard field, whatever the field itself holds.
        properties.put("isReadOnly", false);
        properties.put("isRequired", dashboardField.isRequired());

        // The raw value is stored first and replaced below only when it is non-null and the format
        // has display values. For example, a lookup default of 42 whose display text is "Moscow"
        // is replaced by the key/value string that Server2ClientConverter builds from 42 and
        // "Moscow".
        properties.put("defaultValue", calculatedDefaultValue);
        if (calculatedDefaultValue != null && fieldFormat.hasDisplayValue()) {
            Object defaultDisplayValue = fieldFormat.getLookupValueDisplay(calculatedDefaultValue);
            properties.put("defaultValue", Server2ClientConverter.getKeyValueString(calculatedDefaultValue, defaultDisplayValue));
        }

        // This uses the resolved format, which may be UNKNOWN_FORMAT if loading failed.
        properties.put("fieldFormat", RecordMetadata.getFieldFormatMetadata(fieldFormat));

        return properties;
    }

    /**
     * Any exception from CacheManager is caught, logged with the dashboard field id and cause
     * message, and answered with UNKNOWN_FORMAT, so one bad field does not abort building the
     * dashboard.
     */
    private static FieldFormat getFieldFormatOrUnknown(Integer fieldFormatId, DashboardField dashboardField) {
        FieldFormat fieldFormat;

        try {
            fieldFormat = CacheManager.getInstance().getFieldFormat(fieldFormatId);
        } catch (Exception e) {
            String errorMessage = "Failed get fieldFormat for dashboardFieldId=" +
                    dashboardField.getDashboardFieldId() + ": " + ExceptionUtils.getCauseMessage(e);
            log.error(errorMessage, e);
            fieldFormat = FieldFormat.UNKNOWN_FORMAT;
        }

        return fieldFormat;
    }
}
