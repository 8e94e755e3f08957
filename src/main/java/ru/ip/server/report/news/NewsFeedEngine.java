/*
 * Lists publications as news items. It builds a condition for active publications whose expiration
 * time is still ahead, has EntityAccess append an allowed-workspace condition, runs the query and
 * converts each record through NewsUtils.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.NewsUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedEngine {
    /**
     * Page size that NewsFeedService.getNewsEvents uses when no count is given.
     */
    public final static Integer DEFAULT_PAGE_SIZE = 100;

    public static List<NewsItemDTO> getPublicationList() {
        List<NewsItemDTO> news = new ArrayList<>();
        EntityDescription peDescription = CacheManager.getInstance().getEntityDescription("PUBLICATION");
        String whereQuery = "isActive=1 and expirationTime>LOCALTIMESTAMP";
        whereQuery = EntityAccess.appendAllowedWorkspaceQuery(peDescription, whereQuery);

        List<EntityDTO> publicationList = QueryUtils.select()
            .from(peDescription).where(whereQuery).getRecordList();

        for (EntityDTO publication : publicationList) {
            news.add(NewsUtils.getPublicationNewsItem(publication));
        }

        return news;
    }
}
