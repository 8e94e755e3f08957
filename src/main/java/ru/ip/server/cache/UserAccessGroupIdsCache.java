package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш id списка групп доступа пользователя
 */
class UserAccessGroupIdsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

	private static final Log log = Log.getLogger(UserAccessGroupIdsCache.class.getName());

	/**
	 * One shared instance holds up to 10000 users for one hour. A membership change can stay
	 * unseen for up to an hour unless the entry is refreshed or removed.
	 */
	private static final UserAccessGroupIdsCache instance = new UserAccessGroupIdsCache(10000L, 3600L);

	public static UserAccessGroupIdsCache getInstance() {
		return instance;
	}

	LoadingCache<Integer, List<Integer>> cache;
	CacheLoader<Integer, List<Integer>> loader = new CacheLoader<Integer, List<Integer>>() {

		@Override
		public List<Integer> load(Integer userId) {
			
			// The loader needs the user record first, so it depends on the user lookup through
			// CacheManager.
			User user = CacheManager.getInstance().getUser(userId);
			
			// A user with no workspace falls back to the workspace of the current context.
			Integer workspaceId = CommonUtils.nullSub(user.getWorkspaceId(), ContextUtils.getWorkspaceId());
			// Candidate groups come from the system workspace, the template workspace and the
			// user's own workspace.
			List<Integer> workspaceIds = Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID, workspaceId);
			
			List<Integer> accessGroupIds = QueryUtils.select().from(EntityNameConstants.ACCESSGROUP).where("isActive=1 AND workspaceId IN (:_ws_ids)")
					.bind("_ws_ids", workspaceIds).getIds();
			
			List<Integer> resultList = new ArrayList<Integer>();
			
			for (Integer accessGroupId : accessGroupIds) {
				// A group that fails to load is logged and skipped. The result can then be
				// incomplete, but the load as a whole still succeeds.
				try {
					AccessGroup ag = CacheManager.getInstance().getAccessGroup(accessGroupId);
					// Membership is decided only by AccessGroup.hasUser. The list keeps the order
					// of the query results.
					if (ag.hasUser(userId)) {
						resultList.add(accessGroupId);
					}
				} catch (Exception e) {
					log.error("getAccessGroup(accessGroupId): failed calculate AccessGroup with id="+accessGroupId+": "+ExceptionUtils.getCauseMessage(e), e);
				}
			}
			
			return resultList;
		}
	};

	private UserAccessGroupIdsCache(Long maxSize, Long expirationInterval) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
	}

	/**
	 * Without expiry, entries stay until the size limit evicts them or they are invalidated.
	 */
	private UserAccessGroupIdsCache(Long maxSize) {
		cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
	}

	public List<Integer> get(Integer key) {
		try {
			return cache.get(key);
		} catch (Exception e) {
			log.error("Failed to load User with ID=" + key + " from cache.", e);
			throw new ServerException("Failed to load User with ID=" + key + " from cache.");
		}
	}

	@Override
	public void refresh(Integer recordId) {
		cache.refresh(recordId);
	}

	@Override
	public void remove(Integer recordId) {
		cache.invalidate(recordId);
	}

	@Override
	public void put(Integer id) {
		try {
			cache.put(id, loader.load(id));
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}
	
	public void refreshIfPresent(Integer recordId) {
		// Only users already cached are reloaded. No entry is created for a user that nobody has
		// requested.
		if (cache.getIfPresent(recordId) != null) {
			refresh(recordId);
		}
	}
	
	@Override
	public void refreshByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			// Only user records apply here. Their key value is the user id.
			refresh(entityDTO.getKeyValue());
		}
	}

	@Override
	public void removeByEntity(EntityDTO entityDTO) {
		if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
			remove(entityDTO.getKeyValue());
		}
	}

	@Override
	public void invalidateAll() {
		cache.invalidateAll();
	}
}
