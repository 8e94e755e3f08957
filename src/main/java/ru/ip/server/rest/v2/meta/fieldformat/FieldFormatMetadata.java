/*
 * Empty abstract root that gives all format metadata classes one common type.
 */
package ru.ip.server.rest.v2.meta.fieldformat;

public abstract class FieldFormatMetadata {

}
