package ru.ip.server.rest.data;

import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.Client2ServerConverter;

/**
 * A record as a client sends it: field values keyed by field name, for one entity type.
 */
public class ClientEntityDTO {
    private final EntityDescription entityDescription;
    private final Map<String, Object> fields;

    private ClientEntityDTO(EntityDescription entityDescription, Map<String, Object> fields) {
        this.entityDescription = entityDescription;
        this.fields = fields;
    }

    public static ClientEntityDTO fromFieldMap(EntityDescription entityDescription, Map<String, Object> fields) {
        return new ClientEntityDTO(entityDescription, fields);
    }

    /**
     * Converts the client values to server types with Client2ServerConverter.
     */
    public EntityDTO toEntityDTO() {
        return Client2ServerConverter.toEntityDTO(entityDescription, fields);
    }
}
