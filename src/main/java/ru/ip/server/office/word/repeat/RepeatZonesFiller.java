/*
 * Expands one completed nest of repeat zones into document content. The constructor indexes zones
 * by name, registers the record parameter and loads the data queue of the outermost zone. fill
 * then replays that zone's stored XML elements once per queued entry, exposing the entry as a
 * parameter named after the zone plus "_entry". An open tag met among those elements loads the
 * nested zone's data and recurses through tokenStack. Close tags are skipped, and every other
 * element is inserted at a cursor on the closing paragraph.
 */
package ru.ip.server.office.word.repeat;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.office.word.repeat.consumer.RepeatZoneDataConsumerByCode;
import ru.ip.server.office.word.repeat.consumer.RepeatZoneDataConsumerByField;

public class RepeatZonesFiller {
    /**
     * Suffix added to a zone name to form the parameter holding its current entry, e.g.
     * repeat_items becomes repeat_items_entry.
     */
    private static final String ENTRY_PREFIX = "_entry";

    private final XWPFDocument document;
    private final XWPFParagraph lastParagraph;
    /**
     * Zones by name. Collectors.toMap throws IllegalStateException if two zones share a name.
     */
    private final Map<String, RepeatZone> zones;
    /**
     * Data queue of each zone currently being expanded, added by putData and removed when that
     * zone's fill ends.
     */
    private final LinkedHashMap<String, Queue<WordExportEntityDTO>> data = new LinkedHashMap<>();
    /**
     * The record under the RECORD variable name, plus the current entry of each zone in progress.
     */
    private final Map<String, WordExportEntityDTO> params = new HashMap<>();
    /**
     * Names of the zones being expanded, outermost first. fill always works on the last one.
     */
    private final Deque<String> tokenStack = new LinkedList<>();

    public RepeatZonesFiller(XWPFDocument document, Queue<RepeatZone> zones, XWPFParagraph lastParagraph, String mainToken, EntityDTO entityDTO) {
        this.document = document;
        this.lastParagraph = lastParagraph;
        this.zones = zones.stream().collect(Collectors.toMap(RepeatZone::getName, Function.identity()));
        params.put(CodeExecutorVariable.RECORD.getVarName(), new WordExportEntityDTO(entityDTO));
        tokenStack.add(mainToken);

        // Only the outermost zone's data is loaded now. Nested zones load theirs when their open
        // tag is reached during an outer pass.
        putData(this.zones.get(mainToken).getProperties());
    }

    public void fill() {
        String currentZone = tokenStack.getLast();
        Queue<WordExportEntityDTO> dataQueue = data.get(currentZone);
        // Each polled entry replays every element of the zone. An empty queue makes the zone
        // produce nothing.
        while (Boolean.FALSE.equals(dataQueue.isEmpty())) {
            WordExportEntityDTO poll = dataQueue.poll();
            params.put(currentZone + ENTRY_PREFIX, poll);
            zones.get(currentZone).getElements().forEach(this::processXml);
            // Removing the entry after each pass keeps it from leaking into later data lookups or
            // sibling zones.
            params.remove(currentZone + ENTRY_PREFIX);
        }
        // Dropping the queue and popping the stack returns control to the enclosing zone's loop,
        // and lets the same nested zone be loaded again for the next outer entry.
        data.remove(currentZone);
        tokenStack.removeLast();
    }

    private void processXml(XmlObject xml) {
        if (checkZoneTag(xml)) return;
        // Each non-tag element gets a fresh cursor on the closing paragraph's XML as its insertion
        // point.
        RepeatZoneElementType.insertObjectIntoDocument(xml, document, params, lastParagraph.getCTP().newCursor());
    }

    private boolean checkZoneTag(XmlObject xml) {
        // Elements that RepeatZoneElementType.PARAGRAPH does not accept are never treated as tags.
        if (Boolean.FALSE.equals(RepeatZoneElementType.PARAGRAPH.isZoneElement(xml))) return false;
        String paragraphText = new XWPFParagraph((CTP) xml, document).getRuns().stream()
                .map(r -> r.getText(0))
                .filter(Objects::nonNull)
                .collect(Collectors.joining())
                .trim();
        return checkOpenZone(paragraphText) || checkCloseZone(paragraphText);
    }

    private boolean checkOpenZone(String paragraphText) {
        return RepeatZonesPatternHelper.findOpenedZoneProperties(paragraphText).map(properties -> {
            // The nested zone's data is computed now, while params still holds the enclosing
            // zone's current entry, and then fill recurses into it.
            putData(properties);
            tokenStack.add(properties.getName());
            fill();
            return true;
        }).orElse(false);
    }

    private boolean checkCloseZone(String paragraphText) {
        // Close tags produce no output, because the nested zone was already fully expanded when
        // its open tag was met.
        return RepeatZonesPatternHelper.findClosedZoneName(paragraphText).isPresent();
    }

    private void putData(RepeatZoneProperties properties) {
        // A param.field source is read through the field consumer, or else a code source through
        // the code consumer. A zone with neither gets an empty queue and repeats zero times.
        data.put(properties.getName(), properties.getParamSubgridPair().map(p ->
                new RepeatZoneDataConsumerByField(
                        p.getParamName(),
                        p.getSubgridFieldName(),
                        params))
                .map(RepeatZoneDataConsumerByField::consumeData)
                .orElseGet(() -> properties.getCode()
                        .map(code -> new RepeatZoneDataConsumerByCode(code, params))
                        .map(RepeatZoneDataConsumerByCode::consumeData)
                        .orElseGet(LinkedList::new)));
    }
}
