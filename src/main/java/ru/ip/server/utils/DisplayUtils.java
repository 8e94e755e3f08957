/*
 * Manages Display records, which hold the view settings of an entity type, and the records that
 * hang off them. Creation goes through createDisplaySettingsDTO. It returns the existing record
 * for the same entity type, view and usage, or one with the same view name in the workspace, or
 * else a new unsaved DTO that createDisplaySettings inserts only when it has no id. Other helpers
 * fill relation fields before save and save system settings after an update-access check. Others
 * localize form labels, and strip a removed field from the group and order lists of a display, its
 * list aggregations and each user settings record of that display.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.SelectionType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.filters.JsonFilterBuilder;
import ru.ip.server.rest.filters.QueryFilter;

public class DisplayUtils {

    private final static Log log = Log.getLogger(DisplayUtils.class.getName());

    /**
     * Format template for a field name followed by a word boundary, matched case-insensitively
     * with find(), so an order entry carrying a direction such as "name desc" still matches
     * "name".
     */
    private static final String REGEX_FIELD_ONE_WORD_IGNORE_CASE = "(?i)%s\\b";

    /**
     * Holds static helpers only and is not instantiated.
     */
    private DisplayUtils() {
    }

    /**
     * Inactive entity types get no displays, and query-sourced types get none either. Other types
     * get a default DETAILS and a default LIST display, each reused rather than duplicated when
     * one already exists.
     */
    public static void createDefaultDisplaySettings(EntityDTO entityType) {
        if (!entityType.isActive()) {
            return;
        }
        SourceType dsType = SourceType.fromString(entityType.getAsString("dsType"));
        if (dsType != SourceType.QUERY) {
            createDisplaySettings(entityType, ViewType.DETAILS, ViewUsageType.DEFAULT);
            createDisplaySettings(entityType, ViewType.LIST, ViewUsageType.DEFAULT);
        }
    }

    /**
     * The bound view and usage names are lowercased before comparison. Returns null or an empty
     * record when nothing matches, and callers check both.
     */
    public static EntityDTO getDisplaySettings(Integer entityTypeId, ViewType viewType, ViewUsageType viewUsageType) {
        return QueryUtils.select()
                .from("Display")
                .where("entityTypeId=:etid and displayType=lower(:dstype) and usageType=lower(:ustype)")
                .bind("etid", entityTypeId)
                .bind("dstype", viewType.getName())
                .bind("ustype", viewUsageType.getName())
                .getRecord();
    }

    /**
     * Returns an existing record when one is found, otherwise a new unsaved Display DTO whose id
     * is null. The result is empty only for an inactive entity type. Two lookups run before
     * building: first the exact entity, view and usage match, then any display already holding the
     * same view name in the workspace, which may belong to another usage type or entity.
     */
    public static Optional<EntityDTO> createDisplaySettingsDTO(EntityDTO entityType, ViewType viewType,
                                                               ViewUsageType viewUsageType) {

        Integer entityTypeId = entityType.getKeyValue();
        if (!entityType.isActive()) {
            log.info("EntityType " + entityTypeId + " is inactive. Skip createDisplaySettings.");
            return Optional.empty();
        }
        EntityDTO checkExistsDS = getDisplaySettings(entityTypeId, viewType, viewUsageType);
        if (checkExistsDS != null && !checkExistsDS.isEmpty()) {
            log.trace("DisplaySettings already exists for entityTypeId=" + entityTypeId + ", viewType=" +
                    viewType.getName());
            return Optional.of(checkExistsDS);
        }

        Workspace ws = CacheManager.getInstance().getWorkspace(entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        // Short name joins workspace short name, table, view name and usage name with dots, e.g.
        // "ws", "task", "details", "default" gives "ws.task.details.default" before system-case
        // conversion.
        String shortName = ws.getShortName() + "." + entityType.getAsString("tableName") + "." + viewType.getName() + "." + viewUsageType.getName();
        String viewName = entityType.getAsString("tableName");

        // A LIST view uses the bare table name, and every other view type appends its name, e.g.
        // table "task" with view "details" gives "task_details", so each view type of a table gets
        // its own view name.
        if (viewType != ViewType.LIST) {
            viewName = viewName + "_" + viewType.getName();
        }
        // A view name already taken in the workspace is returned as is instead of creating a
        // second record; the warning names the usage type that was requested.
        if (QueryUtils.isExist("Display",
                "workspaceId=" + ws.getWorkspaceId() + " and viewName='" + viewName + "'")) {

            EntityDTO e = QueryUtils.select()
                    .from("Display")
                    .where("workspaceId=" + ws.getWorkspaceId() + " and viewName='" + viewName + "'")
                    .getRecord();
            log.warn(viewUsageType.getName() + " display with viewName='" + viewName + "' already registered in workspace " +
                    ws.getSignature() + " with id=" + e.getKeyValue());
            return Optional.of(e);
        }
        // Display name is the entity display name plus the view's display name, separated by " -
        // ".
        String displayName = entityType.getAsString(FieldNameConstants.DISPLAY_NAME) + " - " + ViewType.getDisplayName(viewType);

        EntityDTO displayDTO = new EntityDTO("Display");
        displayDTO.set("entityTypeId", entityTypeId);
        displayDTO.set(FieldNameConstants.WORKSPACE_ID, ws.getWorkspaceId());
        displayDTO.set("displayType", viewType.getName());
        displayDTO.set("usageType", viewUsageType.getName());
        displayDTO.set(FieldNameConstants.SHORT_NAME, CommonUtils.toSystemCase(shortName));
        displayDTO.set("viewName", CommonUtils.toSystemCase(viewName));
        displayDTO.set(FieldNameConstants.DISPLAY_NAME, displayName);
        // Only list-type views get a selection type, set to filter selection.
        if (ViewType.isListType(viewType)) {
            displayDTO.set("selectionType", SelectionType.FILTER.getName());
        }
        return Optional.of(displayDTO);
    }

    /**
     * Only a freshly built DTO, which has no id, is inserted, and an existing record is returned
     * untouched. Returns getId() of the DTO after the possible insert, or null when the entity
     * type is inactive.
     */
    public static Integer createDisplaySettings(EntityDTO entityType, ViewType viewType, ViewUsageType viewUsageType) {
        Optional<EntityDTO> displayDTO = createDisplaySettingsDTO(entityType, viewType, viewUsageType);
        displayDTO.filter(dto -> dto.getId() == null)
                .ifPresent(EntityDTO::doInsert);
        return displayDTO.map(EntityDTO::getId).orElse(null);
    }

    /**
     * Builds a label "source  ->  target". The source is the parent display's name, or "FF " plus
     * the field format's name when the relation starts from a field format. With neither parent
     * set, the label begins directly with the arrow, e.g. "  ->  Comments - List".
     */
    public static String getDisplaySettingsRelationName(EntityDTO dsr) {
        StringBuilder sb = new StringBuilder();
        if (dsr.getAsInteger("parentDisplaySettingsId") != null) { //Если связь из основной формы
            DisplayDescription pDD = new DisplayDescription(dsr.getAsInteger("parentDisplaySettingsId"));
            sb.append(pDD.getDisplayName());
        } else if (dsr.getAsInteger("parentFieldFormatId") != null) { //Если связь из формата поля
            FieldFormat fFormat = new FieldFormat(dsr.getAsInteger("parentFieldFormatId"));
            sb.append("FF ").append(fFormat.getDisplayName());
        }
        DisplayDescription dDD = new DisplayDescription(dsr.getAsInteger("dependDisplaySettingsId"));
        sb.append("  ->  ").append(dDD.getDisplayName());
        return sb.toString();
    }

    /**
     * Fills the display name only when it is blank, so a name entered by the user is kept.
     */
    public static void beforeSaveSetDSRelationFields(EntityDTO entityDTO) {
        if (CommonUtils.isEmpty(entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            entityDTO.set(FieldNameConstants.DISPLAY_NAME, getDisplaySettingsRelationName(entityDTO));
        }
    }

    /**
     * Copies the parent and dependent display ids from the referenced DisplayRelation onto the
     * entry; displaySettingsRelationId must point at an existing relation record.
     */
    public static void beforeSaveSetDSRelationEntryFields(EntityDTO entityDTO) {
        EntityDTO parentRelation = QueryUtils.getRecordById("DisplayRelation",
                entityDTO.getAsInteger("displaySettingsRelationId"));
        entityDTO.set("parentDisplaySettingsId", parentRelation.getAsInteger("parentDisplaySettingsId"));
        entityDTO.set("dependDisplaySettingsId", parentRelation.getAsInteger("dependDisplaySettingsId"));
    }

    /**
     * Only scheduler displays get default search fields: a datetime range on startDateTime and
     * endDateTime, labelled "С" and "По" (from and to).
     */
    public static void createDefaultSearchFields(EntityDTO display) {
        ViewType vType = ViewType.fromString(display.getAsString("displayType"));
        if (vType == ViewType.SCHEDULER) {
            SearchFieldUtils.createSearchField(display.getKeyValue(), "startDateTime", "С", FieldFormat.DATETIME);
            SearchFieldUtils.createSearchField(display.getKeyValue(), "endDateTime", "По", FieldFormat.DATETIME);
        }
    }

    /**
     * Throws AccessException when the caller may not update the display, and
     * IllegalArgumentException when no display has this id. The additional filter is overwritten
     * on every call. The group and order lists are written only together with a base form
     * definition. The search form and the pinned columns are written only when given.
     */
    public static void saveDisplaySystemSettings(Integer displayId,
                                                 Map<String, Object> filterFieldMap,
                                                 String baseFormDefinition,
                                                 String searchFormDefinition,
                                                 List<String> groupByFields,
                                                 List<String> orderByFields,
                                                 String pinnedColumnDefinition) throws JsonProcessingException {
        EntityDTO display = QueryUtils.getRecordById("Display", displayId);
        if (!CommonUtils.isEmpty(display)) {
            EntityAccess ea = CacheManager.getInstance().getEntityAccess(display.getEntityTypeId());
            if (!ea.canUpdate(display)) {
                throw new AccessException("У вас нет прав на обновление системных настроек отображения.");
            }
            String addlFilterQuery = null;
            // Stays null, and so clears any stored filter, when filterFieldMap is empty or
            // JsonFilterBuilder yields no filter.
            if (!CommonUtils.isEmpty(filterFieldMap)) {
                EntityDescription eDescription = CacheManager.getInstance()
                        .getEntityDescription(display.getAsInteger("entityTypeId"));
                QueryFilter fq = JsonFilterBuilder.getFilter(eDescription, filterFieldMap);
                if (fq != null) {
                    addlFilterQuery = fq.toJson();
                }
            }
            display.set("addlFilterQuery", addlFilterQuery);

            if (baseFormDefinition != null) {
                display.set("baseFormDefinitionTmp", baseFormDefinition);
                display.set("orderByFields", orderByFields);
                display.set("groupByFields", groupByFields);
            }
            if (searchFormDefinition != null) {
                display.set("searchFormDefinitionTmp", searchFormDefinition);
            }
            if(Objects.nonNull(pinnedColumnDefinition)) {
                display.set("pinned_column_definition", pinnedColumnDefinition);
            }

            display.doUpdate();
            ContextUtils.addMessage("Системные настройки отображения " + displayId + " сохранены.");
        } else
            throw new IllegalArgumentException("Настройки отображения с ID=" + displayId + " не найдены");
    }

    /**
     * Picks the column shown as a record subtitle. The first match in this order wins: display
     * name, table name plus "name", short name, "name", "title", all compared in system case. Then
     * the first physical field whose name contains "name" is taken, or null if none does. E.g. a
     * table task with fields id, title and taskname returns taskname, because it comes before
     * title in the list.
     */
    public static String getSubtitleField(EntityDescription entityDescription) {
        List<String> subtitleFieldNames =
                Arrays.asList(
                        FieldNameConstants.DISPLAY_NAME, entityDescription.getTableName() + "name",
                        FieldNameConstants.SHORT_NAME, "name", "title"
                );
        List<String> fieldNames = entityDescription.getPhysicalFieldNames();
        for (String subtitleFieldName : subtitleFieldNames) {
            if (fieldNames.contains(CommonUtils.toSystemCase(subtitleFieldName))) {
                return CommonUtils.toSystemCase(subtitleFieldName);
            }
        }
        for (String fieldName : fieldNames) {
            if (fieldName.contains(CommonUtils.toSystemCase("name"))) {
                return CommonUtils.toSystemCase(fieldName);
            }
        }
        return null;
    }

    /**
     * Returns the form definition with labels passed through the localization service. The input
     * comes back unchanged when localization is switched off, when localization, viewType or the
     * definition is null, or when the view is neither details nor list type.
     */
    public static String localizedBaseFormDefinition(String localization, String displayShortName,
                                                     ViewType viewType, String baseFormDefinitionTmp) {
        if (localization == null || viewType == null || baseFormDefinitionTmp == null
                || !SystemProperties.getInstance().getIsLocalizationOn()) {
            return baseFormDefinitionTmp;
        }
        try {
            LocalizationService localizationService = LocalizationService.getInstance();
            // For details forms, each section name is replaced, and each widget label that is not
            // empty; the current text is passed as the last argument of the lookup.
            if (viewType == ViewType.DETAILS) {
                DetailsForm detailsForm = new DetailsForm(baseFormDefinitionTmp);
                detailsForm.getSections()
                        .forEach(formSection -> {
                            formSection.setName(localizationService
                                    .getLocalizedDisplaySectionLabel(localization, displayShortName,
                                            formSection.getName(), formSection.getName()));
                            formSection.getWidgets()
                                    .forEach(formWidget -> {
                                        if (!CommonUtils.isEmpty(formWidget.getLabel())) {
                                            formWidget
                                                    .setLabel(localizationService
                                                            .getLocalizedDisplayWidgetLabel(localization,
                                                                    displayShortName, formWidget.getName(),
                                                                    formWidget.getLabel()));
                                        }
                                    });
                        });
                return detailsForm.toJson();
            } else if (ViewType.isListType(viewType)) {
                ListForm listForm = new ListForm(baseFormDefinitionTmp);
                listForm.getColumns().forEach((fieldName, properties) -> {
                    String label = CastUtils.getStringValue(properties.get("label"));
                    if (!CommonUtils.isEmpty(label)) {
                        properties.put("label",
                                localizationService
                                        .getLocalizedDisplayWidgetLabel(localization,
                                                displayShortName, fieldName, label));
                    }
                });
                return listForm.toJson();
            } else {
                return baseFormDefinitionTmp;
            }
        } catch (Exception e) {
            log.error("Failed parse form for display " + displayShortName + ": " + ExceptionUtils.getCauseMessage(e));
            return baseFormDefinitionTmp;
        }
    }

    /**
     * Removes a field everywhere a display refers to it. Exact names are dropped from
     * groupByFields, ignoring case. Any orderByFields entry matching the field as a word is
     * dropped. Its active list aggregations are deactivated, then each user settings record of the
     * display is cleaned.
     */
    public static void removeFieldFromDisplaySettings(EntityDTO display, String fieldName) {
        List<String> groupByFields = display.getStringArray("groupByFields");
        List<String> groupByFieldsFiltered =
                groupByFields.stream()
                        .filter(field -> !fieldName.equalsIgnoreCase(field))
                        .collect(Collectors.toList());
        List<String> orderByFields = display.getStringArray("orderByFields");
        List<String> orderByFieldsFiltered =
                orderByFields.stream()
                        .filter(field -> !Pattern.compile(String.format(REGEX_FIELD_ONE_WORD_IGNORE_CASE, fieldName)).matcher(field).find())
                        .collect(Collectors.toList());
        // The display is written only when one of the lists actually got shorter; both filtered
        // lists are stored together.
        if (CommonUtils.size(groupByFieldsFiltered) != CommonUtils.size(groupByFields)
                || CommonUtils.size(orderByFieldsFiltered) != CommonUtils.size(orderByFields)) {
            display.set("groupByFields", groupByFieldsFiltered);
            display.set("orderByFields", orderByFieldsFiltered);
            display.doUpdate();
        }
        List<EntityDTO> fieldAggregationList = QueryUtils.select()
                .from("DisplayListAggregation")
                .where("isActive=1 and displaySettingsId=:_display_id and fieldName=:_f_name")
                .bind("_display_id", display.getId())
                .bind("_f_name", fieldName)
                .getRecordList();
        // Aggregations are deactivated rather than deleted, each with its own update.
        fieldAggregationList.forEach(
                entityDTO -> {
                    entityDTO.set(FieldNameConstants.IS_ACTIVE, false);
                    entityDTO.doUpdate();
                }
        );
        List<EntityDTO> displayUserSettingsList = QueryUtils.select()
                .from("DisplayUserSettings")
                .where("displayId=:_d_id")
                .bind("_d_id", display.getId())
                .getRecordList();
        displayUserSettingsList.forEach(userSettings -> removeFieldFromDisplayUserSettings(userSettings, fieldName));
    }

    /**
     * User settings keep fields as ";"-separated strings, e.g. orderByField "name desc;id" with
     * fieldName "name" becomes "id". Once a change is saved, a field that was absent is stored as
     * "". Failures are logged and swallowed, so one bad record does not stop the cleanup of the
     * others.
     */
    public static void removeFieldFromDisplayUserSettings(EntityDTO userSettings, String fieldName) {
        try {
            String groupByField = userSettings.getAsString("groupByField");
            String groupByFieldFiltered = Objects.nonNull(groupByField) ? Arrays.stream(groupByField.split(";"))
                    .filter(field -> !fieldName.equalsIgnoreCase(field))
                    .collect(Collectors.joining(";")) : "";
            String orderByField = userSettings.getAsString("orderByField");
            String orderByFieldFiltered = Objects.nonNull(orderByField) ? Arrays.stream(orderByField.split(";"))
                    .filter(field -> !Pattern.compile(String.format(REGEX_FIELD_ONE_WORD_IGNORE_CASE, fieldName)).matcher(field).find())
                    .collect(Collectors.joining(";")) : "";
            // Compares the rejoined string with the stored one to detect a removal, and saves both
            // fields only when at least one of them changed.
            if ((Objects.nonNull(groupByField) && !groupByFieldFiltered.equalsIgnoreCase(groupByField))
                    || (Objects.nonNull(orderByField) && !orderByFieldFiltered.equalsIgnoreCase(orderByField))) {
                userSettings.set("groupByField", groupByFieldFiltered);
                userSettings.set("orderByField", orderByFieldFiltered);
                userSettings.doUpdate();
            }
        } catch (Exception e) {
            log.warn(String.format("Failed update displayUserSettings with id=%s: %s",
                    userSettings.getId(), ExceptionUtils.getCauseMessage(e)));
        }
    }

    /**
     * Runs removeFieldFromDisplaySettings on each display of the entity type, whatever its view or
     * usage type.
     */
    public static void removeFieldFromDisplaySettingsByEntityTypeId(Integer entityTypeId, String fieldName) {
        List<EntityDTO> displayList = QueryUtils.select()
                .from("Display")
                .where("entityTypeId=:_e_id")
                .bind("_e_id", entityTypeId)
                .getRecordList();
        displayList.forEach(display -> removeFieldFromDisplaySettings(display, fieldName));
    }

    /**
     * Works only on Display records; any other table raises a localized validation error. Returns
     * whether the stored usageType parses to DEFAULT.
     */
    public static boolean isDefaultViewType(EntityDTO entityRecord) {
        if (!entityRecord.getTableName().equalsIgnoreCase("Display")) {
            throw new LocalizedValidationException("DisplayUtils.isDefaultViewTypeValidationMessage", entityRecord.getTableName());
        }
        return ViewUsageType.fromString(entityRecord.getAsString("usageType")).equals(ViewUsageType.DEFAULT);
    }
}
