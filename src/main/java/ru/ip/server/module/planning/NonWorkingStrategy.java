package ru.ip.server.module.planning;

/**
 * What a schedule does with a planned date that falls on a non-working day: SKIP it for the next
 * working one of the schedule, move it to the working day BEFORE or AFTER it, or DROP it.
 */
public enum NonWorkingStrategy {
    SKIP, BEFORE, AFTER, DROP;

    public static NonWorkingStrategy getDefault() {
        return SKIP;
    }
}
