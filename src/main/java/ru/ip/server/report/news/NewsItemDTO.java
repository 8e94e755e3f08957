/*
 * Carries one news feed item as a mutable bean: its type, the entity and a related entity, the
 * author and time, text fields, display flags and action buttons. toMap runs the bean through
 * Jackson's ObjectMapper into a map and passes it to CommonUtils.toSystemCaseMap, and toEntityDTO
 * wraps that map in an EntityDTO. Jackson takes property names from the getters, so the boolean
 * flags appear as onTop, new, closeByUser and shownToUser, not with the "is" of their field names.
 * Under ObjectMapper's default settings, null properties are kept as null entries and createdTime
 * becomes epoch milliseconds.
 */
package ru.ip.server.report.news;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;
import ru.ip.server.utils.CommonUtils;

public class NewsItemDTO {
    private NewsType newsType;
    private Integer entityTypeId;
    private Integer entityId;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    private Integer relatedEntityTypeId;
    private Integer relatedEntityId;
    private String relatedEntityDisplayName;
    private Integer parentEntityId;
    private String colorCode;
    /**
     * Text shown as the item's message, kept separate from description.
     */
    private String body ;
    private String description;
    private Boolean isOnTop;
    private Boolean isNew;
    private String level;
    private Boolean isCloseByUser;
    private String title;
    private Integer notificationEntityId;
    private Integer displayId;
    private Boolean isShownToUser;
    private List<ButtonDTO> buttons;

    public NewsType getNewsType() {
        return newsType;
    }

    public void setNewsType(NewsType newsType) {
        this.newsType = newsType;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public Integer getEntityId() {
        return entityId;
    }

    public void setEntityId(Integer entityId) {
        this.entityId = entityId;
    }

    public Integer getCreatedById() {
        return createdById;
    }

    public void setCreatedById(Integer createdById) {
        this.createdById = createdById;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public Integer getRelatedEntityTypeId() {
        return relatedEntityTypeId;
    }

    public void setRelatedEntityTypeId(Integer relatedEntityTypeId) {
        this.relatedEntityTypeId = relatedEntityTypeId;
    }

    public Integer getRelatedEntityId() {
        return relatedEntityId;
    }

    public void setRelatedEntityId(Integer relatedEntityId) {
        this.relatedEntityId = relatedEntityId;
    }

    public String getRelatedEntityDisplayName() {
        return relatedEntityDisplayName;
    }

    public void setRelatedEntityDisplayName(String relatedEntityDisplayName) {
        this.relatedEntityDisplayName = relatedEntityDisplayName;
    }

    public Integer getParentEntityId() {
        return parentEntityId;
    }

    public void setParentEntityId(Integer parentEntityId) {
        this.parentEntityId = parentEntityId;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The getter and setter names drop "is", and these names decide the onTop key that toMap
     * produces.
     */
    public Boolean getOnTop() {
        return isOnTop;
    }

    public void setOnTop(Boolean onTop) {
        isOnTop = onTop;
    }

    public Boolean getNew() {
        return isNew;
    }

    public void setNew(Boolean aNew) {
        isNew = aNew;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Boolean getCloseByUser() {
        return isCloseByUser;
    }

    public void setCloseByUser(Boolean isCloseByUser) {
        this.isCloseByUser = isCloseByUser;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getShownToUser() {
        return isShownToUser;
    }

    public void setShownToUser(Boolean shownToUser) {
        isShownToUser = shownToUser;
    }

    public Integer getNotificationEntityId() {
        return notificationEntityId;
    }

    public void setNotificationEntityId(Integer notificationEntityId) {
        this.notificationEntityId = notificationEntityId;
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public void setDisplayId(Integer displayId) {
        this.displayId = displayId;
    }

    public List<ButtonDTO> getButtons() {
        return buttons;
    }

    public void setButtons(List<ButtonDTO> buttons) {
        this.buttons = buttons;
    }

    /**
     * A new ObjectMapper is built on each call, so no mapper configuration is shared between
     * calls. buttons becomes a list of maps in the result.
     */
    public Map<String, Object> toMap() {
        ObjectMapper objectMapper = new ObjectMapper();
        return CommonUtils.toSystemCaseMap(objectMapper.convertValue(this, Map.class));
    }

    public EntityDTO toEntityDTO() {
        // Goes through toMap, so the resulting DTO uses the same keys and value conversions.
        return new EntityDTO(toMap());
    }
}
