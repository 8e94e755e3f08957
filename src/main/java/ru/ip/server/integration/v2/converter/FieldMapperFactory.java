/*
 * Chooses the field mapper implementation for a conversion type, returning a fresh instance on
 * every call.
 */
package ru.ip.server.integration.v2.converter;

import ru.ip.server.integration.v2.mapping.ConverterFieldMapperTypeEnum;

/**
 * Фабрика мапперов
 */
public class FieldMapperFactory {

    private FieldMapperFactory() {
    }

    public static FieldMapper getFieldMapper(ConverterFieldMapperTypeEnum mapper) {
        switch (mapper) {
            case DATE_MASK: return new DateMaskFieldMapper();
            case KEY: return new KeyFieldMapper();
            case ARRAY: return new ArrayFieldMapper();
            case CODE: return new CodeFieldMapper();
            case STRUCTURE: return new StructureFieldMapper();
            // Any constant without its own case falls back to plain value copying.
            default: return new ValueFieldMapper();
        }
    }

}
