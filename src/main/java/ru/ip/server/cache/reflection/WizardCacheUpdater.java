/*
 * Mirrors wizard rows into WizardCache: created and updated rows are refreshed from the row,
 * deleted rows are removed.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.entity.EntityDTO;

public final class WizardCacheUpdater extends CacheUpdaterClass {

    public WizardCacheUpdater() {
        super("wizard");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        WizardCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        WizardCache.getInstance().removeByEntity(entity);
    }
}
