/*
 * Validates MENU records. A delete is refused while a role uses the menu as its navigation menu
 * (navMenuId) or its default menu (defMenuId), or while another menu names it as its parent. The
 * role check runs first. Before a save, ITEM menus need a recognised action type: CUSTOM requires
 * an href, and other actions require settingsName and derive href from the action type. Every menu
 * gets "true" as the default ifCondition, which is then validated as Java code.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.MenuActionType;
import ru.ip.server.logic.menu.MenuType;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

@SystemTableName(name = "MENU")
public class MenuSystemLogic implements SystemLogicInterface {

    public static final String MENU_TYPE_FIELD = "menuType";
    public static final String HREF_FIELD = "href";
    public static final String IF_CONDITION_FIELD = "ifCondition";
    public static final String MENU_NAME_FIELD = "menuName";
    public static final String SORT_ORDER_FIELD = "sortOrder";
    public static final String PARENT_MENU_ID_FIELD = "parentMenuId";
    public static final String ACTION_TYPE_FIELD = "actionType";
    public static final String SETTINGS_NAME_FIELD = "settingsName";

    @Override
    public void afterInsert(EntityDTO menuDTO){
    }

    @Override
    public void afterUpdate(EntityDTO menuDTO, EntityDTO oldRecord){
    }

    @Override
    public void beforeDelete(EntityDTO menuDTO){
        // The role check comes first, so when both conditions apply, the user sees the role
        // message.
        validateMenuNotUsedInRole(menuDTO.getKeyValue());
        validateMenuNotUsedAsParentMenu(menuDTO.getKeyValue());
    }

    @Override
    public void beforeInsert(EntityDTO menuDTO){
        beforeSave(menuDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO menuDTO, EntityDTO oldRecord){
        beforeSave(menuDTO);
    }

    private void validateMenuNotUsedAsParentMenu(Integer menuId){
        // The filter is built by String.format, so menu id 12 gives "parentMenuId = 12".
        List<EntityDTO> menuRecordList =
                QueryUtils.getRecordList("MENU", String.format("%s = %d", PARENT_MENU_ID_FIELD, menuId));

    if (!menuRecordList.isEmpty()) {
      // Lists the key values of the child menus joined by ", ", for example "[14, 15]".
      throw new ValidationException(
          String.format(
              "Меню с id = '%d' используется как родительское меню в записях [%s]. "
                  + "Сначала удалите или переопределите родительское меню в этих записях.",
              menuId,
              menuRecordList.stream()
                  .map(r -> r.getKeyValue().toString())
                  .collect(Collectors.joining(", "))));
    }
    }

    private void validateMenuNotUsedInRole(Integer menuId){
    String ROLE_MENU_FIELD_NAME = "navMenuId";
    String HELLO_SCREEN_FIELD_NAME = "defMenuId";
    // Positional arguments reuse the id twice, so id 7 gives "navMenuId = 7 or defMenuId = 7".
    List<EntityDTO> roleRecordList =
        QueryUtils.getRecordList("role",
            String.format("%2$s = %1$d or %3$s = %1$d", menuId, ROLE_MENU_FIELD_NAME, HELLO_SCREEN_FIELD_NAME));
    if (!roleRecordList.isEmpty()) {
      // A role whose two fields both equal menuId appears in both lists.
      List<String> roleWithHelloScreenIds =
          roleRecordList.stream()
              .filter(r -> Objects.equals(r.getAsInteger(HELLO_SCREEN_FIELD_NAME), menuId))
              .map(r -> r.getKeyValue().toString())
              .collect(Collectors.toList());

      List<String> roleWithMenuIds =
          roleRecordList.stream()
              .filter(r -> Objects.equals(r.getAsInteger(ROLE_MENU_FIELD_NAME), menuId))
              .map(r -> r.getKeyValue().toString())
              .collect(Collectors.toList());

      // With default-menu roles [3] and menu roles [5, 6], the message reads "...используется как
      // экраны приветствия у ролей [3] и как меню у ролей [5, 6]..."; "и" is inserted only when
      // both lists are non-empty.
      throw new ValidationException(
          String.format(
              "Меню c id = '%d' используется %s %s %s. Сначала переопределите настройки этих ролей.",
              menuId,
              roleWithHelloScreenIds.isEmpty()
                  ? ""
                  : String.format("как экраны приветствия у ролей [%s]", String.join(", ", roleWithHelloScreenIds)),
              roleWithMenuIds.isEmpty() || roleWithHelloScreenIds.isEmpty() ? "" : "и",
              roleWithMenuIds.isEmpty()
                  ? ""
                  : String.format("как меню у ролей [%s]", String.join(", ", roleWithMenuIds))));
    }
    }

    private void beforeSave(EntityDTO menuDTO){
    MenuType menuType = MenuType.fromString(menuDTO.getAsString(MENU_TYPE_FIELD));
    // Only ITEM menus get the action and href handling; other menu types skip straight to the
    // condition default.
    if (menuType == MenuType.ITEM) { // Если это пункт меню
      MenuActionType todo =
          MenuActionType.fromString(menuDTO.getAsString(ACTION_TYPE_FIELD));
      String settingsName = menuDTO.getAsString(SETTINGS_NAME_FIELD);
      // A null from fromString is rejected here, so the equals call below never sees null.
      if (todo == null) {
        throw new ValidationException("No MenuTodoType with text " + menuDTO.getAsString(ACTION_TYPE_FIELD) + " found");
      }

      if (todo.equals(MenuActionType.CUSTOM)) {
        String href = menuDTO.getAsString(HREF_FIELD);
        ValidationUtils.validateNotEmpty(href, "Укажите ссылку для перехода для этого пункта меню.");
      } else {
        ValidationUtils.validateNotEmpty(settingsName, "Укажите ссылку для перехода для этого пункта меню.");
        // Any href the client sent is overwritten by the one derived from the action type and
        // settingsName.
        menuDTO.set(HREF_FIELD, todo.getHref(settingsName));
      }
    }
    // Setting the default before validation means an empty condition is validated as "true".
    menuDTO.setIfEmpty(IF_CONDITION_FIELD, "true");
    validateJavaCodeFields(menuDTO);
    }

    private void validateJavaCodeFields(EntityDTO menuDTO){
    JavaCodeValidator.validateCondition(menuDTO.getTableName(), menuDTO.getId(),
        menuDTO.getAsString(IF_CONDITION_FIELD), "EntityDTO record");
    }
}
