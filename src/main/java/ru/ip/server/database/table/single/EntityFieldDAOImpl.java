/*
 * Binds the generic PhysicalTableDAOImpl operations to EntityField and adds nothing.
 */
package ru.ip.server.database.table.single;

public class EntityFieldDAOImpl extends PhysicalTableDAOImpl<EntityField> implements PhysicalTableDAO<EntityField>
{
}
