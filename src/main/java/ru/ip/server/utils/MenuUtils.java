package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

public class MenuUtils {
    static Log log = Log.getLogger(MenuUtils.class.getName());

    private MenuUtils() {}

    /**
     * first create menu item object -> then execute doInsert()
     * @param parentMenuId - menu parent id
     * @param displayName - menu item displayname MENUNAME
     * @param href - url HREF; empty or "#" makes a group
     */
    public static void addMenu(Integer parentMenuId, String displayName, String href) {
        String menuType = "item";
        // Only null, "" or exactly "#" make a group. "#/entity/42" starts with "#" but stays an
        // item.
        if (href == null || href.isEmpty() || href.equals("#")) {
            menuType = "group";
        }
        EntityDTO menu = new EntityDTO(EntityNameConstants.MENU);
        menu.set("PARENTMENUID", parentMenuId);
        menu.set("MENUNAME", displayName);
        menu.set("MENUTYPE", menuType);
        menu.set("HREF", href);
        // The visibility condition is always the literal "true", so the item is shown
        // unconditionally.
        menu.set("IFCONDITION", "true");
        log.info("menu: " + menu.toString());
        menu.doInsert();
    }

    /**
     *  add menu item for entity type by mode
     *
     */
    public static void addMenu(Integer parentMenuId, String displayName, Integer entityTypeId,
                               String mode) {
        // An unknown mode gives both name and href "#", so the result is a group titled "#".
        addMenu(parentMenuId, getDisplayName(displayName, mode), getHref(entityTypeId, mode));
    }



    /**
     *  get href by entityTypeId and mode - for menu
     *       - addRow(id)    - add | new
     *       - search(id)    - search
     *       - #/entity/id   - list
     *       - #             - any other mode
     */
    public static String getHref(Integer entityTypeId, String mode) {
        // For example, id 42 gives "addRow(42)" for add or new, "search(42)" for search, and
        // "#/entity/42" for list.
        if ("add".equals(mode) || "new".equals(mode))
            return "addRow("+entityTypeId+")";
        else if ("search".equals(mode))
            return "search(" + entityTypeId + ")";
        else if ("list".equals(mode))
            return "#/entity/" + entityTypeId;
        else
            return "#";
    }


    /** get menu item prefix title
     *
     * @param displayName - display name from entitytype
     * @param mode
     *        add | new -  "Создать"
     *        search = "Поиск в"
     *        list = ""
     *        other = "#" instead of the title
     */
    public static String getDisplayName(String displayName, String mode) {
        if ("add".equals(mode) || "new".equals(mode))
            return "Создать " + displayName;
        else if ("search".equals(mode))
            return "Поиск в " + displayName;
        else if ("list".equals(mode))
            return displayName;
        else
            return "#";
    }

    /**
     *  eT sql query generate add, search and list menu items
     *  for all active non-abstract entity types matching the query
     * @param parentMenuId - menu parent id
     * @param etSql sql query in appliance to EntityType
     *        Ex : "shortname='salesinvoice'"
     */
    public static void massAddEntityMenuByQuery(Integer parentMenuId, String etSql) {
        // etSql is wrapped in parentheses so an OR inside it cannot bypass the isActive and
        // isAbstract filters.
        List<EntityDTO> etList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("(" + etSql +") and isActive=1 and isAbstract=0").getRecordList();
        for (EntityDTO entity : etList) {
            Integer etId = entity.getAsInteger("entityTypeId");
            String etNm = entity.getAsString("displayName");
            // Each matching type gets three items, always in the order add, search, list.
            addMenu(parentMenuId, etNm, etId, "add");
            addMenu(parentMenuId, etNm, etId, "search");
            addMenu(parentMenuId, etNm, etId, "list");
        }
    }

    /**
     *  eT sql query generate menu items of the given mode
     *  for all active non-abstract entity types matching the query
     *
     * @param parentMenuId - menu parent id
     * @param etSql sql query in appliance to EntityType
     *        Ex : "shortname='salesinvoice'"
     * @param mode "add","search", "list"
     */
    public static void massAddEntityMenuByQuery(Integer parentMenuId, String etSql, String mode) {
        List<EntityDTO> etList = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("(" + etSql +") and isActive=1 and isAbstract=0").getRecordList();
        for (EntityDTO entity : etList) {
            Integer etId = entity.getAsInteger("entityTypeId");
            String etNm = entity.getAsString("displayName");
            addMenu(parentMenuId, etNm, etId, mode);
        }
    }


    /** recursive search all dependant menu items
     *
     * @param rootMenuId root menu id
     * @return list of menu ids including the root
     */
    public static List<Integer> getMenuStructure(Integer rootMenuId) {
        // Depth-first, with each parent before its children and the root first. The parentmenuid
        // links must form a tree, because a cycle would recurse without end.
        List<Integer> menuIds = new ArrayList<>();
        menuIds.add(rootMenuId);
        List<Integer> dependMenuIds = QueryUtils.select("menuId").from(EntityNameConstants.MENU)
                .where("parentmenuid=" + rootMenuId) .getIntegerList();
        for (Integer dependMenuId : dependMenuIds) {
            menuIds.addAll(getMenuStructure(dependMenuId));
        }

        return  menuIds;
    }
}
