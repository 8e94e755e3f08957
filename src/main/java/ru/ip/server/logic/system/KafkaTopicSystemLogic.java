/*
 * Maintains the isNew flag and initialization status of kafkatopic records. Insert always marks a
 * record new with status NEW. Update clears isNew once the status holds any value other than NEW.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

@SystemTableName(name = "kafkatopic")
public class KafkaTopicSystemLogic implements SystemLogicInterface {

    /**
     * Only NEW is written by this class, and beforeUpdate compares against it; the other values
     * are declared for the rest of the topic lifecycle.
     */
    public static final String INITIALIZATION_STATUS_FIELD = "initializationStatus";
    public static final String INIT_STATUS_NEW = "NEW";
    public static final String INIT_STATUS_WAITING = "WAITING";
    public static final String INIT_STATUS_PROGRESS = "INITIALIZING";
    public static final String INIT_STATUS_SUCCESS = "SUCCESS";
    public static final String INIT_STATUS_FAILED = "FAILED";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        entityDTO.set("isNew", true);
        entityDTO.set(INITIALIZATION_STATUS_FIELD, INIT_STATUS_NEW);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        String currentInitStatus = entityDTO.getAsString(INITIALIZATION_STATUS_FIELD);
        // A null status leaves isNew unchanged, and so does "new" in any case, while "WAITING"
        // sets it to false; nothing here ever sets isNew back to true on update.
        if (currentInitStatus != null &&
                !INIT_STATUS_NEW.equalsIgnoreCase(currentInitStatus)) {
            entityDTO.set("isNew", false);
        }
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

}
