package ru.ip.server.cache.reflection;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Base of the cache updaters that ReflectCacheUpdaterCollector finds in this package. Each names
 * the tables whose create, update and delete events it handles; the names are kept through
 * CommonUtils.toSystemCase, the form in which CacheUpdater looks them up.
 */
public abstract class CacheUpdaterClass {

    private final List<String> tables;

    protected CacheUpdaterClass(String table) {
        this(Collections.singletonList(table));
    }

    protected CacheUpdaterClass(List<String> tables) {
        this.tables = tables.stream().map(CommonUtils::toSystemCase).collect(Collectors.toList());
    }

    public List<String> getTables() {
        return tables;
    }

    public abstract void onCreate(EntityDTO entity);

    public abstract void onUpdate(EntityDTO entity);

    public abstract void onDelete(EntityDTO entity);
}
