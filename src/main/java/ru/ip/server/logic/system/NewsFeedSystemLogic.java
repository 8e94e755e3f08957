/*
 * After a feed record is inserted or updated, its news query table is rebuilt, keyed by the
 * record's own key value. The before hooks do nothing, so saves are never blocked here.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.report.news.NewsFeedTableBuilder;

/**
 * Системная логика для новостей.
 */
@SystemTableName(name="newsfeed")
public class NewsFeedSystemLogic implements SystemLogicInterface
{
    @Override
    public void beforeInsert(EntityDTO dto) {}

    @Override
    public void afterInsert(EntityDTO dto)
    {
        NewsFeedTableBuilder.updateNewsQueryTable(dto.getKeyValue());
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord) {}

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        afterInsert(dto);
    }
}
