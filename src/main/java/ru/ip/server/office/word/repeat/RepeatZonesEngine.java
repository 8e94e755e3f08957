/*
 * Finds paragraphs that hold repeat-zone open and close tags in a Word document body, gathers the
 * elements between them into RepeatZone objects, and hands each completed outermost nesting to
 * RepeatZonesFiller. process walks a snapshot of the body elements. Each element is first offered
 * to the table engine when no zone is open, then checked for a tag, and otherwise, while a zone is
 * open, moved into the innermost open zone. Tag and content elements inside a zone are removed
 * from the body as they are collected. The shared zones list is cleared once a whole nesting has
 * been filled.
 */
package ru.ip.server.office.word.repeat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.office.word.repeat.table.RepeatTableZonesEngine;

public class RepeatZonesEngine {

    private final XWPFDocument document;
    /**
     * Open and closed zones of the current nesting. Closed zones are moved to the front, so while
     * any zone remains open the last element is the innermost open one.
     */
    private final LinkedList<RepeatZone> zones = new LinkedList<>();
    private final EntityDTO entityDTO;

    public RepeatZonesEngine(XWPFDocument document, EntityDTO entityDTO) {
        this.document = document;
        this.entityDTO = entityDTO;
    }

    public void process() {
        // Iterates over a copy because tag and zone content elements are removed from the body
        // during the loop.
        for (IBodyElement element : new ArrayList<>(document.getBodyElements())) {
            processElement(element);
        }
        // Zones left after the last element mean an open tag was never closed, since a finished
        // nesting is cleared by fillDocument.
        if (Boolean.FALSE.equals(zones.isEmpty())) {
            throw new IllegalStateException("Repeat zone open tag has no matching close tag");
        }
    }

    private void processElement(IBodyElement element) {
        processTable(element);
        // Tag paragraphs are fully handled by findZoneTag, so they must not also be added as zone
        // content.
        if (findZoneTag(element)) return;
        addElementToZone(element);
    }

    private void processTable(IBodyElement element) {
        // Only tables outside any zone are expanded here. A table inside a zone falls through to
        // addElementToZone and is kept as zone content.
        if (element.getElementType().equals(BodyElementType.TABLE) && zones.isEmpty()) {
            new RepeatTableZonesEngine(
                    (XWPFTable) element,
                    new WordExportEntityDTO(entityDTO))
                    .process();
        }
    }

    private boolean findZoneTag(IBodyElement element) {
        if (Boolean.FALSE.equals(element instanceof XWPFParagraph)) return false;

        XWPFParagraph paragraph = (XWPFParagraph) element;
        // Joins the first text segment of each run, skipping runs with none, and trims the result
        // before matching it against the tag patterns.
        String paragraphText = paragraph.getRuns().stream()
                .map(r -> r.getText(0))
                .filter(Objects::nonNull)
                .collect(Collectors.joining())
                .trim();

        return findOpenZoneTag(paragraphText, paragraph) || findCloseZoneTag(paragraphText, paragraph);
    }

    private boolean findOpenZoneTag(String paragraphText, XWPFParagraph paragraph) {
        return RepeatZonesPatternHelper.findOpenedZoneProperties(paragraphText).map(properties -> {
            // A nested open tag is kept as content of the enclosing zone so the filler meets it
            // and recurses. An outermost open tag is simply dropped from the body.
            if (Boolean.FALSE.equals(zones.isEmpty())) {
                addElementToZone(paragraph);
            } else {
                removeElement(paragraph);
            }
            zones.add(new RepeatZone(properties));
            return true;
        }).orElse(false);
    }

    private boolean findCloseZoneTag(String paragraphText, XWPFParagraph paragraph) {
        return RepeatZonesPatternHelper.findClosedZoneName(paragraphText).map(tokenName -> {
            RepeatZone last = zones.pollLast();
            // A close tag met with no zone in the list is reported as a validation error carrying
            // the tag's name.
            if (Objects.isNull(last)) throw new LocalizedValidationException("ExcelRepeatZones.unexpectedCloseZone", tokenName);
            last.close(tokenName);
            // closed zones are moved to the front so the innermost open zone stays last
            zones.addFirst(last);
            // Filling starts only once every zone is closed, using the close paragraph as the
            // insertion point. A nested close tag becomes content of the enclosing zone, which is
            // now last.
            if (allClosed()) {
                fillDocument(paragraph, tokenName);
            } else {
                addElementToZone(paragraph);
            }
            return true;
        }).orElse(false);
    }

    private void fillDocument(XWPFParagraph lastParagraph, String mainTokenName) {
        new RepeatZonesFiller(document, zones, lastParagraph, mainTokenName, entityDTO).fill();
        // The close paragraph is removed only after filling, since the filler inserts content at a
        // cursor on it.
        removeElement(lastParagraph);
        // Clearing lets a later top-level zone start a fresh nesting and lets the final check in
        // process pass.
        zones.clear();
    }

    private void addElementToZone(IBodyElement element) {
        // Outside any zone, elements stay in the body untouched. Inside one, they are recorded in
        // the innermost open zone and taken out of the body.
        if (Boolean.FALSE.equals(zones.isEmpty())) {
            zones.getLast().addZoneElement(element);
            removeElement(element);
        }
    }

    private void removeElement(IBodyElement element) {
        int position = findElementPosition(element);
        document.removeBodyElement(position);
    }

    /**
     * Compares by reference rather than equals, and returns -1 when the element is no longer in
     * the body.
     */
    private int findElementPosition(IBodyElement element) {
        List<IBodyElement> bodyElements = document.getBodyElements();
        for (int i = 0; i < bodyElements.size(); i++) {
            if (bodyElements.get(i) == element) {
                return i;
            }
        }
        return -1;
    }

    private boolean allClosed() {
        return zones.stream().allMatch(RepeatZone::isClosed);
    }

}
