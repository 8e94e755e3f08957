/*
 * Checks that a time zone record's short name is a valid Joda-Time zone ID, on both insert and
 * update. It then stores the zone's current UTC offset, in minutes, in gmtOffset. The offset is
 * taken at the moment of saving, so for zones with daylight saving it reflects the season in which
 * the record was last saved.
 */
package ru.ip.server.logic.system;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

@SystemTableName(name = "TimeZone")
public class TimeZoneSystemLogic implements SystemLogicInterface {

    private static final String AVAILABLE_ZONE_NAMES_MESSAGE = "See available names in Canonical_ID field at https://www.joda.org/joda-time/timezones.html";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    void beforeSave(EntityDTO entityDTO) {
        String zoneName = entityDTO.getShortName();
        // A null or empty name is rejected before the zone lookup, with its own message.
        if (zoneName == null || zoneName.isEmpty()) {
            throw new ValidationException(String.format("Please provide timeZone shortName. %s", AVAILABLE_ZONE_NAMES_MESSAGE));
        }
        try {
            // DateTimeZone.forID throws IllegalArgumentException for unknown IDs; the catch below
            // turns that into a ValidationException.
            DateTimeZone dateTimeZone = DateTimeZone.forID(zoneName);
            long offsetInMilliseconds = dateTimeZone.getOffset(DateTime.now().getMillis());
            // toMinutes drops any partial minute; an offset of 10800000 ms gives 180, and
            // -18000000 ms gives -300.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(offsetInMilliseconds);
            entityDTO.set("gmtOffset", minutes);
        } catch (Exception e) {
            throw new ValidationException(String.format("Illegal timeZone shortName: %s. %s", zoneName, AVAILABLE_ZONE_NAMES_MESSAGE));
        }

    }
}
