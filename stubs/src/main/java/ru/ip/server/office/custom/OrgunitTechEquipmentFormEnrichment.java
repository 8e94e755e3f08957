package ru.ip.server.office.custom;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

import ru.ip.server.entity.EntityDTO;

/**
 * Stand-in for the customer-specific sections of an org unit's technical equipment form, which
 * ParagraphFieldTokenFiller inserts as tables for the custom tokens (__ORG_STRUCTURE, __ITEM_4_INFO
 * ...). The customer tables these sections are read from are not part of this program, so each
 * section leaves the inserted table as one empty cell: the document stays valid and the token
 * disappears. testMerge builds the two-by-two table with a merged first row that the __TESTTT token
 * checks.
 */
public class OrgunitTechEquipmentFormEnrichment {

    private OrgunitTechEquipmentFormEnrichment() {
    }

    public static void append2Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append3Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append4Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append5Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append7Dot1Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append7Dot3Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append8DotInfo(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append8Schemas(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append9Dot1Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append9Dot2Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append11Dot1Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    public static void append14Info(XWPFTable table, EntityDTO record) {
        emptySection(table);
    }

    /**
     * Two rows of two cells; the cells of the first row are merged into one.
     */
    public static void testMerge(XWPFTable table) {
        XWPFTableRow first = table.getNumberOfRows() > 0 ? table.getRow(0) : table.createRow();
        while (first.getTableCells().size() < 2) {
            first.addNewTableCell();
        }
        XWPFTableRow second = table.getNumberOfRows() > 1 ? table.getRow(1) : table.createRow();
        while (second.getTableCells().size() < 2) {
            second.addNewTableCell();
        }
        first.getCell(0).getCTTc().addNewTcPr().addNewHMerge().setVal(STMerge.RESTART);
        first.getCell(1).getCTTc().addNewTcPr().addNewHMerge().setVal(STMerge.CONTINUE);
    }

    private static void emptySection(XWPFTable table) {
        if (table.getNumberOfRows() == 0) {
            table.createRow();
        }
    }
}
