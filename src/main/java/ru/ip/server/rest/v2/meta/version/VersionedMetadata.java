package ru.ip.server.rest.v2.meta.version;

/**
 * Metadata that carries a version: its type, the id of the described object and a version string.
 */
public class VersionedMetadata {
    private String type;
    private Number id;
    private String version;

    VersionedMetadata() {
    }

    public VersionedMetadata(String type, Number id) {
        this.type = type;
        this.id = id;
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

    public void setVersion(String version) {
        this.version = version;
    }
}
