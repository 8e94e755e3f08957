/*
 * Queue of write events. Each added event runs at once unless openTransaction has been called; in
 * that case events wait until commit, and rollback drops them. One flush runs every queued event
 * through a single SessionsHolder, then commits all sessions together, or rolls them all back and
 * clears the queue on any failure.
 */
package ru.ip.server.database.write;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import ru.ip.server.database.sql.SQLExceptionUtils;

public class EntityWriterService {

    private boolean isLongTransaction = false;

    private final Queue<WriteEvent> writeEvents = new LinkedList<>();

    public void addEvent(WriteEvent event) {
        writeEvents.add(event);
        writeEntity();
    }

    public void openTransaction() {
        isLongTransaction = true;
    }

    public void commit(){
        isLongTransaction = false;
        writeEntity();
    }

    public void rollback(){
        isLongTransaction = false;
        writeEvents.clear();
    }

    /**
     * Only pending events are searched. Outside a long transaction, writeEntity drains the queue
     * on every addEvent, so this list is then empty.
     */
    public List<Integer> getToDeleteRecordIdsByTable(String tableName){
        return writeEvents.stream()
                .filter(event -> event instanceof DeleteEventKeyCollector)
                .filter(event -> event.entityDescription.getTableName().equals(tableName))
                .flatMap(event -> ((DeleteEventKeyCollector)event).collectKeys())
                .collect(Collectors.toList());
    }

    private void writeEntity(){
        if(isLongTransaction) return;

        if(writeEvents.isEmpty()) return;

        SessionsHolder sessionsHolder = new SessionsHolder();
        try {
            // poll removes each event before it runs, so an event that succeeds is not repeated on
            // a later flush.
            while (Boolean.FALSE.equals(writeEvents.isEmpty())) {
                writeEvents.poll()
                           .write(sessionsHolder);
            }
            sessionsHolder.complexCommit();
        } catch(Exception e) {
            sessionsHolder.complexRollBack();
            // Events not yet polled are discarded too, and the normalized exception is rethrown.
            writeEvents.clear();
            throw SQLExceptionUtils.normalizeInsertUpdateDeleteException(e);
        } finally {
            sessionsHolder.closeSessions();
        }
    }
}
