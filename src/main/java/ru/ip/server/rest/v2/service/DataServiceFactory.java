/*
 * Chooses the data service for a view type by testing ViewType predicates in a fixed order and
 * returning a new service instance for the first match. Types that match nothing raise a
 * ServerException saying the view type is not supported by the application server.
 */
package ru.ip.server.rest.v2.service;

import ru.ip.server.exception.ServerException;
import ru.ip.server.presentation.ViewType;

public class DataServiceFactory
{
    /**
     * Private constructor; the class is used only through its static method.
     */
    private DataServiceFactory()
    {
    }

    /**
     * Order matters: a type accepted by an earlier predicate never reaches a later branch, so a
     * new case placed below a broader check such as isChartType may never be selected. No state is
     * shared between calls, because each branch builds a fresh instance.
     */
    public static ViewDataService getDataService(ViewType viewType)
    {
        if (ViewType.isPlainListType(viewType)) {
            return new EnhancedListDataService();
        } else if (ViewType.isTreeListType(viewType)) {
            return new TreeListDataService();
        } else if (ViewType.isChartType(viewType)) {
            return new ChartDataService();
        } else if (ViewType.BUBBLE_CHART.equals(viewType)) {
            return new BubbleChartDataService();
        } else if (ViewType.isStackedBarChart(viewType)) {
            return new StackedBarChartDataService();
        } else if (ViewType.isGaugeChart(viewType)) {
            return new GaugeChartDataService();
        } else if (ViewType.isMultiPlotType(viewType)) {
            return new MultiPlotDataService();
        } else if (ViewType.isCardType(viewType)) {
            return new CardDataService();
        } else if (ViewType.GANTT.equals(viewType)) {
            return new GanttDataService();
        } else if (ViewType.SCHEDULE_PLANNER.equals(viewType)) {
            return new SchedulePlannerDataService();
        } else if (ViewType.isCalendarType(viewType)) {
            return new CalendarDataService();
        } else if (ViewType.GEO_MAP.equals(viewType)) {
            return new GeoMapDataService();
        } else if (ViewType.isProgressBar(viewType)) {
            return new ProgressBarDataService();
        } else if (ViewType.NEWS_FEED.equals(viewType)) {
            return new NewsDataService();
        } else if (ViewType.GLOBAL_SEARCH.equals(viewType)) {
            return new GlobalSearchDataService();
        } else if (ViewType.TILES.equals(viewType)) {
            return new TilesDataService();
        } else if (ViewType.PROGRESS_CARDS.equals(viewType)) {
            return new ProgressCardsDataService();
        } else if (ViewType.CARD_LIST.equals(viewType)) {
            return new CardListDataService();
        } else if (ViewType.CATALOG.equals(viewType)) {
            return new CatalogDataService();
        } else if (ViewType.PIVOT_TABLE.equals(viewType)) {
            return new PivotTableDataService();
        } else if (ViewType.IFRAME.equals(viewType)) {
            return new IFrameDataService();
        } else if (ViewType.KANBAN.equals(viewType)){
            return new KanbanDataService();
        } else if (viewType == ViewType.CUSTOM) {
            return new CustomDataService();
        }
        throw new ServerException("Тип отображения " + viewType + " не поддерживается сервером приложений.");
    }

}
