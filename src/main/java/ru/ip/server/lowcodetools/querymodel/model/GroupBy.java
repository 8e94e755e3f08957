/*
 * Adds nothing to TableFieldWithOrder; only its type tells grouping entries apart.
 */
package ru.ip.server.lowcodetools.querymodel.model;

public class GroupBy extends TableFieldWithOrder {
}
