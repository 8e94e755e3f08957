/*
 * Chooses the validator for a source type: TABLE gets a table validator, QUERY gets a query
 * validator, and any other value, including null, throws NotImplementedException. Each call
 * returns a new instance.
 */
package ru.ip.server.logic.system.entitytype;

import org.apache.commons.lang3.NotImplementedException;

import ru.ip.server.datasource.SourceType;

public class EntityTypeValidatorFactory {

    private EntityTypeValidatorFactory() {
    }

    public static EntityTypeValidator getValidator(SourceType sourceType) {
        if (sourceType == SourceType.TABLE) {
            return new TableEntityTypeValidator();
        } else if (sourceType == SourceType.QUERY) {
            return new QueryEntityTypeValidator();
        }
        throw new NotImplementedException("Unknown SourceType " + sourceType);
    }
}
