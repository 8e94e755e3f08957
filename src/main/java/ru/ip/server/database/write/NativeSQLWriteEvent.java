/*
 * Queues one native SQL statement as a write event, so it runs inside the same deferred commit as
 * the entity writes. The builder fills in the workspace, bindings and case flag. write executes
 * the statement in that workspace's session and keeps the affected-row count.
 */
package ru.ip.server.database.write;

import java.util.Collections;
import java.util.Map;

import org.hibernate.query.NativeQuery;

import ru.ip.server.database.BindingUtils;
import ru.ip.server.datasource.EntityDescription;

public class NativeSQLWriteEvent extends WriteEvent {

    private final String sqlCommand;
    private final int workspaceId;
    private final Map<String, Object> bindings;
    private final boolean isCaseInsensitive;
    /**
     * Stays 0 until write runs. Inside a long transaction, that is only after
     * EntityWriterService.commit.
     */
    private int result;

    NativeSQLWriteEvent(EntityDescription entityDescription, String sqlCommand, int workspaceId, Map<String, Object> bindings,
                        boolean isCaseInsensitive) {
        // An empty entity list leaves the base class with no entities, and the class does not
        // implement DeleteEventKeyCollector, so it adds no pending delete keys.
        super(entityDescription, Collections.emptyList());
        this.sqlCommand = sqlCommand;
        this.workspaceId = workspaceId;
        this.bindings = bindings;
        this.isCaseInsensitive = isCaseInsensitive;
    }

    @Override
    void write(SessionsHolder writeSessionsHolder) {
        NativeQuery<?> nativeQuery = writeSessionsHolder.getSessionByWorkspace(workspaceId).createNativeQuery(sqlCommand);
        // BindingUtils sets the bindings on the query, and the case-insensitivity flag is passed
        // along to it.
        BindingUtils.setBingingParameters(nativeQuery, bindings, isCaseInsensitive);
        result = nativeQuery.executeUpdate();
    }

    public int getResult() {
        return result;
    }

    public static NativeSQLWriteEventBuilder builder(EntityDescription entityDescription, String sqlCommand){
        return new NativeSQLWriteEventBuilder(entityDescription, sqlCommand);
    }

    public static class NativeSQLWriteEventBuilder {
        private final EntityDescription entityDescription;
        private final String sqlCommand;
        private int workspaceId;
        /**
         * Defaults apply when the builder is not told otherwise: no bindings and case-sensitive
         * binding.
         */
        private Map<String, Object> bindings = Collections.emptyMap();
        private boolean isCaseInsensitive = false;

        private NativeSQLWriteEventBuilder(EntityDescription entityDescription, String sqlCommand) {
            this.entityDescription = entityDescription;
            this.sqlCommand = sqlCommand;
            // The workspace defaults to the description's workspace; workspaceId(...) can send the
            // statement to another one.
            this.workspaceId = entityDescription.getWorkspaceId();
        }

        public NativeSQLWriteEventBuilder bindings(Map<String, Object> bindings){
            this.bindings = bindings;
            return this;
        }

        public NativeSQLWriteEventBuilder workspaceId(int workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public NativeSQLWriteEventBuilder isCaseInsensitive(boolean isCaseInsensitive) {
            this.isCaseInsensitive = isCaseInsensitive;
            return this;
        }

        /**
         * Each call creates a new event holding the same bindings map reference.
         */
        public NativeSQLWriteEvent build(){
            return new NativeSQLWriteEvent(entityDescription, sqlCommand, workspaceId, bindings, isCaseInsensitive);
        }
    }

}
