/*
 * Refreshes NewsFeedDescriptionCache from the changed row when a newsfeed or newsfeedSettings row
 * is updated; creation and deletion of either are ignored.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.NewsFeedDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public final class NewsFeedCacheUpdater extends CacheUpdaterClass {

    public NewsFeedCacheUpdater() {
        // The mixed-case newsfeedSettings is kept as given; the collector's duplicate check
        // compares names exactly.
        super(Stream.of("newsfeed", "newsfeedSettings").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {}

    @Override
    public void onUpdate(EntityDTO entity) {
        NewsFeedDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {}
}
