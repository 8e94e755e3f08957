/*
 * Detail level: SIMPLE makes constructors skip FULL-only parts such as form definitions.
 */
package ru.ip.server.rest.v2.meta;

public enum DisplayMetadataMode {
    SIMPLE, FULL;
}
