/*
 * Loads one field-format record from the database, by id or by short name, and turns it into an
 * object that describes how a field is displayed and which values it may take. A record whose
 * widgetType column is filled is read by the new path, which hands most properties to the widget
 * type. Any other record is read column by column, and its lookup metadata is then resolved
 * through CacheManager. Lookup values come either from an in-memory map parsed from the pattern
 * (list patterns) or from a SQL query on the lookup entity, built from a search word, the resolved
 * lookup query and the access restriction. Localized lookup maps and patterns are cached per
 * localization in instance maps until resetLocalization drops them.
 */
package ru.ip.server.logic.fieldformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.OrderStatementFactory;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.model.CustomOrder;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.rest.v2.request.Paging;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

public class FieldFormat {

    /**
     * Separates the items of a pattern string; LIST_INTERNAL_DISPLAY_SEP_CHAR then splits one item
     * into its parts. For example, "a:Alpha:ic1;b:Beta:ic2" gives the items "a:Alpha:ic1" and
     * "b:Beta:ic2", and the first of these splits into "a", "Alpha" and "ic1".
     */
    public static final String LIST_ITEMS_SEP_CHAR = ";";
    public static final String LIST_INTERNAL_DISPLAY_SEP_CHAR = ":";
    public static final Integer INTEGER = 1;
    public static final Integer DOUBLE = 2;
    public static final Integer BOOLEAN = 3;
    public static final Integer BIGINT = 4;
    public static final Integer STRING = 5;
    public static final Integer TEXT = 6;
    public static final Integer DATETIME = 7;
    public static final Integer DATE = 8;
    public static final Integer TIME = 9;
    public static final Integer DEFAULT_HISTORY = 20;
    public static final String DEFAULT_COMMENT_LIST = "COMMENT_LIST";
    //special non-standard widget type, only internal usage!
    public static final FieldFormat UNKNOWN_FORMAT = getUnknownFieldFormat();

    private static final Log log = Log.getLogger(FieldFormat.class.getName());

    protected Integer fieldFormatId;
    protected Integer workspaceId;
    protected Boolean isActive;
    protected String displayName;
    protected String fieldType;
    protected String shortName;
    protected SystemDataType systemDataType;
    protected FFPatternType patternType;
    protected String pattern;
    protected String fieldStyle;
    /**
     * Lookup table name, converted by toSystemCase in the legacy path; a lookup view or the
     * ATTACHMENT pattern can overwrite it.
     */
    protected String lookupEntity;
    protected Integer lookupEntityTypeId;
    protected String lookupViewName;
    protected Integer lookupDisplayId;
    /**
     * Field of the lookup entity whose value is stored in, and matched against, the formatted
     * field.
     */
    protected String lookupField;
    /**
     * Starts false and becomes true only when lookupField is the key field of the lookup entity,
     * or for attachments; isUniqueLookupField relies on it.
     */
    protected Boolean isKeyLookupField = false;
    /**
     * Field shown to the user; in the legacy path it falls back to lookupField when the lookup
     * entity has no field of this name.
     */
    protected String lookupFieldDisplay;
    protected String lookupFieldIcon;
    protected String lookupQuery;
    protected String lookupOrderQuery;
    protected String regex;
    protected String fieldMessage;
    /**
     * Value-to-display map; the legacy path fills it only for LOOKUP_LIST and LOOKUP_WITH_ICON
     * patterns that have a non-null pattern.
     */
    protected Map<String, String> lookupMap;

    //map by locale
    protected Map<String, Map<String, String>> localizedLookupMap = new HashMap<>();
    /**
     * Filled lazily by getLocalizedPattern with patterns regenerated from the localized lookup
     * maps, keyed the same way as localizedLookupMap.
     */
    protected Map<String, String> localizedPatternMap = new HashMap<>();

    protected WidgetType widgetType;
    protected WidgetStyle widgetStyle;
    protected Boolean canAdd;
    protected Boolean canDrillDown;
    protected Boolean inNewTab;
    protected Boolean isSearchable;
    protected Boolean separateThousands;
    protected Integer decimalPlaces;
    protected String minValue;
    protected String maxValue;
    protected String lookupFieldGroup;
    protected Boolean fillByVoice;
    protected Boolean useLookupFieldMapping = false;
    protected Boolean useHtml = false;
    /**
     * Keys are base-entity field names, code lines or quoted literals, and values are
     * lookup-entity field names; getLookupFieldMappingQuery reads it only when
     * useLookupFieldMapping is true.
     */
    protected Map<String, String> lookupFieldMapping = new HashMap<>();

    /**
     * Leaves every field at its declared default, so most getters return null;
     * getUnknownFieldFormat builds UNKNOWN_FORMAT this way.
     */
    protected FieldFormat() {

    }

    public FieldFormat(Integer fieldFormatId) {
        // An empty result, not an exception from the query, is what makes the constructor throw
        // IllegalArgumentException with the id in the message.
        EntityDTO fieldFormat = QueryUtils.getRecordById(EntityNameConstants.FIELDFORMAT, fieldFormatId);
        if (CommonUtils.isEmpty(fieldFormat)) {
            throw new IllegalArgumentException("FieldFormat with id " + fieldFormatId + " not found!");
        }
        setContents(fieldFormat);
    }

    public FieldFormat(String shortName) {
        // Same flow as the id constructor, but the record is found by its short name.
        EntityDTO fieldFormat = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT).whereShortName(shortName).getRecord();
        if (CommonUtils.isEmpty(fieldFormat)) {
            throw new IllegalArgumentException("FieldFormat with shortName " + shortName + " not found!");
        }
        setContents(fieldFormat);
    }

    /**
     * Fills the common columns first and calls widgetType.initFieldFormatProperties last, so that
     * call sees this object with id, names, type and workspace already set, and it can fill the
     * widget-specific fields such as the lookup settings.
     */
    private void setContentsNew(EntityDTO ffDTO) {
        widgetType = WidgetType.fromString(ffDTO.getAsString("widgetType"));
        fieldFormatId = ffDTO.getId();
        isActive = ffDTO.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, true);
        shortName = ffDTO.getShortName();
        displayName = ffDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        fieldType = ffDTO.getAsString("fieldType");
        systemDataType = SystemDataType.fromString(fieldType);
        workspaceId = ffDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        fillByVoice = ffDTO.getAsBoolean("fillByVoice");
        fieldMessage = ffDTO.getAsString("fieldMessage");
        widgetType.initFieldFormatProperties(this, ffDTO);
    }

    private void setContents(EntityDTO fieldFormat) {
        // The choice of loading path depends only on whether the widgetType column is filled; the
        // legacy columns are ignored when it is.
        if (!fieldFormat.isFieldEmpty("widgetType")) {
            setContentsNew(fieldFormat);
            return;
        }
        // old
        fieldFormatId = fieldFormat.getId();
        isActive = fieldFormat.getAsBooleanNullSub(FieldNameConstants.IS_ACTIVE, true);
        displayName = fieldFormat.getAsString(FieldNameConstants.DISPLAY_NAME);
        shortName = fieldFormat.getAsString(FieldNameConstants.SHORT_NAME);
        fieldType = fieldFormat.getAsString("fieldType");
        systemDataType = SystemDataType.fromString(fieldType);
        patternType = FFPatternType.fromString(fieldFormat.getAsString("patternType"));
        pattern = fieldFormat.getAsString("pattern");
        fieldStyle = fieldFormat.getAsString("fieldStyle");
        lookupEntity = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupEntity"));
        lookupViewName = fieldFormat.getAsString("lookupViewName");
        lookupField = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupField"));
        lookupFieldDisplay = CommonUtils.toSystemCase(fieldFormat.getAsString("lookupFieldDisplay"));
        // Newline characters are removed from the lookup query before it is stored; a null query
        // stays null.
        lookupQuery = CommonUtils.replaceIfNotNull(fieldFormat.getAsString("lookupQuery"), "\n", "");
        lookupOrderQuery = fieldFormat.getAsString("lookupOrder");
        regex = fieldFormat.getAsString("regex");
        fieldMessage = fieldFormat.getAsString("fieldMessage");
        workspaceId = fieldFormat.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        fillByVoice = fieldFormat.getAsBoolean("fillByVoice");
        // Any failure from here on is only logged, so the constructor still returns, and the
        // lookup fields hold whatever values they had when the exception was thrown.
        try {
            // A lookup view takes precedence: its table name replaces lookupEntity, so the next
            // block resolves the type id and the key and display fields against the view's table.
            if (lookupViewName != null) {
                DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(workspaceId, lookupViewName);
                lookupDisplayId = dDescription.getDisplayId();
                lookupEntityTypeId = dDescription.getEntityTypeId();
                lookupEntity = dDescription.getTableName();
            }
            // Recomputes lookupEntityTypeId from the entity name even when the view block already
            // set it. isKeyLookupField compares the entity's key field with lookupField.
            if (lookupEntity != null) {
                lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, lookupEntity);
                EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntity);
                isKeyLookupField = CommonUtils.isSame(lookupEntityDescription.getKeyFieldName(), lookupField);
                if (!lookupEntityDescription.hasField(lookupFieldDisplay)) {
                    lookupFieldDisplay = lookupField;
                }
            }
            // The lookup map is built only when a pattern exists; with a null pattern lookupMap
            // stays null, and the lookup-list methods treat that as zero values.
            if (FFPatternType.LOOKUP_LIST == patternType && pattern != null) {
                lookupMap = getLookupListValues();
            } else if (FFPatternType.LOOKUP_WITH_ICON == patternType && pattern != null) {
                lookupMap = getLookupWithIconValues();
            } else if (FFPatternType.ATTACHMENT == patternType) {
                lookupEntity = "attachment";
                lookupEntityTypeId = EntityNameConstants.ATTACHMENT;
                lookupField = "attachmentId";
                lookupFieldDisplay = "displayName";
                isKeyLookupField = true;
            }
        } catch (Exception e) {
            log.warn("Failed init FF: " + fieldFormatId, e);
        }
    }

    public Integer getFieldFormatId() {
        return fieldFormatId;
    }

    public Boolean isActive() {
        return isActive;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public FFPatternType getPatternType() {
        return patternType;
    }

    public String getPattern() {
        return pattern;
    }

    public Boolean getFillByVoice() {
        return fillByVoice;
    }

    public String getLocalizedPattern() {
        // Uses the localization of the current context.
        return getLocalizedPattern(ContextUtils.getLocalization());
    }

    public String getLocalizedPattern(String localization) {
        // Non-list patterns, and empty patterns, are returned as stored. List patterns are rebuilt
        // from the localized lookup map, so a translated display text shows up in the pattern.
        if (CommonUtils.isEmpty(pattern) || (!isLookupList() && !isLookupListWithIcon())) {
            return pattern;
        }
        String localizedPattern = localizedPatternMap.get(localization);
        // A cached pattern is reused until resetLocalization removes it for this code.
        if (localizedPattern == null) {
            localizedPattern = FieldFormatUtils.generatePatternByLookupValues(getLocalizedLookupMap(localization));
            localizedPatternMap.put(localization, localizedPattern);
        }
        return localizedPattern;
    }

    public String getFieldStyle() {
        return fieldStyle;
    }

    public String getLookupEntity() {
        return lookupEntity;
    }

    public Integer getLookupEntityTypeId() {
        return lookupEntityTypeId;
    }

    public Boolean isKeyLookupField() {
        return isKeyLookupField;
    }

    //return fieldName that field must match
    public String getLookupField() {
        return lookupField;
    }

    public String getLookupFieldDisplay() {
        return lookupFieldDisplay;
    }

    public Optional<String> getLookupFieldIcon() {
        // An icon field is reported only for the AUTOCOMPLETE_WITH_ICON widget, even if
        // lookupFieldIcon holds a value for another widget.
        if (!WidgetType.AUTOCOMPLETE_WITH_ICON.equals(this.widgetType)) {
            return Optional.empty();
        }
        return Optional.ofNullable(lookupFieldIcon);
    }

    public String getLookupQuery() {
        return lookupQuery;
    }

    public String getLookupOrderBy() {
        return lookupOrderQuery;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public WidgetType getWidgetType() {
        return widgetType;
    }

    public WidgetStyle getWidgetStyle() {
        return widgetStyle;
    }

    public Boolean getCanAdd() {
        return canAdd;
    }

    public Boolean getCanDrillDown() {
        return canDrillDown;
    }

    public Boolean getInNewTab() {
        return inNewTab;
    }

    public Boolean getSearchable() {
        return isSearchable;
    }

    public Boolean getSeparateThousands() {
        return separateThousands;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public Boolean getUseLookupFieldMapping() {
        return useLookupFieldMapping;
    }

    public Map<String, String> getLookupFieldMapping() {
        return lookupFieldMapping;
    }

    /**
     * Builds the select query that both the count and the value methods run, so that both apply
     * the same filter and order. It returns empty, with a warning, unless the pattern is
     * LOOKUP_ENTITY or the format is a calendar. The selected columns are the value field, the
     * display field, the icon field when present and, for grouped autocomplete, the two group
     * columns from lookupGroupByValues.
     */
    private Optional<SimpleQuery> getBaseLookupQuery(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart,
                                                     Pair<String, String> lookupGroupByValues) {
        if (FFPatternType.LOOKUP_ENTITY != patternType && !isCalendar()) {
            log.warn("Unknown lookup patternType: " + patternType);
            return Optional.empty();
        }
        List<String> selectFields = new ArrayList<>();
        selectFields.add(lookupField);
        selectFields.add(lookupFieldDisplay);
        this.getLookupFieldIcon().ifPresent(selectFields::add);
        String groupFieldName = lookupGroupByValues.getLeft();
        String groupDisplayField = lookupGroupByValues.getRight();
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.getLookupEntity());
        if (WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(getWidgetType())) {
            Optional<String> fieldGroup = getLookupFieldGroup();
            if (fieldGroup.isPresent()) {
                selectFields.add(groupFieldName);
                selectFields.add(groupDisplayField);
            }
        }

        // The where part joins the search-word condition, the resolved lookup query and the access
        // restriction with AND.
        QueryWherePart queryWherePart = this.getLookupEntityQueryWithSearchString(
                entity,
                fieldsValues,
                wordPart
        );
        // Without an explicit lookup order the results are sorted by the display field.
        String orderByQuery = CommonUtils.nullSub(this.lookupOrderQuery, this.lookupFieldDisplay);

        SimpleQuery query = QueryUtils.select(selectFields).from(lookupEntityDescription).andWhere(queryWherePart);
        // With a lookup view, the view's display description and the entity's field list are
        // attached to the query, for the icon widget and, just below, in the same way for the
        // grouped widget.
        if (WidgetType.AUTOCOMPLETE_WITH_ICON.equals(getWidgetType()) && CommonUtils.notEmpty(getLookupViewName())) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(getLookupViewName());
            query.setDisplayData(new DisplaySearchFields(displayDescription, entity.getFieldList()));
        }
        if (WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(getWidgetType()) && CommonUtils.notEmpty(getLookupViewName())) {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(getLookupViewName());
            query.setDisplayData(new DisplaySearchFields(displayDescription, entity.getFieldList()));
        }
        // Grouped results are sorted by the group field first and then by the lookup order, so the
        // items of one group stay together.
        if (getLookupFieldGroup().isPresent()) {
            query.orderByFields(Arrays.asList(groupFieldName, orderByQuery));
        } else {
            // When the display field is missing from the lookup entity, its type counts as
            // INTEGER, which turns off the prefix ranking below.
            SystemDataType lookupDisplayFieldType = Optional.ofNullable(lookupEntityDescription.getEntityField(this.lookupFieldDisplay))
                    .map(EntityField::getSystemDataType)
                    .orElse(SystemDataType.INTEGER);
            List<OrderStatement> orderStatements = new ArrayList<>();
            // Ranks prefix matches ahead of other matches. For wordPart "Ab" the clause is CASE
            // WHEN lower(name) LIKE 'ab%' THEN 1 ELSE 2 END, so "Abbey" comes before "Cab". Single
            // quotes in the word are doubled, so "O'B" becomes 'o''b%'.
            if (SystemDataType.STRING.equals(lookupDisplayFieldType) && !CommonUtils.isEmpty(wordPart)) {
                orderStatements.add(
                        // <field> LIKE 'wordPart%' ? 1 : 2
                        new CustomOrder("(" +
                                "CASE WHEN lower(" + this.lookupFieldDisplay + ") LIKE " + "'" + wordPart.toLowerCase().replace("'", "''") + "%'" + " " +
                                "THEN 1 ELSE 2 END" +
                                ")")
                );
            }
            if (!CommonUtils.isEmpty(orderByQuery)) {
                // The configured order, or the display field, comes after the prefix rank and
                // breaks ties within each rank.
                orderStatements.addAll(OrderStatementFactory.parseOrderByToOrderStatements(orderByQuery));
            }
            query.orderByStatements(orderStatements);
        }
        return Optional.of(query);
    }

    /**
     * List patterns are counted from the in-memory map, with 0 when it is null; entity and
     * calendar lookups run a count over the same query that getLookupValues uses, and any other
     * pattern gives 0.
     */
    public Integer getCountLookupValues(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart) {
        if (FFPatternType.LOOKUP_LIST == patternType || FFPatternType.LOOKUP_WITH_ICON == patternType) {
            return this.lookupMap == null ? 0 : this.lookupMap.size();
        }
        Optional<SimpleQuery> baseLookupQuery = this.getBaseLookupQuery(
                entity,
                fieldsValues,
                wordPart,
                this.getLookupGroupByValues()
        );
        if (!baseLookupQuery.isPresent()) {
            return 0;
        }
        return baseLookupQuery.get().getCount();
    }

    /**
     * Returns the group column name and its display expression, or two empty strings unless the
     * widget is AUTOCOMPLETE_WITH_GROUP and a group field is set. The display expression is a join
     * chain through the group field to its own display field, and is built only when the group
     * field's format belongs to the autocomplete family; otherwise it stays empty.
     */
    private Pair<String, String> getLookupGroupByValues() {
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.getLookupEntity());
        Optional<String> fieldGroup = getLookupFieldGroup();
        String groupFieldName = "";
        String groupDisplayField = "";
        if (WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(getWidgetType()) && fieldGroup.isPresent()) {
            // Throws when the configured group field does not exist on the lookup entity.
            EntityField entityField = lookupEntityDescription.getEntityFieldOrThrowException(fieldGroup.get());
            groupFieldName = entityField.getFieldName();
            FieldFormat groupFF = entityField.getFieldFormat();
            if (groupFF != null && WidgetTypeUtils.isAutocompleteFamily(groupFF.getWidgetType())) {
                groupDisplayField = QueryBuilderHelper.makeJoinChain(groupFieldName, groupFF.getLookupFieldDisplay());
            }
        }
        return Pair.of(groupFieldName, groupDisplayField);
    }

    public Map<?, ?> getLookupValues(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart, Paging paging) {
        Map<?, ?> valuesMap = new HashMap<>();
        if (FFPatternType.LOOKUP_LIST == patternType || FFPatternType.LOOKUP_WITH_ICON == patternType) {
            // The stored lookupMap itself is returned, not a copy, so changes made by a caller
            // reach the cached map.
            valuesMap = lookupMap == null ? valuesMap : lookupMap;
        } else if ((FFPatternType.LOOKUP_ENTITY == patternType) || isCalendar()) {
            Pair<String, String> lookupGroupByValues = this.getLookupGroupByValues();
            Optional<SimpleQuery> baseLookupQuery = getBaseLookupQuery(
                    entity,
                    fieldsValues,
                    wordPart,
                    lookupGroupByValues
            );
            if (!baseLookupQuery.isPresent()) {
                return valuesMap;
            }
            SimpleQuery query = baseLookupQuery.get();
            String groupFieldName = lookupGroupByValues.getLeft();
            String groupDisplayField = lookupGroupByValues.getRight();
            // Without paging, every matching row is loaded.
            if (paging != null) {
                query = query.limitWithOffset(paging.getStartRow(), paging.getCount());
            }
            // Each value becomes "display$>$>$icon", with empty strings in place of missing parts.
            // Collectors.toMap builds a HashMap, so the query order is lost, and a repeated
            // lookupField value makes it throw IllegalStateException.
            if (this.getLookupFieldIcon().isPresent()) {
                valuesMap = query.getRecordList().stream()
                        .collect(Collectors.toMap(r -> r.getAsString(this.lookupField),
                                r -> CommonUtils.emptySub(r.getAsString(this.lookupFieldDisplay), "")
                                        + "$>$>$" + CommonUtils.emptySub(r.getAsString(this.lookupFieldIcon), "")));
            } else if (this.getLookupFieldGroup().isPresent()) {
                // A LinkedHashMap keeps the grouped query order. Each value is
                // "display$>$>$groupValue$>$>$groupDisplay", and the group display column is read
                // from the field list under its name wrapped in double quotes.
                Map<String, String> finalValuesMap = new LinkedHashMap<>();
                query.getRecordList().forEach(r -> finalValuesMap.put(r.getAsString(this.lookupField),
                        CommonUtils.emptySub(r.getAsString(this.lookupFieldDisplay), "")
                                + "$>$>$" + CommonUtils.emptySub(r.getAsString(groupFieldName), "")
                                + "$>$>$" + CommonUtils.emptySub(CastUtils.getStringValue(r.getFieldList().get("\"" + groupDisplayField + "\"")), "")));
                valuesMap = finalValuesMap;
            } else {
                // Plain lookups map lookupField to lookupFieldDisplay.
                valuesMap = query.getMap(this.lookupField, this.lookupFieldDisplay);
            }
        }
        return valuesMap;
    }

    /**
     * Adds a search condition only for LOOKUP_ENTITY with a real search word; an empty word or a
     * lone "%" gives "1=1", which matches every row. Both fields are looked up with
     * getEntityFieldOrThrowException, so a misconfigured field name throws here.
     */
    public QueryWherePart getQueryPartByLookupEntityFields(String wordPart) {
        if (!CommonUtils.isEmpty(wordPart) && !"%".equals(wordPart)
                && patternType == FFPatternType.LOOKUP_ENTITY
        ) {
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
            EntityField refLookupField = lookupEntityDescription.getEntityFieldOrThrowException(lookupField);
            EntityField dspLookupField = lookupEntityDescription.getEntityFieldOrThrowException(lookupFieldDisplay);
            return buildWhereQueryByFields(
                    refLookupField.getFieldName(),
                    dspLookupField.getFieldName(),
                    lookupEntityDescription.getKeyFieldName(),
                    refLookupField.getSystemDataType(),
                    dspLookupField.getSystemDataType(),
                    wordPart);
        }
        return new QueryWherePart("1=1");
    }

    /**
     * Matches the word against the display field and, where the word can be read as their types,
     * also against the value field and the id field, with the conditions joined by "or". Example:
     * a STRING display, an INTEGER ref field, id field "id" and word "42" give "name like
     * :_ff_str_word_part or code=:_ff_ref_value or id=:_ff_id_value", bound to "%42%", 42 and 42.
     */
    public static QueryWherePart buildWhereQueryByFields(String refFieldName, String dspFieldName, String idFieldName,
                                                         SystemDataType refSDT, SystemDataType dspSDT, String wordPart) {
        Map<String, Object> bindings = new HashMap<>();
        String whereQuery;
        if (dspSDT == SystemDataType.STRING) {
            whereQuery = dspFieldName + " like :_ff_str_word_part";
            // Underscores are escaped so that they match literally and not as single-character
            // wildcards, and the word is wrapped in % for a contains search.
            bindings.put("_ff_str_word_part", "%" + SQLUtils.escapeUnderscore(wordPart) + "%");
        } else {
            whereQuery = dspFieldName + "=:_ff_sdp_word_part";
            // A non-string display field is compared for equality with the word converted to that
            // field's type.
            bindings.put("_ff_sdp_word_part", CastUtils.toType(wordPart, dspSDT));
        }
        if (CastUtils.isType(wordPart, refSDT)) {
            whereQuery += " or " + refFieldName + "=:_ff_ref_value";
            bindings.put("_ff_ref_value", CastUtils.toType(wordPart, refSDT));
        }
        if (CastUtils.isInteger(wordPart) && idFieldName != null) {
            whereQuery += " or " + idFieldName + "=:_ff_id_value";
            bindings.put("_ff_id_value", CastUtils.toType(wordPart, SystemDataType.INTEGER));
        }
        return new QueryWherePart(whereQuery, bindings);
    }

    /**
     * Resolves the variables of the lookup query against the entity or, when the entity is null,
     * against a ServerDTO holding fieldsValues. A missing query, or one that resolves to an empty
     * string, becomes "1=1", so the caller can always AND the result.
     */
    public String getResolvedLookupQuery(EntityDTO entity, Map<String, Object> fieldsValues) {
        if (!CommonUtils.isEmpty(this.lookupQuery)) {
            String resolvedQuery;
            if (entity == null) {
                ServerDTO serverDTO = new ServerDTO();
                serverDTO.set(fieldsValues);
                resolvedQuery = JavaInterpreter.resolveQueryVars(this.lookupQuery, serverDTO);
            } else {
                resolvedQuery = JavaInterpreter.resolveQueryVars(this.lookupQuery, entity);
            }
            return SQLUtils.normalizeBooleanQuery(CommonUtils.emptySub(resolvedQuery, "1=1"));
        }
        return "1=1";
    }

    public QueryWherePart getLookupEntityQueryWithSearchString(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart) {
        List<QueryWherePart> whereParts = new ArrayList<>();
        whereParts.add(this.getQueryPartByLookupEntityFields(wordPart));
        whereParts.add(new QueryWherePart(this.getResolvedLookupQuery(entity, fieldsValues)));
        whereParts.add(new QueryWherePart(EntityAccess.getRestrictQuery(this.lookupEntity)));
        return QueryWherePart.joinByAnd(whereParts);
    }

    /**
     * Builds "lookupField=:_m_lookupField" conditions from lookupFieldMapping. For each entry the
     * value is taken from the base entity field (the entity's value, else fieldsValues), else from
     * an evaluated code line, else from a quoted literal that parses as the lookup field's type.
     * Entries without a value are skipped, and with no conditions the result is TRUE_QUERY_PART.
     */
    private QueryWherePart getLookupFieldMappingQuery(EntityDTO entity, Map<String, Object> fieldsValues) {
        if (!this.getUseLookupFieldMapping()) {
            return QueryWherePart.TRUE_QUERY_PART;
        }
        Optional<EntityDescription> baseEntityDescription = Optional
                .ofNullable(entity)
                .map(EntityDTO::getEntityTypeId)
                .map(eId -> CacheManager.getInstance().getEntityDescription(eId));
        // Throws below when a mapped lookup field does not exist on the lookup entity.
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(this.getLookupEntityTypeId());

        Map<String, Object> mappingBindings = new HashMap<>();
        List<String> conditions = new ArrayList<>();

        this.getLookupFieldMapping().forEach((baseFieldName, lookupFieldName) -> {
            // With a null entity there is no base description, so plain field names never match
            // and fieldsValues is not consulted; only code lines and literals can supply values
            // then.
            EntityField mappingBaseField = baseEntityDescription
                    .map(ed -> ed.getEntityField(baseFieldName))
                    .orElse(null);
            EntityField mappingLookupField = lookupEntityDescription
                    .getEntityFieldOrThrowException(lookupFieldName);
            Object baseFieldValue = null;

            if (mappingBaseField != null) {
                baseFieldValue = Optional
                        .ofNullable(entity)
                        .map(e -> e.get(baseFieldName))
                        .orElse(fieldsValues.get(baseFieldName));
            } else if (CodeExecutorUtils.isCodeLine(baseFieldName)) {
                baseFieldValue = JavaInterpreter.evalCodeLine(baseFieldName);
            } else if (
                    baseFieldName.startsWith("\"") && CastUtils.isType(baseFieldName, mappingLookupField.getSystemDataType())
            ) {
                // The literal is bound with its quotes, wrapped in a TypedValue of the lookup
                // field's type.
                baseFieldValue = baseFieldName;
            }
            if (baseFieldValue != null) {
                // The binding name comes from the lookup field, so two entries that map to the
                // same lookup field share one binding, and the later value replaces the earlier
                // one.
                String bindingName = "_m_" + mappingLookupField.getFieldName();
                conditions.add(mappingLookupField.getFieldName() + "=:" + bindingName);
                mappingBindings.put(bindingName, new TypedValue(mappingLookupField.getSystemDataType(), baseFieldValue));
            }
        });
        if (CommonUtils.isEmpty(conditions)) {
            return QueryWherePart.TRUE_QUERY_PART;
        }
        return new QueryWherePart(CommonUtils.join(conditions, " and "), mappingBindings);
    }

    /**
     * Builds the where clause as a raw SQL string, not as a bound QueryWherePart: a LIKE on the
     * display field, an OR'ed LIKE on the value field when the two differ and the word parses as
     * the value field's type, then the resolved lookup query and the access restriction appended.
     */
    @Deprecated
    public String getLookupEntityResolvedQuery(EntityDTO entity, Map<String, Object> fieldsValues, String wordPart) {
        String whereQuery = "1=1";
        if (patternType == FFPatternType.LOOKUP_ENTITY) {
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
            EntityField lookupFD = lookupEntityDescription.getEntityField(lookupField);
            EntityField lookupFDD = lookupEntityDescription.getEntityField(lookupFieldDisplay);
            if (!CommonUtils.isEmpty(wordPart) && !"%".equals(wordPart)) {
                whereQuery = SQLUtils.like(lookupFieldDisplay, lookupFDD.getSystemDataType(), wordPart);
                if (!lookupField.equals(lookupFieldDisplay)) {
                    if (CastUtils.isType(wordPart, lookupFD.getSystemDataType())) {
                        whereQuery = "(" + whereQuery + " OR " + SQLUtils.like(lookupField, lookupFD.getSystemDataType(), wordPart) + ")";
                    }
                }
            }
        }
        if (!CommonUtils.isEmpty(this.lookupQuery)) {
            String resolvedQuery = this.getResolvedLookupQuery(entity, fieldsValues);
            whereQuery = SQLUtils.appendQuery(resolvedQuery, whereQuery);
        }
        whereQuery = SQLUtils.appendQuery(whereQuery, EntityAccess.getRestrictQuery(lookupEntityTypeId));
        return whereQuery;
    }

    /**
     * Returns the display text for each given value, keyed by the value's string form. List
     * patterns read the in-memory map (localized for plain lists) and fall back to the value
     * itself. Entity patterns run one IN query, which leaves out values that have no matching row.
     * Any other format formats dates and times, or maps each value to itself.
     */
    public Map<String, String> getLookupDisplayMap(Collection<?> valueList) {
        Map<String, String> displayMap = new HashMap<>();
        if (CommonUtils.isEmpty(valueList)) {
            return displayMap;
        }
        // An empty or null lookupMap skips the list branches, and the value then falls through to
        // the plain formatting at the end.
        if (isLookupList() && lookupMap != null && !lookupMap.isEmpty()) {
            // Get localized lookup map of values
            Map<String, String> localLookupMap = this.getLocalizedLookupMap();
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, CommonUtils.nullSub(localLookupMap.get(sValue), sValue));
            }
        } else if (isLookupListWithIcon() && lookupMap != null && !lookupMap.isEmpty()) {
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, CommonUtils.nullSub(lookupMap.get(sValue), sValue));
            }
        } else if (isLookupEntityPattern()) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
            EntityField lookupEntityField = eDescription.getEntityFieldOrThrowException(lookupField);
            // Values are converted to the lookup field's type before binding, so the string "5"
            // matches an integer key 5.
            List<?> typedValueList = CastUtils.toTypedBingingArray(valueList, lookupEntityField.getSystemDataType());
            displayMap = QueryUtils.select().from(eDescription)
                    .where(lookupEntityField.getFieldName() + " in (:_lookup_values)")
                    .bind("_lookup_values", typedValueList)
                    .getMapStrStr(lookupField, lookupFieldDisplay);
        } else {
            if (SystemDataType.DATETIME.equals(this.systemDataType)) {
                // When two values give the same string key, the merge function keeps the first
                // formatted value.
                return valueList.stream()
                        .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getDateTime(o)), (a, b) -> a));
            } else if (SystemDataType.DATE.equals(this.systemDataType)) {
                return valueList.stream()
                        .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getDateValueWithoutTime(o)), (a, b) -> a));
            } else if (SystemDataType.TIME.equals(this.systemDataType)) {
                return valueList.stream()
                        .collect(Collectors.toMap(CastUtils::getStringValue, o -> CastUtils.getStringValue(CastUtils.getTimeValue(o)), (a, b) -> a));
            }
            for (Object value : valueList) {
                String sValue = CastUtils.getStringValue(value);
                displayMap.put(sValue, sValue);
            }
        }
        return displayMap;
    }

    public Map<String, String> getLookupValuesDisplay(Object keyValue) {
        if (keyValue == null) {
            return new HashMap<>();
        }
        // A null key gives an empty map instead of reaching the lookup.
        return this.getLookupDisplayMap(Arrays.asList(keyValue));
    }

    //short form with one value
    public Object getLookupValueDisplay(Object keyValue) {
        if (keyValue == null) {
            return null;
        }
        // The key is turned into a string first, so the lookup uses the same string key that
        // getLookupDisplayMap produces.
        String keyValueStr = CastUtils.getStringValue(keyValue);
        Map<String, String> lMap = getLookupValuesDisplay(keyValueStr);
        if (lMap == null || lMap.isEmpty()) {
            // No match at all returns the key's string form, not null.
            return keyValueStr;
        }
        return lMap.get(keyValueStr);
    }

    /**
     * Works only for LOOKUP_ENTITY with the autocomplete field style; any other combination logs a
     * warning and returns an empty map. The display field is searched with SQLUtils.like, and the
     * lookup query is appended without variable resolution. Any query failure prints the stack
     * trace and also gives an empty map.
     */
    public Map<Object, Object> getFilteredValues(String wordPart) {
        Map<Object, Object> valuesMap = new HashMap<>();
        if ((FFPatternType.LOOKUP_ENTITY != patternType)
                || !FieldStyle.AUTOCOMPLETE.getName().equalsIgnoreCase(fieldStyle)) {
            log.warn("Lookup patternType: " + patternType + " or fieldStyle: " + fieldStyle
                    + " can't be used with getFilteredValues method");
        } else {
            try {
                StringBuilder qsb = new StringBuilder();
                qsb.append("(").append(SQLUtils.like(this.lookupFieldDisplay, SystemDataType.STRING, wordPart)).append(")");
                if (lookupQuery != null && !"".equals(lookupQuery)) {
                    qsb.append(" AND (").append(this.lookupQuery).append(")");
                }
                valuesMap = QueryUtils.select().from(lookupEntityTypeId)
                        .where(qsb.toString())
                        .orderBy(this.lookupFieldDisplay)
                        .getMap(this.lookupField, this.lookupFieldDisplay);
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                valuesMap = new HashMap<>();
            }
        }
        return valuesMap;
    }

    /**
     * Overwrites the pattern field as a side effect: system lists get a generated pattern, and the
     * "Field Style" list has its items sorted as whole strings, so "b:B;a:A" becomes "a:A;b:B",
     * before the pattern is parsed into the map.
     */
    private Map<String, String> getLookupListValues() {
        if (FieldFormatUtils.isSystemLookupList(shortName)) {
            pattern = FieldFormatUtils.initSystemLookupListPattern(shortName);
        } else if ("Field Style".equalsIgnoreCase(shortName)) {
            pattern = Arrays.stream(pattern.split(LIST_ITEMS_SEP_CHAR))
                    .sorted()
                    .collect(Collectors.joining(LIST_ITEMS_SEP_CHAR));
        }
        return FieldFormatUtils.parseLookupListValues(pattern);
    }

    /**
     * Keeps only items with exactly three colon-separated parts and stores "display$>$>$icon"
     * under the first part; for example "a:Alpha:ic1" becomes a -> "Alpha$>$>$ic1". Items with any
     * other number of parts are dropped without a warning. The map is then sorted by value, which
     * puts it in display-text order.
     */
    private Map<String, String> getLookupWithIconValues() {
        Map<String, String> valuesMap = new LinkedHashMap<>();
        if (pattern != null && !pattern.isEmpty()) {
            Stream.of(pattern.split(LIST_ITEMS_SEP_CHAR))
                    .forEach(item -> {
                        String[] separatedListPair = item.split(LIST_INTERNAL_DISPLAY_SEP_CHAR);
                        if (separatedListPair.length == 3) {
                            valuesMap.put(CastUtils.getStringValue(separatedListPair[0]), separatedListPair[1] + "$>$>$" + separatedListPair[2]);
                        }
                    });
        }
        return CommonUtils.sortMapByValue(valuesMap);
    }

    /**
     * Entity, attachment and calendar formats all read their display values from a table;
     * getLookupDisplayMap and getLookupValues use this grouping.
     */
    public Boolean isLookupEntityPattern() {
        return isLookupEntity() || isAttachment() || isCalendar();
    }

    public boolean isCalendar() {
        // The comparison with the legacy field style ignores case.
        return WidgetType.CALENDAR.equals(widgetType) || FieldStyle.CALENDAR.getName().equalsIgnoreCase(fieldStyle);
    }

    public Boolean isLookupEntityWithDifferentFields() {
        // True only for table lookups whose stored and shown fields differ, in which case a
        // display lookup is needed.
        return isLookupEntityPattern() && !this.lookupField.equals(this.lookupFieldDisplay);
    }

    public boolean isDynamicIcon() {
        // True only for the icon autocomplete with a lookup view set, the same case in which
        // getBaseLookupQuery attaches view display data.
        return Boolean.TRUE.equals(
                WidgetType.AUTOCOMPLETE_WITH_ICON.equals(this.widgetType) && CommonUtils.notEmpty(this.getLookupViewName())
        );
    }

    public Boolean hasDisplayValue() {
        // Unlike isLookupEntityPattern, this leaves out calendars.
        return isAttachment() || isLookupEntity() || isLookupList() || isLookupListWithIcon();
    }

    public Boolean isAttachment() {
        return FFPatternType.ATTACHMENT == patternType;
    }

    public Boolean isLookupEntity() {
        return FFPatternType.LOOKUP_ENTITY == patternType;
    }

    public Boolean isLookupList() {
        return FFPatternType.LOOKUP_LIST == patternType;
    }

    public Boolean isLookupListWithIcon() {
        return FFPatternType.LOOKUP_WITH_ICON == patternType;
    }

    public Boolean isVirtualJoin() {
        return patternType != null && patternType.isVirtualJoinType();
    }

    public SystemDataType getSystemDataType() {
        return systemDataType;
    }

    public Integer getLookupDisplayId() {
        return lookupDisplayId;
    }

    public Map<String, String> getLookupMap() {
        // Other pattern types throw; for list patterns the result can still be null when the
        // record had no pattern.
        if (!isLookupList() && !isLookupListWithIcon()) {
            throw new IllegalArgumentException("Method getLookupMap() unavailable for patternType=" + patternType);
        }
        return lookupMap;
    }

    public Map<String, String> getLookupMapWithIcon() {
        // Also allowed for the COMBOBOX_WITH_ICON widget, whatever the pattern type.
        if (!isLookupListWithIcon() && !WidgetType.COMBOBOX_WITH_ICON.equals(this.getWidgetType())) {
            throw new IllegalArgumentException("Method getLookupMapWithIcon() unavailable for patternType=" + patternType);
        }
        return lookupMap;
    }

    public Map<String, String> getLocalizedLookupMap() {
        return getLocalizedLookupMap(ContextUtils.getLocalization());
    }

    /**
     * A null localization returns the base map without caching. Any other code is translated once
     * through FieldFormatUtils and cached until resetLocalization; a null base map is passed to
     * the translation as is.
     */
    public Map<String, String> getLocalizedLookupMap(String localization) {
        if (!isLookupList() && !isLookupListWithIcon()) {
            throw new IllegalArgumentException("Method getLocalizedLookupMap() unavailable for patternType=" + patternType);
        }
        if (localization == null) {
            return getLookupMap();
        }
        if (!localizedLookupMap.containsKey(localization)) {
            Map<String, String> localizedMap = FieldFormatUtils.getLocalizedLookupValues(localization, shortName, getLookupMap());
            localizedLookupMap.put(localization, localizedMap);
        }
        return localizedLookupMap.get(localization);
    }

    public String getFieldMessage() {
        return fieldMessage;
    }

    public String getRegex() {
        return regex;
    }

    public String getLookupViewName() {
        return lookupViewName;
    }

    @Override
    public String toString() {
        return "FieldFormat{" +
                "fieldFormatId=" + fieldFormatId +
                ", workspaceId=" + workspaceId +
                ", isActive=" + isActive +
                ", displayName='" + displayName + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", shortName='" + shortName + '\'' +
                ", systemDataType=" + systemDataType +
                ", patternType=" + patternType +
                ", pattern='" + pattern + '\'' +
                ", fieldStyle='" + fieldStyle + '\'' +
                ", lookupEntity='" + lookupEntity + '\'' +
                ", lookupEntityTypeId=" + lookupEntityTypeId +
                ", lookupViewName='" + lookupViewName + '\'' +
                ", lookupDisplayId=" + lookupDisplayId +
                ", lookupField='" + lookupField + '\'' +
                ", isKeyLookupField=" + isKeyLookupField +
                ", lookupFieldDisplay='" + lookupFieldDisplay + '\'' +
                ", lookupFieldIcon='" + lookupFieldIcon + '\'' +
                ", lookupQuery='" + lookupQuery + '\'' +
                ", lookupOrder='" + lookupOrderQuery + '\'' +
                ", regex='" + regex + '\'' +
                ", fieldMessage='" + fieldMessage + '\'' +
                ", lookupMap=" + lookupMap +
                ", localizedLookupMap=" + localizedLookupMap +
                ", localizedPatternMap=" + localizedPatternMap +
                ", widgetType=" + widgetType +
                ", widgetStyle=" + widgetStyle +
                ", canAdd=" + canAdd +
                ", canDrillDown=" + canDrillDown +
                ", inNewTab=" + inNewTab +
                ", isSearchable=" + isSearchable +
                ", separateThousands=" + separateThousands +
                ", decimalPlaces=" + decimalPlaces +
                ", minValue='" + minValue + '\'' +
                ", maxValue='" + maxValue + '\'' +
                ", lookupFieldGroup='" + lookupFieldGroup + '\'' +
                '}';
    }

    public EntityDescription getLookupEntityDescription() {
        // Null when no lookup type id was resolved, and the two field getters below return null in
        // that case as well.
        if (lookupEntityTypeId == null) {
            return null;
        }
        return CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
    }

    public EntityField getLookupEntityField() {
        if (lookupEntityTypeId == null || lookupField == null) {
            return null;
        }
        return getLookupEntityDescription().getEntityField(lookupField);
    }

    public EntityField getLookupEntityFieldDisplay() {
        if (lookupEntityTypeId == null || lookupFieldDisplay == null) {
            return null;
        }
        return getLookupEntityDescription().getEntityField(lookupFieldDisplay);
    }

    /**
     * Without a lookup type the field counts as non-unique; a key lookup field is unique without
     * asking the entity description.
     */
    public Boolean isUniqueLookupField() {
        if (lookupEntityTypeId == null) {
            return false;
        }
        if (isKeyLookupField) {
            return true;
        }
        return getLookupEntityDescription().isUniqueField(lookupField);
    }

    /**
     * Dropping both caches for the code makes the next getLocalizedPattern or
     * getLocalizedLookupMap call rebuild them.
     */
    public void resetLocalization(String localizationCode) {
        localizedPatternMap.remove(localizationCode);
        localizedLookupMap.remove(localizationCode);
    }

    public Optional<String> getLookupFieldGroup() {
        // A group field is reported only for the AUTOCOMPLETE_WITH_GROUP widget, even if
        // lookupFieldGroup holds a value for another widget.
        if (!WidgetType.AUTOCOMPLETE_WITH_GROUP.equals(this.widgetType)) {
            return Optional.empty();
        }
        return Optional.ofNullable(lookupFieldGroup);
    }

    public Boolean getUseHtml() {
        return useHtml;
    }

    /**
     * Only the widget type and the matching field style are set; every other property keeps its
     * default.
     */
    private static FieldFormat getUnknownFieldFormat() {
        FieldFormat fieldFormat = new FieldFormat();
        fieldFormat.widgetType = WidgetType.UNKNOWN;
        fieldFormat.fieldStyle = WidgetType.UNKNOWN.getName();
        return fieldFormat;
    }

}
