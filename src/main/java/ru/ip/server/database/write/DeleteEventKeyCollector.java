/*
 * Exposes the record keys that a queued delete event will remove.
 */
package ru.ip.server.database.write;

import java.util.stream.Stream;

public interface DeleteEventKeyCollector {
    Stream<Integer> collectKeys();
}
