package com.github.demidko.aot;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a word form of the Russian morphology library (com.github.demidko.aot), which this
 * build does not ship. There is no dictionary: no word has a known meaning, so lookups give an
 * empty list and callers keep the word as it is.
 */
public final class WordformMeaning {

    private WordformMeaning() {
    }

    public static List<WordformMeaning> lookupForMeanings(String word) {
        return new ArrayList<>();
    }

    public List<WordformMeaning> getTransformations() {
        return new ArrayList<>();
    }

    public List<MorphologyTag> getMorphology() {
        return new ArrayList<>();
    }
}
