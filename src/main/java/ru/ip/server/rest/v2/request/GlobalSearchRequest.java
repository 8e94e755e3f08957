/*
 * Reuses TextSearchRequest under a separate type name and adds no members.
 */
package ru.ip.server.rest.v2.request;

public class GlobalSearchRequest extends TextSearchRequest {

}
