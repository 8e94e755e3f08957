/*
 * Keeps notification-related caches current when entitynotification or notificationrecipient rows
 * change: all three events go through update, which refreshes from a notification row directly or
 * from the parent notification of a recipient row.
 */
package ru.ip.server.cache.reflection;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.EntityNotificationCache;
import ru.ip.server.cache.TransitionCache;
import ru.ip.server.cache.WorkflowCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public final class EntityNotificationCacheUpdater extends CacheUpdaterClass {

    public EntityNotificationCacheUpdater() {
        super(Stream.of("entitynotification", "notificationrecipient").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    private void update(EntityDTO entity) {
        // The table name goes through CommonUtils.toSystemCase before matching the lowercase
        // literals; any other table falls to default and does nothing.
        switch (CommonUtils.toSystemCase(entity.getTableName())) {
            case "entitynotification":
                refreshEntityNotificationCache(entity);
                break;
            case "notificationrecipient":
                refreshEntityNotificationCacheByRecipient(entity);
                break;
            default:
                break;
        }
    }

    private void refreshEntityNotificationCacheByRecipient(EntityDTO entity) {
        // The parent record named by entitynotificationid is fetched and passed on in place of the
        // recipient row; an empty result skips all refreshes.
        EntityDTO notification = QueryUtils.getRecordById(EntityNameConstants.ENTITYNOTIFICATION, entity.getAsInteger("entitynotificationid"));
        if (!CommonUtils.isEmpty(notification)) {
            refreshEntityNotificationCache(notification);
        }
    }

    private void refreshEntityNotificationCache(EntityDTO entity) {
        // Each id is checked on its own: entityTypeId 5, no workflowId, transitionId 9 refreshes
        // the notification cache and transition 9 only; the entity-type id just gates the call,
        // and the whole row is what gets refreshed.
        Optional.ofNullable(entity.getAsInteger("entityTypeId"))
                .ifPresent(id -> EntityNotificationCache.getInstance().refreshByEntity(entity));
        Optional.ofNullable(entity.getAsInteger("workflowId"))
                .ifPresent(id -> WorkflowCache.getInstance().refresh(id));
        Optional.ofNullable(entity.getAsInteger("transitionId"))
                .ifPresent(id -> TransitionCache.getInstance().refresh(id));
    }
}
