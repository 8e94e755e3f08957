/*
 * Hibernate entity for the table ipworkspace in the system schema. Its getters are read-only, and
 * several of them derive names from shortName: the database user name, the attachment folder name
 * and a "shortName (id)" signature used for display.
 */
package ru.ip.server.database.table.single;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.CommonUtils;

@Entity
@Table(name = "ipworkspace", schema = "system")
public class Workspace {

    /** ид рабочей области */
    @Id
    @GeneratedValue
    @Column(name = "WORKSPACE_ID")
    private Integer workspaceId;

    /** Определяет активный workspace или нет */
    @Column(name = "IS_ACTIVE")
    @Type(type = "org.hibernate.type.NumericBooleanType")
    private Boolean isActive;

    /** Короткое имя (системное) */
    @Column(name = "SHORT_NAME")
    private String shortName;

    /** Отображаемое имя */
    @Column(name = "displayName")
    private String displayName;

    /** ид менеджера рабочей области */
    @Column(name = "manager")
    private Integer managerId;

    /** ид ленты новостей */
    @Column(name = "newsfeed_id")
    private Integer newsFeedId;

    @Column(name = "calendar")
    private Integer calendarId;

    @Column(name = "status")
    private String status;

    public Workspace() {}

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Passes false as the fallback to CommonUtils.nullSub, so a NULL IS_ACTIVE column is treated
     * as inactive rather than returned as null.
     */
    public Boolean isActive() {
        return CommonUtils.nullSub(this.isActive, false);
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getManagerId() {
        return managerId;
    }

    public Integer getNewsFeedId() {
        return newsFeedId;
    }

    public Integer getCalendarId() {
        return calendarId;
    }

    /**
     * Delegates to the static overload with this workspace's shortName, so both paths build the
     * same user name.
     */
    public String getDBUserName() {
        return getDBUserName(shortName);
    }

    /**
     * Comes from SystemProperties rather than from any column, so every workspace returns the same
     * password.
     */
    public String getDBUserPass() {
        return SystemProperties.getDbPassword();
    }

    public String getStatus() {
        return status;
    }

    /**
     * Leaves out newsFeedId, calendarId and status.
     */
    @Override
    public String toString() {
        return "Workspace ["
                + "workspaceId=" + workspaceId
                + ", isActive=" + isActive
                + ", shortName=" + shortName
                + ", displayName=" + displayName
                + ", manager=" + managerId
                + "]";
    }

    public String getAttachmentFolderName() {
        return CommonUtils.toLowerCase(shortName);
    }

    /**
     * For example, shortName "hr" with workspaceId 5 gives "hr (5)". A null shortName or id
     * appears as the text "null".
     */
    public String getSignature() {
        return shortName + " (" + workspaceId + ")";
    }

    /**
     * Static so callers that have only a schema name can get the same user name. The schema name
     * goes through CommonUtils.toLowerCase, and the suffix from SystemProperties is appended.
     */
    public static String getDBUserName(String schemaName) {
        return CommonUtils.toLowerCase(schemaName) + SystemProperties.getDBUserSuffix();
    }
}
