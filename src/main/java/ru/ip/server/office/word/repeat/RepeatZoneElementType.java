/*
 * Maps the body elements allowed inside a repeat zone, paragraphs and tables, to their XML beans
 * and back. On capture, getXmlObject first rejoins tokens split across text pieces in the source
 * element, then returns its XML. On output, insertObject creates an empty placeholder of the same
 * kind at the cursor and wraps a copy of the stored XML. It fills that copy's tokens from the
 * parameter entities, then stores it at the placeholder's index in the document's list of that
 * element kind. The static helpers pick whichever constant's isZoneElement matches, so callers do
 * not branch on the kind.
 */
package ru.ip.server.office.word.repeat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.office.word.ParagraphCalculatedAttachmentFiller;
import ru.ip.server.office.word.repeat.table.RepeatTableZonesEngine;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Типы объектов, которые могут быть внутри зон повторов
 */
public enum RepeatZoneElementType {

    PARAGRAPH {

        // The cast runs only after the instanceof check, so non-paragraphs yield an empty
        // Optional.
        public Optional<XWPFParagraph> getParagraph(IBodyElement element) {
            if (isZoneElement(element)) {
                return Optional.of((XWPFParagraph) element);
            }
            return Optional.empty();
        }

        @Override
        public boolean isZoneElement(IBodyElement element) {
            return element instanceof XWPFParagraph;
        }

        @Override
        public boolean isZoneElement(XmlObject object) {
            return object instanceof CTP;
        }

        @Override
        public Optional<XmlObject> getXmlObject(IBodyElement element) {
            // Normalisation edits the source paragraph in the document before its CTP is copied.
            return getParagraph(element).map(this::normalizeParagraphTokensInText).map(p -> p.getCTP().copy());
        }

        @Override
        public void insertObject(XmlObject object, XWPFDocument document, Map<String, WordExportEntityDTO> params, XmlCursor cursor) {
            // Objects of the other kind are ignored here without effect.
            if (isZoneElement(object)) {
                var pSlot = document.insertNewParagraph(cursor);
                // Must run after insertNewParagraph so the placeholder is already in the body
                // list; the result is its zero-based index among paragraphs only.
                int count = getTypedElementPosition(document, BodyElementType.PARAGRAPH, pSlot);
                var newParagraph = new XWPFParagraph((CTP) object.copy(), document);
                // Tokens are replaced on the new wrapper around a copy, so the zone's stored XML
                // stays reusable for the next repetition.
                enrichParagraph(newParagraph, params);
                // Replaces the placeholder at that paragraph index with the filled paragraph.
                document.setParagraph(newParagraph, count);
            }
        }
    },

    TABLE {
        public Optional<XWPFTable> getTable(IBodyElement element) {
            if (isZoneElement(element)) {
                return Optional.of((XWPFTable) element);
            }
            return Optional.empty();
        }

        @Override
        public boolean isZoneElement(IBodyElement element) {
            return element instanceof XWPFTable;
        }

        @Override
        public boolean isZoneElement(XmlObject object) {
            return object instanceof CTTbl;
        }

        @Override
        public Optional<XmlObject> getXmlObject(IBodyElement element) {
            // Cell paragraphs are normalised in the source table; the live CTTbl is returned and
            // RepeatZone takes the copy.
            return getTable(element).map(this::normalizeParagraphs).map(XWPFTable::getCTTbl);
        }

        @Override
        public void insertObject(XmlObject object, XWPFDocument document, Map<String, WordExportEntityDTO> params, XmlCursor cursor) {
            if (isZoneElement(object)) {
                var tSlot = document.insertNewTbl(cursor);
                int count = getTypedElementPosition(document, BodyElementType.TABLE, tSlot);
                var newTable = new XWPFTable((CTTbl) object.copy(), document);
                // Table-level repeat processing runs before enrichParagraphs, so the plain token
                // fill sees the table as that engine leaves it.
                new RepeatTableZonesEngine(newTable, params).process();
                enrichParagraphs(newTable, params);
                document.setTable(count, newTable); // count это позиция типизированного элемента в списке
            }
        }

        // Walks every row, then every cell, then each paragraph directly inside the cell.
        private void enrichParagraphs(XWPFTable newTable, Map<String, WordExportEntityDTO> params) {
            newTable.getRows()
                    .stream()
                    .flatMap(r -> r.getTableCells().stream())
                    .flatMap(c -> c.getParagraphs().stream())
                    .forEach(p -> enrichParagraph(p, params));
        }

        // Returns the same table so it can be chained in the Optional map in getXmlObject.
        private XWPFTable normalizeParagraphs(XWPFTable newTable) {
            newTable.getRows()
                    .stream()
                    .flatMap(r -> r.getTableCells().stream())
                    .flatMap(c -> c.getParagraphs().stream())
                    .forEach(this::normalizeParagraphTokensInText);
            return newTable;
        }
    };

    public abstract boolean isZoneElement(IBodyElement element);

    public abstract boolean isZoneElement(XmlObject object);

    public abstract Optional<XmlObject> getXmlObject(IBodyElement element);

    public abstract void insertObject(XmlObject object, XWPFDocument document, Map<String, WordExportEntityDTO> params,
                                      XmlCursor cursor);

    /**
     * Для абзацев в повторах поступаем так же, как с обычными
     *
     * @param paragraph Абзац, в котором заменяем токены
     * @param params    Сущности, из которых возьмем значения
     */
    public void enrichParagraph(XWPFParagraph paragraph, Map<String, WordExportEntityDTO> params) {
        paragraph
                .getRuns()
                .stream()
                .filter(r -> Objects.nonNull(r.getText(0)))
                .forEach(run -> {
                    // Keeps tokens whose property is a known parameter and splits them by whether
                    // the named field has an attachment format. Tokens without a field, or whose
                    // entity has no description, fall into the false group.
                    var tokens = RepeatZonesPatternHelper
                            .findRepeatZoneTokens(run.getText(0))
                            .stream()
                            .filter(t -> params.containsKey(t.getProperty()))
                            .collect(Collectors.groupingBy(t ->
                                    params
                                            .get(t.getProperty())
                                            .getEntityDescription()
                                            .filter(ed -> t.getField().isPresent())
                                            .map(ed -> ed.getEntityField(t.getField().get()))
                                            .map(EntityField::getFieldFormat)
                                            .map(FieldFormat::isAttachment)
                                            .orElse(false)
                            ));

                    // Value choice: the field's display value (null becomes ""); if no field is
                    // named, the first non-null entry of the entity's field list as a string; if a
                    // named field is missing, "".
                    for (RepeatZoneTokenInformation token : tokens.getOrDefault(false, Collections.emptyList())) {
                        var entityDTO = params.get(token.getProperty());
                        String tokenDisplayValue = token
                                .getField()
                                .filter(entityDTO::hasField)
                                .map(f -> CommonUtils.nullSub(entityDTO.getDisplayValue(f), ""))
                                .orElseGet(() ->
                                        Optional
                                                .of(entityDTO)
                                                .filter(e -> Boolean.FALSE.equals(token.getField().isPresent()))
                                                .flatMap(e -> e.getFieldList().values().stream().filter(Objects::nonNull).findFirst())
                                                .map(CastUtils::getStringValue)
                                                .orElse("")
                                );

                        // getReplace is already a quoted literal pattern, and quoteReplacement
                        // stops a $ or \ in the value from being read as a group reference.
                        run.setText(run.getText(0).replaceAll(token.getReplace(), Matcher.quoteReplacement(tokenDisplayValue)), 0);
                    }

                    for (RepeatZoneTokenInformation token : tokens.getOrDefault(true, Collections.emptyList())) {
                        // Attachment tokens are handed to the zone filler one at a time, each with
                        // this paragraph and run.
                        new ZoneParagraphAttachmentFiller(paragraph).fill(params, token.getProperty(), run);
                    }

                    // Runs after plain substitution, so calculations read the run text with
                    // parameter tokens already replaced.
                    for (String calculationToken : TokenUtils.getCalculationTokens(run.getText(0))) {
                        String calculatedTokenValue = TokenUtils.getCalculatedTokenValue(calculationToken,
                                params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                        // Uses literal replace rather than a regex, so no quoting is needed here.
                        run.setText(run.getText(0).replace(TokenUtils.makeToken(calculationToken), calculatedTokenValue), 0);
                    }

                    // Calculated attachment tokens are handled last, on the text left by the steps
                    // above.
                    new ParagraphCalculatedAttachmentFiller(paragraph).fill(params, run);
                });
    }

    /**
     * Обеспечиваем нормальное отображение всех tokens
     *
     * @param paragraph абзац, который надо обрабатывать
     * @return тот же абзац, но без неправильно разбитых токенов
     */
    public XWPFParagraph normalizeParagraphTokensInText(XWPFParagraph paragraph) {
        // Scans every text piece of every run in order, carrying state across run boundaries. A
        // piece that leaves a bracket unclosed starts a buffer and is emptied, and following
        // pieces are appended and emptied until the buffer has no unclosed bracket. That joined
        // text is then written into the piece that closed it. Example: pieces A, B, C, where A
        // opens a bracket and C closes it, become "", "" and ABC.
        boolean isPotentialToken = false;
        var potentialTokenSb = new StringBuilder();
        for (var ctr : paragraph.getCTP().getRList()) {
            for (var ctText : ctr.getTList()) {
                String text;
                var ctTextValue = ctText.getStringValue();
                if (Boolean.FALSE.equals(isPotentialToken)) {
                    text = ctTextValue;
                } else {
                    potentialTokenSb.append(ctTextValue);
                    text = potentialTokenSb.toString();
                }

                var hasUnclosedBr = TokenUtils.hasUnclosedBracket(text);
                if (Boolean.FALSE.equals(hasUnclosedBr)) {
                    // Without an open token this writes the piece back unchanged; after a join it
                    // writes the whole rejoined token.
                    ctText.setStringValue(text);
                    isPotentialToken = false;
                    potentialTokenSb = new StringBuilder();
                    continue;
                }
                if (Boolean.FALSE.equals(isPotentialToken)) {
                    isPotentialToken = true;
                    potentialTokenSb.append(text);
                    ctText.setStringValue("");
                } else {
                    ctText.setStringValue("");
                }

            }
        }
        return paragraph;
    }

    /**
     * A null element gives an empty Optional; the two constants accept disjoint classes, so
     * findAny returns at most one match.
     */
    public static Optional<RepeatZoneElementType> fromBodyElement(IBodyElement element) {
        return Optional
                .ofNullable(element)
                .flatMap(e -> Arrays.stream(values()).filter(r -> r.isZoneElement(element)).findAny());
    }

    /**
     * Same selection as fromBodyElement, but tested against the XML bean class.
     */
    public static Optional<RepeatZoneElementType> fromXmlObject(XmlObject object) {
        return Optional
                .ofNullable(object)
                .flatMap(e -> Arrays.stream(values()).filter(r -> r.isZoneElement(object)).findAny());
    }

    /**
     * Empty for null or for an element that is neither a paragraph nor a table.
     */
    public static Optional<XmlObject> getXmlObjectFromElement(IBodyElement element) {
        return fromBodyElement(element).flatMap(r -> r.getXmlObject(element));
    }

    /**
     * Objects of an unknown kind are dropped without inserting anything.
     */
    public static void insertObjectIntoDocument(XmlObject object, XWPFDocument document, Map<String, WordExportEntityDTO> params,
                                                XmlCursor cursor) {
        fromXmlObject(object).ifPresent(r -> r.insertObject(object, document, params, cursor));
    }

    /**
     * @param document  Документ
     * @param type      Тип
     * @param element   Элемент, позиция которого нам важна
     * @return Позиция элемента в списке элементов, относящихся к определённому типу
     */
    private static int getTypedElementPosition(XWPFDocument document, BodyElementType type, IBodyElement element) {
        List<IBodyElement> be = document.getBodyElements();
        int count = -1;
        for (IBodyElement bodyElement : be) {
            if (bodyElement.getElementType().equals(type)) {
                count++;
            }
            if (bodyElement == element) {
                break;
            }
        }

        return count;
    }

}
