/*
 * Contract for the record lifecycle handlers: display, initialization, create, update, delete,
 * event dispatch and button handling, with the previous record passed in for events and buttons.
 */
package ru.ip.server.logic;

import ru.ip.server.entity.EntityDTO;

public interface InternalLogicEngineInterface {

	public void processDisplay(EntityDTO entityDTO);
	
	public void processInitialization(EntityDTO entityDTO);
	
	public void processCreate(EntityDTO entityDTO);
	
	public void processUpdate(EntityDTO entityDTO);
	
	public void processDelete(EntityDTO entityDTO);
	
	public void processEvent(Integer eventId, EntityDTO entityDTO, EntityDTO oldRecord);
	
	public void processButton(Integer buttonId, EntityDTO entityDTO, EntityDTO oldRecord);

}
