package ru.ip.server.access;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.AccessException;
import ru.ip.server.presentation.DisplayAccessType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.ContextUtils;

public class DisplayAccessService {
    /**
     * Checks the current user from the context and throws AccessException naming the display when
     * access is denied.
     */
    public void checkAccessOrThrowException(DisplayDescription displayDescription) {
        if (!validateDisplayAccess(displayDescription, ContextUtils.getCurrentUserId())) {
            throw new AccessException("У вас нет прав на просмотр экрана '" + displayDescription.getDisplayName() + "'");
        }
    }

    /**
     * Проверка доступа пользователя к представлению
     *
     * @param displayDescription описание проверяемого представления
     * @param userId             идентификатор пользователя, права доступа которого проверяются
     * @return true - если пользователь имеет доступ к представлению, false - если не имеет
     */
    public boolean validateDisplayAccess(DisplayDescription displayDescription, Integer userId) {
        DisplayAccessType displayAccessType = displayDescription.getAccessType();
        // ANY and DISABLED decide without consulting the access map. Any other type uses the
        // cached DisplayAccess for this display and user.
        if (displayAccessType == DisplayAccessType.ANY) {
            return true;
        } else if (displayAccessType == DisplayAccessType.DISABLED) {
            return false;
        }
        DisplayAccess displayAccess = CacheManager.getInstance().getDisplayAccess(displayDescription.getDisplayId(), userId);
        return displayAccess.hasAccess();
    }

}
