/*
 * Exposes POST /v2/button/process/{buttonId}, whose path accepts only digits, to run the rules of
 * one button. Success returns an empty base response through toSuccessResponse. Any exception is
 * logged with the button id and turned into the status-mapped error response.
 */
package ru.ip.server.rest.v2;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.rest.v2.response.BaseServerResponse;

/**
 * Контроллер для запуска правил конкретной кнопки.
 * 
 */
@Path("/v2/button")
public class ButtonRestController implements ApiV2RestController {

	
	private static final Log log = Log.getLogger(ButtonRestController.class);
	
	@POST
	@NoCache
	@GZIP
	@Path("/process/{buttonId : \\d+}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response processNotificationButton(@PathParam("buttonId") int buttonId) {
		try {
			// Both records passed to the rules are new empty DTOs, and no request body is read, so
			// the rules get no record data from the caller.
			RuleEngine.processButtonRules(buttonId, new EntityDTO(), new EntityDTO());
			return toSuccessResponse(new BaseServerResponse());
		} catch (Exception e) {
			log.error("Failed process request with buttonId=" + buttonId);
			return toErrorResponse(e);
		}

	}

}
