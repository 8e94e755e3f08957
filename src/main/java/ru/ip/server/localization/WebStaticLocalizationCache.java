package ru.ip.server.localization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

/**
 * Кеш локализации для фронта
 *
 */
@SuppressWarnings("UnstableApiUsage")
public class WebStaticLocalizationCache {
	private final static Log log = Log.getLogger(WebStaticLocalizationCache.class.getName());
	/**
	 * Single shared cache holding at most 300 localization codes. Guava evicts the least used
	 * codes beyond that.
	 */
	private final static WebStaticLocalizationCache instance = new WebStaticLocalizationCache(300L);

    LoadingCache<String, Map<String, String>> cache;
    /**
     * On a miss, loads the active localizedName rows for the web-client table name and the
     * requested localization code. The result maps internalName to the display name.
     */
    CacheLoader<String, Map<String, String>> loader = new CacheLoader<String, Map<String, String>>() {
        @Override
        public Map<String, String> load(String localizationCode) {
            return QueryUtils
            		.select()
            		.from("localizedName")
            		.where("tableName=:_t_name and localization=:_l_code and isActive=1")
            		.bind("_t_name", LocalizedTableName.WEB_STATIC.getName())
            		.bind("_l_code", localizationCode)
            		.getMapStrStr("internalName", FieldNameConstants.DISPLAY_NAME);
        }
    };


    /**
     * Получение экземпляра кеша
     **/
    public static WebStaticLocalizationCache getInstance() {
        return instance;
    }


    /**
     * Конструктор с размером кеша
     **/
    private WebStaticLocalizationCache(Long maxSize) {
        // maximumSize limits how many localization codes are cached, not how many entries each map
        // holds.
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    /**
     * Получение локализации по короткому названию локализации
     *
     * @param localizedShortName - короткое название локализации
     * @return - отображаемые названия по внутреннему имени
     */
    public Map<String, String> get(String localizedShortName) {
        // Loader failures are logged with their cause and rethrown as ServerException, which
        // carries only the message.
        try {
            return cache.get(localizedShortName);
        } catch (Exception e) {
        	log.error("Failed to load localizedShortName=" + localizedShortName, e);
            throw new ServerException("Failed to load localizedShortName=" + localizedShortName);
        }
    }

    /**
     * Удаление из кэша локализаций после изменения по entityFieldId и workflowStepId.
     * Ключи кеша — коды локализации, поэтому очищается весь кеш
     * @param entityFieldId
     * @param workflowStepId
     */
    public void remove(Integer entityFieldId, Integer workflowStepId) {
        log.info("remove EntityFieldAccessCache for entityFieldId="+ entityFieldId + ", workflowStepId="+workflowStepId);
        cache.invalidateAll();
    }

    /** Очистка всего кеша локализации**/
    public void invalidateAll() {
        // Every code is reloaded from the database on its next get.
        this.cache.invalidateAll();
    }

}
