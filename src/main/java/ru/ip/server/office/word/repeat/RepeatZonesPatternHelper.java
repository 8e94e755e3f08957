/*
 * Holds the regular expressions that recognise repeat-zone tags and the bracketed value tokens
 * inside zone content, plus small lookups that apply them to a string. Parsing of open tags is
 * delegated to the property classes' fromString methods, while close tags and value tokens are
 * matched here.
 */
package ru.ip.server.office.word.repeat;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.office.word.repeat.table.RepeatTableZoneProperties;

public class RepeatZonesPatternHelper {

    /**
     * Every zone name must start with this prefix, e.g. repeat_items.
     */
    public static final String REPEAT_ZONE_NAME_PREFIX = "repeat_";
    public static final String NAME_GROUP = "name";
    public static final String CODE_GROUP = "code";
    public static final String FIELD_GROUP = "field";
    public static final String SIZE_GROUP = "size";
    public static final String PARAM_GROUP = "param";
    public static final String FILL_GROUP = "fill";
    public static final String REPLACEMENT_GROUP = "replacement";
    public static final String PROPERTY_GROUP = "property";

    /**
     * Matches a whole open tag such as "<repeat_items, order.lines>" (param order, field lines) or
     * "<repeat_items, loadRows(a, 1)>" (code group). The code arguments allow Latin and lowercase
     * Cyrillic letters, digits, spaces and the characters .,;_"()/&.
     */
    public static final Pattern REPEAT_OPEN_TOKEN_PATTERN =
            Pattern.compile("^<(?<" + NAME_GROUP + ">" + REPEAT_ZONE_NAME_PREFIX +
                    "\\w+)\\s*,\\s*((?<" + CODE_GROUP + ">[a-zA-Z\\d._]+[(][&a-zA-Z\u0430-\u044f\\d.,;_ \"()/]*[)])|" +
                    "(?<" + PARAM_GROUP + ">\\w+)\\.(?<" + FIELD_GROUP + ">\\w+))>$");

    /**
     * Same as the open tag but with a required fill direction at the end, e.g. "<repeat_cells,
     * order.lines, row>" gives fill row, and col is the only other choice.
     */
    public static final Pattern REPEAT_TABLE_OPEN_TOKEN_PATTERN =
            Pattern.compile("^<(?<" + NAME_GROUP + ">" + REPEAT_ZONE_NAME_PREFIX +
                    "\\w+)\\s*,\\s*((?<" + CODE_GROUP + ">[a-zA-Z\\d._]+[(][&a-zA-Z\u0430-\u044f\\d.,;_ \"()/]*[)])|" +
                    "(?<" + PARAM_GROUP + ">\\w+)\\.(?<" + FIELD_GROUP + ">\\w+))" +
                    "(\\s*,\\s*(?<" + FILL_GROUP + ">row|col))>$");

    /**
     * Matches a whole close tag written with a backslash, such as "<\repeat_items>", capturing
     * repeat_items.
     */
    public static final Pattern REPEAT_CLOSE_TOKEN_PATTERN =
            Pattern.compile("^<\\\\(?<" + NAME_GROUP + ">" + REPEAT_ZONE_NAME_PREFIX + "\\w+)>$");

    /**
     * Matches a bracketed token anywhere in the text. The lazy field group lets a trailing size
     * split off, so "[repeat_items_entry.photo120x80]" gives property repeat_items_entry, field
     * photo and size 120x80, while "[name]" has only a property.
     */
    public static final Pattern REPEAT_ZONE_TOKEN_PATTERN =
            Pattern.compile("(?<" + REPLACEMENT_GROUP + ">\\[(?<" + PROPERTY_GROUP + ">\\w+)(\\.(?<" + FIELD_GROUP + ">\\w+?))?(?<" + SIZE_GROUP + ">(?-i:\\d{1,3}x\\d{1,3}))?])");

    public static Optional<String> findClosedZoneName(String inputString) {
        Matcher matcher = REPEAT_CLOSE_TOKEN_PATTERN.matcher(inputString);
        // Because the pattern is anchored at both ends, find succeeds only when the whole input is
        // a close tag.
        if (matcher.find()) {
            return Optional.ofNullable(matcher.group(NAME_GROUP));
        }
        return Optional.empty();
    }

    public static Optional<RepeatZoneProperties> findOpenedZoneProperties(String inputString) {
        return RepeatZoneProperties.fromString(inputString);
    }

    public static Optional<RepeatTableZoneProperties> findOpenedTableZoneProperties(String inputString) {
        return RepeatTableZoneProperties.fromString(inputString);
    }

    /**
     * Collects a token for every match in the text. Input with no tokens yields an empty set.
     */
    public static Set<RepeatZoneTokenInformation> findRepeatZoneTokens(String inputString) {
        Set<RepeatZoneTokenInformation> tokens = new HashSet<>();
        Matcher matcher = REPEAT_ZONE_TOKEN_PATTERN.matcher(inputString);
        while (matcher.find()) {
            tokens.add(new RepeatZoneTokenInformation(matcher));
        }
        return tokens;
    }

}
