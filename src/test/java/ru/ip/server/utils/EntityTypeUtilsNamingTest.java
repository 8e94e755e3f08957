/*
 * Checks that normalizeFieldName strips a hyphen, a space, a non-Latin letter and "!", that
 * normalizeSqlName strips "$" and then applies toSystemCase, and that a null name is refused.
 */
package ru.ip.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EntityTypeUtilsNamingTest {

    @Test
    void systemNamesKeepOnlyLatinLettersDigitsAndUnderscore() {
        assertEquals("orderitem_2", EntityTypeUtils.normalizeFieldName("order-item Ё_2!"));
        assertEquals(CommonUtils.toSystemCase("orders_b0"), EntityTypeUtils.normalizeSqlName("orders$_b0"));
        assertThrows(IllegalArgumentException.class, () -> EntityTypeUtils.normalizeSqlName(null));
    }
}
