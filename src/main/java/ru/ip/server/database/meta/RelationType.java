/*
 * Named kind codes matching the values RelationDefinition.relType holds; the private constructor
 * prevents instances.
 */
package ru.ip.server.database.meta;

public class RelationType {

  public static final Character VIEW = 'v';
  public static final Character MATERIALIZED_VIEW = 'm';
  public static final Character TABLE = 'r';
  public static final Character PARTITIONED_TABLE = 'p';
  public static final Character INDEX = 'i';
  public static final Character PARTITIONED_INDEX = 'I';
  public static final Character SEQUENCE = 'S';

  private RelationType() {}
}
