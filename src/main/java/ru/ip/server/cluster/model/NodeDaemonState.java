/*
 * Holds a daemon's name and its state text, both fixed when the object is constructed.
 */
package ru.ip.server.cluster.model;

public class NodeDaemonState {
    private final String name;
    private final String state;

    public NodeDaemonState(String daemonName, String state) {
        this.name = daemonName;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }
}
