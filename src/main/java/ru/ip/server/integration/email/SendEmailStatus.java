package ru.ip.server.integration.email;

/**
 * Status of an EmailOut record (field SENTSTATUS).
 */
public enum SendEmailStatus {
    /** Ждёт отправки */
    NEW("NEW"),
    /** Отправлено */
    SENT("SENT"),
    /** Не отправлено, будет повтор */
    RETRY("RETRY"),
    /** Не отправлено, попытки исчерпаны */
    FAILED("FAILED");

    private final String name;

    SendEmailStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
