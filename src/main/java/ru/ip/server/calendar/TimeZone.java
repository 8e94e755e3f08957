/*
 * Loads one time zone row when it is constructed, either by key or by name, and keeps its key,
 * short name and display name in final fields. If no row is found, construction throws a
 * ServerException rather than producing an empty object.
 */
package ru.ip.server.calendar;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * A time zone row: its short name is the zone ID (e.g. Europe/Moscow), its display name the name users see.
 */
public class TimeZone {

    private final Integer id;
    private final String shortName;
    private final String displayName;

    public TimeZone(Integer id) {
        this(QueryUtils.select().from(EntityNameConstants.TIME_ZONE).whereId(id).getRecord(), id);
    }

    public TimeZone(String name) {
        // The single parameter _n appears twice, so either the zone ID or the displayed name finds
        // the row.
        this(QueryUtils.select().from(EntityNameConstants.TIME_ZONE).where("shortName=:_n or displayName=:_n").bind("_n", name).getRecord(), name);
    }

    /**
     * key is only the id or name the caller passed, and it is used just in the not-found message.
     */
    private TimeZone(EntityDTO timeZoneDTO, Object key) {
        if (CommonUtils.isEmpty(timeZoneDTO)) {
            throw new ServerException("TimeZone " + key + " not found.");
        }
        id = timeZoneDTO.getKeyValue();
        shortName = timeZoneDTO.getAsString(FieldNameConstants.SHORT_NAME);
        displayName = timeZoneDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
    }

    public Integer getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
