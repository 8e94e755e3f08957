/*
 * Immutable holder of the four ids that identify one entity-to-attachment link: entity type,
 * entity record, field and attachment. They are set once in the constructor and only read back
 * through getters.
 */
package ru.ip.server.entity;

public class EntityAttachmentDTO {
    private final Integer entityTypeId;
    private final Integer entityId;
    private final Integer entityFieldId;
    private final Integer attachmentId;

    /**
     * No argument is checked, so any of the ids may be null.
     */
    public EntityAttachmentDTO(Integer entityTypeId,
                               Integer entityId,
                               Integer entityFieldId,
                               Integer attachmentId) {
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
        this.entityFieldId = entityFieldId;
        this.attachmentId = attachmentId;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public Integer getEntityFieldId() {
        return entityFieldId;
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }
}
