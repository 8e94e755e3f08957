/*
 * Checks that CommonUtils.sortMapByValue orders entries by numeric value and reverses the order
 * when passed true. As strings, "10" < "100" < "9" would give ten, hundred, nine; as numbers, 9 <
 * 10 < 100 gives nine, ten, hundred.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonUtilsTest {

    @Test
    void mapSortedByNumberValuesComparesThemAsNumbers() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("ten", 10);
        counts.put("nine", 9);
        counts.put("hundred", 100);
        assertEquals(Arrays.asList("nine", "ten", "hundred"), Arrays.asList(CommonUtils.sortMapByValue(counts).keySet().toArray()));
        assertEquals(Arrays.asList("hundred", "ten", "nine"), Arrays.asList(CommonUtils.sortMapByValue(counts, true).keySet().toArray()));
    }
}
