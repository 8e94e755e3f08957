/*
 * Immutable record of a START or STOP marker for a piece of code, identified by class, id and
 * record tag, and stamped with its creation time. toString joins the fields with the timer's
 * separator character.
 */
package ru.ip.server.logging;

import java.sql.Timestamp;

public class ExecutionEvent {
	
	static final String START_TYPE = "START";
	static final String STOP_TYPE = "STOP";

	private final String eventType;	// START/STOP
	private final String codeClass;
	private final Object codeId; 
	private final String recordTag;
	private final Timestamp eventTime;

	/**
	 * Package-private: events are created through ExecutionEventFactory, which supplies the type
	 * constant.
	 */
	ExecutionEvent(String eventType, String codeClass, Object codeId, String recordTag) {
		this.eventType = eventType;
		this.codeClass = codeClass;
		this.codeId = codeId;
		this.recordTag = recordTag;
		this.eventTime = new Timestamp(System.currentTimeMillis());
	}

	public String getEventType() {
		return eventType;
	}

	public String getCodeClass() {
		return codeClass;
	}

	public Object getCodeId() {
		return codeId;
	}

	public String getRecordTag() {
		return recordTag;
	}

	public Timestamp getEventTime() {
		return eventTime;
	}

	@Override
	public String toString() {
		String sepChar = ExecutionTimer.TIMING_SEP_CHAR;
		return eventType + sepChar + codeClass + sepChar + codeId + sepChar + recordTag + sepChar + eventTime;
	}
}
