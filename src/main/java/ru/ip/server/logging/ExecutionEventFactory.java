/*
 * Static factory for ExecutionEvent. The start variants produce START events and the end variants
 * produce STOP events. Each takes the record tag either directly or from an EntityDTO through
 * EntityDTO.getTag. The class also defines public string labels such as rule, transition and the
 * direct insert, update and delete operations.
 */
package ru.ip.server.logging;

import ru.ip.server.entity.EntityDTO;

public class ExecutionEventFactory {
	
	public static final String RULE = "rule"; 
	public static final String TRANSITION = "transition"; 
	public static final String PROCESS_EVENT_RULES = "processEventRules"; 
	public static final String PROCESS_BUTTON_RULES = "processButtonRules"; 
	public static final String DIRECT_INSERT = "directInsert"; 
	public static final String DIRECT_UPDATE = "directUpdate"; 
	public static final String DIRECT_DELETE = "directDelete"; 
	public static final String ENTITY_DO_INSERT = "EntityDTO.doInsert"; 
	public static final String ENTITY_DO_UPDATE = "EntityDTO.doUpdate"; 
	public static final String ENTITY_DO_DELETE = "EntityDTO.doDelete"; 
	public static final String RESET_TRANSITION_WAIT_LIST = "resetTransitionsWaitList"; 
	
	/**
	 * Private constructor, since only the static methods are used.
	 */
	private ExecutionEventFactory() {}
	
	/**
	 * Tag resolution is left to EntityDTO.getTag, so that method decides what a null entity
	 * yields.
	 */
	public static ExecutionEvent start(String codeClass, Object codeId, EntityDTO entityDTO) {
		return new ExecutionEvent(ExecutionEvent.START_TYPE, codeClass, codeId, EntityDTO.getTag(entityDTO));
	}

	public static ExecutionEvent start(String codeClass, Object codeId, String recordTag) {
		return new ExecutionEvent(ExecutionEvent.START_TYPE, codeClass, codeId, recordTag);
	}

	public static ExecutionEvent end(String codeClass, Object codeId, EntityDTO entityDTO) {
		return new ExecutionEvent(ExecutionEvent.STOP_TYPE, codeClass, codeId, EntityDTO.getTag(entityDTO));
	}

	public static ExecutionEvent end(String codeClass, Object codeId, String recordTag) {
		return new ExecutionEvent(ExecutionEvent.STOP_TYPE, codeClass, codeId, recordTag);
	}

}
