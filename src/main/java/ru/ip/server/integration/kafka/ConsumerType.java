/*
 * Lists the kinds of Kafka message consumers that settings can target. fromString maps text to a
 * constant, accepting either the constant name or the name of a matching AccessObjectType.
 */
package ru.ip.server.integration.kafka;

import ru.ip.server.access.AccessObjectType;

public enum ConsumerType {
    USER,
    ACCESS_GROUP,
    CALCULATED_USER,
    CALCULATED_ACCESS_GROUP,
    SUBSYSTEM;
    /**
     * Ищет тип по имени константы, затем по имени соответствующего AccessObjectType
     */
    public static ConsumerType fromString(String impName) {
        // Matching ignores case, so "subsystem" returns SUBSYSTEM; a null argument throws
        // NullPointerException here.
        for (ConsumerType consumerType : values()) {
            if (impName.equalsIgnoreCase(consumerType.name())) {
                return consumerType;
            }
        }
        // SUBSYSTEM has no AccessObjectType alias and is reachable only through its constant name.
        if (AccessObjectType.USER.getName().equalsIgnoreCase(impName)) {
            return USER;
        }
        if (AccessObjectType.CALCULATED_USER.getName().equalsIgnoreCase(impName)) {
            return CALCULATED_USER;
        }
        if (AccessObjectType.ACCESS_GROUP.getName().equalsIgnoreCase(impName)) {
            return ACCESS_GROUP;
        }
        if (AccessObjectType.CALCULATED_ACCESS_GROUP.getName().equalsIgnoreCase(impName)) {
            return CALCULATED_ACCESS_GROUP;
        }

        // Text matching neither a constant nor one of the four aliases is rejected.
        throw new IllegalArgumentException("No ConsumerType with text " + impName + " found");
    }
}
