/*
 * Loads a news feed record with its colour codes, look-back window in days and per-entity-type
 * settings. The constructor reads the record, caps the number of days at MAX_DAYS_AGO, then
 * queries every settings row of this feed and indexes it by entity type id. NewsFeedService uses
 * the day count as its _days_ago binding and builds one history query part per settings entry.
 */
package ru.ip.server.report.news;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedDescription {
    private static final Log log = Log.getLogger(NewsFeedDescription.class.getName());
    public static final Long JOIN_TIMEOUT = 10000L;
    public static final Integer MAX_DAYS_AGO = 120;
    public static final Integer DAYS_AGO_DEFAULT = 3;
    private final Integer newsFeedId;
    private Integer daysAgoNumber;
    private final String createColorCode;
    private final String updateColorCode;
    private final String commentColorCode;
    private final String publicationColorCode;
    private final String systemName;
    private final Map<Integer, NewsFeedSettings> newsSettingsList = new HashMap<>();

    public NewsFeedDescription(Integer newsFeedId) {
        // Fetches the feed record by id and delegates to the record constructor, which rejects an
        // empty result with IllegalArgumentException.
        this(QueryUtils.getRecordById(EntityNameConstants.NEWSFEED, newsFeedId));
    }

    public NewsFeedDescription(EntityDTO newsFeed) {
        if (CommonUtils.isEmpty(newsFeed)) throw new IllegalArgumentException("newsFeedDTO cant be null");
        newsFeedId = newsFeed.getKeyValue();
        // DAYS_AGO_DEFAULT of 3 is passed to nullSub as the substitute for a missing
        // daysAgoNumber.
        daysAgoNumber = CommonUtils.nullSub(newsFeed.getAsInteger("daysAgoNumber"), DAYS_AGO_DEFAULT);
        createColorCode = newsFeed.getAsString("createColorCode");
        updateColorCode = newsFeed.getAsString("updateColorCode");
        commentColorCode = newsFeed.getAsString("commentColorCode");
        publicationColorCode = newsFeed.getAsString("publicationColorCode");
        systemName = newsFeed.getAsString("systemName");

        // Caps the window: a stored value of 200 is logged and replaced by 120, while values of
        // 120 or less are kept.
        if (daysAgoNumber > NewsFeedDescription.MAX_DAYS_AGO) {
            log.warn("daysAgoNumber for newsFeedDescription " + newsFeedId + " has changed from " + daysAgoNumber + " to " + MAX_DAYS_AGO);
            daysAgoNumber = MAX_DAYS_AGO;
        }

        // Settings rows are not filtered by any active flag; every row with this feed id is
        // loaded.
        List<EntityDTO> feedSettingsDTO = QueryUtils.select().from(EntityNameConstants.NEWSFEEDSETTINGS)
                .where("NEWSFEEDID=:nfid").bind("nfid", newsFeedId).getRecordList();

        if (CommonUtils.isEmpty(feedSettingsDTO)) {
            log.warn("feedSettingsDTO list is NULL!!!");
        }

        for (EntityDTO settingsDTO : feedSettingsDTO) {
            NewsFeedSettings itemSettings = new NewsFeedSettings(settingsDTO);

            // Keyed by entity type id, so two settings rows for the same type leave only the later
            // one.
            newsSettingsList.put(itemSettings.getEntityTypeId(), itemSettings);
        }
    }

    public Integer getNewsFeedId() {
        return newsFeedId;
    }

    public Integer getDaysAgoNumber() {
        return daysAgoNumber;
    }

    public String getCreateColorCode() {
        return createColorCode;
    }

    public String getUpdateColorCode() {
        return updateColorCode;
    }

    public String getCommentColorCode() {
        return commentColorCode;
    }

    public String getPublicationColorCode() {
        return publicationColorCode;
    }

    public String getSystemName() {
        return systemName;
    }

    public Map<Integer, NewsFeedSettings> getNewsSettingsList() {
        return newsSettingsList;
    }
}
