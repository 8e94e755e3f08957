package ru.ip.server.security;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.presentation.DisplaySearchFields;

/**
 * Класс представления контекста для настроек отображения в рамках пользователя
 */
public class DisplayContext {

  // Поля поиска настроек отображения по их идентификатору
  private final Map<Integer, DisplaySearchFields> displaySearchFieldsMap = new HashMap<>();

  /**
   * Добавление {@link DisplaySearchFields} в контекст; поля той же настройки заменяют прежние.
   */
  public void addDisplayContext(DisplaySearchFields displaySearchFields) {
    displaySearchFieldsMap.put(displaySearchFields.getDisplayId(), displaySearchFields);
  }

  /**
   * Получение {@link DisplaySearchFields} из контекста; null, если их не добавляли.
   */
  public DisplaySearchFields getDisplaySearchFields(Integer displayId) {
    return displaySearchFieldsMap.get(displayId);
  }

}
