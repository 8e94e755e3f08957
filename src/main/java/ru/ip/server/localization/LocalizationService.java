/*
 * Singleton that resolves display names, labels and system messages in a language, falling back to
 * a default text. Lookups go to LocalizedNamesCache under a short name that
 * LocalizedNameSystemLogic builds from language, table and internal name. The per-type overloads
 * pass each object's short name and fallback text into getLocalizedNameWithDefault. When
 * localization is switched off, the methods that take a default return it without touching the
 * cache.
 */
package ru.ip.server.localization;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.SystemProperties;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.report.DashboardField;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class LocalizationService {

    private static final Log log = Log.getLogger(LocalizationService.class);

    /**
     * Read once when the singleton is built; because the field is final, later property changes
     * are not picked up.
     */
    private final boolean isLocalizationOn = SystemProperties.getInstance().getIsLocalizationOn();

    private LocalizationService() {

    }

    private static final LocalizationService INSTANCE = new LocalizationService();

    public static LocalizationService getInstance() {
        return INSTANCE;
    }

    public String getLocalizedName(LocalizedTableName localizedTableName, String internalName) {
        // With no current user, or a user with no language set, the result is null, meaning "no
        // translation", not an error.
        String localization = Optional.ofNullable(ContextUtils.getCurrentUser())
                .map(User::getLocalization)
                .orElse(null);
        if (localization == null || localization.isEmpty()) {
            return null;
        }
        return getLocalizedName(localization, localizedTableName, internalName);
    }

    public String getLocalizedName(String localization, LocalizedTableName tableName, String internalName) {
        try {
            LocalizedName localizedName =
                    LocalizedNamesCache.getInstance().get(localization, tableName, internalName);
            // A cache miss returns LocalizedName.EMPTY, whose display name is null, so missing
            // entries also give null here.
            return Optional.ofNullable(localizedName).map(LocalizedName::getDisplayName).orElse(null);
        } catch (Exception e) {
            //в отсутствие локализованного значения не считаем это ошибкой
            return null;
        }
    }

    public String getLocalizedNameWithDefault(LocalizedTableName tableName, String internalName, String defaultDisplayName) {
        if (!isLocalizationOn) {
            return defaultDisplayName;
        }
        try {
            // getLocalizedName returns null when there is no user language or no entry; emptySub
            // then supplies defaultDisplayName.
            return CommonUtils.emptySub(getLocalizedName(tableName, internalName), defaultDisplayName);
        } catch (Exception e) {
            log.error("Failed getLocalizedNameWithDefault for tableName=" + tableName + ", internalName=" + internalName
                    + ". Exception: " + ExceptionUtils.getCauseMessage(e));
            return defaultDisplayName;
        }
    }

    public String getLocalizedName(EntityDescription entityDescription) {
        return getLocalizedNameWithDefault(LocalizedTableName.ENTITY_TYPE, entityDescription.getShortName(),
                entityDescription.getDisplayName());
    }

    public String getLocalizedName(EntityField entityField) {
        return getLocalizedNameWithDefault(LocalizedTableName.ENTITY_FIELD, entityField.getShortName(),
                entityField.getDisplayName());
    }

    public String getLocalizedName(SearchField searchField) {
        return getLocalizedNameWithDefault(LocalizedTableName.SEARCH_FIELD, searchField.getShortName(),
                searchField.getDisplayName());
    }

    public String getLocalizedName(Button button) {
        return getLocalizedNameWithDefault(LocalizedTableName.BUTTON, button.getShortName(), button.getDisplayName());
    }

    public String getLocalizedName(DashboardField dashboardField) {
        return getLocalizedNameWithDefault(LocalizedTableName.DASHBOARD_FIELD, dashboardField.getShortName(),
                dashboardField.getDisplayName());
    }

    public String getLocalizedName(Menu menu) {
        // Menus fall back to their menu name, because they have no display name.
        return getLocalizedNameWithDefault(LocalizedTableName.MENU, menu.getShortName(),
                menu.getMenuName());
    }

    public String getLocalizedFieldFormatValue(String localization, String fieldFormatShortName, String internalValue,
            String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }
        // The key adds the raw internal value to the format's short name, so each value of a field
        // format is translated separately. Unlike the label methods below, there is no try/catch
        // here, so exceptions from building the key reach the caller.
        String shortName = LocalizedNameSystemLogic.generateShortName(localization, LocalizedTableName.FIELD_FORMAT,
                fieldFormatShortName, internalValue);
        LocalizedName localizedName = LocalizedNamesCache.getInstance().get(shortName);
        // A missing translation falls back to defaultDisplayValue rather than null.
        return Optional.ofNullable(localizedName).map( LocalizedName::getDisplayName ).orElse(defaultDisplayValue);
    }

    public String getLocalizedDisplayWidgetLabel(String localization, String displayShortName, String widgetName,
            String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }
        try {
            String shortName = LocalizedNameSystemLogic.generateShortName(localization,
                    LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL, displayShortName, widgetName);
            LocalizedName localizedName = LocalizedNamesCache.getInstance().get(shortName);
            return Optional.ofNullable(localizedName).map( LocalizedName::getDisplayName ).orElse(defaultDisplayValue);
        } catch (Exception e) {
            log.error("Failed getLocalizedDisplayWidgetLabel for localization="+localization+", displayShortName="+
                    displayShortName + ", widgetName="+ widgetName + ". Exception: "+ ExceptionUtils.getCauseMessage(e));
            return defaultDisplayValue;
        }
    }

    public String getLocalizedDisplaySectionLabel(String localization, String displayShortName, String sectionName,
            String defaultDisplayValue) {
        if (!isLocalizationOn) {
            return defaultDisplayValue;
        }
        try {
            String shortName = LocalizedNameSystemLogic.generateShortName(localization,
                    LocalizedTableName.DISPLAY_FORM_SECTION_LABEL, displayShortName, sectionName);
            LocalizedName localizedName = LocalizedNamesCache.getInstance().get(shortName);
            return Optional.ofNullable(localizedName).map( LocalizedName::getDisplayName ).orElse(defaultDisplayValue);
        } catch (Exception e) {
            log.error("Failed getLocalizedDisplaySectionLabel for localization="+localization+", displayShortName="+
                    displayShortName + ", sectionName="+ sectionName + ". Exception: "+ ExceptionUtils.getCauseMessage(e));
            return defaultDisplayValue;
        }
    }

    public String getLocalizedSystemMessage(String systemMessageName) {
        // The default template comes from SystemLocalizationHolder for the context language; an
        // entry in the SYSTEM_MESSAGE table overrides it.
        String defaultMessage = SystemLocalizationHolder.getInstance()
                .getLocalizedMessageTemplate(systemMessageName, ContextUtils.getLocalization());
        return getLocalizedNameWithDefault(LocalizedTableName.SYSTEM_MESSAGE, systemMessageName, defaultMessage);
    }

    public String getLocalizedSystemMessage(String systemMessageName, Object... args) {
        String defaultMessage = SystemLocalizationHolder.getInstance()
                .getLocalizedMessageTemplate(systemMessageName, ContextUtils.getLocalization());
        String localizedName = getLocalizedNameWithDefault(LocalizedTableName.SYSTEM_MESSAGE, systemMessageName, defaultMessage);
        try {
            // The localized text is a String.format pattern; for example, "Record %s not found"
            // with args {"42"} gives "Record 42 not found".
            return String.format(localizedName, args);
        } catch (Exception e) {
            log.error("Failed generate LocalizedSystemMessage for " + systemMessageName + " (" + localizedName
                    + ") with args: " + Arrays.toString(args), e);
            // If the pattern and args do not match, the raw template is returned with the args
            // appended; for example, "Total %d" with {"x"} gives "Total %d ([x])".
            return localizedName + " (" + Arrays.toString(args) + ")";
        }
    }

    public Map<String, String> getWebStatic(String localizationCode) {
        return WebStaticLocalizationCache.getInstance().get(localizationCode);
    }

    /**
     * Drops a single entry, so the next lookup for that key reloads it from the database.
     */
    public void removeCache(String localizedShortName) {
        LocalizedNamesCache.getInstance().remove(localizedShortName);
    }
}
