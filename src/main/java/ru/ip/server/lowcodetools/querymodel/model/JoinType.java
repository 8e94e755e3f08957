/*
 * Lists the five SQL join kinds a Join can carry.
 */
package ru.ip.server.lowcodetools.querymodel.model;

public enum JoinType {LEFT, RIGHT, CROSS, FULL, INNER}
