/*
 * Parses an opening repeat-zone tag into a zone name, an optional code and an optional
 * parameter-and-field pair, read from named groups of REPEAT_OPEN_TOKEN_PATTERN.
 */
package ru.ip.server.office.word.repeat;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Stream;

/**
 * Параметры зоны повтора в файле (в данном случае Ворд)
 */
class RepeatZoneProperties {

    private final String name;

    private final String code;

    private final ParamSubgridPair pair;

    private RepeatZoneProperties(String name, String code, String paramName, String subgridFieldName) {
        this.name = name;
        this.code = code;
        // The pair exists only when both the param and field groups matched; otherwise it is null
        // and getParamSubgridPair returns empty.
        this.pair = Stream.of(paramName, subgridFieldName).anyMatch(Objects::isNull) ? null : new ParamSubgridPair(paramName, subgridFieldName);
    }

    public static Optional<RepeatZoneProperties> fromString(String input) {
        Matcher matcher = RepeatZonesPatternHelper.REPEAT_OPEN_TOKEN_PATTERN.matcher(input);
        // find looks anywhere in the input and only the first match is used; no match gives an
        // empty Optional.
        if (Boolean.FALSE.equals(matcher.find()))
            return Optional.empty();

        return Optional.of(new RepeatZoneProperties(matcher.group("name"), matcher.group("code"), matcher.group("param"), matcher.group("field")));
    }

    public String getName() {
        return name;
    }

    public Optional<ParamSubgridPair> getParamSubgridPair() {
        return Optional.ofNullable(pair);
    }

    public Optional<String> getCode() {
        return Optional.ofNullable(code);
    }
}
