package ru.ip.server.database.table.single;

/**
 * Реализация операция над системной таблицей ipworkspace
 */
public class WorkspaceDAOImpl extends PhysicalTableDAOImpl<Workspace> implements PhysicalTableDAO<Workspace> {
}
