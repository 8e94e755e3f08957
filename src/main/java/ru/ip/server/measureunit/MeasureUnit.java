/*
 * Loads one measureunit record by its id when constructed and keeps only its short name. If no
 * record is found, the constructor throws a ServerException, so every instance holds a name read
 * at creation.
 */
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

    private final String shortName;

    public MeasureUnit(Integer unitId) {
        EntityDTO unitDTO = QueryUtils.select().from(TABLE_NAME).whereId(unitId).getRecord();
        if (CommonUtils.isEmpty(unitDTO)) {
            throw new ServerException("MeasureUnit with ID " + unitId + " not found.");
        }
        // The name is read once here, so later edits to the row do not reach this object.
        shortName = unitDTO.getAsString(FieldNameConstants.SHORT_NAME);
    }

    public String getShortName() {
        return shortName;
    }
}
