/*
 * Keeps, for each wizard transition id, the list of integers in the rule column of the wizard
 * transition rule rows that point to that transition, ordered by sort_order, in a Guava
 * LoadingCache of up to 10000 lists. The key is not a row of the cached table but the transition
 * those rows point to, so the entity-change methods read wizard_transition_id from the changed
 * rule row. Any change to a rule, including its deletion, reloads the whole list of its
 * transition.
 */
package ru.ip.server.cache.wizard;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.EntityCacheInterface;
import ru.ip.server.cache.IntegerKeyCacheInterface;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш правил перехода мастера (wizard_transition_rule): id правил по id перехода в порядке
 * sort_order
 */
public class WizardTransitionRuleCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WizardTransitionRuleCache.class.getName());
    private static final WizardTransitionRuleCache instance = new WizardTransitionRuleCache(10000L);

    LoadingCache<Integer, List<Integer>> cache;
    CacheLoader<Integer, List<Integer>> loader = new CacheLoader<Integer, List<Integer>>() {
        @Override
        public List<Integer> load(@Nonnull Integer wizardTransitionId) {
            // Rows with sort_order 2, 1 and 3 yield their rule values in sort_order 1, 2, 3, which
            // is the order callers get back from get.
            return QueryUtils.select("rule").from(EntityNameConstants.WIZARD_TRANSITION_RULE_NAME)
                    .where("wizard_transition_id=:_wt_id").bind("_wt_id", wizardTransitionId)
                    .orderBy("sort_order").getIntegerList();
        }
    };

    public static WizardTransitionRuleCache getInstance() {
        return instance;
    }

    private WizardTransitionRuleCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public List<Integer> get(Integer wizardTransitionId) {
        try {
            return cache.get(wizardTransitionId);
        } catch (Exception e) {
            log.error("Failed to load WizardTransitionRules with ID=" + wizardTransitionId + " from cache.", e);
            throw new ServerException("Failed to load WizardTransitionRules with ID=" + wizardTransitionId + " from cache.");
        }
    }

    @Override
    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        if (id != null) {
            cache.refresh(id);
        }
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        refresh(entityDTO.getAsInteger("wizard_transition_id"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // A deleted rule reloads its transition's list instead of evicting it. The reloaded list
        // lacks that rule, and the transition's other rules stay cached.
        refresh(entityDTO.getAsInteger("wizard_transition_id"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
