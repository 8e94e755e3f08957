/*
 * Hooks that run around saving a Display record (the display settings of a table), filling
 * defaults, building form JSON, validating, and adding search fields after the save. Before insert
 * or update, baseSaveLogic first derives defaults such as tableName, keyField, viewName and
 * displayName from the cached description of the referenced table. Then setFormDefinitions builds
 * form-definition JSON, and the remaining checks cover the table's active flag, embedded Java
 * snippets, view-name uniqueness and per-view-type required fields. After the save, scheduler and
 * catalog views get their search fields, and switching to search selection rebuilds the search
 * forms. All steps share and mutate the one EntityDTO passed in, so later steps rely on values
 * that earlier ones wrote.
 */
package ru.ip.server.logic.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.DisplayDetailsFormDescription;
import ru.ip.server.logic.forms.DisplayListFormDescription;
import ru.ip.server.logic.forms.DisplaySearchFormDescription;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.FirstDetailsForm;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayAccessType;
import ru.ip.server.presentation.SelectionType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.v2.service.CatalogDataService;
import ru.ip.server.support.ExceptionalTableUtils;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.FormUtils2;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SearchFieldUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Marks the class with the system table name Display; every method below reads and writes Display
 * record fields through the EntityDTO it receives.
 */
@SystemTableName(name = "Display")
public class DisplaySystemLogic implements SystemLogicInterface {

    /**
     * Used to log warnings when a details keyField is replaced and when a list display has no base
     * form definition.
     */
    private static final Log log = Log.getLogger(DisplaySystemLogic.class.getName());

    /**
     * Column names of a Display record, used as keys for getAsString, set, setIfEmpty and
     * isFieldEmpty on the DTO.
     */
    public static final String DETAILS_DISPLAY_ID_FIELD = "detailsDisplayId";
    public static final String DETAILS_DISPLAY_ID_FIELD_FIELD = "detailsDisplayIdField";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String USAGE_TYPE_FIELD = "usageType";
    public static final String VIEW_NAME_FIELD = "viewName";
    public static final String DISPLAY_TYPE_FIELD = "displayType";
    public static final String SELECTION_TYPE_FIELD = "selectionType";
    /**
     * Holds JSON from DisplayDetailsFormDescription or DisplayListFormDescription; the TMP variant
     * below holds JSON from the forms2 classes FirstDetailsForm or ListForm.
     */
    public static final String BASE_FORM_DEFINITION = "baseFormDefinition";
    public static final String BASE_FORM_DEFINITION_TMP = "baseFormDefinitionTmp";
    public static final String PINNED_COLUMN_DEFINITION = "pinned_column_definition";
    /**
     * An existing search form definition is rebuilt on every save of a list display; an empty one
     * is left empty by setFormDefinitions.
     */
    public static final String SEARCH_FORM_DEFINITION = "searchFormDefinition";
    public static final String SEARCH_FORM_DEFINITION_TMP = "searchFormDefinitionTmp";
    public static final String DISPLAY_NAME_TEMPLATE_FIELD = "displayNameTemplate";
    public static final String TABLE_NAME_FIELD = "tableName";
    public static final String GROUP_BY_FIELDS = "groupByFields";
    public static final String ORDER_BY_FIELDS = "orderByFields";
    public static final String START_DATE_FIELD = "startDateField";
    public static final String END_DATE_FIELD = "endDateField";
    public static final String TITLE_FIELD = "titleField";
    public static final String SERIES_COLOR_FIELD = "seriesColorField";
    public static final String KEY_FIELD = "keyField";
    public static final String CALENDAR_ID_FIELD = "calendarId";
    public static final String DEFAULT_TIME_SCALE_FIELD = "defaultTimeScale";

    /**
     * When set on a list display, it must name a field of the target table, and it is expected to
     * look up that same table's key field.
     */
    public static final String HIERARCHY_FIELD = "hierarchyField";

    /**
     * Java snippet columns compiled and checked by validateJavaCodeFields; EXCEL_DATA_HOLDER_CODE
     * is checked only while export is on.
     */
    public static final String EXCEL_DATA_HOLDER_CODE = "excel_dataHolder_code";
    public static final String CALENDAR_ID_CALCULATION_FIELD = "calendarIdCalculation";
    public static final String NEWS_FEED_ID_CALCULATION_FIELD = "newsFeedIdCalculation";
    public static final String CALENDAR_START_DATE_CALCULATION_FIELD = "calendarStartDateCalculation";
    public static final String ACCESS_TYPE_FIELD = "accessType";
    /**
     * A true value requires at least one active DisplayRelation row whose parent is this display,
     * checked in baseSaveLogic.
     */
    public static final String IS_DETAILED = "isDetailed";
    public static final String IS_REPLICATED = "is_replicated";
    public static final String SECTIONS_TYPE = "sectionsType";
    public static final String IS_EXPANDED_LEGEND = "is_expanded_legend";
    /**
     * A null value counts as false, so a missing flag skips validation of the Excel data holder
     * code.
     */
    public static final String IS_EXPORT_ON = "isExportOn";
    public static final String LIST_CUSTOM_ROWS_NUMBER = "list_custom_rows_number";
    public static final String STACKED_BARCHART_TYPE = "stackedType";
    public static final String PROGRESSBAR_ABS_WIDTH_TYPE = "progressbarAbsWidthType";
    public static final String CREATE_BUTTON_LABEL = "createButtonLabel";
    public static final String CREATE_MODAL_BUTTON_LABEL = "createModalButtonLabel";

    @Override
    public void beforeInsert(EntityDTO displayDTO) {
        // Runs first so that tableName, viewName, keyField and the list defaults are present
        // before forms are built and settings are validated.
        baseSaveLogic(displayDTO);
        setFormDefinitions(displayDTO);

        // If the table is inactive this still throws here, but baseSaveLogic above has already run
        // its own checks, which may throw first.
        checkIfEntityTypeIsActive(displayDTO);
        validateJavaCodeFields(displayDTO);

        // The tableName column of the EntityType record is passed on; when no EntityType record is
        // found, null is passed as the table name.
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
        // On insert the view name is always checked for duplicates and reserved names, unlike
        // beforeUpdate, which checks it only when it changed.
        validateViewName(entityType != null ? entityType.getAsString(TABLE_NAME_FIELD) : null, displayDTO.getAsString(VIEW_NAME_FIELD), displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        // Comes last because it parses BASE_FORM_DEFINITION, which setFormDefinitions may just
        // have filled.
        validateDisplaySettingsByViewType(displayDTO);
    }

    @Override
    public void afterInsert(EntityDTO displayDTO) {
        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));

        // A scheduler display gets two DATETIME search fields bound to the startDateField and
        // endDateField settings, captioned 'С' and 'По' (from and to).
        if ( vType == ViewType.SCHEDULER ) {
            // Uses the key value of the newly inserted record, which is why this runs after insert
            // and not before.
            SearchFieldUtils.createSearchField(displayDTO.getKeyValue(),
                    START_DATE_FIELD,
                    "С",
                    FieldFormat.DATETIME);
            SearchFieldUtils.createSearchField(displayDTO.getKeyValue(),
                    END_DATE_FIELD,
                    "По",
                    FieldFormat.DATETIME);
        }

        // Runs for every display type; the method itself returns without work unless the view is a
        // catalog.
        checkCatalogSearchFields(displayDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO displayDTO, EntityDTO oldRecord) {
        // Defaults run before the comparison, so the normalised new viewName is compared with the
        // stored old value; a name changed only by normalisation still counts as changed.
        baseSaveLogic(displayDTO);
        if ( !CommonUtils.isSame(displayDTO.getAsString(VIEW_NAME_FIELD), oldRecord.getAsString(VIEW_NAME_FIELD)) ) {
            EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
            validateViewName(entityType != null ? entityType.getAsString(TABLE_NAME_FIELD) : null, displayDTO.getAsString(VIEW_NAME_FIELD), displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID));
        }
        // Unlike beforeInsert, form definitions are built after the view-name check; neither step
        // reads what the other writes.
        setFormDefinitions(displayDTO);
        checkIfEntityTypeIsActive(displayDTO);
        validateJavaCodeFields(displayDTO);
        validateDisplaySettingsByViewType(displayDTO);
    }

    @Override
    public void afterUpdate(EntityDTO displayDTO, EntityDTO oldRecord) {
        // A changed display type gets a fresh set of default search fields for the new type; an
        // unchanged type adds none.
        if ( !CommonUtils.isSame(displayDTO.getAsString(DISPLAY_TYPE_FIELD), oldRecord.getAsString(DISPLAY_TYPE_FIELD)) ) {
            DisplayUtils.createDefaultSearchFields(displayDTO);
        }

        // Only a change of selection type matters here; switching to FILTER or any other type than
        // SEARCH does nothing.
        if ( !CommonUtils.isSame(displayDTO.getAsString(SELECTION_TYPE_FIELD), oldRecord.getAsString(SELECTION_TYPE_FIELD))) {
            SelectionType selectionType = SelectionType.fromString(displayDTO.getAsString(SELECTION_TYPE_FIELD));

            if (selectionType == SelectionType.SEARCH) {
                // The search forms are rebuilt on the DTO and then written back with doUpdate,
                // since afterUpdate runs once the first save is done.
                FormUtils2.refreshSearchFormsDefinition(displayDTO);
                displayDTO.doUpdate();
            }
        }

        // Catalog displays may need missing search fields after any update, including one that
        // changed the type to catalog.
        checkCatalogSearchFields(displayDTO);
    }

    /**
     * Fills form-definition JSON only for single-record and list view types. Other types and
     * records without entityTypeId are left as they are.
     */
    private void setFormDefinitions(EntityDTO displayDTO) {
        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));

        Integer entityTypeId = displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        // Both form builders below need the table id, so nothing is generated without one.
        if ( entityTypeId == null ) {
            return;
        }
        if ( ViewType.isSingleRecordType(vType)) {
            // An existing base definition is kept as it is; a new one takes its title from
            // displayNameTemplate, which baseSaveLogic has already defaulted to the table's
            // display name.
            if ( displayDTO.isFieldEmpty(BASE_FORM_DEFINITION) ) {
                DisplayDetailsFormDescription fd = new DisplayDetailsFormDescription(displayDTO);
                fd.setTitle(displayDTO.getAsString(DISPLAY_NAME_TEMPLATE_FIELD));
                displayDTO.set(BASE_FORM_DEFINITION, fd.toJson());
            }
            // The TMP column is filled independently of the base column, so a record may have one
            // generated and keep the other.
            if ( displayDTO.isFieldEmpty(BASE_FORM_DEFINITION_TMP)){
                DetailsForm detailsForm = new FirstDetailsForm(entityTypeId);
                displayDTO.set(BASE_FORM_DEFINITION_TMP, detailsForm.toJson());
            }

        } else if ( ViewType.isListType(vType)) {
            // List types get a list description built from the whole DTO, but only when none is
            // stored yet.
            if ( displayDTO.isFieldEmpty(BASE_FORM_DEFINITION) ) {
                DisplayListFormDescription lfd = new DisplayListFormDescription(displayDTO);
                displayDTO.set(BASE_FORM_DEFINITION, lfd.toJson());
            }

            // The condition is negated on purpose by the code as written: a present search form is
            // regenerated from the DTO with the current name template as title, and an absent one
            // is not created.
            if( !displayDTO.isFieldEmpty(SEARCH_FORM_DEFINITION) ) {
                DisplaySearchFormDescription fd = new DisplaySearchFormDescription(displayDTO);
                fd.setTitle(displayDTO.getAsString(DISPLAY_NAME_TEMPLATE_FIELD));
                displayDTO.set(SEARCH_FORM_DEFINITION, fd.toJson());
            }

            if ( displayDTO.isFieldEmpty(BASE_FORM_DEFINITION_TMP)){
                ListForm listForm = new ListForm(entityTypeId);
                displayDTO.set(BASE_FORM_DEFINITION_TMP, listForm.toJson());
            }
        }
    }


    /**
     * Sets defaults and derived columns for every save. It needs ENTITY_TYPE_ID_FIELD to resolve
     * to a cached description for all view types except the three handled first, because
     * eDescription is used without a null check.
     */
    private void baseSaveLogic(EntityDTO displayDTO) {
        // Usage and access type get defaults before they are parsed below, so usageType is never
        // read from an empty column.
        displayDTO.setIfEmpty(USAGE_TYPE_FIELD, ViewUsageType.DEFAULT.getName());
        displayDTO.setIfEmpty(ACCESS_TYPE_FIELD, DisplayAccessType.ANY.getName());

        ViewType viewType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));
        ViewUsageType usageType = ViewUsageType.fromString(displayDTO.getAsString(USAGE_TYPE_FIELD));

        // These three types return right after normalising viewName, so none of the table-based
        // defaults below are applied to them.
        if ( viewType == ViewType.NEWS_FEED || viewType == ViewType.CALENDAR || viewType == ViewType.GLOBAL_SEARCH ) { // для этих типов нет проверок по entityTypeId, только нормализуем viewName
            displayDTO.set(VIEW_NAME_FIELD, CommonUtils.toSystemCase(displayDTO.getAsString(VIEW_NAME_FIELD)));
            return;
        }

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        Integer displayWorkspaceId = displayDTO.getAsInteger( FieldNameConstants.WORKSPACE_ID );
        // The display may live in the system workspace, the template workspace or the table's own
        // workspace. For example, display workspace 7 with table workspace 7 passes, while table
        // workspace 9 throws. A null display workspace skips the check.
        if ( displayWorkspaceId != null &&
                !Arrays.asList( Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID, displayWorkspaceId ).contains( eDescription.getWorkspaceId() ) ) {
            throw new ValidationException("Рабочее пространство " + displayWorkspaceId + " настройки отображения " +
                    "не соответствует рабочему пространству таблицы " + eDescription.getWorkspaceId() +", на которую она ссылается");
        }
        // Always overwritten from the table description, so any tableName sent by the caller is
        // replaced.
        displayDTO.set(TABLE_NAME_FIELD, eDescription.getTableName());
        // Must run after tableName is set and before the keyField-dependent checks in
        // validateDisplaySettingsByViewType.
        validateKeyFieldValue(eDescription, displayDTO);

        // Only records that already have an id are checked, so on insert this is skipped. The
        // exception fires only when isDetailed is true and no active relation row exists.
        if ( displayDTO.getId() != null && !QueryUtils.select()
                .from("DisplayRelation")
                .where("isActive=1 and parentDisplaySettingsId=:_display_id")
                .bind("_display_id", displayDTO.getId()).isExist() && displayDTO.getAsBooleanNullSub(IS_DETAILED,false) ) {
            throw new ValidationException("Детализация невозможна без связанного дочернего отчета");
        }

        // The title, description and start-date defaults use conventional column names only when
        // the table actually has them; otherwise the setting stays empty.
        if ( displayDTO.isFieldEmpty(TITLE_FIELD) ) {
            if (eDescription.hasField(FieldNameConstants.DISPLAY_NAME)) {
                displayDTO.set(TITLE_FIELD, FieldNameConstants.DISPLAY_NAME);
            }
        }

        if ( displayDTO.isFieldEmpty("descriptionField") ) {
            if (eDescription.hasField("description")) {
                displayDTO.set("descriptionField", "description");
            }
        }

        if ( displayDTO.isFieldEmpty(START_DATE_FIELD) ) {
            if ( eDescription.hasField("createdTime") ) {
                displayDTO.set(START_DATE_FIELD, "createdTime");
            }
        }

        if (CommonUtils.isEmpty(displayDTO.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            // For example, a table shown as Orders on a DETAILS display gets 'Orders - ' followed
            // by the display name of DETAILS.
            String displayName = eDescription.getDisplayName() + " - " + ViewType.getDisplayName(viewType);
            displayDTO.set(FieldNameConstants.DISPLAY_NAME, displayName);
        }

        if ( displayDTO.isFieldEmpty(VIEW_NAME_FIELD)) {
            String viewName = displayDTO.getAsString(TABLE_NAME_FIELD);

            // Only the default list keeps the bare table name. Table orders with DEFAULT usage and
            // LIST gives orders, while DETAILS gives orders_ plus the name of DETAILS, so each
            // type gets its own view name.
            if( usageType != ViewUsageType.DEFAULT || viewType != ViewType.LIST ) { // по умолчанию для таблицы создается список с viewName равный Таблице
                viewName = viewName + "_" + viewType.getName();
            }
            displayDTO.set(VIEW_NAME_FIELD, viewName);
        }

        displayDTO.setIfEmpty(DISPLAY_NAME_TEMPLATE_FIELD, eDescription.getDisplayName());
        // Normalisation runs on every save, including explicitly supplied names, so
        // validateViewName and the update comparison both see the normalised form.
        displayDTO.set(VIEW_NAME_FIELD, CommonUtils.toSystemCase(displayDTO.getAsString(VIEW_NAME_FIELD)));

        // A default list over a table source without a details display is linked to the DETAILS
        // display that SystemUtils finds for the same entity type.
        if( ViewType.isListType(viewType) && usageType == ViewUsageType.DEFAULT
                && eDescription.isTableSourceType()
                && CommonUtils.isEmpty(displayDTO.getAsString(DETAILS_DISPLAY_ID_FIELD)) ) {
            displayDTO.set(DETAILS_DISPLAY_ID_FIELD, SystemUtils.getDisplaySettingsIdByEntityTypeId(eDescription.getEntityTypeId(), ViewType.DETAILS));
        }

        // Plain LIST only: table sources default to modal creation and FILTER selection, while
        // other sources default to no modal creation and SEARCH selection. Values already set are
        // kept.
        if( viewType == ViewType.LIST ){
            if( eDescription.getSourceType() == SourceType.TABLE ) {
                displayDTO.setIfEmpty( "canCreateModal", true );
                displayDTO.setIfEmpty( SELECTION_TYPE_FIELD, SelectionType.FILTER.getName() );
            } else {
                displayDTO.setIfEmpty( "canCreateModal", false );
                displayDTO.setIfEmpty( SELECTION_TYPE_FIELD, SelectionType.SEARCH.getName() );
            }

        }
    }

    /*
        Для экрана одной записи: если keyField не является уникальным полем таблицы,
        заменяет его ключевым полем таблицы и выдает предупреждение
    */
    private void validateKeyFieldValue(EntityDescription eDescription, EntityDTO displayDTO ){

        // An empty keyField first takes the table's key field; the uniqueness test below then
        // applies only to DETAILS displays.
        displayDTO.setIfEmpty(KEY_FIELD, eDescription.getKeyFieldName());
        // Boolean.TRUE/FALSE.equals simply unwrap the two boolean results. The branch runs when
        // the view is DETAILS and keyField is not among the single-field unique constraints of the
        // table.
        if(Boolean.TRUE.equals(ViewType.DETAILS.equals(ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD))))
                && Boolean.FALSE.equals(EntityConstraintUtils.getSingleUniqueFields(eDescription).contains(displayDTO.getAsString(KEY_FIELD)))){
            // Message arguments, in order: the rejected keyField, the display's tag, the table's
            // display name and the replacement key field.
            String validationMessage = LocalizationService.getInstance()
                    .getLocalizedSystemMessage("DisplaySystemLogic.setDefaultKeyValueMessage", displayDTO.getAsString(KEY_FIELD),
                            displayDTO.getDisplayTag(), eDescription.getDisplayName(), eDescription.getKeyFieldName());

            // The replacement happens before the warning is logged and added to the context
            // messages, so the save proceeds with the table key field and no exception is thrown.
            displayDTO.set(KEY_FIELD, eDescription.getKeyFieldName());
            log.warn(validationMessage);
            ContextUtils.addMessage(validationMessage, MessageType.WARNING);
        }
    }

    private void validateJavaCodeFields(EntityDTO displayDTO) {
        // Skipped entirely while the __is_workspace_deploying environment flag is set, including
        // the Excel check at the end.
        if ( ContextUtils.getBooleanEnvVar("__is_workspace_deploying", false) ) {
            return;
        }

        // Each call names the column holding the snippet, its result type, the variable that
        // receives the result, and the typed arguments it may use. The two calendar snippets get
        // the search fields, and the news feed snippet gets none.
        JavaCodeValidator.builtClassAndValidateScript(
                displayDTO,
                DisplaySystemLogic.CALENDAR_ID_CALCULATION_FIELD,
                "Integer",
                CodeExecutorVariable.CALENDAR_ID.getVarName(),
                CodeExecutorVariable.SEARCH_FIELDS.getTypedArgument()
        );

        JavaCodeValidator.builtClassAndValidateScript(
                displayDTO,
                DisplaySystemLogic.NEWS_FEED_ID_CALCULATION_FIELD,
                "Integer",
                CodeExecutorVariable.DEFAULT_FIELD_VALUE.getVarName(),
                null
        );

        JavaCodeValidator.builtClassAndValidateScript(
                displayDTO,
                DisplaySystemLogic.CALENDAR_START_DATE_CALCULATION_FIELD,
                "DateTime",
                CodeExecutorVariable.CALENDAR_START_DATE.getVarName(),
                CodeExecutorVariable.SEARCH_FIELDS.getTypedArgument()
        );

        validateExcelDataHolderCode(displayDTO);
    }

    /**
     * Compiles the Excel data holder snippet as an assignment to the export DATA variable. It runs
     * only when export is on and the snippet is not empty.
     */
    private void validateExcelDataHolderCode(EntityDTO displayDTO) {
        if (Boolean.FALSE.equals(displayDTO.getAsBooleanNullSub(IS_EXPORT_ON, false))) {
            return;
        }

        if (CommonUtils.isEmpty(displayDTO.getAsString(EXCEL_DATA_HOLDER_CODE))) {
            return;
        }
        // The script text is the DATA variable name, ' = ' and the stored code. The argument list
        // joins every non-returning export variable as 'Type name' with ', ', for example 'String
        // a, Integer b' for two such variables.
        JavaCodeValidator.builtClassAndValidateScript(
                CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName() + " = " + displayDTO.getAsString(EXCEL_DATA_HOLDER_CODE),
                displayDTO.getTableName(),
                displayDTO.getKeyValue(),
                EXCEL_DATA_HOLDER_CODE,
                CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarType(),
                CodeExecutorConstants.EXCEL_EXPORT_VAR.DATA.getVarName(),
                Arrays.stream(CodeExecutorConstants.EXCEL_EXPORT_VAR.values())
                        .filter(variable -> !variable.isReturningType())
                        .map(variable -> String.format("%s %s", variable.getVarType(), variable.getVarName()))
                        .collect(Collectors.joining(", "))
        );
    }

    /**
     * Throws when the referenced table is not active. An empty entityTypeId or a set
     * __skipEntityValidation environment flag skips the check.
     */
    private void checkIfEntityTypeIsActive( EntityDTO displayDTO) {
        if ( ContextUtils.getBooleanEnvVar("__skipEntityValidation", false) ) {
            return;
        }
        if ( !CommonUtils.isEmpty(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD)) ) {
            EntityDescription entityDescription = CacheManager.getInstance()
                    .getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

            if ( !entityDescription.isActive()) {
                throw new ValidationException("Таблица по entityTypeId:" + displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD) +
                        " не активирована, нельзя создать Настройки отображения для неактивной таблицы");
            }
        }
    }

    /**
     * For catalog displays, inserts a DisplaySearchField row for each catalog search name missing
     * from the display's cached search fields. Names already present are skipped, so repeated
     * calls add only what is absent.
     */
    private void checkCatalogSearchFields(EntityDTO displayRecord) {
        if( ViewType.CATALOG.equals( ViewType.fromString(displayRecord.getAsString( DISPLAY_TYPE_FIELD ) ) ) ) {
            Set<String> searchFields = new HashSet<>( CacheManager.getInstance()
                    .getDisplayDescriptionByIdOrName( displayRecord.getKeyValue() ).getSearchFields() );

            if( !searchFields.containsAll(CatalogDataService.CatalogSearchFieldsEnum.getCatalogSearchFieldNames()) ) {

                List<EntityDTO> newFields = CatalogDataService.CatalogSearchFieldsEnum.getCatalogSearchFieldNames().stream()
                        .filter(fieldEntity -> !searchFields.contains(fieldEntity))
                        .map(fieldsName -> {
                            EntityDTO searchFieldRecord = new EntityDTO("DisplaySearchField");
                            searchFieldRecord.set("displaySettingsId", displayRecord.getKeyValue());
                            searchFieldRecord.set("fieldName", fieldsName);
                            // New fields are always STRING format; a display name is set only when
                            // the enum can resolve the name, otherwise the row has none.
                            searchFieldRecord.set("fieldFormatId", FieldFormat.STRING);
                            CatalogDataService.CatalogSearchFieldsEnum.fromString(fieldsName)
                                    .ifPresent( searchFieldsEnum ->
                                            searchFieldRecord.set( FieldNameConstants.DISPLAY_NAME, searchFieldsEnum.getDisplayValue()) );
                            return searchFieldRecord;
                        }).collect(Collectors.toList());

                // All missing fields are written in one batch insert.
                BatchWriteUtils.insertRecords("DisplaySearchField", newFields);
            }
        }
    }


    /**
     * Rejects a view name that is not a valid system name or lacks the workspace prefix, or that
     * clashes with an existing display. It is static and public, so it can be used without an
     * instance.
     */
    public static void validateViewName(String tableName, String displayName, Integer workspaceId ) {
        ValidationUtils.validateSystemName( displayName );
        ValidationUtils.validateWorkspacePrefix( displayName, workspaceId );

        // Computed from the table name before the lookup; it matters only when a match is found in
        // another workspace.
        boolean isSystemExceptional = ExceptionalTableUtils.isSystemExceptionalTableName(tableName);

        SimpleQuery checkQuery = QueryUtils.select()
                .from(EntityNameConstants.DISPLAY_ID)
                .where("viewName=:_v_name").bind("_v_name", displayName);

        // For a workspace outside the common set, the search covers the common workspaces plus its
        // own. For a common workspace no workspace filter is added, so a match in any workspace
        // counts.
        if ( !WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(workspaceId) ) {
            List<Integer> wsIds = new ArrayList<>( WorkspaceAccess.COMMON_WORKSPACE_IDS );
            wsIds.add(workspaceId);
            checkQuery.andWhere("workspaceId in (:_ws_ids)").bind("_ws_ids", wsIds);
        }

        // Only one matching record is examined, even if the name occurs in several workspaces.
        EntityDTO displayDTO = checkQuery.getRecord();

        if ( !CommonUtils.isEmpty(displayDTO) ) {
            Integer etWsId = displayDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            // A match in the same workspace is always a duplicate. A match elsewhere, which means
            // a common workspace for non-common callers, means a reserved name unless the table
            // name is a system exceptional one.
            if ( CommonUtils.isSame(etWsId, workspaceId) ) {
                throw new IllegalArgumentException("Настройка отображения с именем '" + displayName +
                        "' уже существует в рабочем пространстве " + workspaceId);
            }

            if ( !isSystemExceptional ) {
                throw new IllegalArgumentException("Имя '" + displayName + "' зарезервировано системой. Пожалуйста, укажите другое имя.");
            }
        }
    }

    /**
     * Checks required settings per view type. Most gaps only add warning messages, while broken
     * form JSON, a wrong details display, a missing hierarchy field or an unsupported tree
     * selection type stop the save.
     */
    public static void validateDisplaySettingsByViewType(EntityDTO displayDTO) {

        // Describes the Display table itself, whose fields include calendarId; it supplies the
        // field captions used in the messages, while eDescription below describes the target
        // table.
        EntityDescription dsEntityDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getEntityTypeId());

        ViewType vType = ViewType.fromString(displayDTO.getAsString(DISPLAY_TYPE_FIELD));

        // News feeds only warn when newsFeedId is empty and skip all other checks.
        if(vType == ViewType.NEWS_FEED){
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"newsFeedId", MessageType.WARNING);
            return;
        }

        if(vType == ViewType.GLOBAL_SEARCH){
            return;
        }

        // The target table; it is needed only for the hierarchy checks below.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(displayDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));

        //Основная информация
        ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,DISPLAY_TYPE_FIELD);
        ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,ENTITY_TYPE_ID_FIELD);
//Единый список, реестр
        if(ViewType.isListType(vType)) {
            // The description is constructed only so that the stored JSON gets parsed, and the
            // object is discarded. An empty definition is logged and not treated as an error.
            if( !displayDTO.isFieldEmpty(BASE_FORM_DEFINITION) )
                new DisplayListFormDescription(displayDTO.getAsString(BASE_FORM_DEFINITION));
            else
                log.warn("baseformdefinition is NULL for displayID=" + displayDTO.getKeyValue());

            if( !displayDTO.isFieldEmpty(SEARCH_FORM_DEFINITION) )
                new DisplaySearchFormDescription(displayDTO.getAsString(SEARCH_FORM_DEFINITION));

            //Детализация
            if(!displayDTO.isFieldEmpty(DETAILS_DISPLAY_ID_FIELD)
                    && !QueryUtils.isExist("Display",
                    "displaySettingsId=" + displayDTO.getAsInteger(DETAILS_DISPLAY_ID_FIELD) + " and displayType in ('"+ViewType.DETAILS.getName()+"', '"+ViewType.MOBILE_DETAILS.getName()+"')")){
                throw new ValidationException("Значение поля 'Настройки отображения одной записи' с кодом " +
                        displayDTO.getAsString(DETAILS_DISPLAY_ID_FIELD) + " не является экраном просмотра одной записи");
            }

        } else if( ViewType.isSingleRecordType(vType)) {
            // No emptiness check here; setFormDefinitions fills this column whenever entityTypeId
            // is present.
            new DisplayDetailsFormDescription(displayDTO.getAsString(BASE_FORM_DEFINITION));
        }

        //Древовидный список
        if( ViewType.isListType(vType) && !displayDTO.isFieldEmpty(HIERARCHY_FIELD)) {
            // A tree needs keyField, because the hierarchy field is compared with it further down.
            ValidationUtils.checkFieldEmpty(displayDTO, eDescription, "keyField");

            String hField = displayDTO.getAsString(HIERARCHY_FIELD);
            EntityField heField = eDescription.getEntityField(hField);

            // A hierarchy field that is not a column of the target table stops the save with a
            // localized error.
            if( heField == null ) {
                throw new LocalizedValidationException("ValidationUtils.validateDisplaySettings.hierarchy_field_not_found",
                        hField, eDescription.getTableName());
            }

            FieldFormat heFormat = CacheManager.getInstance().getFieldFormat(heField.getFieldFormatId());
            // Only the first mismatch is reported, as INFO: the field is not a lookup, it looks up
            // another table, or it looks up a field other than keyField, compared
            // case-insensitively. For example, tasks.parentId looking up tasks.id with keyField id
            // passes silently.
            if (!heFormat.isLookupEntity()) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_not_lookup",
                        MessageType.INFO, hField);

            } else if( !eDescription.getTableName().equalsIgnoreCase(heFormat.getLookupEntity()) ) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_table",
                        MessageType.INFO, hField);

            } else if( !displayDTO.getAsString(KEY_FIELD).equalsIgnoreCase(heFormat.getLookupField()) ) {
                ContextUtils.addLocalizedMessage("ValidationUtils.validateDisplaySettings.hierarchy_field_bad_reference_field",
                        MessageType.INFO, hField);
            }
        }

        // TREE_LIST accepts only FILTER or SEARCH selection; any other parsed value throws.
        if ( ViewType.TREE_LIST.equals( vType )
                && Stream.of( SelectionType.FILTER, SelectionType.SEARCH )
                .noneMatch( st -> st.equals( SelectionType.fromString( displayDTO.getAsString( DisplaySystemLogic.SELECTION_TYPE_FIELD ) ) ) ) ) {

            throw new LocalizedValidationException( "ValidationUtils.validateDisplaySettings.selection_type_not_supported" );
        }

        //Сводить по полю/ Функция агрегации
        if ( ViewType.isChartType(vType)  ) {
            ValidationUtils.checkFieldEmpty( displayDTO, dsEntityDescription,"groupByField", MessageType.WARNING );
            ValidationUtils.checkFieldEmpty( displayDTO, dsEntityDescription,"aggregateFunction", MessageType.WARNING );
            ValidationUtils.checkFieldEmpty( displayDTO, dsEntityDescription,"aggregateFunctionArgumentField", MessageType.WARNING );

        }
        //Сводить по полю/ Функция агрегации
        if( ViewType.isCardType(vType)  ) {
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"aggregateFunction", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"aggregateFunctionArgumentField", MessageType.WARNING);
        }
        //графики
        if( ViewType.isMultiPlotType(vType) ) {
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"seriesField", MessageType.WARNING); // серии
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"xValueField", MessageType.WARNING); // значения оси X
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"yValueField", MessageType.WARNING); // значения по оси Y
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"groupNumberField", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"graphTypeField", MessageType.WARNING); // тип графика
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"yAxisField", MessageType.WARNING); // ось Y
        }
        //график Ганта
        if( vType == ViewType.GANTT ) {
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"keyField", MessageType.WARNING); // Поле кода
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"startDateField", MessageType.WARNING); // поле начала задачи
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"endDateField", MessageType.WARNING); // поле конца задачи
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"dayTypeField", MessageType.WARNING); // поле типа дня
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"predecessorsField", MessageType.WARNING); // поле задач-предшественников
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"predecessorLagsField", MessageType.WARNING); // поле задержки последователей
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"titleField", MessageType.WARNING); // поле заголовка
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"detailsDisplayIdField", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"seriesColorField", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"canEditItemField", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"canEditDatesField", MessageType.WARNING);
            ValidationUtils.checkFieldEmpty(displayDTO, dsEntityDescription,"canEditRelationsField", MessageType.WARNING);
        }

        //календарь
        if( ViewType.isCalendarType(vType) ) {
            // A calendar needs either a fixed calendar id or a snippet that computes one; when
            // both are empty only a warning naming both fields is added.
            if ( displayDTO.isFieldEmpty(CALENDAR_ID_FIELD) && displayDTO.isFieldEmpty(CALENDAR_ID_CALCULATION_FIELD) ) {
                String message = "Заполните поле '"  + dsEntityDescription.getEntityField(CALENDAR_ID_FIELD).getDisplayName() +
                        "' или '"  + dsEntityDescription.getEntityField(CALENDAR_ID_CALCULATION_FIELD).getDisplayName() + "'";

                ContextUtils.addMessage(message, MessageType.WARNING);
            }
        }
    }
}
