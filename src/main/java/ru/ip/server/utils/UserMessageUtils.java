/*
 * Reads, counts, deletes and marks as shown the per-user rows of the usermessage table. Every
 * database-facing method first checks a flag, computed once from whether the system workspace has
 * a usermessage entity description. When that description is absent, these methods return an empty
 * list or zero, or do nothing. The cached count path skips that check and only guards against a
 * null user id.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.ip.server.Constants;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.UserMessageCache;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class UserMessageUtils {

    private static final Log log = Log.getLogger(UserMessageUtils.class);

    /**
     * Null until the first getUserMessagesEnabled call, then fixed for the life of the class,
     * since nothing else assigns it.
     */
    private static Boolean isUserMessagesEnabled = null;

    private UserMessageUtils() {
    }

    private static boolean getUserMessagesEnabled() {
        if (isUserMessagesEnabled == null) {
            Optional<EntityDescription> entityDescription =
                    EntityDescriptionCache.getInstance().findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "usermessage");
            isUserMessagesEnabled = entityDescription.isPresent();
        }

        return isUserMessagesEnabled;
    }

    public static Integer getMessageCountFromCache(Integer userId) {
        if(userId == null) {
            return 0;
        }

        return UserMessageCache.getInstance().get(userId);
    }

    public static List<EntityDTO> getAllMessagesFromDB(Integer userId) {
        if(userId == null || !getUserMessagesEnabled()) {
            return Collections.emptyList();
        }

        return getBasicMessageQuery(userId).getRecordList();
    }

    public static List<EntityDTO> getNotShownMessagesFromDB(Integer userId) {
        if(userId == null || !getUserMessagesEnabled()) {
            return Collections.emptyList();
        }

        // Unlike getAllMessagesFromDB, a query failure here is logged and turned into an empty
        // list.
        try{
            return getBasicMessageQuery(userId).andWhere("isShownToUser=false").getRecordList();
        } catch (Exception e) {
            log.error("Failed to get not shown messages.", e);
            return Collections.emptyList();
        }
    }

    private static SimpleQuery getBasicMessageQuery(Integer userId) {
        // Shared base query: all usermessage rows whose userId equals the bound parameter; callers
        // add filters or choose how to fetch.
        return QueryUtils.select().from("usermessage")
                .where("userId=:_u_id")
                .bind("_u_id", userId);
    }

    public static Integer getMessageCountFromDB(Integer userId) {
        if(userId == null || !getUserMessagesEnabled()) {
            return 0;
        }

        return QueryUtils.select().from("usermessage")
                .where("userId=:_u_id")
                .bind("_u_id", userId)
                .getCount();
    }

    public static void flushMessages(Integer userId) {
        try {
            if(!getUserMessagesEnabled()) {
                return;
            }

            // Deletes rows that were already shown or were not closed by the user, where a null
            // isCloseByUser counts as not closed. The cache entry is dropped only after the delete
            // succeeds, and any failure is logged, not rethrown.
            BatchWriteUtils.deleteRecordsByQuery("usermessage",
                    "userId=:_u_id AND (isShownToUser=1 or isCloseByUser is null or isCloseByUser=0)",
                    Collections.singletonMap("_u_id", userId));
            UserMessageCache.getInstance().remove(userId);
        } catch (Exception e) {
            log.error("Failed to flush usermessages for userId=" + userId + ": " + ExceptionUtils.getCauseMessage(e), e);
        }

    }

    public static void showMessageToUser(Integer userId, Integer messageId) {
        if(!getUserMessagesEnabled()) {
            return;
        }

        // Both the message id and the user id must match, so a message belonging to another user
        // is left untouched; no matching row means no update.
        EntityDTO userMessageDTO =
                QueryUtils.select().from("usermessage")
                    .where("userMessageId=:_u_m_id")
                    .andWhere("userId=:_u_id")
                    .bind("_u_m_id", messageId)
                    .bind("_u_id", userId).getRecord();
        if(userMessageDTO != null) {
            userMessageDTO.set("isShownToUser", true);
            userMessageDTO.doUpdate();
        }
    }
}
