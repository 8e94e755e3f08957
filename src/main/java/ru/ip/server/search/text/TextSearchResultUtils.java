package ru.ip.server.search.text;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TextSearchResultUtils {

    private static final int CONTEXT_LENGTH = 200;

    private TextSearchResultUtils() {
    }

    /**
     * Best hits first; a hit without a score goes last.
     */
    public static List<TextSearchResult> orderByScore(List<TextSearchResult> results) {
        return results.stream()
                .sorted(Comparator.comparing(TextSearchResult::getScore, Comparator.nullsFirst(Comparator.<Float>naturalOrder())).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Groups in the order of the first hit of each entity type, keeping the order of hits within a group.
     */
    public static Map<Integer, List<TextSearchResult>> groupByEntityTypeId(List<TextSearchResult> results) {
        return results.stream().collect(Collectors.groupingBy(TextSearchResult::getTypeId, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * The part of the text around the first word of the phrase that it holds, or its start.
     */
    static String getContext(String text, String phrase) {
        if (text == null) {
            return "";
        }
        int pos = -1;
        if (phrase != null) {
            String lowerText = text.toLowerCase();
            for (String word : phrase.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (!word.isEmpty() && (pos = lowerText.indexOf(word)) >= 0) {
                    break;
                }
            }
        }
        int start = Math.max(0, pos - CONTEXT_LENGTH / 4);
        return text.substring(start, Math.min(text.length(), start + CONTEXT_LENGTH));
    }
}
