/*
 * Keeps wizard steps and their parent wizard current: every step create, update or delete first
 * refreshes or evicts the step in WizardStepCache, then reloads the owning wizard in WizardCache
 * by the row's wizard_id.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.wizard.WizardCache;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.entity.EntityDTO;

public final class WizardStepCacheUpdater extends CacheUpdaterClass {

    public WizardStepCacheUpdater() {
        super("wizard_step");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        WizardStepCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        WizardStepCache.getInstance().refreshByEntity(entity);
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }

    @Override
    public void onDelete(EntityDTO entity) {
        WizardStepCache.getInstance().removeByEntity(entity);
        // The wizard is reloaded only after the step's entry has been evicted.
        WizardCache.getInstance().refresh(entity.getAsInteger("wizard_id"));
    }
}
