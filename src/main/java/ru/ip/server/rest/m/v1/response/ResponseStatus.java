package ru.ip.server.rest.m.v1.response;

/**
 * API response status
 */
public enum ResponseStatus {

	/**
	 * Обработка запроса завершилась успешно
	 */
	SUCCESS,

	/**
	 * Обработка запроса завершилась с ошибкой (ошибкой сервера или некорректный запрос)
	 */
	ERROR

}
