/*
 * Caches Notification objects per workspace under a composite string tag. CacheUtils builds the
 * tag from a workspace ID and the system-cased form of an ID, short name or system name. The
 * loader splits the tag back into its two parts. A numeric second part builds the notification by
 * ID; otherwise the record is looked up by system or short name, first within the workspace and
 * then by short name alone. Entries never expire and are capped at 10000. Any entity change clears
 * the whole cache, because one notification can sit under several tags.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.notification.Notification;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class NotificationCache
    implements EntityCacheInterface, StringKeyCacheInterface
{
    private static final Log log = Log.getLogger(NotificationCache.class.getName());
    private final static NotificationCache instance = new NotificationCache(10000L);
    LoadingCache<String, Notification> cache;

    public static NotificationCache getInstance()
    {
        return instance;
    }

    private NotificationCache(Long size)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .build(loader);
    }

    public Notification get(Integer key)
    {
        try
        {
            // The workspace comes from the current context, so the same ID gives different tags,
            // and separate entries, in different workspaces.
            return cache.get(CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(),
                CommonUtils.toSystemCase(CastUtils.getStringValue(key))));
        } catch (Exception ex)
        {
            log.error("Failed to load Notification with ID=" + key + " from cache.", ex);
            throw new ServerException("Failed to load Notification with ID=" + key + " from cache.");
        }
    }

    public Notification get(String shortName)
    {
        // The short name is turned into an ID first, so the entry is stored under the numeric tag
        // rather than under the name.
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.NOTIFICATION, shortName));
    }

    public Notification get(Integer workspaceId, String shortNameOrSystemName)
    {
        try
        {
            // get, refresh and remove with a workspace all build the tag the same way, so they
            // address one entry only when given the same workspace and name.
            return cache.get(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(shortNameOrSystemName)));
        } catch (Exception ex)
        {
            log.error("Failed to load Notification for workspaceId=" + workspaceId
                + " and shortNameOrSystemName=" + shortNameOrSystemName + " from cache.", ex);
            throw new ServerException("Failed to load Notification for workspaceId=" + workspaceId
                + " and shortNameOrSystemName=" + shortNameOrSystemName + " from cache.");
        }
    }

    @Override
    public void refresh(String recordId)
    {
        // Expects a tag already built by CacheUtils.getTagByKeys; a bare name or ID is not a key
        // in this cache.
        cache.refresh(recordId);
    }

    public void refresh(Integer workspaceId, String shortNameOrSystemName)
    {
        cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(shortNameOrSystemName)));
    }

    @Override
    public void remove(String key)
    {
        cache.invalidate(key);
    }

    public void remove(Integer workspaceId, String key)
    {
        cache.invalidate(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(key)));
    }

    CacheLoader<String, Notification> loader = new CacheLoader<String, Notification>()
    {
        @Override
        public Notification load(@Nonnull String keyTag)
        {
            final String[] keys = CacheUtils.getKeysByTag(keyTag);
            final Integer wsId = CastUtils.getIntegerValue(keys[0]);
            final String idOrShortNameOrSystemName = keys[1];

            // Boolean.TRUE.equals treats a null result as not numeric, sending that value down the
            // name lookup.
            if (Boolean.TRUE.equals(CastUtils.isNumberContent(idOrShortNameOrSystemName)))
            {
                return new Notification(Integer.valueOf(idOrShortNameOrSystemName));
            }
            else
            {
                EntityDTO notificationDTO;
                // With no workspace in the tag, the workspace query is skipped and only the
                // short-name lookup runs.
                if (wsId == null)
                {
                    notificationDTO = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION, idOrShortNameOrSystemName);
                }
                else
                {
                    // The one bound value is matched against both systemName and shortName within
                    // the workspace.
                    notificationDTO = QueryUtils.select()
                        .from(EntityNameConstants.NOTIFICATION)
                        .where("workspaceId = :_wsId and (systemName = :_sys_name or shortName = :_sys_name)")
                        .bind("_wsId", wsId)
                        .bind("_sys_name", idOrShortNameOrSystemName)
                        .getRecord();
                    // When the workspace holds no match, this falls back to a lookup by short name
                    // with no workspace filter.
                    if (Boolean.TRUE.equals(CommonUtils.isEmpty(notificationDTO)))
                    {
                        notificationDTO = QueryUtils.getRecordByShortName(EntityNameConstants.NOTIFICATION, idOrShortNameOrSystemName);
                    }
                }
                if (notificationDTO != null)
                {
                    return new Notification(notificationDTO);
                }
                else
                {
                    // A missing record fails the load, so nothing is cached; get reports it as a
                    // ServerException.
                    throw new ValidationException("Notification with tag " + keyTag + " not found!");
                }
            }
        }
    };

    @Override
    public void put(String id)
    {
        try
        {
            // Loads synchronously from a tag and overwrites any entry; a not-found
            // ValidationException arrives here wrapped in ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception ex)
        {
            throw new ServerException(ex);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO)
    {
        // Clears everything whatever the record is, since the record alone cannot say which tags
        // hold its notification.
        invalidateAll();
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        invalidateAll();
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
