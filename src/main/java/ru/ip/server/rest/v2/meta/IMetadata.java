package ru.ip.server.rest.v2.meta;

/**
 * Just a marker interface to unite all metadata elements
 */
public interface IMetadata {
	
}
