/*
 * Bundles a table name, record id, model name, argument string and remote address. With no
 * setters, values come only from the five-argument constructor; the empty constructor leaves them
 * all null.
 */
package ru.ip.server.rest.v2.request;

public class RunModelRequest {
    private String tableName;
    private Integer recordId;
    private String modelName;
    private String modelArgs;
    private String remoteAddress;

    public RunModelRequest() {
    }

    /**
     * The last argument, endpointAddress, is stored as remoteAddress and returned by
     * getRemoteAddress.
     */
    public RunModelRequest(String tableName, Integer recordId, String modelName, String modelArgs, String endpointAddress) {
        this.tableName = tableName;
        this.recordId = recordId;
        this.modelName = modelName;
        this.modelArgs = modelArgs;
        this.remoteAddress = endpointAddress;
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelArgs() {
        return modelArgs;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }


}
