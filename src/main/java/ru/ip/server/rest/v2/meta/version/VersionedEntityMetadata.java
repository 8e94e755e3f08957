/*
 * Wraps an entity description's record metadata, tagged with type "entity" and the description's
 * entity type id.
 */
package ru.ip.server.rest.v2.meta.version;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.rest.v2.meta.RecordMetadata;

public class VersionedEntityMetadata extends VersionedMetadata {
    private RecordMetadata entity;

    VersionedEntityMetadata() {
    }

    public VersionedEntityMetadata(EntityDescription entityDescription) {
        super("entity", entityDescription.getEntityTypeId());
        entity = new RecordMetadata(entityDescription);
        // The version is the table name, an underscore and the hash of the metadata; for example,
        // table orders hashing to 123 gives orders_123.
        setVersion(entityDescription.getTableName() + "_" + MetadataVersionUtils.getVersionHash(entity));
    }

    public RecordMetadata getEntity() {
        return entity;
    }
}
