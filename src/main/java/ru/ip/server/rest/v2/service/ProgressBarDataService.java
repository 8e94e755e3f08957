/*
 * Progress bar data uses the inherited plain-list behaviour unchanged.
 */
package ru.ip.server.rest.v2.service;

public class ProgressBarDataService extends PlainListDataService {
}
