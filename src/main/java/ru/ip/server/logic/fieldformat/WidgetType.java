/*
 * Turns a widget type name from a field format record into a constant whose
 * initFieldFormatProperties fills a FieldFormat's display fields from an EntityDTO. Callers
 * resolve the constant with fromString and then pass the FieldFormat and the DTO to
 * initFieldFormatProperties, which writes fieldStyle, patternType, lookup settings and limits
 * straight onto the FieldFormat. Several constants first call the setup of AUTOCOMPLETE, SUBVIEW
 * or ATTACHMENT and then add or overwrite fields, so the later assignments win. Some setups read
 * workspaceId or shortName from the FieldFormat, so those must already be set. The static helpers
 * group constants by the options they offer.
 */
package ru.ip.server.logic.fieldformat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.JSONUtils;

/**
 * Each constant holds a lookup name, matched without regard to case by fromString, and an
 * availableForAdd flag, and its body supplies initFieldFormatProperties.
 */
public enum WidgetType {

    /**
     * Min and max stay raw strings and are not parsed here; separateThousands is false when the
     * DTO gives no value.
     */
    NUMBER("number", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.NUMBER.getName();
            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },

    CHECKBOX("checkbox", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CHECKBOX.getName();
        }
    },

    /**
     * When WidgetStyle.fromString returns null, for example because widgetStyle is absent, the
     * style falls back to NO_SECONDS; min, max and regex are copied as strings.
     */
    DATE_TIME("datetime", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.DATETIME.getName();
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
            fieldFormat.regex = ffDTO.getAsString("regex");
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")),
                    WidgetStyle.NO_SECONDS);
        }
    },

    DATE("date", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.DATE.getName();
            fieldFormat.regex = ffDTO.getAsString("regex");
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },

    /**
     * Same properties and NO_SECONDS fallback as DATE_TIME, differing only in the TIME field
     * style.
     */
    TIME("time", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.TIME.getName();
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
            fieldFormat.regex = ffDTO.getAsString("regex");
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")),
                    WidgetStyle.NO_SECONDS);
        }
    },

    STRING("string", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.TEXT.getName();
        }
    },

    /**
     * Any pattern already on the FieldFormat is dropped, because the DTO pattern here only serves
     * as a source for the digit count.
     */
    DOUBLE("double", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.FLOAT.getName();
            fieldFormat.pattern = null; // reset value
            // An explicit decimalPlaces wins; only when it is empty and pattern is filled is
            // pattern read as JSON and its "digits" entry used, so a pattern of {"digits":2} with
            // no decimalPlaces gives decimalPlaces 2. When both are empty, decimalPlaces keeps its
            // earlier value.
            if (ffDTO.isFieldEmpty("decimalPlaces")
                    && Boolean.FALSE.equals(ffDTO.isFieldEmpty("pattern"))) {
                try {
                    fieldFormat.decimalPlaces = CastUtils.getIntegerValue(JSONUtils.json2Map(ffDTO.getAsString("pattern")).get("digits"));
                } catch (Exception e) {
                    String message = LocalizationService.getInstance().getLocalizedSystemMessage("WidgetType.digitsFromPatternValueValidationMessage", ffDTO.getAsString("pattern"), fieldFormat.getFieldFormatId());
                    ContextUtils.addMessage(message, MessageType.WARNING);
                }
            } else if (Boolean.FALSE.equals(ffDTO.isFieldEmpty("decimalPlaces"))) {
                fieldFormat.decimalPlaces = ffDTO.getAsInteger("decimalPlaces");
            }
            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },

    /**
     * The widget style picks one of three field styles, and PLAINT_TEXT is used when the DTO
     * yields no style.
     */
    TEXT("textarea", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")),
                    WidgetStyle.PLAINT_TEXT);


            // JAVA and SQL become CODE with the style name lowercased as pattern. FULL,
            // FULL_INLINE and SIMPLE become RICHTEXT with the name uppercased and also read
            // use_html, which defaults to false.
            if (fieldFormat.widgetStyle == WidgetStyle.JAVA || fieldFormat.widgetStyle == WidgetStyle.SQL) {
                fieldFormat.fieldStyle = FieldStyle.CODE.getName();
                fieldFormat.pattern = CommonUtils.toLowerCase(fieldFormat.widgetStyle.getName());
            } else if (Arrays.asList(WidgetStyle.FULL, WidgetStyle.FULL_INLINE, WidgetStyle.SIMPLE).contains(fieldFormat.widgetStyle)) {
                fieldFormat.fieldStyle = FieldStyle.RICHTEXT.getName();
                fieldFormat.pattern = CommonUtils.toUpperCase(fieldFormat.widgetStyle.getName());
                fieldFormat.useHtml = ffDTO.getAsBooleanNullSub("use_html", false);
            } else {
                fieldFormat.fieldStyle = FieldStyle.TEXTAREA.getName();
            }
        }
    },

    /**
     * A base Autocomplete widget type
     */
    AUTOCOMPLETE("autocomplete", true) {
        // Lookup entity and field names go through toSystemCase, and the lookup query has newline
        // characters removed when present.
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE.getName();
            fieldFormat.lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrderQuery = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            // Defaults when the DTO has no value: canAdd false, canDrillDown true, isSearchable
            // true.
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", true);
            // This needs workspaceId already set on the FieldFormat and lookupEntity normalised
            // above, since both form the cache key for the type id.
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
            // canAdd takes precedence, so canAdd true with canDrillDown false still gives
            // ADDABLE_AUTOCOMPLETE; only canAdd false with canDrillDown false gives
            // NO_GLASS_AUTOCOMPLETE, and otherwise the plain AUTOCOMPLETE style stays.
            if (fieldFormat.canAdd) {
                fieldFormat.fieldStyle = FieldStyle.ADDABLE_AUTOCOMPLETE.getName();
            } else if (!fieldFormat.canDrillDown) {
                fieldFormat.fieldStyle = FieldStyle.NO_GLASS_AUTOCOMPLETE.getName();
            }
            fieldFormat.useLookupFieldMapping = ffDTO.getAsBooleanNullSub("useLookupFieldMapping", false);
            // The mapping string is parsed only when the flag is on; otherwise lookupFieldMapping
            // keeps whatever it held before.
            if (fieldFormat.useLookupFieldMapping) {
                fieldFormat.lookupFieldMapping = FieldFormatUtils.parseLookupListValues(ffDTO.getAsString("lookupFieldMapping"));
            }
        }
    },

    /**
     * Everything AUTOCOMPLETE sets, including its field style, applies, and the icon field name is
     * added.
     */
    AUTOCOMPLETE_WITH_ICON("autocomplete_with_icon", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupFieldIcon = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldIcon"));
        }
    },

    /**
     * AUTOCOMPLETE setup plus the group field name, normalised with toSystemCase.
     */
    AUTOCOMPLETE_WITH_GROUP("autocomplete_with_group", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupFieldGroup = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldGroup"));
        }
    },

    /**
     * The lookup entity comes from the cached display description of lookupViewName rather than
     * from the DTO's lookupEntity.
     */
    AUTOCOMPLETE_GRID("autocomplete_grid", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE_GRID.getName();
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            // Display id, entity type id and table name are all taken from the description
            // resolved by workspace and view name.
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.workspaceId, fieldFormat.lookupViewName);
            fieldFormat.lookupDisplayId = dDescription.getDisplayId();
            fieldFormat.lookupEntityTypeId = dDescription.getEntityTypeId();
            fieldFormat.lookupEntity = dDescription.getTableName();
            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrderQuery = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", true);
            // lookupEntityTypeId is assigned again from the cache by workspace and table name, so
            // this value replaces the one taken from the description.
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
        }
    },

    /**
     * Reads the same lookup properties as AUTOCOMPLETE but always uses the tree style, with no
     * canAdd or canDrillDown style switch and no lookup field mapping.
     */
    AUTOCOMPLETE_TREE("autocomplete_tree", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.AUTOCOMPLETE_TREE.getName();
            fieldFormat.patternType = FFPatternType.LOOKUP_ENTITY;
            fieldFormat.lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            fieldFormat.lookupField = CommonUtils.toSystemCase(ffDTO.getAsString("lookupField"));
            fieldFormat.lookupFieldDisplay = CommonUtils.toSystemCase(ffDTO.getAsString("lookupFieldDisplay"));
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrderQuery = ffDTO.getAsString("lookupOrder");
            fieldFormat.canAdd = ffDTO.getAsBooleanNullSub("canAdd", false);
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", true);
            fieldFormat.lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(fieldFormat.workspaceId, fieldFormat.lookupEntity);
        }
    },

    /**
     * Runs the full AUTOCOMPLETE setup and then replaces whatever field style it chose, including
     * the addable and no-glass variants.
     */
    SOFT_AUTOCOMPLETE("soft_autocomplete", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.fieldStyle = FieldStyle.SOFT_AUTOCOMPLETE.getName();
        }
    },

    /**
     * Gives the same FieldFormat state as AUTOCOMPLETE, field style included.
     */
    AUTOCOMPLETE_LIST_BUILDER("autocomplete_list_builder", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
        }
    },

    /**
     * SUBVIEW resolves the view first and throws ValidationException when lookupViewName is
     * missing; query, order, VJ_ADD_ONE pattern type and SUBGRID style are set afterwards.
     */
    SUBGRID("subgrid", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            SUBVIEW.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrderQuery = ffDTO.getAsString("lookupOrder");
            fieldFormat.patternType = FFPatternType.VJ_ADD_ONE;
            fieldFormat.fieldStyle = FieldStyle.SUBGRID.getName();
        }
    },

    /**
     * Unlike SUBGRID, this sets no field style or pattern type, and lookupFieldDisplay is copied
     * without toSystemCase.
     */
    SUBGRID_COLLAPSED("subgrid_collapsed", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            SUBVIEW.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.lookupQuery = CommonUtils.replaceIfNotNull(ffDTO.getAsString("lookupQuery"), "\n", "");
            fieldFormat.lookupOrderQuery = ffDTO.getAsString("lookupOrder");
            fieldFormat.lookupFieldDisplay = ffDTO.getAsString("lookupFieldDisplay");
        }
    },

    PASSWORD("password", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.PASSWORD.getName();
        }
    },

    /**
     * Only the view name is read; it is not resolved against the cache here.
     */
    CONCATENATION("concatenation", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CONCATENATION.getName();
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
        }
    },

    GLYPHICON("glyphicon", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.GLYPHICON.getName();
        }
    },

    ICON_LOADER("icon_loader", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.ICON_LOADER.getName();
        }
    },

    /**
     * ATTACHMENT setup runs first, then the pattern it read from the DTO is replaced with "image".
     */
    IMAGE("image", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            ATTACHMENT.initFieldFormatProperties(fieldFormat, ffDTO);
            fieldFormat.pattern = "image";
        }
    },

    /**
     * Works in one of two modes: an entity lookup when the DTO names a lookupEntity, or a fixed
     * value list built from the pattern.
     */
    COMBOBOX("combobox", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            String lookupEntity = CommonUtils.toSystemCase(ffDTO.getAsString("lookupEntity"));
            // In entity mode the AUTOCOMPLETE setup runs, and the assignments after the branch
            // then override its canAdd, its field style and its isSearchable default.
            if (!CommonUtils.isEmpty(lookupEntity)) {
                AUTOCOMPLETE.initFieldFormatProperties(fieldFormat, ffDTO);
            } else {
                // In list mode fieldFormat.shortName must already be set: a system lookup list
                // name replaces the pattern completely, and a "Field Style" list has its entries
                // sorted, so "b;a;c" becomes "a;b;c".
                fieldFormat.pattern = ffDTO.getAsString("pattern");
                if (FieldFormatUtils.isSystemLookupList(fieldFormat.shortName)) {
                    fieldFormat.pattern = FieldFormatUtils.initSystemLookupListPattern(fieldFormat.shortName);
                } else if ("Field Style".equalsIgnoreCase(fieldFormat.shortName)) {
                    fieldFormat.pattern = Arrays.stream(fieldFormat.pattern.split(";")).sorted().collect(Collectors.joining(";"));
                }
                // The value map is parsed from the final pattern, after any replacement or
                // sorting.
                fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
                fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            }
            // canAdd is forced off in both modes, and the COMBOBOX style replaces any autocomplete
            // style. isSearchable defaults to false here, so an entity-mode combobox with no
            // isSearchable value ends up false even though AUTOCOMPLETE set true.
            fieldFormat.canAdd = false;
            fieldFormat.canDrillDown = ffDTO.getAsBooleanNullSub("canDrillDown", true);
            fieldFormat.fieldStyle = FieldStyle.COMBOBOX.getName();
            fieldFormat.isSearchable = ffDTO.getAsBooleanNullSub("isSearchable", false);
        }
    },

    /**
     * fieldStyle and patternType are copied straight from the DTO instead of being fixed by the
     * constant.
     */
    COMBOBOX_WITH_ICON("combobox_with_icon", true) {
        @Override
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            fieldFormat.lookupMap = new LinkedHashMap<>();
            fieldFormat.fieldStyle = ffDTO.getAsString("fieldStyle");
            fieldFormat.patternType = FFPatternType.fromString(ffDTO.getAsString("patternType"));

            // items are "key:label:icon" separated by ';'
            if (fieldFormat.pattern != null && !fieldFormat.pattern.isEmpty()) {
                // Items without exactly three parts are skipped, so "1:One:star" maps key "1" to
                // "One$>$>$star" while "a:b" is dropped. A repeated key overwrites the earlier
                // value but keeps its first position in the LinkedHashMap.
                Stream.of(fieldFormat.pattern.split(";")).forEach(item -> {
                    String[] separatedListPair = item.split(":");
                    if (separatedListPair.length == 3) {
                        fieldFormat.lookupMap.put(CastUtils.getStringValue(separatedListPair[0]), separatedListPair[1] + "$>$>$" + separatedListPair[2]);
                    }
                });
            }
        }
    },

    /**
     * The lookup target is fixed to the attachment entity and its id and display fields, and only
     * the pattern comes from the DTO.
     */
    ATTACHMENT("attachment", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.ATTACHMENT;
            fieldFormat.fieldStyle = FieldStyle.ATTACHMENT.getName();
            fieldFormat.lookupEntity = "attachment";
            fieldFormat.lookupEntityTypeId = EntityNameConstants.ATTACHMENT;
            fieldFormat.lookupField = "attachmentId";
            fieldFormat.lookupFieldDisplay = "displayName";
            fieldFormat.isKeyLookupField = true;
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },

    /**
     * Only the style and the DTO pattern are set, with no lookup configuration.
     */
    ATTACHMENT_LIST("attachmentList", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.ATTACHMENT_LIST.getName();
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },

    /**
     * The lookup target is fixed to the calendar entity, and nothing is read from the DTO.
     */
    CALENDAR("calendar", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CALENDAR.getName();
            fieldFormat.lookupEntityTypeId = EntityNameConstants.CALENDAR;
            fieldFormat.lookupEntity = "calendar";
            fieldFormat.lookupField = "calendarId";
            fieldFormat.lookupFieldDisplay = FieldNameConstants.DISPLAY_NAME;
            fieldFormat.isKeyLookupField = true;
        }
    },

    URL("url", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.URL.getName();
        }
    },

    /**
     * newTab picks between the two simple HTML styles, and widgetStyle falls back to NORMAL when
     * fromString returns null.
     */
    LINK_TO_RECORD("link_to_record", true) {

        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.inNewTab = ffDTO.getAsBooleanNullSub("newTab", false);
            fieldFormat.fieldStyle = (fieldFormat.inNewTab ? FieldStyle.HTML_SIMPLE_TAB : FieldStyle.HTML_SIMPLE).getName();
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")), WidgetStyle.NORMAL);
        }
    },

    HTML("html", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.HTML.getName();
        }
    },

    GROUP_HEADER("group_header", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.GROUP_HEADER.getName();
        }
    },

    COMMENT_LIST("commentList", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.COMMENT_LIST.getName();
        }
    },

    BUTTON("button", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.BUTTON.getName();
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },

    /**
     * HORIZONTAL gives the horizontal style, and every other style, including the VERTICAL
     * fallback, gives the vertical one. The DTO pattern is parsed into lookupMap.
     */
    CHECKBOX_LIST("checkbox_list", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")),
                    WidgetStyle.VERTICAL);
            if (fieldFormat.widgetStyle.equals(WidgetStyle.HORIZONTAL)) {
                fieldFormat.fieldStyle = FieldStyle.CHECKBOX_LIST_HORIZONTAL.getName();
            } else {
                fieldFormat.fieldStyle = FieldStyle.CHECKBOX_LIST_VERTICAL.getName();
            }
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
        }
    },

    /**
     * Same rules as CHECKBOX_LIST, with the radio list styles.
     */
    RADIO_LIST("radio_list", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.patternType = FFPatternType.LOOKUP_LIST;
            fieldFormat.widgetStyle = CommonUtils.nullSub(WidgetStyle.fromString(ffDTO.getAsString("widgetStyle")),
                    WidgetStyle.VERTICAL);
            if (fieldFormat.widgetStyle.equals(WidgetStyle.HORIZONTAL)) {
                fieldFormat.fieldStyle = FieldStyle.RADIO_LIST_HORIZONTAL.getName();
            } else {
                fieldFormat.fieldStyle = FieldStyle.RADIO_LIST_VERTICAL.getName();
            }
            fieldFormat.pattern = ffDTO.getAsString("pattern");
            fieldFormat.lookupMap = FieldFormatUtils.parseLookupListValues(fieldFormat.pattern);
        }
    },
    /**
     * Leaves the FieldFormat unchanged; FORMULA and FIELD_GROUP below do the same.
     */
    TABLE_HEADER("table_header", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },

    PROGRESS_BAR("progressBar", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.PROGRESSBAR.getName();
        }
    },

    PROGRESS_INDICATOR("progressIndicator", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.PROGRESS_INDICATOR.getName();
        }
    },

    COMPLEX("complex", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.COMPLEX.getName();
        }
    },

    /**
     * Also runs as the first step of SUBGRID and SUBGRID_COLLAPSED; it sets lookup ids and table
     * name from the cached description but no field style.
     */
    SUBVIEW("subview", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.lookupViewName = ffDTO.getAsString("lookupViewName");
            // Only null is rejected here, and that happens before any cache lookup.
            if (fieldFormat.lookupViewName == null) {
                throw new ValidationException("lookupViewName can't be null");
            }
            DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.workspaceId, fieldFormat.lookupViewName);
            fieldFormat.lookupDisplayId = dDescription.getDisplayId();
            fieldFormat.lookupEntityTypeId = dDescription.getEntityTypeId();
            fieldFormat.lookupEntity = dDescription.getTableName();
        }
    },

    FORMULA("formula", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },

    FIELD_GROUP("field_group", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
        }
    },

    /**
     * Only the style and the regex string are set; the regex is not compiled here.
     */
    REG_EX("regex", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.REGEXP.getName();
            fieldFormat.regex = ffDTO.getAsString("regex");
        }
    },

    /**
     * Reuses the TEXT field style and reads nothing from the DTO.
     */
    QR_CODE("qr_code", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.TEXT.getName();
        }
    },

    /**
     * Reads the same properties as NUMBER, with the RATING style.
     */
    RATING("rating", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.RATING.getName();
            fieldFormat.separateThousands = ffDTO.getAsBooleanNullSub("separateThousands", false);
            fieldFormat.minValue = ffDTO.getAsString("min_value");
            fieldFormat.maxValue = ffDTO.getAsString("max_value");
        }
    },

    /**
     * Fixed settings that ignore the DTO: JAVA widget style and TEXT data type.
     */
    CODE_LINE("code_line", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.CODE_LINE.getName();
            fieldFormat.widgetStyle = WidgetStyle.JAVA;
            fieldFormat.systemDataType = SystemDataType.TEXT;
        }
    },

    /**
     * The data type comes from the DTO fieldType, and the lookup names are copied without
     * toSystemCase.
     */
    SQL_CONSTRUCTOR("sql_constructor", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = FieldStyle.SQL_CONSTRUCTOR.getName();
            fieldFormat.widgetStyle = WidgetStyle.JAVA;
            fieldFormat.systemDataType = SystemDataType.fromString(ffDTO.getAsString("fieldType"));
            fieldFormat.lookupEntity = ffDTO.getAsString("lookupEntity");
            fieldFormat.lookupFieldDisplay = ffDTO.getAsString("lookupFieldDisplay");
        }
    },

    /**
     * Only the pattern is set, and fieldStyle keeps whatever it held before.
     */
    MASK("mask", true) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.pattern = ffDTO.getAsString("pattern");
        }
    },

    /**
     * The field style becomes this constant's own name, "unknown".
     */
    UNKNOWN("unknown", false) {
        void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO) {
            fieldFormat.fieldStyle = this.getName();
        }
    };

    /**
     * Lookup key used by fromString; it can differ from the constant name, as with DATE_TIME under
     * "datetime".
     */
    private final String name;
    /**
     * Boxed Boolean that is passed in and returned unchanged.
     */
    private final Boolean availableForAdd;

    WidgetType(String name, Boolean availableForAdd) {
        this.name = name;
        this.availableForAdd = availableForAdd;
    }

    /**
     * Returns null for null or empty text and throws IllegalArgumentException for unmatched text.
     * Matching uses the lookup name without regard to case, so "DateTime" gives DATE_TIME while
     * "date_time" throws.
     */
    public static WidgetType fromString(String text) {
        if (text != null && !text.isEmpty()) {
            for (WidgetType item : WidgetType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("WidgetType with text " + text + " not found");
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public Boolean getAvailableForAdd() {
        return availableForAdd;
    }

    /**
     * Package-private, so only code in this package can run a setup. It mutates the given
     * FieldFormat in place and returns nothing.
     */
    abstract void initFieldFormatProperties(FieldFormat fieldFormat, EntityDTO ffDTO);

    /**
     * Only these three constants qualify, so AUTOCOMPLETE_WITH_ICON, SOFT_AUTOCOMPLETE and null
     * all return false.
     */
    public static boolean hasCanAddOption(WidgetType widgetType) {
        return Arrays.asList(AUTOCOMPLETE, COMBOBOX, COMBOBOX_WITH_ICON).contains(widgetType);
    }

    /**
     * Uses the same three constants as hasCanAddOption, so both checks always agree.
     */
    public static boolean hasCanDrillDownOption(WidgetType widgetType) {
        return Arrays.asList(AUTOCOMPLETE, COMBOBOX, COMBOBOX_WITH_ICON).contains(widgetType);
    }

    /**
     * SOFT_AUTOCOMPLETE and COMBOBOX are not listed, even though their setup runs AUTOCOMPLETE, so
     * both return false here.
     */
    public static boolean isAutocompleteType(WidgetType widgetType) {
        return Arrays.asList(AUTOCOMPLETE,
                AUTOCOMPLETE_WITH_GROUP,
                AUTOCOMPLETE_WITH_ICON,
                AUTOCOMPLETE_TREE,
                AUTOCOMPLETE_GRID,
                AUTOCOMPLETE_LIST_BUILDER
        ).contains(widgetType);
    }

}
