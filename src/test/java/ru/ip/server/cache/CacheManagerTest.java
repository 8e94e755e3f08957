/*
 * Checks CacheManager against a fresh test database. An entity description or a display
 * description is fetched by name and by numeric id, and both lookups must return the same cached
 * object. A direct update of an entity type reaches the cached description once
 * CacheUpdater.updateCache is called. A display name freed by a delete resolves to the display
 * inserted later under that name. Each test first clears every cache so the lookups load from this
 * database.
 */
package ru.ip.server.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.TestDatabase;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

class CacheManagerTest {

    @Test
    void loadsByIdOrNameAndTakesARecordChangeThroughCacheUpdater() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            // The caches outlive a single test, so they are cleared before the first lookup reads
            // this test's database.
            CacheUpdater.invalidateAllCaches();
            CacheManager cacheManager = CacheManager.getInstance();

            EntityDescription fieldFormat = cacheManager.getEntityDescriptionByIdOrName("FIELDFORMAT");
            // assertSame shows that the numeric id, passed as a string, reaches the same cached
            // description as the name "FIELDFORMAT".
            assertSame(fieldFormat, cacheManager.getEntityDescriptionByIdOrName(String.valueOf(EntityNameConstants.FIELDFORMAT)));
            assertEquals("ipfieldformat", fieldFormat.getSqlTableMain());

            EntityDTO display = new EntityDTO(EntityNameConstants.DISPLAY);
            display.set("entityTypeId", EntityNameConstants.FIELDFORMAT);
            display.set("shortName", "cached_formats");
            display.set("displayName", "Field formats");
            write(() -> DatabaseUtils.directInsert(display));
            DisplayDescription byName = cacheManager.getDisplayDescriptionByIdOrName("cached_formats");
            // The display inserted just above is found by its shortName and by its generated id,
            // and both give one instance.
            assertSame(byName, cacheManager.getDisplayDescriptionByIdOrName(display.getId()));
            assertEquals("Field formats", byName.getDisplayName());

            EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, EntityNameConstants.FIELDFORMAT);
            entityType.set("displayName", "Formats");
            write(() -> DatabaseUtils.directUpdate(entityType));
            // The update is written straight to the table. updateCache must return true and
            // refresh the cached entity description for the next assertion to see "Formats".
            assertTrue(CacheUpdater.updateCache(entityType));
            assertEquals("Formats", cacheManager.getEntityDescription(EntityNameConstants.FIELDFORMAT).getDisplayName());
        }
    }

    /**
     * Runs a change between openTransaction and commit, so a direct insert, update or delete is
     * committed before the cache reads it.
     */
    private static void write(Runnable change) {
        ContextUtils.openTransaction();
        change.run();
        ContextUtils.commit();
    }

    @Test
    void aDeletedDisplayNameResolvesToTheDisplayThatTakesItOver() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            CacheUpdater.invalidateAllCaches();
            CacheManager cacheManager = CacheManager.getInstance();
            EntityDTO old = display("Old formats");
            // This lookup puts the old display into the cache under "cached_formats" before it is
            // deleted.
            assertEquals("Old formats", cacheManager.getDisplayDescriptionByIdOrName("cached_formats").getDisplayName());

            write(() -> DatabaseUtils.directDelete(old));
            display("New formats");
            // After the delete and a new insert under the same shortName, the name lookup must
            // return the new display and not the cached old one.
            assertEquals("New formats", cacheManager.getDisplayDescriptionByIdOrName("cached_formats").getDisplayName());
        }
    }

    /**
     * Each call inserts and commits a new display of FIELDFORMAT under the fixed shortName
     * "cached_formats", so two calls give two records with one name.
     */
    private static EntityDTO display(String displayName) {
        EntityDTO display = new EntityDTO(EntityNameConstants.DISPLAY);
        display.set("entityTypeId", EntityNameConstants.FIELDFORMAT);
        display.set("shortName", "cached_formats");
        display.set("displayName", displayName);
        write(() -> DatabaseUtils.directInsert(display));
        return display;
    }
}
