package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш workFlowTransitionRule
 */
public class TransitionRuleCache implements EntityCacheInterface, StringKeyCacheInterface {

	private static final Log log = Log.getLogger(TransitionRuleCache.class.getName());

	/**
	 * One shared instance holds up to 10000 keys, and each entry expires 60 seconds after it is
	 * loaded or put.
	 */
	private static final TransitionRuleCache instance = new TransitionRuleCache(10000l, 60l);

	public static TransitionRuleCache getInstance() {
		return instance;
	}

	LoadingCache<String, List<Integer>> cache;
	CacheLoader<String, List<Integer>> loader = new CacheLoader<String, List<Integer>>() {

		@Override
		public List<Integer> load(@Nonnull String cacheQuery) {
			// The key is used as the WHERE condition itself. String-keyed put and refresh must
			// pass a key in the same form as getCacheQuery builds. The list comes back in
			// sortOrder order.
			return QueryUtils.select("ruleId").from(EntityNameConstants.WORKFLOWTRANSITIONRULE)
					.where(cacheQuery).orderBy("sortOrder").getIntegerList();
		}
	};

	private TransitionRuleCache(Long maxSize, Long expirationInterval) {
		// While a refresh runs, Guava keeps returning the old list. Refreshing a key that is not
		// cached loads it.
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	/**
	 * Получение правил для ключа
	 * 
	 * @param transitionId
	 * @param runAfterTransition
	 * @return
	 */
	public List<Integer> get(Integer transitionId, Boolean runAfterTransition) {
		try {
			// The same arguments always build the same key, so calls with those arguments share
			// one entry.
			return cache.get(getCacheQuery(transitionId, runAfterTransition));
		} catch (Exception e) {
			log.error("Failed to load TransitionRules with ID " + getCacheQuery(transitionId, runAfterTransition) + " from cache.", e);
			throw new ServerException("Failed to load TransitionRules with ID " + getCacheQuery(transitionId, runAfterTransition) + " from cache.");
		}
	}

	/**
	 * Обновить данные по ключу
	 * 
	 * @param transitionId
	 * @param runAfterTransition
	 */
	public void refresh(Integer transitionId, Boolean runAfterTransition) {
		cache.refresh(getCacheQuery(transitionId, runAfterTransition));
	}

	/**
	 * Обновить данные по записи
	 * 
	 * @param entityDTO
	 */
	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// A missing RUNAFTERTRANSITION flag counts as false. A record without the flag therefore
		// refreshes the false key.
		refresh(entityDTO.getAsInteger("WORKFLOWTRANSITIONID"), entityDTO.getAsBooleanNullSub("RUNAFTERTRANSITION", false));
	}

	/**
	 * Удалить ключ из кеша
	 * 
	 * @param transitionId
	 * @param runAfterTransition
	 */
	public void remove(Integer transitionId, Boolean runAfterTransition) {
		cache.invalidate(getCacheQuery(transitionId, runAfterTransition));
	}

	/**
	 * Построение запроса для ключа
	 * 
	 * @param transitionId
	 * @param runAfterTransition
	 * @return
	 */
	private static String getCacheQuery(Integer transitionId, Boolean runAfterTransition) {
		// The string holds the transition id, the flag converted by CastUtils, and an active-only
		// filter. For example, id 5 gives "WORKFLOWTRANSITIONID=5 AND RUNAFTERTRANSITION=<flag>
		// AND ISACTIVE=1".
		String query = "WORKFLOWTRANSITIONID=" + transitionId + " AND RUNAFTERTRANSITION=" + CastUtils.getIntegerValue(runAfterTransition) + " AND ISACTIVE=1";
		// Case is normalised so that one condition maps to exactly one key.
		return CommonUtils.toSystemCase(query);
	}

	/**
	 * Загружает данные из БД и кладет их в кэш
	 * 
	 * @param id
	 */
	@Override
	public void put(String id) {
		try {
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public void refresh(String id) {
		cache.refresh(id);
	}

	@Override
	public void remove(String id) {
		cache.invalidate(id);
	}

	/**
	 * При удалении записи правила для её ключа перечитываются из БД
	 * 
	 * @param entityDTO
	 */
	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		// The entry is reloaded, not dropped. The loader's ISACTIVE=1 filter then leaves only the
		// rules that remain.
		refresh(entityDTO.getAsInteger("WORKFLOWTRANSITIONID"), entityDTO.getAsBooleanNullSub("RUNAFTERTRANSITION", false));
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
