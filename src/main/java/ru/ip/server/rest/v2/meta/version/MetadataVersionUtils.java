/*
 * Looks up cached versioned entity metadata by type id, and derives a version string from an
 * object's JSON form.
 */
package ru.ip.server.rest.v2.meta.version;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.rest.v2.meta.cache.VersionedEntityMetadataCache;

public class MetadataVersionUtils {

    private MetadataVersionUtils() {
    }

    public static VersionedEntityMetadata getEntityMetadataVersion(Integer entityTypeId) {
        // A null id returns null at once, without a cache lookup.
        if (entityTypeId == null) {
            return null;
        }

        return VersionedEntityMetadataCache.getInstance().get(entityTypeId);
    }

    public static String getVersionHash(Object object) {
        if (object == null) {
            return null;
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Equal JSON gives the same string and so the same hash, so a change in the serialized
            // content usually changes the version. The absolute value of String.hashCode is
            // returned as decimal text.
            String jsonString = objectMapper.writeValueAsString(object);
            return "" + Math.abs(jsonString.hashCode());
        } catch (Exception e) {
            // Serialization failed: fall back to the object's own hash code
            return "" + Math.abs(object.hashCode());
        }
    }
}
