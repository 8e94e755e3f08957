package ru.ip.server.rest.v2;

import java.util.Optional;

import javax.ws.rs.core.Response;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.request.DefaultRequest;
import ru.ip.server.rest.v2.request.DisplayBasedRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.utils.ContextUtils;

/**
 * Дефолтные методы для REST контроллеров для API V2
 * 
 */
public interface ApiV2RestController {

	/**
	 * Обработка параметров запроса, которые позволяет менять параметры в сессионном контексте,
	 * для допуска скрипта кнопки к этим параметрам.
	 * !!!Для отображений!!!
	 * @param displayDescription дескриптор отображения, по которому сделан запрос
	 * @param request само тело запроса
	 *
	 */
	default void setContextByDisplayDataRequest(DisplayDescription displayDescription, DisplayBasedRequest request) {
		if (request == null)
			request = new DisplayBasedRequest();

		ContextUtils.setSkipDisplayUserSettings(Optional.of(request).map(DefaultRequest::getSkipUserSettings).orElse(false));
		ContextUtils.setSkipDisplayDefaultFilter(Optional.of(request).map(DefaultRequest::getSkipDefaultFilters).orElse(false));
		ContextUtils.setDisplayUserSettingsFavoritesId(Optional.of(request).map(DefaultRequest::getFavoritesId).orElse(0));
		ContextUtils.setEnvironmentVars(Optional.of(request).map(DefaultRequest::getEnvVars).orElse(null));

		request.calculateDisplaySearchFields(displayDescription.getDisplayId());
		ContextUtils.addEnvironmentVar(CodeExecutorVariable.SEARCH_FIELDS.getVarName(), request.getDisplaySearchFields().getSearchFieldValues());
		ContextUtils.addDisplayContext(request.getDisplaySearchFields());
	}

	/**
	 * Сериализация ответа
	 * @param apiV2Response ответ API V2
	 * @return сериализованный ответ
	 */
	default Response toSuccessResponse(ApiV2Response apiV2Response) {
		apiV2Response.setContextVars();
		return Response
				.status(Response.Status.OK)
				.entity(apiV2Response)
				.build();
	}

	/**
	 * Обработка ошибки с сериализованным ответом
	 * @param e ошибка
	 * @return сериализованная ошибка
	 */
	default Response toErrorResponse(Exception e) {
		ContextUtils.logSessionInfo();
		//получаем дефолтную ошибку с контекстом
		final ApiV2Response apiV2Response;
		apiV2Response = new BaseServerResponse();
		//проливаем эксепшен в контекст сообщений
		ContextUtils.addMessage(e);
		apiV2Response.setContextVars();

		//выставим код ошибки
		Response.Status responseStatus = Response.Status.INTERNAL_SERVER_ERROR;
		if(e instanceof IllegalArgumentException)
			responseStatus = Response.Status.BAD_REQUEST;
		else if(e instanceof NotFoundException)
			responseStatus = Response.Status.NOT_FOUND;
		else if(e instanceof AccessException)
			responseStatus = Response.Status.FORBIDDEN;

		return Response.status(responseStatus).entity(apiV2Response).build();
	}
}
