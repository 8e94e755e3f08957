/*
 * Helpers for language-dependent UI text. They pick fixed section and field captions in English or
 * Russian based on the system default language, and recognise overview and history section names.
 * They also pass system-message lookups on to LocalizationService and name weekdays and months
 * through java.time.
 */
package ru.ip.server.localization;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import ru.ip.server.SystemProperties;
import ru.ip.server.logic.forms2.FormConstants;

public class LocalizationUtils {

    public static final String RU_LANG = "ru";
    public static final String EN_LANG = "en";

    private LocalizationUtils() {
    }

    public static String getDetailsOverviewSectionName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        // Only "en", in any case, gives English; any other default language, including null, gives
        // Russian.
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "Overview";
        }
        return "Общая информация";
    }

    public static String getDetailsHistorySectionName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "History";
        }
        return "История";
    }

    public static String getSearchFormSectionName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "Search";
        }
        return "Поиск";
    }

    public static String getHistoryFieldName() {
        String defLng = SystemProperties.getInstance().getDefaultLanguage();
        if (EN_LANG.equalsIgnoreCase(defLng)) {
            return "History";
        }
        return "История";
    }

    public static Boolean isOverviewSection(String sectionName) {
        // The match ignores case; a null sectionName matches nothing and returns false.
        for (String detailsOverviewSectionName: FormConstants.DETAILS_OVERVIEW_SECTION_NAMES) {
            if (detailsOverviewSectionName.equalsIgnoreCase(sectionName)) {
                return true;
            }
        }
         return false;
    }

    public static Boolean isHistorySection(String sectionName) {
        for (String detailsHistorySectionName: FormConstants.DETAILS_HISTORY_SECTION_NAMES) {
            if (detailsHistorySectionName.equalsIgnoreCase(sectionName)) {
                return true;
            }
        }
        return false;
    }

    public static String getLocalizedSystemMessage(String systemMessageName) {
        return LocalizationService.getInstance().getLocalizedSystemMessage(systemMessageName);
    }

    public static String getLocalizedSystemMessage(String systemMessageName, Object... args) {
        return LocalizationService.getInstance().getLocalizedSystemMessage(systemMessageName, args);
    }

    public static String getLocalizedDayOfWeek(Integer dayNumber) {
        return getLocalizedDayOfWeek(dayNumber, SystemProperties.getInstance().getDefaultLanguage());
    }

    /**
     * Moves today's date to the weekday with that ISO number (1 = Monday through 7 = Sunday) in
     * the current week and lets java.time name it. For example, on a Wednesday (3) with dayNumber
     * 5, delta is 2 and the result is Friday. Numbers outside 1..7 wrap around, so 8 names Monday.
     * A null dayNumber throws NullPointerException on unboxing.
     */
    public static String getLocalizedDayOfWeek(Integer dayNumber, String language) {
        LocalDate localDate = LocalDate.now();
        int currentDayOfWeek = localDate.getDayOfWeek().getValue();
        long delta = dayNumber - currentDayOfWeek;
        localDate = localDate.plusDays(delta);
        DayOfWeek dayOfWeek = localDate.getDayOfWeek();
        return dayOfWeek.getDisplayName(TextStyle.FULL, new Locale(language));
    }

    /**
     * Uses the same approach for months; for example, in March (3) with monthNumber 11,
     * plusMonths(8) lands in November. A value of 13 names January, because the shift moves into
     * the next year.
     */
    public static String getLocalizedMonth(Integer monthNumber, String language) {
        LocalDate localDate = LocalDate.now();
        int currentMonth = localDate.getMonth().getValue();
        long delta = monthNumber - currentMonth;
        localDate = localDate.plusMonths(delta);
        return localDate.getMonth().getDisplayName(TextStyle.FULL, new Locale(language));
    }

}
