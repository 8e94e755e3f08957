/*
 * Holds what an opening repeat token declares: the zone name, an optional selection code, an
 * optional pair of parameter and subgrid field, and the fill type. Instances are made only through
 * fromString, which returns empty for null text or for text in which the open-token pattern finds
 * nothing.
 */
package ru.ip.server.office.excel;

import static java.lang.Boolean.FALSE;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import ru.ip.server.office.word.repeat.ParamSubgridPair;
import ru.ip.server.office.word.repeat.RepeatZonesPatternHelper;
import ru.ip.server.office.word.repeat.table.RepeatTableZoneFillType;

/**
 * properties of a repeat zone parsed from its opening token
 */
public class ExcelRepeatZoneProperties {

    private final String name;
    private final String code;
    private final ParamSubgridPair pair;
    private final RepeatTableZoneFillType fillType;

    private ExcelRepeatZoneProperties(String name, String code, String paramName, String subgridFieldName, String fillType) {
        this.name = name;
        this.code = code;
        // The pair exists only when both the parameter and the field groups matched; otherwise
        // getParamSubgridPair is empty and the filler falls back to the code.
        this.pair = Stream.of(paramName, subgridFieldName).anyMatch(Objects::isNull) ?
                null :
                new ParamSubgridPair(paramName, subgridFieldName);
        // When RepeatTableZoneFillType.fromString yields no type, the zone is filled by ROW.
        this.fillType = RepeatTableZoneFillType.fromString(fillType).orElse(RepeatTableZoneFillType.ROW);
    }

    public static Optional<ExcelRepeatZoneProperties> fromString(String inputString) {
        if (inputString == null) {
            return Optional.empty();
        }

        // find accepts the token anywhere in the text, and only its first match is read; named
        // groups that took no part in that match come back as null.
        Matcher matcher = RepeatZonesPatternHelper.REPEAT_TABLE_OPEN_TOKEN_PATTERN.matcher(inputString);

        if (FALSE.equals(matcher.find())) {
            return Optional.empty();
        }

        return Optional.of(new ExcelRepeatZoneProperties(matcher.group("name"), matcher.group("code"),
                matcher.group("param"), matcher.group("field"), matcher.group("fill")));
    }

    /**
     * получить имя
     *
     */
    public String getName() {
        return name;
    }

    /**
     * получить пару параметра и поля
     *
     */
    public Optional<ParamSubgridPair> getParamSubgridPair() {
        return Optional.ofNullable(this.pair);
    }

    /**
     * получить код выборки
     *
     */
    public Optional<String> getCode() {
        return Optional.ofNullable(code);
    }

    /**
     * получить тип заполнения
     *
     */
    public RepeatTableZoneFillType getFillType() {
        return fillType;
    }
}
