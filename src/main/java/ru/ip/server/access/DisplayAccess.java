/*
 * Decides whether one user may open one display by collecting the display's access map entries
 * from CacheManager and filtering them for that user at construction time. Entries naming this
 * user directly, or a group containing the user, set a static-access flag that grants access
 * outright. Calculated entries are kept, and their code runs only when hasAccess is called.
 * Entries for other users or groups without the user are dropped. Errors are logged rather than
 * thrown.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class DisplayAccess {
    private static final Log log = Log.getLogger(DisplayAccess.class);

    private final Integer displayId;
    private final Integer userId;
    /**
     * Set when any entry matches by user or by group membership, letting hasAccess skip the
     * calculated entries.
     */
    private Boolean hasStaticAccess = false;

    /**
     * Entries relevant to this user: matched static entries plus every calculated entry.
     */
    private final List<DisplayAccessEntry> accessMapList = new ArrayList<>();

    /**
     * Конструктор. Инициализация прав доступа к представлению всеми доступными картами доступа
     *
     * @param displayId идентификатор представления, к которому проверяем доступ
     * @param userId    идентификатор пользователя, доступ которого проверяем
     */
    public DisplayAccess(Integer displayId, Integer userId) {
        this.displayId = displayId;
        this.userId = userId;
        try {
            // The user's short name is compared with accessObjectSn of USER entries.
            User user = CacheManager.getInstance().getUser(userId);
            CacheManager.getInstance()
                    .getDisplayAccessEntries(this.displayId)
                    .forEach(accessEntry -> registerAccessMap(accessEntry, user));
        } catch (Exception e) {
            log.error("Unable to initialize DisplayAccess for displayId=" + displayId +
                            " and userId=" + userId + ". Cause: " + e.toString(),
                    e);
        }
    }

    public Integer getDisplayId() {
        return displayId;
    }

    public Integer getUserId() {
        return userId;
    }

    public Boolean getHasStaticAccess() {
        return hasStaticAccess;
    }

    /**
     * Регистрация переданной карты доступа при вычислении прав доступа пользователя к форме
     */
    private void registerAccessMap(DisplayAccessEntry accessEntry, User user) {
        try {
            AccessObjectType accessObjectType = accessEntry.getAccessObjectType();
            if (accessObjectType == AccessObjectType.USER
                    && CommonUtils.isSame(user.getShortName(), accessEntry.getAccessObjectSn())) {
                // проверяем по коду пользователя
                this.hasStaticAccess = true;
                accessMapList.add(accessEntry);
            } else if (accessObjectType == AccessObjectType.ACCESS_GROUP) {
                // проверяем по коду группы доступа
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessEntry.getAccessObjectSn());
                if (accessGroup.hasUser(userId)) {
                    this.hasStaticAccess = true;
                    accessMapList.add(accessEntry);
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(() -> "Access Map " + accessEntry.getId()
                                + " ignored. User " + userId + " not in " + accessGroup.getSignature() + " Access Group");
                    }
                }
            } else if (accessObjectType != AccessObjectType.USER) {
                accessMapList.add(accessEntry);
            }
        } catch (Exception e) {
            // An entry that throws while being checked is skipped; other entries still count.
            log.warn("Ошибка при вычислении карты доступа, id - " + accessEntry.toString(), e);
        }

    }

    /**
     * Проверка прав доступа к представлению
     */
    public boolean hasAccess() {
        // A static match wins immediately; otherwise entries are tried in order until one grants
        // access.
        if (CommonUtils.isEmpty(accessMapList)) {
            return false;
        }
        if (this.hasStaticAccess) {
            return true;
        }
        for (DisplayAccessEntry accessMap : this.accessMapList) {
            if (hasAccessByMap(accessMap)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Проверка, что данный пользователь может пользователь имеет доступ по указанной карте доступа
     *
     * @param accessEntry строка карты досутпа, по которой проверяется доступ
     */
    private boolean hasAccessByMap(DisplayAccessEntry accessEntry) {
        try {
            AccessObjectType accessType = accessEntry.getAccessObjectType();
            if (accessType == AccessObjectType.USER) {
                return true;
            } else if (accessType == AccessObjectType.ACCESS_GROUP) {
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessEntry.getAccessObjectSn());
                if (accessGroup.hasUser(this.userId)) {
                    return true;
                } else {
                    return false;
                }
            }
            // An empty calculation defaults to the code "true". The code runs against a new
            // ServerDTO built without an entity, and only the access-object variable is read back.
            String accessCalculation = CommonUtils.emptySub(accessEntry.getAccessCalculation(), "true");
            Integer accessObjectId = CastUtils.getIntegerValue(JavaInterpreter.evalBase(accessCalculation,
                    new ServerDTO(), CodeExecutorConstants.VAR_NAME_ACCESS_OBJECT_ID));
            // A calculation that leaves the variable unset denies access through this entry.
            if (accessObjectId == null) {
                return false;
            }
            // Example: code setting the variable to 42 grants access to user 42 under
            // CALCULATED_USER, or to members of group 42 under CALCULATED_ACCESS_GROUP.
            if (accessType == AccessObjectType.CALCULATED_USER && CommonUtils.isSame(accessObjectId, userId)) {
                return true;
            } else if (accessType == AccessObjectType.CALCULATED_ACCESS_GROUP) {
                AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessObjectId);
                if (accessGroup.hasUser(this.userId)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            // Evaluation errors deny access through this entry only.
            log.error("Failed to check display access by displayAccessMapId=" + accessEntry.getId(), e);
            return false;
        }
    }
}
