package ru.ip.server.measureunit;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * A unit of measure of entity fields (a measureunit row), shown by its short name.
 */
public class MeasureUnit {

    private static final String TABLE_NAME = "measureunit";

    private final Integer id;
    private final String shortName;
    private final String displayName;

    public MeasureUnit(Integer unitId) {
        EntityDTO unitDTO = QueryUtils.select().from(TABLE_NAME).whereId(unitId).getRecord();
        if (CommonUtils.isEmpty(unitDTO)) {
            throw new ServerException("MeasureUnit with ID " + unitId + " not found.");
        }
        id = unitDTO.getKeyValue();
        shortName = unitDTO.getAsString(FieldNameConstants.SHORT_NAME);
        displayName = unitDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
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
