/*
 * Keeps Button objects in a shared singleton Guava loading cache of up to 10000 entries keyed by
 * button id, with no time-based expiry; a missing id is built by the Button constructor.
 * refreshByEntity maps a changed record to the buttons it affects. A change to a button reloads
 * that button, and a change to a button rule reloads the button it points to. Changes to workflow
 * transition rules or rules trigger a database query for the affected button ids, and those
 * buttons are invalidated so the next get rebuilds them.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.forms.Button;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш объектов реализации кнопок
 *
 */
public class ButtonCache implements EntityCacheInterface,  IntegerKeyCacheInterface {

  private static final Log log = Log.getLogger(ButtonCache.class.getName());
  private static final ButtonCache instance = new ButtonCache(10000L);

  LoadingCache<Integer, Button> cache;

  CacheLoader<Integer, Button> loader =
      new CacheLoader<>() {
        @Override
        public Button load(@Nonnull final Integer arg0) {
          return new Button(arg0);
        }
      };

  public static ButtonCache getInstance() {
    return instance;
  }

  private ButtonCache(Long maxSize) {
    cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
  }

  public Button get(final Integer key) {
    try {
      return cache.get(key);
    } catch (Exception e) {
      log.error("Failed to load Button with ID=" + key + " from cache.", e);
      throw new ServerException("Failed to load Button with ID=" + key + " from cache.");
    }
  }

  @Override
  public void refresh(final Integer recordId) {
    cache.refresh(recordId);
  }

  @Override
  public void remove(final Integer recordId) {
    cache.invalidate(recordId);
  }

  @Override
  public void put(final Integer id) {
    try {
      cache.put(id, loader.load(id));
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  @Override
  public void refreshByEntity(final EntityDTO entityDTO) {
    if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTON)) {
      refresh(entityDTO.getKeyValue());
    } else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTONRULE)) {
      refresh(entityDTO.getAsInteger("buttonId"));
    } else if (CommonUtils.isSame(entityDTO.getTableName(), "workflowtransitionrule")) {
      // Every button attached to the changed rule's workflow transition is dropped rather than
      // reloaded, and each one is rebuilt lazily on its next get.
      QueryUtils.select("buttonId")
          .from(EntityNameConstants.BUTTON)
          .where("workflowTransitionId=:tid")
          .bind("tid", entityDTO.getAsInteger("workflowTransitionId"))
          .getIntegerList()
          .forEach(this::remove);
    } else if (entityDTO.getTableName().equalsIgnoreCase("RULE") || entityDTO.getTableName().equalsIgnoreCase("sys_rule_entry")) {
      // Rule changes reach buttons only through the query below, which finds buttons tied to the
      // rule through active UI button rules or active UI workflow transition rules.
      QueryUtils.selectSql(COLLECT_BUTTONS_IDS_WITH_UI_RULES_QUERY)
              .bind("ruleid", entityDTO.getAsInteger("ruleId"))
              .getIntegerList()
              .forEach(this::remove);
    }
  }

  @Override
  public void removeByEntity(final EntityDTO entityDTO) {
    if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTON)) {
      remove(entityDTO.getKeyValue());
    } else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.BUTTONRULE)) {
      // Deleting a button rule reloads its button instead of evicting it; the previous value stays
      // readable while Guava performs the reload.
      refresh(entityDTO.getAsInteger("buttonId"));
    }
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }

  /**
   * Both union branches bind the same :ruleid and keep only rows with is_active=1 and is_ui=1, so
   * a rule not flagged as UI returns no ids and invalidates nothing; union also merges button ids
   * found by both paths, so each is removed once.
   */
  private final static String COLLECT_BUTTONS_IDS_WITH_UI_RULES_QUERY =
          "select br.button_id from system.ipbuttonrule br \n" +
                  "join system.iprule r on br.rule_id = r.rule_id \n" +
                  "where br.is_active=1 and r.is_ui=1 and r.rule_id = :ruleid\n" +
                  "union\n" +
                  "select b.button_id from system.ipworkflowtransitionrule tr\n" +
                  "join system.ipworkflowtransition t on t.workflowtransition_id = tr.workflowtransition_id\n" +
                  "join system.iprule r on tr.rule_id = r.rule_id\n" +
                  "join system.ipbutton b on b.workflowtransition_id = t.workflowtransition_id\n" +
                  "where tr.is_active=1 and r.is_ui=1 and r.rule_id = :ruleid";
}
