package ru.ip.server.logic.forms2;

/**
 * Section names that details forms treat specially, in every language the server speaks.
 */
public final class FormConstants {

    public static final String[] DETAILS_OVERVIEW_SECTION_NAMES = {"Общая информация", "Overview"};
    public static final String[] DETAILS_HISTORY_SECTION_NAMES = {"История", "History"};

    private FormConstants() {
    }
}
