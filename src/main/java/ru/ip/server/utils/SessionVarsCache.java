package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.UserSessionVarsCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

/**
 * A static facade over UserSessionVarsCache. Values stay until they are removed one by one or
 * removeAll clears the whole cache.
 */
public class SessionVarsCache {

    private static final Log log = Log.getLogger(SessionVarsCache.class);

    private SessionVarsCache() {
    }

    public static void add(String key, Object value) {
        UserSessionVarsCache.getInstance().put(key, value);
    }

    public static Object get(String key) {
        return UserSessionVarsCache.getInstance().get(key);
    }

    public static void remove(String key) {
        UserSessionVarsCache.getInstance().remove(key);
    }

    public static void removeAll() {
        UserSessionVarsCache.getInstance().invalidateAll();
    }

    /**
     * Ищет кешируемые объекты в кеше, при отсутствии объектов грузит их из БД, кладет их в кеш и возвращает.
     *
     * @param key         ключ кеша, по которму будет сохранен и извлечен список объектов.
     * @param tableName   таблица с данными, которые будем загружать в кеш.
     * @param whereQuery  условие выборки
     * @param selectFields поля, которые будут выбраны из БД и загружены в кеш.
     * @return список записей таблицы
     */
    public static List<EntityDTO> getCachedRecordList(String key, String tableName, String whereQuery, List<String> selectFields) {
        // The key must hold a list of records. A value of another type under the same key makes
        // this cast fail.
        List<EntityDTO> cachedItems = (List<EntityDTO>)get(key);
        // An empty list counts as missing, so a query that returns no rows is run again on every
        // call.
        if (CommonUtils.isEmpty(cachedItems)) {
            log.info("Загрузка " + key + " в кеш");
            // An empty or null selectFields list selects all columns.
            if (!CommonUtils.isEmpty(selectFields)) {
                cachedItems = QueryUtils.select(selectFields).from(tableName).where(whereQuery).getRecordList();
            } else {
                cachedItems = QueryUtils.select().from(tableName).where(whereQuery).getRecordList();
            }
            add(key, cachedItems);
        }
        return cachedItems;
    }

    /**
     * Ищет кешируемые объекты в кеше, при отсутствии объектов грузит их из БД, кладет их в кеш и возвращает.
     *
     * @param key         ключ кеша, по которму будет сохранен и извлечен список объектов.
     * @param tableName   таблица с данными, которые будем загружать в кеш.
     * @param whereQuery  условие выборки
     * @return список записей таблицы
     */
    public static List<EntityDTO> getCachedRecordList(String key, String tableName, String whereQuery) {
        // Passes an empty field list, which selects all columns.
        return getCachedRecordList(key, tableName, whereQuery, new ArrayList<String>());
    }

    /**
     * Ищет кешируемые объекты в кеше, при отсутствии объектов грузит их из БД, кладет их в кеш и возвращает.
     *
     * @param key         ключ кеша, по которму будет сохранен и извлечен список объектов.
     * @param tableName   таблица с данными, которые будем загружать в кеш.
     * @param whereQuery  условие выборки
     * @return запись таблицы
     */
    public static EntityDTO getCachedRecord(String key, String tableName, String whereQuery) {
        // The same rule applies to a single record: an empty or absent value triggers a fresh
        // read, and the result is stored under the key even when it is empty.
        EntityDTO cachedItem = (EntityDTO)get(key);
        if (CommonUtils.isEmpty(cachedItem)) {
            log.info("Загрузка " + key + " в кеш");
            cachedItem = QueryUtils.getRecord(tableName, whereQuery);
            add(key, cachedItem);
        }
        return cachedItem;
    }
}
