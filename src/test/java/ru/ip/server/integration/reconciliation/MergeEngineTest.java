/*
 * Checks how MergeEngine.mergeEntity combines a stored record with an incoming one under each
 * MergeType, and how MergeType.fromInteger turns an integer code into a merge type. Both sides
 * share the same code and leave opposite fields empty, so each assertion shows which incoming
 * values a merge type lets through.
 */
package ru.ip.server.integration.reconciliation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.ip.server.entity.EntityDTO;

class MergeEngineTest {

    /**
     * Builds an untyped EntityDTO holding only the three fields the merge assertions read.
     */
    private static EntityDTO record(Object code, Object name, Object note) {
        EntityDTO record = new EntityDTO();
        record.set("code", code);
        record.set("name", name);
        record.set("note", note);
        return record;
    }

    /**
     * The stored name is set and its note is null, while the incoming name is null and its note is
     * set, so each merge type meets both an empty incoming value and a filled stored one.
     */
    private static EntityDTO merge(MergeType mergeType) {
        return MergeEngine.mergeEntity(record("A", "stored", null), record("A", null, "new"), mergeType);
    }

    @Test
    void mergeTypesDecideWhichIncomingValuesReplaceTheStoredOnes() {
        EntityDTO overwritten = merge(MergeType.OVERWRITE);
        assertNull(overwritten.get("name"));
        assertEquals("new", overwritten.get("note"));

        EntityDTO updated = merge(MergeType.UPDATE_NOT_EMPTY);
        assertEquals("stored", updated.get("name"));
        assertEquals("new", updated.get("note"));

        // The incoming name is non-empty here, unlike in merge, so keeping "stored" shows that
        // FILL_EMPTY writes only into fields that are empty on the stored side.
        EntityDTO filled = MergeEngine.mergeEntity(record("A", "stored", null), record("A", "other", "new"), MergeType.FILL_EMPTY);
        assertEquals("stored", filled.get("name"));
        assertEquals("new", filled.get("note"));
    }

    @Test
    void mergeTypeCodeDefaultsToOverwriteAndRefusesUnknownCodes() {
        // A null code falls back to OVERWRITE, but 7 matches no known type and must throw.
        assertEquals(MergeType.OVERWRITE, MergeType.fromInteger(null));
        assertEquals(MergeType.FILL_EMPTY, MergeType.fromInteger(2));
        assertThrows(IllegalArgumentException.class, () -> MergeType.fromInteger(7));
    }
}
