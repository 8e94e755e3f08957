/*
 * Turns publication records and user-message records into NewsItemDTO news items, and tracks which
 * publications each user has read. The unread count and mark-all-read both compare the ids of
 * active publications with the ids in the user's read log. Mark-all-read writes the missing log
 * rows in one batch and then drops the user's UnreadNewsCache entry. Both item builders fill id,
 * type, author and creation time through setCommonInfo.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.report.news.NewsItemDTO;
import ru.ip.server.report.news.NewsType;
import ru.ip.server.security.User;

/**
 * Publications and push messages as news items, and the per-user read log of publications
 * (PUBLICATIONREADLOG: publicationId, userId).
 */
public class NewsUtils {

    /**
     * Active, not expired publications of the allowed workspaces, as in NewsFeedEngine.
     */
    private static List<Integer> getActivePublicationIds() {
        EntityDescription peDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.PUBLICATION);
        String whereQuery = EntityAccess.appendAllowedWorkspaceQuery(peDescription, "isActive=1 and expirationTime>LOCALTIMESTAMP");
        // getIds answers the key values of the matching publication rows.
        return QueryUtils.select().from(peDescription).where(whereQuery).getIds();
    }

    /**
     * A publication logged twice appears twice in this list; callers only test contains, so their
     * results do not change.
     */
    private static List<Integer> getReadPublicationIds(Integer userId) {
        return QueryUtils.select("publicationId").from(EntityNameConstants.PUBLICATIONREADLOG)
                .where("userId=:_u_id").bind("_u_id", userId).getIntegerList("publicationId");
    }

    public static Integer getUnreadPublicationsCount(Integer userId) {
        List<Integer> readIds = getReadPublicationIds(userId);
        // Example: active ids [3, 5, 8] and read ids [5, 9] leave 3 and 8, so the count is 2. Read
        // rows for inactive or expired publications, such as 9, do not lower the count.
        return (int) getActivePublicationIds().stream().filter(id -> !readIds.contains(id)).count();
    }

    /**
     * Writes a read-log row for every active publication the user has not read yet.
     */
    public static void markAllPublicationsAsRead(Integer userId) {
        List<Integer> readIds = getReadPublicationIds(userId);
        List<EntityDTO> readLogs = getActivePublicationIds().stream()
                .filter(id -> !readIds.contains(id))
                .map(publicationId -> {
                    EntityDTO readLog = new EntityDTO(EntityNameConstants.PUBLICATIONREADLOG);
                    readLog.set("publicationId", publicationId);
                    readLog.set("userId", userId);
                    return readLog;
                }).collect(Collectors.toList());
        // When every active publication is already read, nothing is inserted and the cache entry
        // is kept.
        if (!readLogs.isEmpty()) {
            BatchWriteUtils.insertRecords(EntityNameConstants.PUBLICATIONREADLOG, readLogs);
            // The cache entry is dropped only after the rows are written, so any cached unread
            // state for this user does not outlive the insert.
            UnreadNewsCache.getInstance().remove(userId);
        }
    }

    public static NewsItemDTO getPublicationNewsItem(EntityDTO publication) {
        NewsItemDTO news = new NewsItemDTO();
        setCommonInfo(news, publication);
        news.setNewsType(NewsType.PUBLICATION);
        news.setTitle(publication.getAsString(FieldNameConstants.DISPLAY_NAME));
        news.setBody(publication.getAsString("description"));
        // A null isOnTop reads as false.
        news.setOnTop(publication.getAsBooleanNullSub("isOnTop", false));
        Integer userId = ContextUtils.getCurrentUserId();
        // The item is new only when there is a current user and that user has no read-log row for
        // this publication. Without a user context it is never new. Each call runs one read-log
        // query.
        news.setNew(userId != null && !getReadPublicationIds(userId).contains(publication.getKeyValue()));
        return news;
    }

    public static NewsItemDTO getPublicationItemByUserMessage(EntityDTO userMessage) {
        NewsItemDTO news = new NewsItemDTO();
        setCommonInfo(news, userMessage);
        news.setNewsType(NewsType.PUSH_MESSAGE);
        news.setRelatedEntityTypeId(userMessage.getAsInteger("entityTypeId"));
        news.setRelatedEntityId(userMessage.getAsInteger("entityId"));
        news.setBody(userMessage.getAsString("message"));
        news.setLevel(userMessage.getAsString("level"));
        news.setTitle(userMessage.getAsString("title"));
        news.setNotificationEntityId(userMessage.getAsInteger("notificationId"));
        news.setCloseByUser(userMessage.getAsBooleanNullSub("isCloseByUser", false));
        news.setShownToUser(userMessage.getAsBooleanNullSub("isShownToUser", false));
        // A push message stays new until it has been shown to the user. A null isShownToUser reads
        // as false, so such a message is new.
        news.setNew(!news.getShownToUser());
        return news;
    }

    private static void setCommonInfo(NewsItemDTO news, EntityDTO record) {
        news.setEntityTypeId(record.getEntityTypeId());
        news.setEntityId(record.getKeyValue());
        news.setCreatedById(record.getCreatedById());
        news.setCreatedTime(record.getCreatedTime());
        // createdByName is set only when UserUtils finds the author; otherwise it stays unset.
        User user = UserUtils.getUser(record.getCreatedById());
        if (user != null) {
            news.setCreatedByName(user.getFullName());
        }
    }
}
