/*
 * Pairs a PositionEnum with an integer offset and renders them as the XML position fragment; the
 * one-argument constructor uses offset 0, which only CUSTOM reads.
 */
package ru.ip.server.office.word;

/**
 * Данные о позиции элемента в документе
 *
 */
public class Position {
    private final PositionEnum positionEnum;
    private final Integer customValue;

    public Position(PositionEnum positionEnum) {
        this(positionEnum, 0);
    }

    public Position(PositionEnum positionEnum, int customValue) {
        this.positionEnum = positionEnum;
        this.customValue = customValue;
    }

    public String getXmlPosition() {
        return positionEnum.getXMLPosition(customValue);
    }
}
