/*
 * Pairs a remote node address with a SingleRecordRequest. With no setters, values come only from
 * the two-argument constructor; the no-argument constructor leaves both null.
 */
package ru.ip.server.rest.v2.request;

public class ExternalButtonRequest {

    private String remoteNodeAddress;
    private SingleRecordRequest singleRecordRequest;

    public ExternalButtonRequest() {
    }

    public ExternalButtonRequest(String remoteNodeAddress, SingleRecordRequest singleRecordRequest) {
        this.remoteNodeAddress = remoteNodeAddress;
        this.singleRecordRequest = singleRecordRequest;
    }

    public String getRemoteNodeAddress() {
        return remoteNodeAddress;
    }

    public SingleRecordRequest getSingleRecordRequest() {
        return this.singleRecordRequest;
    }
}
