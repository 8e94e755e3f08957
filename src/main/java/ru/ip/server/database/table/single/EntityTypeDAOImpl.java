/*
 * Binds the generic PhysicalTableDAOImpl operations to EntityType and adds nothing.
 */
package ru.ip.server.database.table.single;

public class EntityTypeDAOImpl extends PhysicalTableDAOImpl<EntityType> implements PhysicalTableDAO<EntityType>
{
}
