/*
 * Validates localizedName records, derives their shortName key and invalidates localization caches
 * after saves. Before a save, beforeSave checks the required fields, forces the system workspace
 * for WEB_STATIC and SYSTEM_MESSAGE entries, and confirms the referenced setting exists by short
 * name. It then writes shortName built by generateShortName. After an insert, the cache entry for
 * the new key is dropped, and after an update only when the short or display name changed. The
 * public static generateShortName overloads let callers build the same key.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizedTableName;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "localizedName")
public class LocalizedNameSystemLogic implements SystemLogicInterface {

    public static final String LOCALIZATION_FIELD = "localization";
    public static final String TABLE_NAME_FIELD = "tableName";
    public static final String INTERNAL_NAME_FIELD = "internalName";
    public static final String INTERNAL_VALUE_FIELD = "internalValue";
    /**
     * Only these table kinds put internalValue into the key; for any other kind, two records that
     * differ only in internalValue produce the same shortName.
     */
    public static final List<LocalizedTableName> SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES = Arrays.asList(
            LocalizedTableName.FIELD_FORMAT,
            LocalizedTableName.DISPLAY_FORM_SECTION_LABEL,
            LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL
    );

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        resetCache(entityDTO);
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // On update the cache is reset when the display name or the short name changed. A changed
        // short name also drops the entry cached under the old key.
        boolean shortNameChanged = !CommonUtils.isSame(entityDTO.getAsString(FieldNameConstants.SHORT_NAME),
                oldEntityDTO.getAsString(FieldNameConstants.SHORT_NAME));
        if (shortNameChanged) {
            resetCache(oldEntityDTO);
        }
        if (shortNameChanged || !CommonUtils.isSame(entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME),
                oldEntityDTO.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            resetCache(entityDTO);
        }
    }

    /**
     * The checks run in a fixed order (localization, table name, internal name, then the
     * FIELD_FORMAT value), so the first missing field is the one reported.
     */
    private void beforeSave(EntityDTO entityDTO) {
        LocalizedTableName localizedTableName = LocalizedTableName.fromString(entityDTO.getAsString(TABLE_NAME_FIELD));
        String localization = entityDTO.getAsString(LOCALIZATION_FIELD);
        String internalName = entityDTO.getAsString(INTERNAL_NAME_FIELD);
        String internalValue = entityDTO.getAsString(INTERNAL_VALUE_FIELD);

        if (CommonUtils.isEmpty(localization)) {
            throw new ValidationException("Укажите язык интерфейса");
        }

        if (CommonUtils.isEmpty(localizedTableName)) {
            throw new ValidationException("Укажите название объекта настройки");
        }

        if (CommonUtils.isEmpty(internalName)) {
            throw new ValidationException("Укажите системное имя объекта настройки");
        }

        // FIELD_FORMAT is in the list above, so its key needs the value that identifies the list
        // element.
        if (localizedTableName == LocalizedTableName.FIELD_FORMAT &&
                CommonUtils.isEmpty(internalValue)) {
            throw new ValidationException("Укажите значение для локализации элемента списка для формата поля");
        }

        // вставляем записи для локализации всех рабочих пространств
        if (localizedTableName == LocalizedTableName.WEB_STATIC || localizedTableName == LocalizedTableName.SYSTEM_MESSAGE) {
            // Overwrites any workspace the client sent, so these entries always belong to the
            // system workspace.
            entityDTO.set(FieldNameConstants.WORKSPACE_ID, Constants.SYSTEM_WORKSPACE_ID);
        }

        validateInternalName(localizedTableName, internalName);

        // shortName is always recomputed from the other fields, so a client-supplied value is
        // replaced on every insert and update.
        entityDTO.set(FieldNameConstants.SHORT_NAME, generateShortName(
                localization, localizedTableName, internalName, internalValue));
    }

    public static String generateShortName(String localization, String tableName, String internalName) {
        return generateShortName(localization, tableName, internalName, null);
    }

    /**
     * For example ("ru", "fieldFormat", "status", "in work") gives the parts ru, fieldFormat,
     * status and in-work, joined as "ru.fieldFormat.status.in-work" and then passed through
     * toSystemCase. Only spaces in internalValue are replaced, and a null or empty internalValue
     * adds no part.
     */
    public static String generateShortName(String localization, String tableName, String internalName, String internalValue) {
        // The list must accept the optional add below.
        List<String> nameParts = Stream.of(
                localization, tableName, internalName
        ).collect(Collectors.toList());
        if (internalValue != null && !internalValue.isEmpty()) {
            nameParts.add(internalValue.replace(" ", "-"));
        }
        return CommonUtils.toSystemCase(CommonUtils.join(nameParts, "."));
    }

    /**
     * For table kinds outside SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES, a passed internalValue
     * is dropped, so callers can pass it unconditionally.
     */
    public static String generateShortName(String localization, LocalizedTableName tableName, String internalName, String internalValue) {
        if (SHORT_NAME_WITH_INTERNAL_VALUE_TABLE_NAMES.contains(tableName)) {
            return generateShortName(localization, tableName.getName(), internalName, internalValue);
        }
        return generateShortName(localization, tableName.getName(), internalName, null);
    }

    /**
     * This overload never includes an internal value, even for kinds in the list above.
     */
    public static String generateShortName(String localization, LocalizedTableName tableName, String internalName) {
        return generateShortName(localization, tableName.getName(), internalName, null);
    }

    /**
     * WEB_STATIC and SYSTEM_MESSAGE entries name no stored setting, so no lookup is done for them.
     */
    private void validateInternalName(LocalizedTableName localizedTableName, String internalName) {
        if (Arrays.asList(
                LocalizedTableName.WEB_STATIC,
                LocalizedTableName.SYSTEM_MESSAGE
        ).contains(localizedTableName)) return;

        if (CommonUtils.isEmpty(internalName)) {
            throw new ValidationException("InternalName can't be null");
        }

        EntityDTO entityDTO;
        // Tooltips are looked up in ENTITYFIELD, form section and widget labels in Display, and
        // every other kind in the table given by its own name.
        if (localizedTableName == LocalizedTableName.ENTITY_FIELD_TOOLTIP) {
            entityDTO = QueryUtils.getRecordByShortName("ENTITYFIELD", internalName);
        } else if (localizedTableName == LocalizedTableName.DISPLAY_FORM_SECTION_LABEL ||
                localizedTableName == LocalizedTableName.DISPLAY_FORM_WIDGET_LABEL) {
            entityDTO = QueryUtils.getRecordByShortName("Display", internalName);
        } else {
            entityDTO = QueryUtils.getRecordByShortName(localizedTableName.getName(), internalName);
        }

        // An empty lookup result rejects the save, so a localization cannot point at a setting
        // that does not exist.
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new ValidationException(
                    localizedTableName.getName() + " with shortName='" + internalName + "' not found.");
        }
    }

    /**
     * The key is rebuilt from the given record's own fields, which is why passing the old record
     * drops the entry cached under the old shortName.
     */
    private void resetCache(EntityDTO entityDTO) {
        LocalizedTableName localizedTableName = LocalizedTableName.fromString(entityDTO.getAsString(TABLE_NAME_FIELD));
        String localization = entityDTO.getAsString(LOCALIZATION_FIELD);
        String internalName = entityDTO.getAsString(INTERNAL_NAME_FIELD);
        String internalValue = entityDTO.getAsString(INTERNAL_VALUE_FIELD);

        if (LocalizedTableName.FIELD_FORMAT == localizedTableName) {
            // Field formats also keep a per-language copy in CacheManager, which is reset only for
            // this record's localization.
            CacheManager.getInstance().getFieldFormat(internalName).resetLocalization(localization);
        }

        LocalizationService.getInstance().removeCache(generateShortName(
                localization, localizedTableName, internalName, internalValue));
    }
}
