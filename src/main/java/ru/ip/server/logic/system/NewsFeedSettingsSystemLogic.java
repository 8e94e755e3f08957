/*
 * Keeps the news query table in step with feed settings: after a settings record is inserted or
 * updated, NewsFeedTableBuilder rebuilds the table for the feed that the record's newsFeedId
 * points to.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.report.news.NewsFeedTableBuilder;

@SystemTableName(name="newsfeedSettings")
public class NewsFeedSettingsSystemLogic implements SystemLogicInterface
{
    public static final String NEWS_FEED_ID = "newsFeedId";

    @Override
    public void beforeInsert(EntityDTO dto) {}

    @Override
    public void afterInsert(EntityDTO dto)
    {
        // A settings record with no newsFeedId triggers no rebuild, and updates reach this check
        // through afterUpdate.
        if(dto.getAsInteger(NEWS_FEED_ID) != null)
        {
            NewsFeedTableBuilder.updateNewsQueryTable(dto.getAsInteger(NEWS_FEED_ID));
        }
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord) {}

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        afterInsert(dto);
    }
}
