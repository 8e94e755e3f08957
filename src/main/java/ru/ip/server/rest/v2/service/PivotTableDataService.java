/*
 * Pivot table data is served entirely by the inherited plain-list behaviour.
 */
package ru.ip.server.rest.v2.service;

public class PivotTableDataService extends PlainListDataService {
}
