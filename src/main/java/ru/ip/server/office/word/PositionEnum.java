/*
 * Horizontal placement choices for a picture, each holding a wp XML fragment. getXMLPosition
 * returns the fixed fragment for every constant except CUSTOM, which formats the given number into
 * a posOffset element; 200 gives "<wp:posOffset>200</wp:posOffset>".
 */
package ru.ip.server.office.word;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;

/**
 * Позиция элемента в документе
 *
 */
public enum PositionEnum {
    DEFAULT("<wp:posOffset>0</wp:posOffset>") {
        @Override
        public String getXMLPosition(int pos) {
            return getXml();
        }
    },
    LEFT("<wp:align>left</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {
            return getXml();
        }
    },
    CENTER("<wp:align>center</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {
            return getXml();
        }
    },
    RIGHT("<wp:align>right</wp:align>") {
        @Override
        public String getXMLPosition(int pos) {
            return getXml();
        }
    },
    CUSTOM("<wp:posOffset>%d</wp:posOffset>") {
        @Override
        public String getXMLPosition(int pos) {
            return String.format(getXml(), pos);
        }
    };

    private final String xml;

    PositionEnum(String xml) {
        this.xml = xml;
    }

    protected String getXml() {
        return xml;
    }

    public abstract String getXMLPosition(int pos);

    /**
     * RIGHT, CENTER and LEFT map to the constants of the same name; any other alignment, such as
     * BOTH, gives DEFAULT, which is a zero offset. A null alignment makes the switch throw a
     * NullPointerException.
     */
    public static PositionEnum fromParagraphAlignment(ParagraphAlignment alignment) {
        switch (alignment) {
            case RIGHT:
                return RIGHT;
            case CENTER:
                return CENTER;
            case LEFT:
                return LEFT;
            default:
                return DEFAULT;
        }
    }
}
