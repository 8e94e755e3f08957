/*
 * Loads records for calendar-type views inside a time window defined by a calendar. The display
 * must name a calendar, from which a CalendarFrame is built: with defaults when the search field
 * today is true, otherwise over the window TimeFrameUtils computes from the request. CALENDAR
 * views return the frame's own events. Other views query their own entity, add one row for each
 * distinct group combination and, for SCHEDULER, pass the combined list through enrichment.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarDescription;
import ru.ip.server.calendar.CalendarFrame;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.QueryUtils;

public class CalendarDataService implements ViewDataService {

    private static final Log log = Log.getLogger(CalendarDataService.class);

    /**
     * @param displayDescription - описатель вьюхи
     * @param request            - объект запроса
     */
    @Override
    public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request) {
        Integer calendarId = displayDescription.getCalendarId();
        // Without a calendar id no frame can be built, so the request fails with the view name and
        // display id in the message.
        if (calendarId == null) {
            throw new ServerException("Номер календаря не определен для дисплея " + displayDescription.getViewName() + " (" + displayDescription.getDisplayId() + ")");
        }
        // If the search-field map or the today value is missing, isToday stays false and the
        // window comes from the request.
        Map<String, Object> searchFields = CommonUtils.nullSub(request.getSearchFields(), new HashMap<>());
        Boolean isToday = CommonUtils.emptySub(CastUtils.getBooleanValue(searchFields.get("today")), false);
        CalendarDescription calendarDescription = new CalendarDescription(calendarId);
        CalendarFrame calendarFrame = null;
        if (isToday) {
           calendarFrame = new CalendarFrame(calendarDescription);
        } else {
            Pair<DateTime, DateTime> timeFrame = TimeFrameUtils.getTimeFrame(displayDescription, request);
            DateTime fromDate = timeFrame.getLeft();
            DateTime toDate = timeFrame.getRight();
            calendarFrame = new CalendarFrame(calendarDescription, fromDate, toDate);
        }
        EntityDescription eDescription;
        List<EntityDTO> resultList;

        // Получение записей календарных событий
        if (displayDescription.getViewType() == ViewType.CALENDAR) {
            eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.CALENDAREVENT);
            resultList = calendarFrame.getEventList();
        } else {
            // Non-calendar views select from the display's own entity, with the request's display
            // search fields applied.
            eDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());
            SimpleQuery resultQuery = QueryUtils.select().from(eDescription).setDisplayData(request.getDisplaySearchFields());

            // Ограничиваем записи событиями, попадающими во временное окно календаря
            if (displayDescription.getViewType() != ViewType.GANTT) {
                String idsSqlQuery = QueryUtils.select("CALENDAREVENTID").from(EntityNameConstants.CALENDAREVENT).where(calendarFrame.getTimeFrameQuery())
                        .setIgnoreOrderBy(true)
                        .getQuery();
                String eventIdsCondition = "eventId in (" + idsSqlQuery + ")";
                resultQuery.where(eventIdsCondition);
            }
            resultList = resultQuery.getRecordList(QueryType.DEFAULT_DISPLAY);

            // Получаем список уникальных групп записей д/с
            List<String> groupFieldNames = new ArrayList<>();
            List<String> groupSelectFieldsSql = new ArrayList<>();
            // Every group row gets an eventid column set to null, since no single event stands
            // behind a group.
            groupSelectFieldsSql.add("cast(null as integer) as eventid");
            List<String> groupGroupByFields = new ArrayList<>();

            // Собираем поля group1, group2, ..., пока они есть в описании сущности
            int groupIndex = 1;
            // Group fields are numbered from 1, and collection stops at the first gap: with
            // group1, group2 and group4 defined, only group1 and group2 are used.
            while (eDescription.hasField("group" + groupIndex)) {
                groupFieldNames.add("group" + groupIndex);
                groupIndex++;
            }
            groupFieldNames.forEach(fieldName -> {
                EntityField eField = eDescription.getEntityField(fieldName);
                String sqlFieldWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);
                groupSelectFieldsSql.add(sqlFieldWithAlias);
                groupGroupByFields.add(sqlFieldWithAlias);
            });

            // Order-by entries may end in asc or desc, which are stripped to find the field. Each
            // field found is added to the GROUP BY if not already there, because SQL requires the
            // ordered columns of a grouped query to be grouped.
            displayDescription.getSystemOrderByFields().forEach(fieldName ->{
                EntityField eField = eDescription.getEntityField(fieldName.replace(" asc", "").replace(" desc", "").trim());

                if(eField != null) {

                    String sqlFieldWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(eField, 0);

                    if (!groupGroupByFields.contains(sqlFieldWithAlias)) {
                        groupGroupByFields.add(sqlFieldWithAlias);
                    }
                } else {
                    log.info("Field with name " + fieldName + " not found");
                }
            });
            // Returns one row for each distinct combination of group and order fields, sorted by
            // the display's system order-by fields.
            SimpleQuery groupNamesQuery = QueryUtils.select(groupSelectFieldsSql).from(eDescription).setDisplayData(request.getDisplaySearchFields())
                    .groupBy(StringUtils.join(groupGroupByFields, ", "))
                    .orderBy(StringUtils.join(displayDescription.getSystemOrderByFields(), ", "));
            List<EntityDTO> groupNames = groupNamesQuery.getRecordList();
            // The group rows follow the event rows in the returned list.
            resultList.addAll(groupNames);
            if (displayDescription.getViewType() == ViewType.SCHEDULER) {
                resultList = EnrichmentUtils.enrichScheduleDataSet(resultList, groupFieldNames);
            }
        }

        ListRecordResponse listRecordResponse = new ListRecordResponse(displayDescription);
        // The entity description chosen above, either the calendar event entity or the view's own
        // entity, describes the records in the response.
        listRecordResponse.setRecordList(resultList, eDescription);
        return listRecordResponse ;
    }
}
