-- Menus (Menu, MenuItem, MenuSystemLogic; a role's navMenuId and defMenuId point at them), the languages
-- (LocalizationValidationUtils) and the localized names of menus, entities, messages and the front end's
-- texts (LocalizedName, WebStaticLocalizationCache, LocalizedNameSystemLogic).
SELECT system.ip_entity(21, 'MENU', 'ipmenu', ARRAY['menuId INTEGER', 'parentMenuId INTEGER', 'menuName STRING',
    'menuType STRING', 'actionType STRING', 'settingsName STRING', 'href STRING', 'ifCondition TEXT', 'sortOrder INTEGER',
    'icon STRING']);
SELECT system.ip_entity(940, 'localization', 'localization_b0', ARRAY['localizationId INTEGER', 'displayName STRING']);
SELECT system.ip_entity(941, 'localizedName', 'localizedname_b0', ARRAY['localizedNameId INTEGER', 'localization STRING',
    'tableName STRING', 'internalName STRING', 'internalValue STRING', 'displayName TEXT']);
