package ru.ip.server.security;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.presentation.DashboardSearchFields;

/**
 * Класс представления контекста для дашборда в рамках пользователя
 */
public class DashboardContext {

  // Поля поиска аналитических форм по их идентификатору
  private final Map<Integer, DashboardSearchFields> dashboardSearchFieldsMap = new HashMap<>();

  /**
   * Добавление {@link DashboardSearchFields} в контекст
   *
   * @param dashboardSearchFields Поля поиска аналитической формы
   */
  public void addDashboardContext(DashboardSearchFields dashboardSearchFields) {
    // One entry per dashboard id. Adding fields for the same dashboard again replaces the earlier
    // ones.
    dashboardSearchFieldsMap.put(dashboardSearchFields.getDashboardId(), dashboardSearchFields);
  }

  /**
   * Получение {@link DashboardSearchFields} из контекста
   *
   * @param dashboardId Ид аналитической формы
   */
  public DashboardSearchFields getDashboardSearchFields(Integer dashboardId) {
    // Returns null when nothing was added for this dashboard.
    return dashboardSearchFieldsMap.get(dashboardId);
  }

}
