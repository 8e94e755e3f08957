/*
 * Replaces the field tokens found in one paragraph's text with display values from the export
 * engine's current record, and can insert tables into the document body. The constructor extracts
 * the tokens from the given text once and captures the engine's cursor, entity description and
 * record. fill() then works through those tokens and rewrites the text field, so getText() returns
 * the converted text only after fill() has run. For each token, a known entity field picks a
 * formatting route by its field format. Otherwise a fixed set of custom token names builds a
 * table, and failing both, a plain record value with the same key is substituted.
 */
package ru.ip.server.office.word;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.office.WordEngine;
import ru.ip.server.office.custom.OrgunitTechEquipmentFormEnrichment;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.HtmlUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Заполнение токенов в параграфах. Может добавлять таблицы.
 *
 */
public class ParagraphFieldTokenFiller {
    private static final Log log = Log.getLogger(ParagraphFieldTokenFiller.class.getName());

    private final XWPFParagraph paragraph;
    /**
     * Built once from the initial text, so fill() iterates the original token list even while the
     * text field is being rewritten.
     */
    private final List<String> cttFieldTokens;
    private final EntityDescription eDescription;
    private final EntityDTO record;
    /**
     * Taken from the engine at construction; every table this class inserts, for virtual fields or
     * custom tokens, is placed at this same cursor.
     */
    private final XmlCursor cursor;
    private final DisplayWordExportEngine displayWordExportEngine;

    /**
     * Starts as the constructor's text and is reassigned by each token replacement in fill().
     */
    private String text;

    public ParagraphFieldTokenFiller( XWPFParagraph paragraph, DisplayWordExportEngine displayWordExportEngine,  String text) {
        this.paragraph = paragraph;
        this.cttFieldTokens = TokenUtils.getFieldTokens(text);
        this.displayWordExportEngine = displayWordExportEngine;
        this.cursor = displayWordExportEngine.getCursor();
        this.eDescription = displayWordExportEngine.getEntityDescription();
        this.record = displayWordExportEngine.getRecord();
        this.text = text;
    }


    public void fill() {
        for (String token : cttFieldTokens) {
            // A token carries both the field name and a page layout; the layout is used only to
            // size the table of a virtual field.
            String fieldName = DisplayWordExportEngine.getFieldNameByToken(token);
            PageLayout pageLayout = DisplayWordExportEngine.getPageLayoutByToken(token);

            EntityField eField = eDescription.getEntityField(fieldName);
            if (eField != null) {
                // The field's own format is looked up in the cache by the field's format id and
                // serves as the default for every route below.
                FieldFormat fromField = CacheManager.getInstance()
                        .getFieldFormat(eField.getFieldFormatId());

                FieldFormat fFormat;
                // A COMPLEX widget may name its real format in a sibling record value; for field
                // "amount" the record key "amount_format" is read, and if that value is empty the
                // field's own format is kept.
                if (fromField.getWidgetType().equals(WidgetType.COMPLEX) &&
                        !record.isFieldEmpty(fieldName + "_format")) {
                    Object o = record.get(fieldName + "_format");
                    fFormat = CacheManager.getInstance().getFieldFormatByIdOrName(o);
                } else {
                    fFormat = fromField;
                }

                String replacement;
                // A virtual field produces no text: its token is replaced by an empty string and
                // its data goes into a table at the cursor instead.
                if (eField.isVirtual()) {
                    replacement = "";
                    // Составной объект, будет отображаться в виде таблицы
                    XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
                    WordEngine.setTableWidthByPageLayout(table, pageLayout);

                    // Заполнение таблицы из виртуального составного объекта
                    displayWordExportEngine.fillJoinedVirtualTable(table, eField.getFieldName(), new ArrayList<>(), null);
                } else if (fFormat.isAttachment()) {
                    // An attachment token is replaced by makeToken(token), the same string being
                    // searched for, so the token stays in the text unchanged.
                    replacement = TokenUtils.makeToken(token);
                } else if (fFormat.isLookupList() || fFormat.isLookupListWithIcon() || fFormat.isLookupEntityPattern()) {
                    // Lookup formats map the stored value, read under the raw token name, to its
                    // display value before it is turned into token display text.
                    String dValue = CastUtils.getStringValue(fFormat.getLookupValueDisplay(record.get(token)));
                    replacement = TokenUtils.getTokenDisplayValue(dValue);
                } else if ((fFormat.getWidgetType().equals(WidgetType.TEXT) && Stream.of(WidgetStyle.FULL, WidgetStyle.SIMPLE)
                        .anyMatch(s -> s.equals(fFormat.getWidgetStyle())))) {
                    // Plain TEXT widgets in FULL or SIMPLE style hold HTML; it is converted to
                    // plain text, and a null result is shown as " - ".
                    replacement = Optional.ofNullable(HtmlUtils.html2text(record.getAsString(token)))
                            .orElse(" - ");
                } else {
                    // Every other format goes through generic display formatting, using the
                    // format's thousands separator flag and decimal places.
                    replacement = TokenUtils.getTokenDisplayValue(record.get(token),
                            DataFormatSettings.getCustomFormatSettings(fFormat.getSeparateThousands(),
                                    fFormat.getDecimalPlaces()));
                }

                // String.replace swaps every occurrence, so a token repeated in the paragraph is
                // filled each time with the same value.
                text = text.replace(TokenUtils.makeToken(token), replacement);
            } else if (customTokenProcessor(token, record, paragraph)) {
                text = text.replace(TokenUtils.makeToken(token), "");
            } else if (record.hasField(token)) {
                // полноценного поля нет, но есть хотя бы значение по ключу
                text = text.replace(TokenUtils.makeToken(token), record.getAsString(token));
            }
        }
    }

    /**
     * Получить преобразованный текст параграфа
     */
    public String getText() {
        return text;
    }



    /**
     * Compares the token name with a fixed list of names. On a match it inserts a table at the
     * shared cursor, sets that table's width from a page layout and its border, fills it through
     * OrgunitTechEquipmentFormEnrichment, logs the time taken in milliseconds and returns true. An
     * unknown name changes nothing and returns false.
     */
    private Boolean customTokenProcessor(String tokenName, EntityDTO record, XWPFParagraph paragraph) {
        long stTime = System.currentTimeMillis();
        final String customTokenMarker = "-> Processing of custom token '%s' takes %s ms.";

        if ("__ORG_STRUCTURE".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            // Layout and border value vary per token; this one uses A4 landscape with border 2,
            // while for example __ASSETS_RPM_INFO uses A3 landscape with border 3.
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append2Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ORG_WORK_SCHEDULE".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append3Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ASSETS_RPM_INFO".equals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append7Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__TOOLS_73".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append7Dot3Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_14_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append14Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_4_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append4Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_5_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append5Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_8_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append8DotInfo(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_8_SCHEMAS".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 2);
            OrgunitTechEquipmentFormEnrichment.append8Schemas(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_11_1_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A3_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append11Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_9_1_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append9Dot1Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__ITEM_9_2_INFO".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_LANDSCAPE);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.append9Dot2Info(table, record);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else if ("__TESTTT".contentEquals(tokenName)) {
            XWPFTable table = paragraph.getBody().insertNewTbl(cursor);
            WordEngine.setTableWidthByPageLayout(table, PageLayout.A4_PORTRAIT);
            WordEngine.setTableBorder(table, 3);
            OrgunitTechEquipmentFormEnrichment.testMerge(table);
            log.info(String.format(customTokenMarker, tokenName, System.currentTimeMillis() - stTime));
            return true;
        } else {
            return false;
        }
    }
}
