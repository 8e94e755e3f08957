/*
 * Lists the kinds of presentation view, each holding a wire name that matches its JSON property
 * and a Russian display label. fromString turns text back into a constant by scanning values()
 * without regard to case. The predicates sort constants into groups, either by identity checks or
 * by membership in LIST_TYPES. Most predicates are static and take the view type as an argument;
 * the single-record and multiple-records checks also exist as instance methods.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public enum ViewType {
    @JsonProperty("DETAILS")                        DETAILS("DETAILS", "Одна запись"), //$NON-NLS-1$ "Одна запись"
    @JsonProperty("LIST")                           LIST("LIST", "Список записей"), //$NON-NLS-1$ "Список записей"
    @JsonProperty("SIMPLE_LIST")                    SIMPLE_LIST("SIMPLE_LIST", "Простой список"), //$NON-NLS-1$ "Простой список"
    @JsonProperty("TREE_LIST")                      TREE_LIST("TREE_LIST", "Иерархический список"), //$NON-NLS-1$ "Иерархический список"
    @JsonProperty("BAR_CHART")                      BAR_CHART("BAR_CHART", "Столбчатая диаграмма"), //$NON-NLS-1$ "Столбчатая диаграмма"
    @JsonProperty("PIE_CHART")                      PIE_CHART("PIE_CHART", "Круговая диаграмма"), //$NON-NLS-1$ "Круговая диаграмма"
    @JsonProperty("DONUT_CHART")                    DONUT_CHART("DONUT_CHART", "Вложенная круговая диаграмма"), //$NON-NLS-1$ "Вложенная круговая диаграмма"
    @JsonProperty("STACKED_BAR_CHART")              STACKED_BAR_CHART("STACKED_BAR_CHART", "Диаграмма с накоплением"), //$NON-NLS-1$ "Диаграмма с накоплением"
    @JsonProperty("STACKED_HORIZONTAL_BAR_CHART")   STACKED_HORIZONTAL_BAR_CHART("STACKED_HORIZONTAL_BAR_CHART", "Горизонтальная диаграмма с накоплением"), //$NON-NLS-1$ "Горизонтальная диаграмма с накоплением"
    @JsonProperty("BUBBLE_CHART")                   BUBBLE_CHART("BUBBLE_CHART", "Пузырьковая диаграмма"), //$NON-NLS-1$ "Пузырьковая диаграмма"
    @JsonProperty("MULTI_PLOT")                     MULTI_PLOT("MULTI_PLOT", "График"), //$NON-NLS-1$ "График"
    @JsonProperty("PIVOT_TABLE")                    PIVOT_TABLE("PIVOT_TABLE", "Сводная таблица"), //$NON-NLS-1$ "Сводная таблица"
    @JsonProperty("CALENDAR")                       CALENDAR("CALENDAR", "Календарь"), //$NON-NLS-1$ "Календарь"
    @JsonProperty("SCHEDULER")                      SCHEDULER("SCHEDULER", "Планировщик"), //$NON-NLS-1$ "Планировщик"
    /**
     * Shares its display label with SCHEDULER, so the label alone cannot tell the two apart;
     * isCalendarType matches SCHEDULER but not this constant.
     */
    @JsonProperty("SCHEDULE_PLANNER")               SCHEDULE_PLANNER("SCHEDULE_PLANNER", "Планировщик"), //$NON-NLS-1$
    @JsonProperty("GANTT")                          GANTT("GANTT", "Диаграмма ганта"), //$NON-NLS-1$ "Диаграмма ганта"
    @JsonProperty("NEWS_FEED")                      NEWS_FEED("NEWS_FEED", "Новостная лента"), //$NON-NLS-1$ "Новостная лента"
    @JsonProperty("GLOBAL_SEARCH")                  GLOBAL_SEARCH("GLOBAL_SEARCH", "Глобальный поиск"), //$NON-NLS-1$ "Глобальный поиск"
    @JsonProperty("GEO_MAP")                        GEO_MAP("GEO_MAP", "Карта"), //$NON-NLS-1$
    @JsonProperty("CARD")                           CARD("CARD", "Карточка") , //$NON-NLS-1$
    @JsonProperty("PROGRESS_CARDS")                 PROGRESS_CARDS("PROGRESS_CARDS", "Список карточек с прогрессом"), //$NON-NLS-1$ "Список карточек с прогрессом"
    @JsonProperty("TILES")                          TILES("TILES", "Плитки"), //$NON-NLS-1$ "Плитки"
    @JsonProperty("LINK")                           LINK("LINK", "Ссылка"), //$NON-NLS-1$ "Ссылка"
    @JsonProperty("PROGRESS_BAR_ABS")               PROGRESS_BAR_ABS("PROGRESS_BAR_ABS", "Индикатор выполнения (в абс величинах)"), //$NON-NLS-1$ "Индикатор выполнения (в абс величинах)"
    @JsonProperty("PROGRESS_BAR_PCT")               PROGRESS_BAR_PCT("PROGRESS_BAR_PCT", "Индикатор выполнения (в % величинах)"), //$NON-NLS-1$ "Индикатор выполнения (в % величинах)"
    @JsonProperty("GAUGE_CHART")                    GAUGE_CHART("GAUGE_CHART", "Датчик (Спидометр)"), //$NON-NLS-1$ "Датчик (Спидометр)"
    @JsonProperty("MOBILE_LIST")                    MOBILE_LIST("MOBILE_LIST", "Список записей (мобильный)"), //$NON-NLS-1$ "Список записей (мобильный)"
    @JsonProperty("MOBILE_DETAILS")                 MOBILE_DETAILS("MOBILE_DETAILS", "Одна запись (мобильная)"), //$NON-NLS-1$ "Одна запись (мобильная)"
    @JsonProperty("CARD_LIST")                      CARD_LIST("CARD_LIST", "Список карт"), //$NON-NLS-1$ "Список карт"
    @JsonProperty("CATALOG")                        CATALOG("CATALOG", "Каталог"), //$NON-NLS-1$ "Каталог"
    @JsonProperty("IFRAME")                         IFRAME("IFRAME", "IFRAME"), //$NON-NLS-1$ "IFRAME"
    @JsonProperty("KANBAN")                         KANBAN("KANBAN", "Канбан-доска"), //$NON-NLS-1$ "Канбан-доска"
    @JsonProperty("CUSTOM")                         CUSTOM("CUSTOM", "Универсальная настройка отображения");

    private final String name;
    private final String displayName;

    ViewType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Returns null for null input, otherwise the first constant whose name equals the text
     * ignoring case, so "pie_chart" yields PIE_CHART; text that matches no name throws
     * IllegalArgumentException instead of returning null.
     */
    public static ViewType fromString(String text) {
        if (text != null) {
            for (ViewType item : ViewType.values()) {
                if (text.equalsIgnoreCase(item.name)) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No ViewType with text " + text + " found");
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Static and reads the field straight from the argument, so passing null throws
     * NullPointerException.
     */
    public static String getDisplayName(ViewType viewType) {
        return viewType.displayName;
    }

    /**
     * Only DETAILS and MOBILE_DETAILS count as single-record; a null argument gives false.
     */
    public static Boolean isSingleRecordType(ViewType viewType) {
        return viewType == DETAILS || viewType == MOBILE_DETAILS;
    }

    public Boolean isSingleRecordType() {
        return this == DETAILS || this == MOBILE_DETAILS;
    }

    /**
     * Defined as the complement of isSingleRecordType, so every other constant counts as
     * multiple-records, including charts, LINK and IFRAME, and so does null.
     */
    public static Boolean isMultipleRecordsType(ViewType viewType) {
        return !isSingleRecordType(viewType);
    }

    public Boolean isMultipleRecordsType() {
        return !isSingleRecordType();
    }

    /**
     * Covers only the bar, pie and donut charts; stacked bars, gauge and multi-plot have separate
     * predicates, and bubble has none.
     */
    public static Boolean isChartType(ViewType viewType) {
        return viewType == ViewType.BAR_CHART || viewType == ViewType.PIE_CHART || viewType == ViewType.DONUT_CHART;
    }

    public static boolean isCardType(ViewType viewType) {
        return viewType == CARD;
    }

    public static boolean isLinkType(ViewType viewType) {
        return viewType == LINK;
    }

    /**
     * Checks membership in LIST_TYPES, a wider set than isPlainListType because it also includes
     * tree, card list, catalog and kanban; null gives false.
     */
    public static Boolean isListType(ViewType viewType) {
        return LIST_TYPES.contains(viewType);
    }

    public static Boolean isPlainListType(ViewType viewType) {
        return viewType == LIST || viewType == SIMPLE_LIST || viewType == MOBILE_LIST;
    }

    public static Boolean isTreeListType(ViewType viewType) {
        return viewType == TREE_LIST;
    }
    
    public static Boolean isStackedBarChart(ViewType viewType) {
        return viewType == STACKED_BAR_CHART || viewType == STACKED_HORIZONTAL_BAR_CHART;
    }

    public static Boolean isMultiPlotType(ViewType viewType) {
        return viewType == ViewType.MULTI_PLOT; }

    public static boolean isCalendarType(ViewType viewType) {
        // Groups the calendar, scheduler and Gantt views; GANTT is also matched on its own by
        // isGantt.
        return viewType == CALENDAR || viewType == SCHEDULER || viewType == GANTT;
    }

    public static Boolean isGlobalSearchType(ViewType viewType) {
        return viewType == ViewType.GLOBAL_SEARCH;
    }

    public static Boolean isNewsFeedType(ViewType viewType) {
        return viewType == ViewType.NEWS_FEED;
    }

    /**
     * True for both progress-bar variants, whether absolute or percentage.
     */
    public static Boolean isProgressBar(ViewType viewType) {
        return viewType == ViewType.PROGRESS_BAR_ABS || viewType == ViewType.PROGRESS_BAR_PCT;
    }

    public static Boolean isGaugeChart(ViewType viewType) { return viewType == GAUGE_CHART; }

    public static Boolean isGantt(ViewType viewType){ return viewType == GANTT; }

    /**
     * Hands out the shared list itself: the list from Arrays.asList is fixed-size, so add or
     * remove throws UnsupportedOperationException, but set would change what isListType sees for
     * every caller.
     */
    public static List<ViewType> getListTypes() {
        return LIST_TYPES;
    }

    /**
     * Declared after the methods, which is fine because enum constants are created before other
     * static fields, so every element here is non-null when the list is built.
     */
    private static final List<ViewType> LIST_TYPES = Arrays.asList(LIST, SIMPLE_LIST, TREE_LIST, MOBILE_LIST, CARD_LIST, CATALOG, KANBAN);
}
