/*
 * Carries one attachment's metadata and a display name for its creator. The id constructor
 * resolves the user through the cache itself, while the other takes an already loaded User. The
 * read-only flag starts false and changes only through its setter.
 */
package ru.ip.server.rest.v2.response.dto;

import java.sql.Timestamp;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;

public class AttachDTO {

    private static final Log log = Log.getLogger(AttachDTO.class.getName());
    private Integer attachId;
    private String shortName;
    private String fileName;
    private Integer createdById;
    private String createdByName;
    private Timestamp createdTime;
    private Boolean isReadOnly = false;

    public AttachDTO(Integer attachId, String shortName, String fileName, Integer createdById, Timestamp createdTime) {
        this.attachId = attachId;
        this.fileName = fileName;
        this.createdById = createdById;
        this.createdTime = createdTime;
        this.shortName = shortName;
        // A null id leaves the name null. Any lookup failure, including a null user from the
        // cache, falls back to text such as "User 42" and logs the error instead of failing the
        // whole DTO.
        if (this.createdById != null) {
            try {
                User user = CacheManager.getInstance().getUser(createdById);
                // Uses the login only when the full name is null, so an empty full name is kept as
                // is.
                this.createdByName = user.getFullName() != null ? user.getFullName() : user.getLoginName();
            } catch (Exception e) {
                this.createdByName = "User " + this.createdById;
                log.error("Failed to load user " + createdById + " from cache", e);
            }
        }
    }

    public AttachDTO(Integer attachId, String shortName, String fileName, User user, Timestamp createdTime) {
        setContents(attachId, shortName, fileName, user, createdTime);
    }

    private void setContents(Integer attachId, String shortName, String fileName, User user, Timestamp createdTime) {
        this.attachId = attachId;
        this.fileName = fileName;
        this.createdTime = createdTime;
        this.shortName = shortName;
        // Unlike the id constructor, a null user here leaves both the id and the name null, and
        // the name comes from CommonUtils.emptySub instead of a null check.
        if (user != null) {
            this.createdById = user.getUserId();
            this.createdByName = CommonUtils.emptySub(user.getFullName(), user.getLoginName());
        }
    }

    public Boolean getIsReadOnly() {
        return isReadOnly;
    }

    public void setIsReadOnly(Boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public Integer getAttachId() {
        return attachId;
    }

    public String getFileName() {
        return fileName;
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

    public String getShortName() {
        return shortName;
    }
}
