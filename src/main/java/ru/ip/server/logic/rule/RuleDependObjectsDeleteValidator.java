package ru.ip.server.logic.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.QueryUtils;

/**
 * Проверка зависимых объектов, ссылающихся на правило при удалении правила.
 *
 */
public class RuleDependObjectsDeleteValidator {
    /**
     * Keyed by message pattern, which depends only on the entity description. Adding the same
     * table twice keeps only the last ID list. HashMap gives no fixed order of entries in the
     * message.
     */
    Map<String, List<Integer>> dependObjectMap = new HashMap<>();

    /**
     * Добавление в список проверяемых связанных объектов
     * @param tableName - таблица связанных объектов
     * @param wherePart - условие выборки связанных объектов
     */
    public void addDependObject(String tableName, String wherePart) {
        // The table name is resolved through the cached entity description. Its key field and
        // table name are used in the query.
        EntityDescription dependObjectDescription = CacheManager.getInstance().getEntityDescription(tableName);
        List<Integer> dependIds = QueryUtils.select(dependObjectDescription.getKeyFieldName()).from(dependObjectDescription.getTableName())
                .where(wherePart).getIntegerList();
        // %%s survives this format as %s and is filled later with IDs, e.g. "Связь Name(tbl) к
        // правилу [3, 7]".
        String messagePattern = String.format("Связь %s(%s) к правилу [%%s]", dependObjectDescription.getDisplayName(), dependObjectDescription.getTableName());
        dependObjectMap.put(messagePattern, dependIds);
    }

    /**
     * Контроль связанных записей.
     * Генерация сообщения, если была найдена хотя бы одна связанная запись.
     */
    public void validateDependObjects() {
        // Throws only if at least one table has linked IDs. Tables with no IDs are left out of the
        // "; "-joined list.
        if (dependObjectMap.entrySet().stream().anyMatch(e -> !getMessage(e.getKey(), e.getValue()).isEmpty())) {
            String messagePattern = "Найдены связанные с правилом объекты: %s, разрешите конфликт удалив связанные объекты или перенастроив их.";
            throw new ValidationException(String.format(messagePattern, dependObjectMap.entrySet().stream()
                    .map(e -> getMessage(e.getKey(), e.getValue())).filter(m -> !m.isEmpty()).collect(Collectors.joining("; "))));
        }
    }

    /**
     * Генерация сообщения о связанных записях
     */
    private static String getMessage(String messagePattern, List<Integer> dependIds) {
        // An empty ID list gives "", which the caller filters out.
        return dependIds.isEmpty() ? "" :
                String.format(messagePattern, dependIds.stream().map(String::valueOf).collect(Collectors.joining(", ")));
    }
}
