/*
 * Accumulates XML copies of the body elements that belong to one named repeat zone, together with
 * its parsed properties. Because XmlBeans copies are taken on add, later edits to the source
 * document leave the stored list unchanged. close verifies that the closing tag carries this
 * zone's name before marking the zone closed.
 */
package ru.ip.server.office.word.repeat;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.xmlbeans.XmlObject;

import ru.ip.server.exception.LocalizedValidationException;

/**
 * Зона для повтора
 */
public class RepeatZone {

    private final RepeatZoneProperties properties;

    private final List<XmlObject> elements = new ArrayList<>();

    private boolean isClosed = false;

    public RepeatZone(RepeatZoneProperties properties) {
        this.properties = properties;
    }

    public String getName() {
        return properties.getName();
    }

    public void addZoneElement(IBodyElement element) {
        // Elements that are neither a paragraph nor a table give an empty Optional and are
        // skipped.
        RepeatZoneElementType.getXmlObjectFromElement(element).ifPresent(xml -> elements.add(xml.copy()));
    }

    public void close(String name) {
        // A closing tag for a different name raises a localized error carrying both names.
        if (Boolean.FALSE.equals(getName().equals(name)))
            throw new LocalizedValidationException("ExcelRepeatZones.wrongCloseZoneTag", name, getName());
        isClosed = true;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public List<XmlObject> getElements() {
        return elements;
    }

    public RepeatZoneProperties getProperties() {
        return properties;
    }
}
