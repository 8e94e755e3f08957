package ru.ip.server.workspace;

/**
 * Subscription status of a SaaS workspace, stored as its name in the workspace's status. INACTIVE
 * is the trial state (SAASUtils.isTrialMode).
 */
public enum WorkspaceSubscriptionStatus {
    INACTIVE
}
