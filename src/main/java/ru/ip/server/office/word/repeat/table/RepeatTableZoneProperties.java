/*
 * Parses an opening table-zone tag into a name, an optional code, an optional parameter/subgrid
 * pair and a fill direction. Instances are created only through fromString, which returns empty
 * when the text holds no opening tag.
 */
package ru.ip.server.office.word.repeat.table;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import ru.ip.server.office.word.repeat.ParamSubgridPair;
import ru.ip.server.office.word.repeat.RepeatZonesPatternHelper;

public class RepeatTableZoneProperties {
    private final String name;
    private final String code;
    private final ParamSubgridPair pair;
    private final RepeatTableZoneFillType fillType;

    private RepeatTableZoneProperties(String name, String code, String paramName, String subgridFieldName, String fillType) {
        this.name = name;
        this.code = code;
        // The pair exists only when both the parameter group and the field group matched. If only
        // one of them matched, it is dropped.
        this.pair = Stream.of(paramName, subgridFieldName).anyMatch(Objects::isNull) ? null : new ParamSubgridPair(paramName, subgridFieldName);
        // A missing or unrecognised fill value, such as "rows", falls back to ROW. Matching is
        // case-insensitive, so "COL" gives COLUMN.
        this.fillType = RepeatTableZoneFillType.fromString(fillType).orElse(RepeatTableZoneFillType.ROW);
    }

    public static Optional<RepeatTableZoneProperties> fromString(String inputString) {
        Matcher matcher = RepeatZonesPatternHelper.REPEAT_TABLE_OPEN_TOKEN_PATTERN.matcher(inputString);
        // find() looks for the tag anywhere in the text, so other cell text around the tag does
        // not prevent a match.
        if (Boolean.FALSE.equals(matcher.find())) return Optional.empty();

        return Optional.of(new RepeatTableZoneProperties(matcher.group("name"), matcher.group("code"), matcher.group("param"), matcher.group("field"), matcher.group("fill")));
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

    public RepeatTableZoneFillType getFillType() {
        return fillType;
    }
}
