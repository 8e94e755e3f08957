package ru.ip.server.exception;

/**
 * Исключение связанное с ограничением памяти сервера.
 */
public class MemoryLimitException extends ServerException {

    private static final long serialVersionUID = 1164922877136585716L;

    /**
     * Unchecked, and the given text becomes the message unchanged.
     */
    public MemoryLimitException(String exceptionString) {
        super(exceptionString);
    }

}
