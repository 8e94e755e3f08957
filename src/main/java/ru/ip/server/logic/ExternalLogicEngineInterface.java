/*
 * Entity record operations offered to callers: reads, counts, initialization, create, update,
 * clone, delete, attachments and button actions.
 */
package ru.ip.server.logic;

import java.io.InputStream;
import java.util.List;

import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.entity.EntityDTO;

public interface ExternalLogicEngineInterface {

	EntityDTO getEntity(Integer entityId);

	EntityDTO getEntity(SimpleQuery query);

	Integer getCount();

	Integer getCount(String whereQuery);

	/**
	 * initializeAsNew selects NEW, BY_ENTITY or CLONE; in ExternalLogicEngine, sourceEntityDTO is
	 * read only for the latter two.
	 */
	EntityDTO initializeEntity(EntityInitializationType initializeAsNew, EntityDTO sourceEntityDTO);

	EntityDTO createEntity(EntityDTO entity);

	/**
	 * Returns a new entity of destinationEntityTypeId filled from sourceEntity.
	 */
	EntityDTO createEntityByEntity(EntityDTO sourceEntity, Integer destinationEntityTypeId);

	EntityDTO updateEntity(EntityDTO entity);

	EntityDTO cloneEntity(EntityDTO entity);

	void deleteEntity(EntityDTO entity);

	Integer createAttachment(String fileName, byte[] data);

	Integer createAttachment(String fileName, InputStream is);

	void deleteAttachment(Integer attachmentId);
	
	/**
	 * The built-in button ids are the *_BUTTON_ID constants in ExternalLogicEngine,
	 * and any other id is handled as a custom button.
	 */
	EntityDTO processButton(Integer buttonId, EntityDTO entity);

	void processButton(Integer buttonId, List<EntityDTO> entityList);
	
}
