/*
 * Keeps a Guava LoadingCache of Session objects keyed by token in one eagerly built instance.
 * Looking up an unknown token creates a new Session through the loader. Each removal from the
 * cache calls the removal listener, which releases the session user's license in
 * LicensedUserIdsCache. syncCacheWithDB writes cached activity data back to the ipusersession and
 * ipuser tables. validateSessions drops tokens the system database no longer lists as recent. The
 * bulk methods call cleanUp first, so pending expirations, and the license releases they trigger,
 * happen before the entries are read.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.hibernate.Transaction;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;

import ru.ip.server.Constants;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс представляющий кэш для хранения информации об
 * активных сессиях пользователей.
 */
class ActiveSessionCache {

  private static final Log log = Log.getLogger(ActiveSessionCache.class);

  /**
   * Caps the cache at 100000 sessions and expires an entry after 1800 seconds, which is 30
   * minutes, without access.
   */
  private static final ActiveSessionCache instance = new ActiveSessionCache(100000L, 1800L);

  public static synchronized ActiveSessionCache getInstance() {
    return instance;
  }

  LoadingCache<String, Session> cache;

  /**
   * Loading never fails or returns null, so get yields a fresh Session for any token string, even
   * one never issued.
   */
  CacheLoader<String, Session> loader = new CacheLoader<String, Session>() {
    @Override
    public Session load(@Nonnull String token) {
      return new Session(token);
    }
  };

  /**
   * Runs on every removal cause: explicit invalidate, expiry, size eviction, and replacement of
   * the value during refresh.
   */
  RemovalListener<String, Session> removalListener = notification -> {
    Session session = notification.getValue();
    LicensedUserIdsCache.getInstance().releaseLicense(session.getUserId());
  };

  private ActiveSessionCache(Long maxSize, Long expirationInterval) {
    // With expireAfterAccess, each get or write through the cache restarts the 30-minute timer for
    // that token.
    cache = CacheBuilder.newBuilder().removalListener(removalListener).maximumSize(maxSize).expireAfterAccess(expirationInterval, TimeUnit.SECONDS).build(loader);
  }

  /**
   * The loader throws no checked exception, so ExecutionException should not occur here. If it
   * does, it is logged and rethrown as AccessException.
   */
  public Session get(String token) {
    try {
      return cache.get(token);
    } catch (ExecutionException e) {
      log.error("Failed to get ActiveSessionCache for " + token, e);
      throw new AccessException("Failed to get ActiveSessionCache for " + token);
    }
  }

  /**
   * When the reloaded Session replaces the old one, the removal listener fires for the old value
   * and releases that user's license.
   */
  public void refresh(String token) {
    cache.refresh(token);
  }

  /**
   * Invalidation also fires the removal listener, so the license is released as part of removal.
   */
  public void remove(String token) {
    cache.invalidate(token);
  }

  /**
   * Collects distinct non-empty user ids. Three tokens, two for user 7 and one with no user, give
   * {7}.
   */
  public Collection<Integer> getUserIds() {
    cache.cleanUp();
    Set<Integer> userIds = new HashSet<>();
    for (Map.Entry<String, Session> cacheEntry : cache.asMap().entrySet()) {
      Session s = cacheEntry.getValue();
      Integer userId = s.getUserId();
      if (!CommonUtils.isEmpty(userId)) {
        userIds.add(s.getUserId());
      }
    }
    return userIds;
  }

  public int getSize() {
    // toIntExact cannot overflow here, because the size is capped at 100000.
    return Math.toIntExact(cache.size());
  }

  public boolean hasToken(String token) {
    // Reads the map view and never calls the loader, so unlike get it does not create a Session.
    return cache.asMap().containsKey(token);
  }

  /**
   * Lists only sessions that carry a user id, one tab-separated row per token, in a single info
   * log entry.
   */
  public void report() {
    cache.cleanUp();
    StringBuilder sb = new StringBuilder();
    sb.append("\n--------------- Active Session Cache Report ------------");
    sb.append("\nUserId\tLastActivity\t\tIsBackground\tToken");
    for (Map.Entry<String, Session> cacheEntry : cache.asMap().entrySet()) {
      Session s = cacheEntry.getValue();
      Integer userId = s.getUserId();
      if (!CommonUtils.isEmpty(userId)) {
        sb.append("\n").append(s.getUserId()).append("\t").append(s.getLastActivity()).append("\t").append(s.isBackground()).append("\t\t").append(s.getToken());
      }
    }
    sb.append("\n--------------------------------------------------------");
    log.info(sb.toString());
  }

  private static final String UPDATE_USER_SESSION_LAST_ACTIVITY_SQL = "update ipusersession set last_activity = :newLastActivity, expiration=:newExpiration, ip_address=:newIpAddress  where token = :sessionToken";
  private static final String UPDATE_USER_LAST_ACTIVITY_SQL = "update ipuser set last_activity = :newLastActivity where user_id = :userId";

  /**
   * Empty sessions are removed before the writes so they are never sent to the database. Each
   * update catches its own failure, so the user-table update still runs if the session-table
   * update rolls back.
   */
  public void syncCacheWithDB() {
    cache.cleanUp();
    removeEmptyTokens();
    org.hibernate.Session systemWSSession = HibernateUtil.getSessionFactory(Constants.SYSTEM_WORKSPACE_ID).openSession();
    try {
      updateUserSessionLastActivity(systemWSSession);
      updateUserLastActivity(systemWSSession);
    } catch (Exception e) {
      log.warn("Failed syncCacheWithDB", e);
    } finally {
      HibernateUtil.closeSession(systemWSSession);
    }
  }

  /**
   * Every token's update shares one transaction, so one failing row rolls back all of them.
   */
  private void updateUserSessionLastActivity(org.hibernate.Session systemWSSession) {
    Transaction tx = systemWSSession.beginTransaction();
    try {
      cache.asMap().forEach((token, userSession) -> {
        if (!CommonUtils.isEmpty(userSession)) {
          systemWSSession.createNativeQuery(UPDATE_USER_SESSION_LAST_ACTIVITY_SQL)
                  .setParameter("newLastActivity", userSession.getLastActivity(), TimestampType.INSTANCE)
                  .setParameter("newExpiration", userSession.getExpiration(), TimestampType.INSTANCE)
                  .setParameter("newIpAddress", userSession.getIpAddress(), StringType.INSTANCE)
                  .setParameter("sessionToken", userSession.getToken(), StringType.INSTANCE)
                  .executeUpdate();
        }
      });
      tx.commit();
    } catch (Exception e) {
      tx.rollback();
      log.warn("Failed updateUserSessionLastActivity", e);
    }
  }

  /**
   * Runs one update per token. A user with several tokens is written several times, and whichever
   * session is visited last sets last_activity.
   */
  private void updateUserLastActivity(org.hibernate.Session systemWSSession) {
    Transaction tx = systemWSSession.beginTransaction();
    try {
      cache.asMap().forEach((token, userSession) -> {
        if (!CommonUtils.isEmpty(userSession)) {
          systemWSSession.createNativeQuery(UPDATE_USER_LAST_ACTIVITY_SQL)
                  .setParameter("newLastActivity", userSession.getLastActivity(), TimestampType.INSTANCE)
                  .setParameter("userId", userSession.getUserId(), IntegerType.INSTANCE)
                  .executeUpdate();
        }
      });
      tx.commit();
    } catch (Exception e) {
      tx.rollback();
      log.warn("Failed updateUserLastActivity", e);
    }
  }

  /**
   * Tokens are gathered first and removed afterwards through remove, so the scan finishes before
   * any invalidation or license release.
   */
  private void removeEmptyTokens() {
    List<String> emptyTokens = new ArrayList<>();
    cache.asMap().forEach((token, session) -> {
      if (CommonUtils.isEmpty(session)) {
        emptyTokens.add(token);
      }
    });
    emptyTokens.forEach(this::remove);
  }

  /**
   * Проверка токенов (сессий) по таблице системной БД.
   * Из кэша удаляются токены, созданные или активные более часа назад.
   */
  public void validateSessions() {
    cache.cleanUp();
    // The cutoff uses the database clock: a token stays if it was created or active within the
    // last hour.
    List<String> validTokenList = QueryUtils.selectSql("select token from system.ipusersession " +
            "where created_time > (LOCALTIMESTAMP - interval '1' hour) " +
            "or last_activity > (LOCALTIMESTAMP - interval '1' hour)").getStringList();
    for (String cachedToken : cache.asMap().keySet()) {
      if (!validTokenList.contains(cachedToken)) {
        log.info("Removing invalid token '" + cachedToken + "'");
        remove(cachedToken);
      }
    }
  }

}
