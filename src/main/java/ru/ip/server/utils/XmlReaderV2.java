/*
 * Reads XML through a StAX cursor and turns it into trees of Element, ObjectElement, ListElement
 * and ValueElement. The constructor moves the cursor to the first start tag named rootName.
 * hasNext, getNext and the two getArrayElements methods then read one rootName record at a time,
 * numbering each record with count. getData instead reads the first tag of the document, whatever
 * its name. Every method shares the one cursor and the three event-type fields, and each record
 * read leaves the cursor on the next rootName start tag, so the next call starts there.
 */
package ru.ip.server.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.logging.Log;

public class XmlReaderV2 implements IntegrationReader {

    private static final Log log = Log.getLogger(XmlReaderV2.class.getName());
    private static final String XML_HAS_NEXT_ERROR_MESSAGE = "Не удалось узнать следующий элемент XML данных";
    private static final String XML_NEXT_ERROR_MESSAGE = "Не удалось получить следующий элемент XML данных";
    private static final String XML_CLOSE_ERROR_MESSAGE = "Не удалось закрыть XML данных";
    private static final String COULD_NOT_CREATE_READER_ERROR_MESSAGE = "Не удалось создать читателя данных XML по причине: ";

    private static final String $_XML_PARAMS = "$xml_params";

    /**
     * Event history of the last three significant events, shared across all recursive getElement
     * calls, so a nested call's events also shift the caller's history.
     */
    private int twoStepEventType = 0;
    private int oneStepEventType = 0;
    private int currentStepEventType = 0;
    private final String rootName;
    private final XMLStreamReader reader;
    private final String tagPropertiesName;
    /**
     * Record counter. It goes up once per record read through getNext or getArrayElements; getData
     * leaves it unchanged.
     */
    private int count;

    public XmlReaderV2(String rootName, String tagPropertiesName, InputStream data) {
        this.rootName = rootName;
        // Name of the ObjectElement that holds a tag's attributes; $xml_params is passed to
        // CommonUtils.emptySub as the alternative value.
        this.tagPropertiesName = CommonUtils.emptySub(tagPropertiesName, $_XML_PARAMS);
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Standard StAX property that turns off DTD support for this parser.
        xmlInputFactory.setProperty("javax.xml.stream.supportDTD", false);
        try {
            reader = xmlInputFactory.createXMLStreamReader(data);
        } catch (XMLStreamException e) {
            log.error(COULD_NOT_CREATE_READER_ERROR_MESSAGE, e);
            throw new ServerException(COULD_NOT_CREATE_READER_ERROR_MESSAGE + e.getMessage());
        }
        // Skips events until the cursor stands on a start tag named rootName. With a null rootName
        // the loop never runs, and the cursor stays at the document start.
        while (isHasNext() && Objects.nonNull(rootName) && (!reader.isStartElement() || !reader.getLocalName().equals(rootName))) {
            next();
        }
    }

    @Override
    public boolean hasNext() {
        // True only while the document has not ended, the reader reports more events, rootName is
        // set, and the cursor is not on a rootName end tag.
        boolean has = reader.getEventType() != XMLStreamConstants.END_DOCUMENT && isHasNext() && Objects.nonNull(rootName) &&
                (!reader.isEndElement() || !reader.getLocalName().equals(rootName));
        // The reader is closed once iteration is over, unless the cursor already stands at
        // END_DOCUMENT.
        if (!has && reader.getEventType() != XMLStreamConstants.END_DOCUMENT) close();
        return has;
    }

    @Override
    public Element getNext() {
        // Steps off a start tag of another name; the loop stops on any non-start event.
        while (reader.isStartElement() && !reader.getLocalName().equals(rootName))
            next();
        // Pre-increment, so the first record gets number 1.
        Element element = getElement(rootName, ++count);
        // Moves the cursor to the next rootName start tag, or to the end of input, which is what
        // hasNext checks.
        while (isHasNext() && Objects.nonNull(rootName) && (!reader.isStartElement() || !reader.getLocalName().equals(rootName)))
            next();
        return element;
    }

    @Override
    public ListElement getArrayElements() {
        List<Element> elements = new ArrayList<>();
        while (isHasNext()) elements.addAll(getArrayElements(1));
        return new ListElement(rootName, "", elements);
    }

    @Override
    public List<Element> getArrayElements(int numOfElements) {
        while (reader.isStartElement() && !reader.getLocalName().equals(rootName)) {
            next();
        }
        List<Element> elements = new ArrayList<>();
        // Stops early when input runs out, so the list can hold fewer than numOfElements records.
        for (int i = 0; i < numOfElements && isHasNext(); i++) {
            elements.add(getElement(rootName, ++count));
            while (isHasNext() && Objects.nonNull(rootName) && (!reader.isStartElement() || !reader.getLocalName().equals(rootName))) {
                next();
            }
        }
        return elements;
    }

    /**
     * Takes the first start tag of the document as the whole result and closes the reader
     * afterwards. The reader is then finished, so call this once, not mixed with the record
     * methods.
     */
    public Element getData() {
        String firstTagName = null;
        while (Objects.isNull(firstTagName)) {
            if (reader.isStartElement()) {
                firstTagName = reader.getLocalName();
            } else {
                next();
            }
        }
        Element element = getElement(firstTagName);
        close();
        return element;
    }

    private Element getElement(String elementNameTag) {
        return getElement(elementNameTag, null);
    }

    /**
     * Expects the cursor on a start tag, and consumes events up to the end tag named
     * elementNameTag. count is null for nested elements and for getData.
     */
    private Element getElement(String elementNameTag, Integer count) {
        String currentNameTag = reader.getLocalName();
        String currentContent = null;
        List<Element> params = new ArrayList<>();
        if (!elementNameTag.equals(currentNameTag) && reader.getAttributeCount() > 0) {
            // The reader already sits on a nested start tag, which is read as its own element so
            // its attributes stay with it.
            params.add(getElement(currentNameTag));
        } else if (reader.getAttributeCount() > 0) {
            // Each attribute becomes a ValueElement inside one ObjectElement. The name comes from
            // QName.toString, so a namespaced attribute reads as {uri}local.
            params.add(new ObjectElement(tagPropertiesName,
                    IntStream.range(0, reader.getAttributeCount())
                            .mapToObj(i -> new ValueElement(reader.getAttributeName(i).toString(),
                                    null, reader.getAttributeValue(i)))
                            .collect(Collectors.toList()),
                    null, null));
        }
        while (!(reader.isEndElement() && elementNameTag.equals(reader.getLocalName()))) {
            int next = next();
            // Whitespace and comments never enter the event history, so indentation between tags
            // does not break sequence detection.
            if (reader.isWhiteSpace() || next == XMLStreamConstants.COMMENT) continue;
            // A CHARACTERS event right after another one continues the same text, because a
            // parser may split text into several events.
            if (reader.isCharacters() && currentStepEventType == XMLStreamConstants.CHARACTERS) {
                currentContent += reader.getText();
                continue;
            } else if (reader.isCharacters()) {
                // A new run of text replaces what the previous tag left.
                currentContent = reader.getText();
            }
            // Recorded after text handling, so a continued text run above is never shifted in
            // twice.
            moveEvents(next);
            // Two starts in a row mean the tag holds child elements, so it is read recursively.
            if (isObjectElementSequence()) {
                params.add(getElement(currentNameTag));
            } else if (isValueElementSequence()) {
                // Example: in <name>x</name>, the events START, CHARACTERS and END give
                // ValueElement(name, "", "x"). A lone START then END, as in <e/>, gives null
                // content.
                params.add(getValueObject(currentNameTag, currentContent));
            } else if (reader.isStartElement()) {
                // On the first start tag of a child, only its name is remembered, because whether
                // it is a value or an object shows only at the next event.
                currentNameTag = reader.getLocalName();
                currentContent = null;
                if (reader.getAttributeCount() > 0) {
                    params.add(getElement(currentNameTag));
                }
            }
        }
        // Children that share a name are merged into one ListElement, in document order.
        // groupingBy builds a HashMap, so the order of the groups follows the map, not the
        // document.
        List<Element> collect = params.stream().collect(Collectors.groupingBy(Element::getName))
                .entrySet().stream().map(e -> {
                    if (e.getValue().size() > 1) {
                        return new ListElement(e.getKey(), "", e.getValue());
                    }
                    return e.getValue().get(0);
                })
                .collect(Collectors.toList());
        // Example: <item><name>x</name></item> leaves one ValueElement, so the result is
        // ListElement(item, "", [name]). Two or more groups, or a single merged list, give an
        // ObjectElement that carries count.
        if (collect.size() == 1 && !(collect.get(0) instanceof ListElement)) {
            return new ListElement(elementNameTag, "", collect);
        } else {
            return new ObjectElement(elementNameTag, collect, "", count);
        }
    }

    private ValueElement getValueObject(String currentNameTag, String currentContent) {
        return new ValueElement(currentNameTag, "", currentContent);
    }

    private boolean isObjectElementSequence() {
        return oneStepEventType == XMLStreamConstants.START_ELEMENT && currentStepEventType == XMLStreamConstants.START_ELEMENT;
    }

    private boolean isValueElementSequence() {
        return (twoStepEventType == XMLStreamConstants.START_ELEMENT && oneStepEventType == XMLStreamConstants.CHARACTERS && currentStepEventType == XMLStreamConstants.END_ELEMENT) ||
                oneStepEventType == XMLStreamConstants.START_ELEMENT && currentStepEventType == XMLStreamConstants.END_ELEMENT;
    }

    // Keeps the types of the last three significant reader events
    private void moveEvents(int newEvent) {
        // Shifts from the oldest slot to the newest, so no value is overwritten before it is
        // moved.
        twoStepEventType = oneStepEventType;
        oneStepEventType = currentStepEventType;
        currentStepEventType = newEvent;
    }

    private boolean isHasNext() {
        try {
            return reader.hasNext();
        } catch (XMLStreamException e) {
            log.error(XML_HAS_NEXT_ERROR_MESSAGE, e);
            // Only the fixed message goes into the ServerException; the cause reaches the log
            // alone. The same holds for next and close.
            throw new ServerException(XML_HAS_NEXT_ERROR_MESSAGE);
        }
    }

    private int next() {
        try {
            return reader.next();
        } catch (XMLStreamException e) {
            log.error(XML_NEXT_ERROR_MESSAGE, e);
            throw new ServerException(XML_NEXT_ERROR_MESSAGE);
        }
    }

    private void close() {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            log.error(XML_CLOSE_ERROR_MESSAGE, e);
            throw new ServerException(XML_CLOSE_ERROR_MESSAGE);
        }
    }
}
