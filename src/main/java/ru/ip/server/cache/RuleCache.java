/*
 * Caches Rule objects by rule ID, built from the RULE record. The record's ruleType picks the
 * RuleType that creates the concrete rule. The single instance keeps up to 10000 entries with no
 * time limit, so entries leave only by size eviction or through the change hooks. A change to a
 * rule record or to a sys_rule_entry row refreshes or drops the rule named by that record's ruleId
 * field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Optional;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class RuleCache
        implements EntityCacheInterface, IntegerKeyCacheInterface
{
    private static final Log log = Log.getLogger(RuleCache.class.getName());
    private final static RuleCache instance = new RuleCache(10000L);
    LoadingCache<Integer, Rule> cache;

    public static RuleCache getInstance()
    {
        return instance;
    }

    private RuleCache(Long size)
    {
        cache = CacheBuilder.newBuilder()
                .maximumSize(size)
                .build(loader);
    }

    CacheLoader<Integer, Rule> loader = new CacheLoader<Integer, Rule>()
    {
        @Override
        public Rule load(@Nonnull Integer ruleID)
        {
            // A missing record ends the load with IllegalArgumentException, which get reports as
            // ServerException. When fromString yields no type, RuleType.CODE builds the rule.
            return Optional.ofNullable(QueryUtils.getRecordById("RULE", ruleID))
                    .map(dto -> RuleType.fromString(dto.getAsString("ruleType")).orElse(RuleType.CODE).getRule(dto))
                    .orElseThrow(() -> new IllegalArgumentException("Rule entityDTO is NULL."));
        }
    };

    public Rule get(Integer key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load Rule with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Rule with ID=" + key + " from cache.");
        }
    }

    public Rule get(String shortName)
    {
        // Resolves the ID via CacheManager under "RULE", then shares the ID-keyed entry.
        return get(CacheManager.getInstance().getEntityIdByShortName("RULE", shortName));
    }

    @Override
    public void refresh(Integer recordId)
    {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId)
    {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id)
    {
        try
        {
            // Loads synchronously, so a missing record surfaces here as a ServerException wrapping
            // the IllegalArgumentException.
            cache.put(id, loader.load(id));
        } catch (Exception ex)
        {
            throw new ServerException(ex);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO)
    {
        // The table check is case-sensitive. Entry rows point to their rule through ruleId, so
        // changing one entry reloads the whole rule.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.RULE) ||
            "sys_rule_entry".equals(entityDTO.getTableName()))
        {
            Integer ruleId = entityDTO.getAsInteger("ruleId");
            // Records without ruleId are skipped, since Guava rejects null keys.
            if (ruleId != null)
            {
                refresh(entityDTO.getAsInteger("ruleId"));
            }
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {

        // Uses the same matching as refreshByEntity, but drops the rule entry instead of reloading
        // it.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.RULE) ||
            "sys_rule_entry".equals(entityDTO.getTableName()))
        {
            Integer ruleId = entityDTO.getAsInteger("ruleId");
            if (ruleId != null)
            {
                remove(entityDTO.getAsInteger("ruleId"));
            }
        }
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
