package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.utils.CommonUtils;

public class UserMenuCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(UserMenuCache.class.getName());

	/**
	 * One shared instance holds up to 20000 menus, and each expires 300 seconds after loading.
	 */
	private static final UserMenuCache instance = new UserMenuCache(20000l, 300l);

	public static UserMenuCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, Menu> cache;
	CacheLoader<Integer, Menu> loader = new CacheLoader<Integer, Menu>() {

		@Override
		public Menu load(@Nonnull Integer userId) throws Exception {
			// Checked exceptions from building the menu are allowed here. get wraps them in
			// ServerException.
			return Menu.getUserMenu(userId);
		}
	};

	private UserMenuCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	public Menu get(Integer userId) {
		try {
			return cache.get(userId);
		} catch (Exception e) {
			log.error("Failed to load Menu for userId=" + userId + " from cache.", e);
			throw new ServerException("Failed to load Menu for userId=" + userId + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		// A null id is rejected with ServerException before it reaches Guava.
		if (recordId != null) {
			cache.refresh(recordId);
		} else {
			throw new ServerException("ID is null");
		}
	}

	@Override
	public void remove(Integer key) {
		cache.invalidate(key);
	}

	@Override
	public void put(Integer id) {
		try {
			// The menu is built immediately and replaces any cached one.
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Обновляем кэш, если запись относится к пользователю
	 * 
	 * @param entityDTO
	 */
	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		// Only changes to user records rebuild a menu. Other changes appear only after expiry or
		// an explicit refresh or remove.
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			refresh(entityDTO.getKeyValue());
		}
	}

	/**
	 * Очищаем кэш по заданному условию
	 * 
	 * @param entityDTO
	 */
	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		// Same user-record check as refreshByEntity, but the entry is dropped.
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			remove(entityDTO.getKeyValue());
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
