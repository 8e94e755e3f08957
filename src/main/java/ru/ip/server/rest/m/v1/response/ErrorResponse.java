/*
 * Builds a base response with the ERROR status and, when given an exception, adds one ERROR-typed
 * message holding the exception's cause message.
 */
package ru.ip.server.rest.m.v1.response;

import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.ExceptionUtils;

public class ErrorResponse extends BaseResponse {
	
	public ErrorResponse() {
		this.status = ResponseStatus.ERROR;
	}
	
	public ErrorResponse(Exception e) {
		this.status = ResponseStatus.ERROR;
		addMessage(new Message(ExceptionUtils.getCauseMessage(e), MessageType.ERROR));
	}

}
