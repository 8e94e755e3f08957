package ru.ip.server.office.word.repeat.table;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

import ru.ip.server.exception.LocalizedValidationException;

/**
 * Сущность табличной зоны повторения
 */
public class RepeatTableZone {
    private final RepeatTableZoneProperties properties;

    /**
     * Список элементов области повтора
     */
    private final List<XWPFTableRow> elements = new ArrayList<>();

    /**
     * Флаг закрытия зоны
     */
    private boolean isClosed = false;

    public RepeatTableZone(RepeatTableZoneProperties properties) {
        this.properties = properties;
    }

    /**
     * Метод возвращает имя зоны
     * @return {@link String} имя
     */
    public String getName() {
        return properties.getName();
    }

    /**
     * Метод добавляет в зону копию элемента.
     * @param row {@link XWPFTableRow}, строка документа
     */
    public void addZoneElement(XWPFTableRow row) {
        elements.add(new XWPFTableRow((CTRow) row.getCtRow().copy(), row.getTable()));
    }

    /**
     * Метод закрывает повтор. В случае, если имена зон не совпадают -- кидается Exception
     * @param name {@link String}, имя вызываемой зоны
     */
    public void close(String name) {
        if (Boolean.FALSE.equals(getName().equals(name))) {
            throw new LocalizedValidationException("ExcelRepeatZones.wrongCloseZoneTag", name, getName());
        }

        isClosed = true;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public List<XWPFTableRow> getElements() {
        return elements;
    }

    public RepeatTableZoneProperties getProperties() {
        return properties;
    }
}
