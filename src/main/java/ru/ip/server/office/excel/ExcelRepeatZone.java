/*
 * Represents one repeat zone found in a sheet. It holds the properties parsed from its opening
 * tag, the rows gathered into it in the order they are added, whether its closing tag has been
 * accepted, and the positions where it opened and closed. Callers append rows while scanning and
 * then call close with the name read from the closing tag. The positions stay 0 until their
 * setters are called.
 */
package ru.ip.server.office.excel;

import static java.lang.Boolean.FALSE;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;

import ru.ip.server.exception.LocalizedValidationException;

/**
 * отдельный корень для повторяющейся зоны в текущей таблице
 *
 */
public class ExcelRepeatZone {

    private final ExcelRepeatZoneProperties properties;
    /**
     * getElements returns this list itself, so rows added later are seen by anyone already holding
     * it; the filler iterates it as the zone's template.
     */
    private  final List<XSSFRow> elements = new ArrayList<>();
    private boolean isClosed = false;
    private int openRowPosition;
    private int openColumnPosition;
    private int closeRowPosition;

    public ExcelRepeatZone(ExcelRepeatZoneProperties properties) {
        this.properties = properties;
    }

    /**
     * получить имя
     *
     */
    public String getName() {
        return properties.getName();
    }

    /**
     * добавить строку
     *
     *
     */
    public void addZoneElement(XSSFRow row) {
        elements.add(row);
    }

    /**
     * закрыть повторяющуюся зону
     *
     */
    public void close(String name) {
        // A closing tag that names a different zone is rejected with a localized validation error
        // carrying both names, and the zone stays open.
        if (FALSE.equals(getName().equals(name))) {
            throw new LocalizedValidationException("ExcelRepeatZones.wrongCloseZoneTag", name, getName());
        }

        isClosed = true;
    }

    /**
     * закрыта ли зона
     *
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * получить элементы повторяющейся зоны
     *
     */
    public List<XSSFRow> getElements() {
        return elements;
    }

    /**
     * получить свойства повторения
     *
     */
    public ExcelRepeatZoneProperties getProperties() {
        return properties;
    }

    public int getOpenRowPosition() {
        return openRowPosition;
    }

    public void setOpenRowPosition(int openRowPosition) {
        this.openRowPosition = openRowPosition;
    }

    public void setOpenColumnPosition(int openColumnPosition) {
        this.openColumnPosition = openColumnPosition;
    }

    public int getOpenColumnPosition() {
        return openColumnPosition;
    }

    public int getCloseRowPosition() {
        return closeRowPosition;
    }

    public void setCloseRowPosition(int closedCellPosition) {
        this.closeRowPosition = closedCellPosition;
    }
}
