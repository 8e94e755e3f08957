/*
 * Loads one MENU table row by id into plain fields. For GROUP or CONTEXT rows it also loads the
 * ids of rows whose parentMenuId points at this row, ordered by sortOrder. Menu obtains these
 * objects from CacheManager and walks the ids to build its tree.
 */
package ru.ip.server.logic.menu;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * <p>Представление одного Пункта меню из базы, в виде легкой Dto сущности</p>
 */
public class MenuItem {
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
     * Starts empty and is replaced only for GROUP and CONTEXT rows, so rows of any other type
     * always report no children.
     */
    private List<Integer> dependMenuIds = new ArrayList<>();

    public MenuItem(Integer menuId) {
        // The row is fetched once, at construction; nothing in this class reloads it afterwards.
        setContents(QueryUtils.getRecordById(EntityNameConstants.MENU, menuId));
    }


    /**
     * Метод для установки основного содержимого элемента и его подпунктов
     *
     * @param menu записть таблицы MENU в виде dto
     */
    private void setContents(EntityDTO menu) {
        //get simple fields
        menuId = menu.getId();
        parentMenuId = menu.getAsInteger("parentMenuId");
        sortOrder = menu.getAsInteger("sortOrder");
        menuName = menu.getAsString("menuName");
        menuType = MenuType.fromString(menu.getAsString("menuType"));
        // The text true is passed to CommonUtils.emptySub as the substitute for the stored
        // condition; Menu later evaluates the resulting text as an expression.
        ifCondition = CommonUtils.emptySub(menu.getAsString("ifCondition"), "true");
        href = menu.getAsString("href");
        icon = menu.getAsString("icon");
        shortName = menu.getShortName();
        if (menuType == MenuType.GROUP || menuType == MenuType.CONTEXT) {//select all depend menuIds
            // Binds the row's menuId column value and orders by sortOrder; that order becomes the
            // order in which Menu adds children that pass their condition.
            dependMenuIds = //found depend menuIds(children) if existed
                    QueryUtils
                            .select("menuId")//get id`s only
                            .from(EntityNameConstants.MENU)
                            .where("parentMenuId=:menuid")
                            .bind("menuid", menu.getAsInteger("menuId"))
                            .orderBy("sortOrder")
                            .getIntegerList();
        }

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

    public String getIcon() {
        return icon;
    }

    public String getIfCondition() {
        return ifCondition;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getShortName() {
        return shortName;
    }

    public List<Integer> getDependMenuIds() {
        return dependMenuIds;
    }
}
