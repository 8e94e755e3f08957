/*
 * Caches the class metadata list that ClassLibraryUtils builds for each workspace id, for up to
 * 10000 workspaces and with no expiry. On a miss, the loader is called; it may throw IOException
 * or ClassNotFoundException, and get wraps any failure in a ServerException. The String overload
 * first turns a workspace short name into its id through CacheManager.
 * CacheUpdater.updateClassLibraryClasses refreshes entries here, and drops all of them when the
 * system workspace is given.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryClassMetaResponse;

public class ClassLibraryWorkspaceIdToListOfClassesCache implements IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(ClassLibraryWorkspaceIdToListOfClassesCache.class.getName());
	private static final ClassLibraryWorkspaceIdToListOfClassesCache instance = new ClassLibraryWorkspaceIdToListOfClassesCache(10000L);
	LoadingCache<Integer, List<ClassLibraryClassMetaResponse>> cache;
	final CacheLoader<Integer, List<ClassLibraryClassMetaResponse>> loader = new CacheLoader<Integer, List<ClassLibraryClassMetaResponse>>() {
		@Override
		public List<ClassLibraryClassMetaResponse> load(@Nullable Integer id) throws IOException, ClassNotFoundException {
			return ClassLibraryUtils.getWorkspaceClassLibraryClassesMapById(id);
		}

	};

	public static ClassLibraryWorkspaceIdToListOfClassesCache getInstance() {
		return instance;
	}

	private ClassLibraryWorkspaceIdToListOfClassesCache(long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	/**
	 * Failures are logged with their cause and thrown again as a ServerException whose message
	 * omits that cause.
	 */
	public List<ClassLibraryClassMetaResponse> get(Integer workspaceId) {
		try {
			return cache.get(workspaceId);
		}
		catch (Exception e) {
			log.error("Failed to load Classes of ClassLibrary in workspace with ID=" + workspaceId + " from cache.", e);
			throw new ServerException("Failed to load Classes of ClassLibrary in workspace with ID=" + workspaceId
					+ " from cache.");
		}
	}

	/**
	 * Any failure while resolving the workspace short name happens before the cache is touched and
	 * leaves the method unchanged.
	 */
	public List<ClassLibraryClassMetaResponse> get(String workspaceSN) {
		return get(CacheManager.getInstance().getWorkspace(workspaceSN).getWorkspaceId());
	}

	@Override
	public void put(Integer id) {
		try {
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}

	}

	@Override
	public void refresh(Integer id) {
		cache.refresh(id);
	}

	@Override
	public void remove(Integer id) {
		cache.invalidate(id);
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
