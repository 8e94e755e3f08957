/*
 * Links the records of one entity type to calendar events and keeps the two in step in both
 * directions. A mapping is built from its row, found by entity type id; when there is none, every
 * field stays unset and isEmpty is true. syncRecordWithEvent pushes a record's start, end and
 * title into the event that carries the record's entity type id and entity id, building that event
 * if none exists. syncEventWithRecord and createRecordByEvent go the other way, from an event to
 * its record. getMappedEntityTypeInfo lists the active mappings of a display's calendar.
 */
package ru.ip.server.calendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.AccessUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * How the records of an entity type show in a calendar (a calendareventmapping row): each record has a
 * calendar event of eventType in calendarId, whose start, end and title come from the record's
 * startTimeField, endTimeField and titleField. Without a row for the entity type the mapping is empty.
 */
public class CalendarEventMapping {

    private Integer entityTypeId;
    private Integer calendarId;
    private Integer workspaceId;
    private String eventType;
    private String startTimeField;
    private String endTimeField;
    private String titleField;
    private boolean active;
    /**
     * Stays true until a mapping row is read; syncRecordWithEvent does nothing while it is true.
     */
    private boolean empty = true;

    public CalendarEventMapping(Integer entityTypeId) {
        this(QueryUtils.select().from(EntityNameConstants.CALENDAREVENTMAPPING)
                .where("entityTypeId=:_et_id").bind("_et_id", entityTypeId).getRecord());
    }

    public CalendarEventMapping(EntityDTO mappingDTO) {
        if (CommonUtils.isEmpty(mappingDTO)) {
            return;
        }
        empty = false;
        entityTypeId = mappingDTO.getAsInteger("entityTypeId");
        calendarId = mappingDTO.getAsInteger("calendarId");
        workspaceId = mappingDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        eventType = mappingDTO.getAsString("eventType");
        startTimeField = mappingDTO.getAsString("startTimeField");
        endTimeField = mappingDTO.getAsString("endTimeField");
        titleField = mappingDTO.getAsString("titleField");
        // A null isActive counts as inactive, which stops syncRecordWithEvent.
        active = mappingDTO.getAsBooleanNullSub("isActive", false);
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isActive() {
        return active;
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    public static List<Integer> getAllowedCalendarWorkspaceIds() {
        return AccessUtils.getAllowedWorkspaceIds();
    }

    /**
     * The entity types mapped to the display's calendar, as entityTypeId, tableName and eventType.
     */
    public static List<Map<String, Object>> getMappedEntityTypeInfo(DisplayDescription displayDescription) {
        List<Map<String, Object>> infoList = new ArrayList<>();
        // Only the active mappings of the display's calendar are listed, one map per row. The
        // table name is looked up through the entity description cache.
        List<EntityDTO> mappingList = QueryUtils.select().from(EntityNameConstants.CALENDAREVENTMAPPING)
                .where("calendarId=:_c_id and isActive=1").bind("_c_id", displayDescription.getCalendarId()).getRecordList();
        for (EntityDTO mappingDTO : mappingList) {
            Integer mappedTypeId = mappingDTO.getAsInteger("entityTypeId");
            Map<String, Object> info = new HashMap<>();
            info.put("entityTypeId", mappedTypeId);
            info.put("tableName", CacheManager.getInstance().getEntityDescription(mappedTypeId).getTableName());
            info.put("eventType", mappingDTO.getAsString("eventType"));
            infoList.add(info);
        }
        return infoList;
    }

    /**
     * Creates or updates the calendar event of the record; a record without a start time gets none.
     */
    public void syncRecordWithEvent(EntityDTO entityDTO) {
        // A record without a start time, or a mapping that is empty or inactive, leaves any
        // existing event as it is.
        if (empty || !active || entityDTO.isFieldEmpty(startTimeField)) {
            return;
        }
        // An existing event is matched by entity type id and record id. If none matches, a new
        // event linked to the record is built.
        EntityDTO event = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT)
                .where("entityTypeId=:_et_id and entityId=:_e_id")
                .bind("_et_id", entityTypeId).bind("_e_id", entityDTO.getKeyValue()).getRecord();
        boolean isNew = CommonUtils.isEmpty(event);
        if (isNew) {
            event = new EntityDTO(EntityNameConstants.CALENDAREVENT);
            event.set("entityTypeId", entityTypeId);
            event.set("entityId", entityDTO.getKeyValue());
        }
        // These fields are rewritten on every sync, so a change to the mapping or to the record
        // also moves an existing event.
        event.set("calendarId", calendarId);
        event.set("eventType", eventType);
        event.set(FieldNameConstants.WORKSPACE_ID, CommonUtils.nullSub(entityDTO.getWorkspaceId(), workspaceId));
        event.set("isActive", true);
        event.set("startTime", entityDTO.get(startTimeField));
        // An empty end field makes the event end when it starts. For example, a record with a
        // start of 10:00 and no end gives an event from 10:00 to 10:00.
        event.set("endTime", entityDTO.isFieldEmpty(endTimeField) ? entityDTO.get(startTimeField) : entityDTO.get(endTimeField));
        // Without a title field, the record's display tag becomes the event's name.
        event.set(FieldNameConstants.DISPLAY_NAME, titleField == null ? entityDTO.getDisplayTag() : entityDTO.getAsString(titleField));
        if (isNew) {
            event.doInsert();
        } else {
            event.doUpdate();
        }
    }

    /**
     * Writes the start, end and title of a changed event back to its record.
     */
    public void syncEventWithRecord(EntityDTO event, EntityDTO oldEvent) {
        if (event.isFieldEmpty("entityId")) {
            return;
        }
        // The record is read by the mapping's entity type and the event's entityId; if it is gone,
        // nothing is written.
        EntityDTO record = QueryUtils.getRecordById(entityTypeId, event.getAsInteger("entityId"));
        if (CommonUtils.isEmpty(record)) {
            return;
        }
        record.set(startTimeField, event.get("startTime"));
        // The start field is always written, while the end and title are written only when the
        // mapping names a field for them.
        if (endTimeField != null) {
            record.set(endTimeField, event.get("endTime"));
        }
        if (titleField != null) {
            record.set(titleField, event.get(FieldNameConstants.DISPLAY_NAME));
        }
        record.doUpdate();
    }

    /**
     * Creates the record of the mapped entity type for an event that has none, and links the event to it.
     */
    public void createRecordByEvent(EntityDTO event) {
        EntityDTO record = new EntityDTO(entityTypeId);
        record.set(startTimeField, event.get("startTime"));
        if (endTimeField != null) {
            record.set(endTimeField, event.get("endTime"));
        }
        if (titleField != null) {
            record.set(titleField, event.get(FieldNameConstants.DISPLAY_NAME));
        }
        // The record is inserted first and its key is read only afterwards, so the event is linked
        // to the new record. The event itself is only changed in memory here, with no insert or
        // update of it.
        record.doInsert();
        event.set("entityTypeId", entityTypeId);
        event.set("entityId", record.getKeyValue());
    }
}
