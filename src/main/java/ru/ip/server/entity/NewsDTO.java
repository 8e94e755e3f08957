/*
 * Holds one news feed item and builds it only through static factories, as the constructor is
 * private. createNewsItem reads a feed row through the *_ALIAS column names and, by its record
 * type, fills comment, history or publication fields; getRegistrationNewsItem builds an item for a
 * registered record from the record itself. Each factory sets the item's type, a color taken from
 * the feed description, the body and the related-entity data. join folds a matching item into this
 * one, so close changes by the same author to the same record appear as one entry with a combined
 * body.
 */
package ru.ip.server.entity;

import java.sql.Timestamp;
import java.util.Optional;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.report.news.NewsType;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.UserUtils;

public class NewsDTO {
    /**
     * Column names of a feed row, read by createNewsItem and the set*Fields helpers.
     */
    public static final String ENTITY_TYPE_ID_ALIAS = "entitytype_id";
    public static final String ENTITY_ID_ALIAS = "entity_id";

    public static final String RECORD_TYPE_ALIAS = "rec_type";
    public static final String CREATED_BY_ID_ALIAS = "created_by_id";
    public static final String CREATED_TIME_ALIAS = "created_time";
    /**
     * text1 is the old value for history rows and the first body part for publications.
     */
    public static final String OLD_VALUE_ALIAS = "text1";
    /**
     * text2 is the new value for history rows, the text of a comment, and the second body part for
     * publications.
     */
    public static final String NEW_VALUE_ALIAS = "text2";
    public static final String PARENT_ID_ALIAS = "parent_id";
    public static final String FIELD_NAME_ALIAS = "field_name";
    public static final String WORKSPACE_ID_ALIAS = "workspace_id";
    public static final String RECORD_ID_ALIAS = "rec_id";
    /**
     * Values of the rec_type column, compared ignoring case.
     */
    public static final String RECORD_TYPE_HISTORY = "history";
    public static final String RECORD_TYPE_COMMENT = "comment";
    public static final String RECORD_TYPE_PUBLICATION = "publication";
    private NewsType newsType;
    private Integer entityTypeId;
    private Integer entityId;
    private Integer parentEntityId;
    private String body;
    private Integer avatarId;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    private Integer relatedEntityTypeId;
    private Integer relatedEntityId;
    private String relatedEntityDisplayName;
    private String relatedTitle;
    private String colorCode;

    /**
     * False unless changed through setOnTop.
     */
    private Boolean isOnTop = false;

    /**
     * Private, so items are made only through the static factories.
     */
    private NewsDTO() {

    }

    /**
     * Getters
     **/

    public NewsType getNewsType() {
        return newsType;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public String getBody() {
        return body;
    }

    public Integer getCreatedById() {
        return createdById;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public Integer getRelatedEntityTypeId() {
        return relatedEntityTypeId;
    }

    public Integer getRelatedDisplayId() {
        try {
            // Any exception from the lookup yields null instead of propagating.
            return SystemUtils.getDisplaySettingsIdByEntityTypeId(relatedEntityTypeId, ViewType.LIST);
        } catch (Exception e) {
            return null;
        }
    }

    public Integer getRelatedEntityId() {
        return relatedEntityId;
    }

    public String getRelatedEntityDisplayName() {
        return relatedEntityDisplayName;
    }

    public String getRelatedTitle() {
        return relatedTitle;
    }

    public String getColorCode() {
        return colorCode;
    }

    public Integer getParentEntityId() {
        return parentEntityId;
    }

    public Integer getAvatarId() {
        return avatarId;
    }

    public Boolean getIsOnTop() {
        return isOnTop;
    }

    /**
     * Setters
     **/

    public void setNewsType(final NewsType newsType) {
        this.newsType = newsType;
    }

    public void setEntityTypeId(final Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public void setEntityId(final Integer entityId) {
        this.entityId = entityId;
    }

    public void setParentEntityId(final Integer parentEntityId) {
        this.parentEntityId = parentEntityId;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public void setAvatarId(final Integer avatarId) {
        this.avatarId = avatarId;
    }

    public void setCreatedById(final Integer createdById) {
        this.createdById = createdById;
    }

    public void setCreatedByName(final String createdByName) {
        this.createdByName = createdByName;
    }

    public void setCreatedTime(final Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public void setRelatedEntityTypeId(final Integer relatedEntityTypeId) {
        this.relatedEntityTypeId = relatedEntityTypeId;
    }

    public void setRelatedEntityId(final Integer relatedEntityId) {
        this.relatedEntityId = relatedEntityId;
    }

    public void setRelatedEntityDisplayName(final String relatedEntityDisplayName) {
        this.relatedEntityDisplayName = relatedEntityDisplayName;
    }

    public void setRelatedTitle(final String relatedTitle) {
        this.relatedTitle = relatedTitle;
    }

    public void setColorCode(final String colorCode) {
        this.colorCode = colorCode;
    }

    public void setOnTop(final Boolean onTop) {
        isOnTop = onTop;
    }

    /**
     * Static factories
     **/
    public static NewsDTO createNewsItem(NewsFeedDescription newsFeed, EntityDTO entityDTO, EntityDTO userInfo) {
        // On this path entityTypeId and entityId stay null; only the related ids come from the
        // row, and a null userInfo gives a null avatar.
        final NewsDTO news = new NewsDTO();
        // Тип записи (история, комментарий, публикация)
        final String recType = entityDTO.getAsString(RECORD_TYPE_ALIAS);

        news.createdTime = entityDTO.getAsTimestamp(CREATED_TIME_ALIAS);
        news.createdById = entityDTO.getAsInteger(CREATED_BY_ID_ALIAS);
        news.createdByName = getUserFullName(userInfo);

        news.avatarId = Optional.ofNullable(userInfo).map(usr -> usr.getAsInteger("AVATAR_FILE")).orElse(null);

        news.relatedEntityTypeId = entityDTO.getAsInteger(ENTITY_TYPE_ID_ALIAS);
        news.relatedEntityId = entityDTO.getAsInteger(ENTITY_ID_ALIAS);

        // Looked up by the related type id and reused by setHistoryFields to resolve the changed
        // field.
        EntityDescription recordEntityDescription = CacheManager.getInstance().getEntityDescription(news.relatedEntityTypeId);
        news.relatedEntityDisplayName = LocalizationService.getInstance().getLocalizedName(recordEntityDescription);

        // Any rec_type other than comment or history, null included, is treated as a publication.
        if (RECORD_TYPE_COMMENT.equalsIgnoreCase(recType)) {
            setCommentFields(news, newsFeed, entityDTO);
        } else {
            if (RECORD_TYPE_HISTORY.equalsIgnoreCase(recType)) {
                setHistoryFields(news, newsFeed, recordEntityDescription, entityDTO);
            } else {
                setPublicationFields(news, newsFeed, entityDTO);
            }
        }
        return news;
    }

    public static String getUserFullName(final EntityDTO userInfo) {
        final LocalizationService localizationService = LocalizationService.getInstance();
        // A null userInfo, or one without a fullName, falls back to the localized unknown-user
        // message.
        final String fullName = Optional.ofNullable(userInfo)
                .map(u -> u.getAsString("fullName"))
                .orElse(localizationService.getLocalizedSystemMessage("NewsDTO.unknownUser"));
        // Names starting with "Daemon User " are replaced by the localized system-user message;
        // e.g. "Daemon User 2" becomes that message.
        if (fullName.startsWith("Daemon User ")) {
            return localizationService.getLocalizedSystemMessage("NewsDTO.systemUser");
        }
        return fullName;
    }

    public static void setHistoryFields(NewsDTO news, NewsFeedDescription newsFeed,
                                        EntityDescription recordEntityDescription, EntityDTO entityDTO) {
        final LocalizationService localizationService = LocalizationService.getInstance();
        // History items are always typed UPDATE and use the feed's update color.
        news.newsType = NewsType.UPDATE;
        news.colorCode = newsFeed.getUpdateColorCode();
        // Throws when field_name is not a field of the related entity, so every history row needs
        // a known field.
        EntityField entityField = recordEntityDescription
                .getEntityFieldOrThrowException(entityDTO.getAsString(FIELD_NAME_ALIAS));
        // Empty old or new values are replaced by the localized empty-value message before they
        // enter the template.
        final String oldFieldValue = CommonUtils.emptySub(
                entityDTO.getAsString(OLD_VALUE_ALIAS),
                localizationService.getLocalizedSystemMessage("NewsDTO.emptyFieldValue"));
        final String newFieldValue = CommonUtils.emptySub(
                entityDTO.getAsString(NEW_VALUE_ALIAS),
                localizationService.getLocalizedSystemMessage("NewsDTO.emptyFieldValue"));
        // The body is the localized change template filled with the field's localized name, the
        // old value and the new value.
        news.body = localizationService.getLocalizedSystemMessage(
                "NewsDTO.fieldValueChanged", localizationService.getLocalizedName(entityField),
                oldFieldValue, newFieldValue);
    }

    public static void setCommentFields(NewsDTO news, NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        news.newsType = NewsType.COMMENT;
        news.colorCode = newsFeed.getCommentColorCode();
        // The comment text is used as stored and may be null.
        news.body = entityDTO.getAsString(NEW_VALUE_ALIAS);
        news.parentEntityId = entityDTO.getAsInteger(PARENT_ID_ALIAS);
    }

    public static NewsDTO getRegistrationNewsItem(NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        final NewsDTO news = new NewsDTO();
        // Author, avatar, entity ids and time come from the record via setCommonInfo, and the
        // related ids point at the record itself.
        news.newsType = NewsType.REGISTRATION;
        // Общая для всех информация
        news.setCommonInfo(entityDTO);

        news.relatedEntityTypeId = entityDTO.getEntityTypeId();
        news.relatedEntityId = entityDTO.getKeyValue();
        news.colorCode = newsFeed.getCreateColorCode();

        EntityDescription recordEntityDescription = CacheManager.getInstance()
                .getEntityDescription(news.relatedEntityTypeId);
        // Uses the description's display name, not the localized name that createNewsItem uses.
        news.relatedEntityDisplayName = recordEntityDescription.getDisplayName();

        // The body is the record's display name field.
        news.body = entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        return news;
    }


    public static void setPublicationFields(NewsDTO news, NewsFeedDescription newsFeed, EntityDTO entityDTO) {
        news.newsType = NewsType.PUBLICATION;
        news.colorCode = newsFeed.getPublicationColorCode();
        // Null parts become "", so the break is always present; e.g. text1 "Plan" with a null
        // text2 gives "Plan<br/><br/>".
        news.body = CommonUtils.nullSub(entityDTO.getAsString(OLD_VALUE_ALIAS), "") + "<br/><br/>"
                + CommonUtils.nullSub(entityDTO.getAsString(NEW_VALUE_ALIAS), "");
        news.parentEntityId = entityDTO.getAsInteger(PARENT_ID_ALIAS);
    }


    /**
     * Instance methods
     **/

    private void setCommonInfo(EntityDTO entityDTO) {
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getKeyValue();
        this.createdById = entityDTO.getCreatedById();
        // When no user is found for createdById, the name and avatar stay null.
        User user = UserUtils.getUser(createdById);
        if (user != null) {
            this.createdByName = user.getFullName();
            this.avatarId = user.getAvatarId();
        }
        this.createdTime = entityDTO.getCreatedTime();
    }

    /**
     * Returns true and merges only when both items share type, related record, author and related
     * type, and their created times differ by at most JOIN_TIMEOUT milliseconds; otherwise returns
     * false and changes nothing. Both items need a created time once the earlier checks pass.
     */
    public Boolean join(NewsDTO jNews) {
        if (null == jNews) {
            return false;
        }
        if (!CommonUtils.isSame(this.newsType, jNews.getNewsType())) {
            return false;
        }
        if (!CommonUtils.isSame(this.relatedEntityId, jNews.getRelatedEntityId())) {
            return false;
        }
        if (!CommonUtils.isSame(this.createdById, jNews.getCreatedById())) {
            return false;
        }
        if (!CommonUtils.isSame(this.relatedEntityTypeId, jNews.getRelatedEntityTypeId())) {
            return false;
        }
        // Example: times 30000 ms apart are joined only if JOIN_TIMEOUT is at least 30000.
        if (Math.abs(this.createdTime.getTime() - jNews.getCreatedTime().getTime()) > NewsFeedDescription.JOIN_TIMEOUT) {
            return false;
        }
        // An equal body is not repeated, so joining identical items leaves this body unchanged yet
        // still returns true; no other field of jNews is copied.
        if (!CommonUtils.isSame(this.body, jNews.getBody())) {
            this.body += "<BR>" + jNews.body;
        }
        return true;
    }

    @Override
    public String toString() {
        // colorCode, avatarId, parentEntityId and isOnTop are left out of the text.
        return "NewsDTO [newsType=" + newsType + ", entityTypeId=" + entityTypeId + ", entityId=" + entityId
                + ", body=" + body + ", createdById=" + createdById + ", createdByName=" + createdByName
                + ", createdTime=" + createdTime + ", relatedEntityTypeId=" + relatedEntityTypeId + ", relatedEntityId="
                + relatedEntityId + ", relatedEntityDisplayName=" + relatedEntityDisplayName + ", relatedTitle="
                + relatedTitle + "]";
    }

}
