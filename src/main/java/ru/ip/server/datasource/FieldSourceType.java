/*
 * Enumerates three sources for a field value: plain field, link and calculation.
 */
package ru.ip.server.datasource;

public enum FieldSourceType {
    FIELD, LINK, CALCULATION
}
