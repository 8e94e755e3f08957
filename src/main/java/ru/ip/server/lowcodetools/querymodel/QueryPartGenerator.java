package ru.ip.server.lowcodetools.querymodel;

/**
 * Renders one QueryPart as native SQL; NativeQueryGenerator picks the implementation by source
 * type.
 */
public interface QueryPartGenerator {

	/**
	 * Сгенерировать нативный SQL-запрос по конструкции QueryPart
	 */
	public String generateQuery();
}
