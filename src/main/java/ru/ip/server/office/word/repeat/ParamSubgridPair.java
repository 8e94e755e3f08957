/*
 * Immutable pairing of a parameter name with a field name inside that parameter's subgrid;
 * RepeatZoneProperties creates one only when both names are present.
 */
package ru.ip.server.office.word.repeat;

/**
 * Связка параметра и поля в ГПМ параметра
 */
public class ParamSubgridPair {

    private final String paramName;

    private final String subgridFieldName;

    public ParamSubgridPair(String paramName, String subgridFieldName) {
        this.paramName = paramName;
        this.subgridFieldName = subgridFieldName;
    }

    public String getParamName() {
        return paramName;
    }

    public String getSubgridFieldName() {
        return subgridFieldName;
    }
}
