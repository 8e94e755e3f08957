/*
 * Four states; their declaration order fixes their ordinal() and compareTo results.
 */
package ru.ip.server.workspace;

public enum WorkspaceDeploymentStatus {
    NEW,
    DEPLOYING,
    AVAILABLE,
    IN_USE
}
