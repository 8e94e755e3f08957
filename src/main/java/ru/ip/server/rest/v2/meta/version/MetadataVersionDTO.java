/*
 * Copies type, id and version from a VersionedMetadata when built and exposes them through
 * getters, so later changes to the source object's fields are not picked up.
 */
package ru.ip.server.rest.v2.meta.version;

public class MetadataVersionDTO {
    String type;
    Number id;
    String version;

    public MetadataVersionDTO(VersionedMetadata versionedMetadata) {
        this.type = versionedMetadata.getType();
        this.id = versionedMetadata.getId();
        this.version = versionedMetadata.getVersion();
    }

    public String getType() {
        return type;
    }

    public Number getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }
}
