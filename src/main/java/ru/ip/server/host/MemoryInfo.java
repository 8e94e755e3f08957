/*
 * Immutable pair of total and available memory in bytes; HostInfoService leaves a value null when
 * it cannot read it.
 */
package ru.ip.server.host;

/**
 * Память узла в байтах: всего и доступно.
 */
public class MemoryInfo {
    private final Long total;
    private final Long available;

    public MemoryInfo(Long total, Long available) {
        this.total = total;
        this.available = available;
    }

    public Long getTotal() {
        return total;
    }

    public Long getAvailable() {
        return available;
    }
}
