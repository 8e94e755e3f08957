/*
 * Integer ids of entity lifecycle and UI events; the private constructor stops the class from
 * being instantiated.
 */
package ru.ip.server.logic;

public class EventType {
	
	private EventType(){
	}

	public static final Integer ON_DISPLAY = 0;
	public static final Integer BEFORE_CREATE = 1;
	public static final Integer AFTER_CREATE = 2;
	public static final Integer BEFORE_UPDATE = 3;
	public static final Integer AFTER_UPDATE = 4;
	public static final Integer BEFORE_DELETE = 5;
	public static final Integer AFTER_DELETE = 6;
	public static final Integer BEFORE_TRANSITION = 7;
	public static final Integer AFTER_TRANSITION = 8;
	public static final Integer UI_ON_DISPLAY = 10;
	public static final Integer UI_ON_DATA_CHANGE = 11;
		
	/**
	 * Compares with equals, so a null or boxed id works; only ids 10 and 11 count as UI events,
	 * and ids 0 through 8 do not.
	 */
	public static boolean isUIEvent(Integer eventId) {
		return  UI_ON_DISPLAY.equals(eventId) || 
				UI_ON_DATA_CHANGE.equals(eventId);
	}
	
}
