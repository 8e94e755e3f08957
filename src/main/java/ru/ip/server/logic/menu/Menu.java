/*
 * Builds a per-user navigation tree from cached MenuItem records. getUserMenu is the entry point:
 * it accepts only the current user's id and starts from that user's navigation menu id.
 * setContents copies the item's fields and, for GROUP or CONTEXT items, fetches each child id from
 * the cache, evaluates the child's condition and builds a child Menu recursively only when the
 * condition holds. buildHref resolves calculation tokens in the stored href each time it is
 * called, and leaves a token's text in place when its calculation fails.
 */
package ru.ip.server.logic.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LogicExecutionException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * <p>Представление пункта меню.Содержит информацию о меню и его дочерних элементах</p>
 */
public class Menu {
    /**
     * Localization key for the warning that buildHref logs when a token cannot be calculated; the
     * message receives the raw href and the failing token.
     */
    private static final String MENU_LOCALIZATION_TOKEN = "Menu.tokenException";
    private Integer menuId;
    private Integer parentMenuId;
    private String menuName;
    private MenuType menuType;
    private String href;
    private String ifCondition;
    private Integer sortOrder;
    private String shortName;
    private String icon;
    /**
     * Filled only by setContents and only for GROUP or CONTEXT items; holds children whose
     * condition evaluated true, in the order the cached item lists their ids.
     */
    private final List<Menu> children = new ArrayList<>();

    private static final Log log = Log.getLogger(Menu.class.getName());

    public Integer getSortOrder() {
        return sortOrder;
    }

    public Integer getMenuId() {
        return menuId;
    }

    public Integer getParentMenuId() {
        return parentMenuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public MenuType getMenuType() {
        return menuType;
    }

    public String getHref() {
        return href;
    }

    /**
     * Each token is evaluated against two empty EntityDTOs, so no entity data is available to it.
     * Tokens are handled one at a time: if one fails, a warning is logged and its text stays in
     * the result while the remaining tokens are still replaced.
     */
    public String buildHref() {
        String dynamicHref = getHref();

        List<String> calculationTokens = TokenUtils.getCalculationTokens(dynamicHref);
        for (String calculationToken : calculationTokens) {
            try {
                String tokenValue = TokenUtils.getCalculatedTokenValue(calculationToken, new EntityDTO(), new EntityDTO());
                // StringUtils.replace swaps every occurrence of the wrapped token, so a token that
                // appears twice in the href is replaced in both places on the first pass.
                dynamicHref = StringUtils.replace(dynamicHref, TokenUtils.makeToken(calculationToken), tokenValue);
            } catch (Exception e) {
                log.warn(LocalizationService.getInstance().getLocalizedSystemMessage(MENU_LOCALIZATION_TOKEN, getHref(), calculationToken));
            }
        }
        return dynamicHref;
    }

    public String getIfCondition() {
        return ifCondition;
    }

    public String getIcon() {
        return icon;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Получение дочерних элементов меню. Не возвращает null, но может вернуть пустой список
     *
     * @return List<Menu>
     */
    public List<Menu> getChildren() {
        return children;
    }

    /**
     * Основной для меню - геттер
     *
     * @param userId идентификатор пользователя
     * @return Menu
     * @throws ExecutionException при получении данных из кэша возникла ошибка
     */
    public static Menu getUserMenu(Integer userId) throws ExecutionException, LogicExecutionException {
        // Any id other than the current context user's is refused with IllegalStateException
        // before the cache is read.
        if (!CommonUtils.isSame(userId, ContextUtils.getCurrentUserId())) {
            throw new IllegalStateException("userMenu can be initialized only for currentUser");
        }

        // The root is the user's navigation menu id; if that id is null, the private constructor
        // throws ServerException.
        User user = CacheManager.getInstance().getUser(userId);
        return new Menu(user.getNavMenuId());
    }

    /**
     * Loads the root item from the cache; a null id is rejected before the cache is queried.
     */
    private Menu(Integer menuId) throws ExecutionException, LogicExecutionException {
        if (menuId == null) {//non-null menuId checking
            throw new ServerException("menuId cant be null");
        }
        MenuItem mItem = CacheManager.getInstance().getMenuItem(menuId);
        setContents(mItem);

    }

    /**
     * Wraps an already loaded item; setContents uses it to build each child during recursion.
     */
    public Menu(MenuItem mItem) throws LogicExecutionException, ExecutionException {
        setContents(mItem);
    }

    /**
     * Установка всего содержимого полученного MenuItem
     *
     * @param mItem MenuItem
     */
    private void setContents(MenuItem mItem) throws LogicExecutionException, ExecutionException {
        //set simple fields
        menuId = mItem.getMenuId();
        menuName = mItem.getMenuName();
        parentMenuId = mItem.getParentMenuId();
        menuType = mItem.getMenuType();
        href = mItem.getHref();
        sortOrder = mItem.getSortOrder();
        ifCondition = mItem.getIfCondition();
        shortName = mItem.getShortName();
        icon = mItem.getIcon();
        // Only GROUP and CONTEXT items get children; every other type keeps an empty list.
        if (menuType == MenuType.GROUP || menuType == MenuType.CONTEXT) {
            for (Integer dependMenuId : mItem.getDependMenuIds()) {
                MenuItem dependMenuItem = CacheManager.getInstance().getMenuItem(dependMenuId);
                // A child whose condition is false or throws ServerException is skipped along with
                // its whole subtree, because a child's own children are loaded only inside its
                // constructor.
                if (safeEvaluateCondition(dependMenuItem)) {
                    // Recursion: the child's constructor repeats this loop for its own depend ids,
                    // so the tree's depth follows the parent links in the data.
                    children.add(new Menu(dependMenuItem));
                }
            }
        }

    }

    /**
     * Предотвращение прерывания при вычислении условия
     *
     * @param item пункт меню
     * @return выполняется ли условие
     */
    private boolean safeEvaluateCondition(MenuItem item) {
        // The condition is evaluated against a fresh, empty ServerDTO. Only ServerException is
        // turned into false with an error log; any other exception propagates out of the menu
        // build.
        try {
            return JavaInterpreter.evalCondition(item.getIfCondition(), new ServerDTO());
        } catch (ServerException se) {
            log.error(printConditionProblemWarning(item.getMenuName(), item.getMenuId(), se.getMessage()));
            return false;
        }
    }

    /**
     * The id is formatted with %d, which accepts an Integer and prints null for a null id.
     */
    private static String printConditionProblemWarning(String name, Integer id, String cause) {
        return String.format("Возникла ошибка при вычислении меню name=%s; id=%d; по причине - %s", name, id, cause);
    }
}
