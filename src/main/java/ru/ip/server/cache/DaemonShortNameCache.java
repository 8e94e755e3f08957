/*
 * Maps a workspace id and a daemon name to the daemon's short name, read from the "deamonInfo"
 * table and held in a Guava loading cache of at most 1000 entries with no expiry. The key is the
 * CacheUtils tag "workspaceId;daemonName" in system case, so get, remove and refresh build it the
 * same way. The put(String) and remove(String) overloads expect that finished tag. The class
 * implements no cache interface, so it has no entity hooks.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;

import javax.annotation.Nonnull;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DaemonShortNameCache {

	private static final DaemonShortNameCache instance = new DaemonShortNameCache(1000L);
	LoadingCache<String, String> cache;
	CacheLoader<String, String> loader = new CacheLoader<String, String>() {
		@Override
		public String load(@Nonnull String keyTag)  {
			// key tag is "workspaceId;daemonName"
			String[] keys = CacheUtils.getKeysByTag(keyTag);
			// The first part of the tag is the workspace id. The second part is the daemon name,
			// which reaches the query in its toSystemCase form. Example: get(5, name) builds the
			// tag from 5 and the name, and here it is split back into "5" and that name.
			Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
			String daemonName = keys[1];
			// The record matches when either the daemon name or the short name equals the given
			// name, in the given workspace. Guava does not accept a null returned from load, so a
			// null short name fails the load.
			EntityDTO entityDTO = QueryUtils.select(Collections.singletonList(FieldNameConstants.SHORT_NAME))
					.from("deamonInfo")
					.where("(deamonName=:_d_name or shortName=:_d_name) and workspaceId=:_ws_id ")
					.bind("_d_name", daemonName).bind("_ws_id", workspaceId).getRecord();
			
			return entityDTO.getShortName();
		}
	};

	public static DaemonShortNameCache getInstance() {
		return instance;
	}

	private DaemonShortNameCache(Long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	/**
	 * A null workspace id or daemon name returns null without any lookup or cache entry.
	 */
	public String get(Integer workspaceId, String daemonName) {
		if (workspaceId == null || daemonName == null) {
			return null;
		}
		try {
			return cache.get(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
		} catch (Exception e) {
			// Every load failure, including a query error or a null result, reaches the caller as
			// an IllegalArgumentException carrying the original cause.
			throw new IllegalArgumentException("ID not found for shortname='" + daemonName + "' in table " + workspaceId, e);
		}
	}

	public void remove(Integer workspaceId, String daemonName) {
		if (workspaceId == null || daemonName == null) {
			return;
		}
		cache.invalidate(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
	}

	/**
	 * Expects the complete tag, not a bare daemon name, and runs the loader's query at once.
	 */
	public void put(String id) {
		try {
			cache.put(id, loader.load(id));
		}
		catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * There is no null check here; StringUtils.join writes a null value as an empty part of the
	 * tag.
	 */
	public void refresh(Integer workspaceId, String daemonName) {
		cache.refresh(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, daemonName)));
	}

	public void remove(String id) {
		cache.invalidate(id);
	}

	public void invalidateAll() {
		cache.invalidateAll();
	}
}
