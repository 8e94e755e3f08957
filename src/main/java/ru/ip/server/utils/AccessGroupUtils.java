/*
 * Reads access group membership from the CacheManager singleton, fetching it anew on every call.
 * getUserAccessGroups turns a user's cached group ids into group objects, in the order of those
 * ids.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.access.AccessGroup;
import ru.ip.server.cache.CacheManager;

/**
 * Members of access groups and the groups of a user, read through the access group caches.
 */
public class AccessGroupUtils {

    public static List<Integer> getUserIds(Integer accessGroupId) {
        return CacheManager.getInstance().getAccessGroup(accessGroupId).getUserIds();
    }

    public static List<Integer> getUserIds(String accessGroupShortName) {
        return CacheManager.getInstance().getAccessGroup(accessGroupShortName).getUserIds();
    }

    public static List<AccessGroup> getUserAccessGroups(Integer userId) {
        // One cache lookup per group id.
        return CacheManager.getInstance().getUserAccessGroupIds(userId).stream()
                .map(accessGroupId -> CacheManager.getInstance().getAccessGroup(accessGroupId))
                .collect(Collectors.toList());
    }
}
