/*
 * Represents one record of an entity type as a map from lower-cased field names to values, tied to
 * an EntityDescription, and drives that record's create, update and delete lifecycle. Constructors
 * build the map from field defaults, from a caller's map, from a stored row or from a
 * "typeId:recordId" tag, and they always resolve the workflow id and step before the other fields.
 * doInsert, doUpdate and doDelete run internal handlers, the table's system logic, the direct
 * database write, text indexing, Kafka registration, history and workflow transitions in a fixed
 * order; update and delete first reload the stored row and reject a stale copy. get resolves join
 * definitions and linked fields lazily and caches linked results in the map, while the read-only
 * flag blocks every database write and makes the workflow setters store values unconverted.
 */
package ru.ip.server.entity;

import static ru.ip.server.FieldNameConstants.CREATED_BY_ID;
import static ru.ip.server.FieldNameConstants.CREATED_TIME;
import static ru.ip.server.FieldNameConstants.DISPLAY_NAME;
import static ru.ip.server.FieldNameConstants.IS_ACTIVE;
import static ru.ip.server.FieldNameConstants.SHORT_NAME;
import static ru.ip.server.FieldNameConstants.UPDATED_BY_ID;
import static ru.ip.server.FieldNameConstants.UPDATED_TIME;
import static ru.ip.server.FieldNameConstants.WORKFLOW_ID;
import static ru.ip.server.FieldNameConstants.WORKFLOW_STEP_ID;
import static ru.ip.server.FieldNameConstants.WORKFLOW_STEP_NAME;
import static ru.ip.server.FieldNameConstants.WORKSPACE_ID;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.UpdatedBeforeReadException;
import ru.ip.server.integration.kafka.DataForKafkaFactory;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.InternalLogicEngine;
import ru.ip.server.logic.InternalLogicEngineInterface;
import ru.ip.server.logic.audit.HistoryEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemLogicMapping;
import ru.ip.server.logic.system.WorkflowSystemLogic;
import ru.ip.server.logic.workflow.Step;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.logic.workflow.WorkflowCalculationType;
import ru.ip.server.logic.workflow.WorkflowEngine;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.search.text.TextIndexQueue;
import ru.ip.server.security.User;
import ru.ip.server.utils.AttachmentUtils;
import ru.ip.server.utils.CalendarUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DataUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс, обрабатывающий запись таблицы. Содержит описание таблицы и мап полей с их значениями.
 * <p>Запись может быть отмечена как "только на чтение"; такую запись нельзя создать, обновить или удалить в базе
 * данных.</p>
 */
public class EntityDTO implements EntityInterface {

  /**
   * Shared logger for warnings about invalid workflow steps, missing key fields and join lookups,
   * and for info when a stale copy is detected.
   */
  private static final Log log = Log.getLogger(EntityDTO.class.getName());

  /**
   * Описание сущности, по которой строится данная запись.
   */
  private EntityDescription entityDescription;

  /**
   * Переключатель режима только для чтения для записи.
   */
  private Boolean isReadOnly = false;

  /**
   * Мап полей с их значениями.
   */
  private Map<String, Object> fieldList = new HashMap<>();

  /**
   * Конструктор только для создания объекта "DTO" и дальшейшей его сериализации, т.е. если
   * далее никаких операций с записью производиться не будет.
   */
  public EntityDTO() {
    // This instance has no description and an empty map. Because it is read-only, doInsert and
    // checkUpdatable refuse it, and the workflow setters store values as given.
    isReadOnly = true;
  }

  /**
   * Создание новой записи со значениями полей по умолчанию из описания таблицы.
   */
  public EntityDTO(EntityDescription entityDescription) {
    // initFields copies the description's read-only flag, so a record of a read-only entity type
    // can never be saved. A null description fails inside initFields with a NullPointerException.
    initFields(entityDescription);
  }

  /**
   * Загрузка записи из базы данных.
   *
   * @param entityDescription - Описание таблицы (или представления).
   * @param recordId          - Идентификатор записи таблицы.
   */
  @Deprecated
  public EntityDTO(final EntityDescription entityDescription, final Integer recordId) {
    // Both arguments are checked before any query runs, so a null id or a null or empty
    // description fails fast with IllegalArgumentException.
    if (recordId == null) {
      throw new IllegalArgumentException("recordId can't be null");
    }
    if (entityDescription == null || entityDescription.isEmpty()) {
      throw new IllegalArgumentException("entityDescription can't be null");
    }
    // The loaded record's description, map reference and read-only flag are adopted wholesale. If
    // no row has this id, setData ignores the null result, and this object keeps a null
    // description, an empty map and isReadOnly false.
    final EntityDTO entityDTO = QueryUtils.select().from(entityDescription).whereId(recordId).getRecord();
    setData(entityDTO);
  }

  /**
   * Создание записи из мапа значений без подстановки значений по умолчанию.
   *
   * @param entityDescription - Описание таблицы (или представления)
   * @param fieldValueMap     - Мап пар поле->значение
   */
  public EntityDTO(EntityDescription entityDescription, Map<String, Object> fieldValueMap) {
    // Passes setDefaultValue false, so fields missing from the map are stored as null rather than
    // as the description's defaults.
    this(entityDescription, fieldValueMap, false);
  }

  /**
   * Рабочий конструктор, вызывается для создания новой записи таблицы на основании имени таблицы.
   *
   * @param tableName       - Имя таблицы/представления.
   * @param fieldValueMap   - Мап пар Поле->Значение
   * @param setDefaultValue - Признак, устанавливать значения полей по умолчанию из описания таблицы.
   */
  public EntityDTO(String tableName, Map<String, Object> fieldValueMap, final @NotNull Boolean setDefaultValue) {
    // The description comes from the cache by table name. setDefaultValue decides whether null or
    // missing values fall back to field defaults.
    this(CacheManager.getInstance().getEntityDescription(tableName), fieldValueMap, setDefaultValue);
  }

  /**
   * Рабочий конструктор, вызывается для создания новой записи таблицы на основании объекта класса таблицы.
   */
  public EntityDTO(EntityDescription entityDescription, Map<String, Object> fieldValueMap,
      final @NotNull Boolean setDefaultValue) {
    // Delegates to the three-argument initFields. Values are read from the map by each field's SQL
    // alias, not by its field name.
    initFields(entityDescription, fieldValueMap, setDefaultValue);
  }

  /**
   * Рабочий конструктор, вызывается для создания новой записи таблицы на основании id объекта класса таблицы.
   */
  public EntityDTO(Integer entityTypeId) {
    // Builds a new record with defaults after resolving the description from the cache by entity
    // type id.
    this(CacheManager.getInstance().getEntityDescription(entityTypeId));
  }

  @Deprecated
  public EntityDTO(Integer entityTypeId, Integer recordId) {
    // Same loading path as the (description, id) constructor, with the description resolved from
    // the cache by entity type id first.
    this(CacheManager.getInstance().getEntityDescription(entityTypeId), recordId);
  }

  public EntityDTO(Integer entityTypeId, Map<String, Object> fieldValueMap) {
    // Unlike the (description, map) constructor, this one passes setDefaultValue true, so null or
    // missing values take the field defaults.
    this(CacheManager.getInstance().getEntityDescription(entityTypeId), fieldValueMap, true);
  }

  public EntityDTO(Map<String, Object> recordData) {
    // Builds a read-only record with no description. Every entry is stored raw under its
    // system-case name, with no normalization, workflow resolution or defaults.
    initFields(recordData);
  }

  public EntityDTO(String recordTag) {
    // A null or empty tag returns at once, leaving the description null, the map empty and
    // isReadOnly false.
    if (recordTag == null || "".equals(recordTag)) {
      return;
    }
    // A colon after at least one character marks an "entityTypeId:recordId" tag; for example,
    // "12:345" loads record 345 of entity type 12. A tag without a colon, or with the colon first,
    // is treated as a table name and yields a new default record of that table.
    int tagSepCharIndex = recordTag.indexOf(":");
    if (tagSepCharIndex > 0) {
      Integer tagEntityTypeId = CastUtils.getIntegerValue(recordTag.substring(0, tagSepCharIndex));
      Integer recordId = CastUtils.getIntegerValue(recordTag.substring(tagSepCharIndex + 1));

      EntityDTO entityDTO = QueryUtils.select().from(tagEntityTypeId).whereId(recordId).getRecord();
      // When no row matches, the object stays uninitialised instead of throwing, so callers must
      // check for an empty record.
      if (entityDTO != null) {
        entityDescription = entityDTO.entityDescription;
        fieldList = entityDTO.getFieldList();
        isReadOnly = entityDTO.isReadOnly();
      }
    } else {
      initFields(CacheManager.getInstance().getEntityDescription(recordTag));
    }

  }

  /**
   * Загрузка записи из базы данных.
   *
   * @param tableName - Имя таблицы (или представления).
   * @param recordId  - Идентификатор записи таблицы.
   */
  @Deprecated
  public EntityDTO(String tableName, Integer recordId) {
    // Table-name form of the loading constructor. It has the same behaviour when the row is
    // missing.
    this(CacheManager.getInstance().getEntityDescription(tableName), recordId);
  }

  public EntityDTO(String tableName, Map<String, Object> fieldValueMap) {
    // Passes setDefaultValue true, so null or missing values in the map take the field defaults.
    this(CacheManager.getInstance().getEntityDescription(tableName), fieldValueMap, true);
  }

  protected Optional<EntityDescription> getEntityDescription() {
    // Wrapped in Optional because no-arg, map-only and unresolved-tag instances carry no
    // description. Getters that map through it return null in that case.
    return Optional.ofNullable(entityDescription);
  }

  @Override
  public void addAttachment(Integer fieldId, Integer attachmentId) {
    // Attachments are keyed by entity type id, record id and field id. The record id is taken from
    // the map at call time and is null before the record is inserted.
    EntityAttachment.addAttachment(getEntityTypeId(), getKeyValue(), fieldId, attachmentId);
  }

  @Override
  public void addAttachment(Integer fieldId, String fileName, byte[] fileData) {
    EntityAttachment.addAttachment(getEntityTypeId(), getKeyValue(), fieldId, fileName, fileData);
  }

  @Override
  public void addAttachment(String fieldName, Integer attachmentId) {
    // The field name is resolved to its id first. An unknown name throws from
    // getEntityFieldOrThrowException, and a record without a description throws
    // NullPointerException here.
    Integer fieldId = entityDescription.getEntityFieldOrThrowException(fieldName).getEntityFieldId();
    EntityAttachment.addAttachment(getEntityTypeId(), getKeyValue(), fieldId, attachmentId);
  }

  @Override
  public void addAttachment(String fieldName, String fileName, byte[] fileData) {
    // Same name-to-id resolution as the other name-based overload, then the file bytes are passed
    // on to be stored.
    Integer fieldId = entityDescription.getEntityFieldOrThrowException(fieldName).getEntityFieldId();
    EntityAttachment.addAttachment(getEntityTypeId(), getKeyValue(), fieldId, fileName, fileData);
  }

  @Override
  public EntityDTO clone() {
    // A fresh record is built only to obtain the description and read-only flag. Its defaults are
    // then discarded, because the whole map is replaced by a shallow copy of this record's values.
    EntityDTO copy = entityDescription != null ? new EntityDTO(entityDescription) : new EntityDTO();
    copy.fieldList = new HashMap<>(this.fieldList);
    // Clearing the key, audit stamps and short name means that saving the copy through doSave
    // takes the insert path instead of overwriting the source. Workspace is reset to the current
    // context's workspace. Without a description, getKeyName is null and set ignores that call.
    copy.set(getKeyName(), null);
    copy.set(CREATED_BY_ID, null);
    copy.set(CREATED_TIME, null);
    copy.set(UPDATED_BY_ID, null);
    copy.set(UPDATED_TIME, null);
    copy.set(SHORT_NAME, null);
    copy.set(WORKSPACE_ID, ContextUtils.getWorkspaceId());
    // usageType is forced to the USER view usage name. If the description has no such field, the
    // value is stored raw.
    copy.set("usageType", ViewUsageType.USER.getName());
    // The source record's id is stored in the context under clonedSourceId, where code running
    // later in the same context can read it.
    ContextUtils.addEnvironmentVar("clonedSourceId", this.getId());
    return copy;
  }

  private void databaseDelete() {
    // Each of the three database helpers pairs the direct SQL write with the matching text-index
    // task, and only when text search is on for the entity type.
    DatabaseUtils.directDelete(this);
    if (isTextSearchOn()) {
      TextIndexQueue.createRemoveTask(this);
    }
  }

  private void databaseInsert() {
    DatabaseUtils.directInsert(this);
    if (isTextSearchOn()) {
      TextIndexQueue.createAddTask(this);
    }
  }

  private void databaseUpdate() {
    DatabaseUtils.directUpdate(this);
    if (isTextSearchOn()) {
      TextIndexQueue.createUpdateTask(this);
    }
  }

  /**
   * Бизнес-метод удаления записи в таблице базы данных.
   */
  @Override
  public void doDelete() {
    checkUpdatable(); // Запись только для чтения удалять нельзя
    // Start and end execution events bracket the whole delete in the context's event log.
    ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doDelete", getId(), getTag()));
    // 1. Прочитаем старые значения записи для аудита и обработчиков
    EntityDTO oldRecord = QueryUtils.select().from(entityDescription).whereId(getKeyValue()).getRecord();
    // Throws when the stored row has vanished, or when its updatedTime is later than this copy's,
    // so a delete never acts on data changed since it was read.
    isExpired(oldRecord, this);
    // 2. Получаем системный обработчик для текущей таблицы БД (если таковой имеется)
    SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(getTableName());
    // 3. Получаем внутренний движок
    InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
    // 4. Вызываем внутренние обработчики ДО удаления
    internalEngine.processEvent(EventType.BEFORE_DELETE, this, oldRecord);
    // 5. Вызываем системный обработчик ДО удаления (если таковой имеется)
    systemLogicClass.beforeDelete(this);
    // 6. Выполняем удаление
    databaseDelete();
    // The Kafka delete event carries the stored state read before deletion, not this object's
    // possibly edited values.
    DataForKafkaFactory.registerDeletedEvent(oldRecord);
    // 7. Выполняем аудит операции удаления (если включен)
    if (this.isAuditOn() || Constants.BASE_ENTITY_TYPE_ID.equals(entityDescription.getBaseEntityTypeId()) || Constants.SYSTEM_WORKSPACE_ID.
        equals(entityDescription.getWorkspaceId())) {
      // History for deletes is written when audit is on, and also for records whose base entity
      // type is BASE_ENTITY_TYPE_ID or whose entity type lives in the system workspace.
      HistoryEngine.processDeleteHistory(oldRecord);
    }
    // 8. Вызываем внутренние обработчики ПОСЛЕ удаления
    internalEngine.processEvent(EventType.AFTER_DELETE, new EntityDTO(entityDescription), oldRecord);
    // 9. Вызываем системный обработчик ПОСЛЕ удаления (если таковой имеется)
    systemLogicClass.afterDelete(this);
    // The end event passes null where the start event passed the record id.
    ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doDelete", null, getTag()));
  }

  /**
   * Бизнес-метод вставки записи в таблице базы данных.
   */
  @Override
  public void doInsert() {
    // Only the read-only flag is checked here, not the id, so calling doInsert directly on a
    // record that already has an id still attempts an insert.
    if (isReadOnly) {
      throw new UnsupportedOperationException("Unable to create isReadOnly record: " + this.toString());
    }
    ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doInsert", null, getTag()));
    // Runs before any handler, so BEFORE_CREATE handlers see a first step whenever a workflow id
    // is set but no step is.
    setFirstStepId();
    // 1. Получаем системный обработчик для текущей таблицы БД (если таковой имеется)
    SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(getTableName());
    // 2. Получаем внутренний движок
    InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
    // 3. Вызываем внутренние обработчики ДО создания
    internalEngine.processEvent(EventType.BEFORE_CREATE, this, new EntityDTO(entityDescription));
    // Recomputes the workflow fields from the entity type's calculation type after the
    // BEFORE_CREATE handlers. Workflow values set by those handlers can therefore be replaced by
    // that calculation. If the step is still empty afterwards, the workflow's first step is filled
    // in.
    resetWorkflow();
    // 4. Вызываем системный обработчик ДО создания (если таковой имеется)
    systemLogicClass.beforeInsert(this);

    // 5. Выполняем создание записи в базе данных
    databaseInsert();
    // The created event is registered after the database write and before history, AFTER_CREATE
    // handlers and transitions.
    DataForKafkaFactory.registerCreatedEvent(this);
    // 6. Создаем список переходов workflow
    resetTransitionsWaitList();
    // 7. Выполняем аудит операции создания (если включен)
    if (this.isAuditOn()) {
      // History for inserts depends only on the entity type's audit flag.
      HistoryEngine.processCreateHistory(this);
    }
    // 8. Вызываем внутренние обработчики ПОСЛЕ создания
    internalEngine.processEvent(EventType.AFTER_CREATE, this, this);
    // 9. Вызываем системный обработчик ПОСЛЕ создания (если таковой имеется)
    systemLogicClass.afterInsert(this);
    // 10. Добавляем новое событие в календарь
    CalendarUtils.syncRecordWithEvent(this);
    // 11. Выполняем необходимые переходы
    processTransitions();
    // Timeout transitions are scheduled after processTransitions, so they start from whatever step
    // the immediate transitions left the record on.
    scheduleTimeoutTransitions();
    // The end event reads the id from the map again after the insert path has run.
    ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doInsert", getId(), getTag()));
  }

  /**
   * Бизнес-метод обновления записи в таблице базы данных.
   */
  @Override
  public void doUpdate() {
    // Requires a writable record with a non-null id; otherwise UnsupportedOperationException is
    // thrown before anything is read.
    checkUpdatable();// Тестируем возможность обновления
    ContextUtils.addExecutionEvent(ExecutionEventFactory.start("EntityDTO.doUpdate", getKeyValue(), getTag()));
    // The record's tag is registered as updated in the context before the stored row is read.
    ContextUtils.registerUpdateEvent(getTag());
    // 1. Вычитываем старую запись, чтобы определить необходимые изменения
    EntityDTO oldRecord = QueryUtils.select().from(entityDescription).whereId(get(getKeyName())).
        getRecord();
    // Optimistic check on updatedTime. For example, if the stored row says 10:05 and this copy
    // says 10:00, the update aborts with UpdatedBeforeReadException naming the last updater. A
    // copy with no updatedTime is also rejected whenever the stored row has one.
    isExpired(oldRecord, this);
    // Repairs a missing step id, or one that does not belong to the workflow, before any handler
    // sees the record.
    setDefaultStepId();
    // 2. Получаем системный обработчик для текущей таблицы БД (если таковой имеется)
    SystemLogicInterface systemLogicClass = SystemLogicMapping.getInstance().getSystemLogicClass(
        entityDescription.getTableName());
    // 3. Получаем внутренний движок
    InternalLogicEngineInterface internalEngine = new InternalLogicEngine();
    // 4. Вызываем внутренние обработчики ДО обновления
    internalEngine.processEvent(EventType.BEFORE_UPDATE, this, oldRecord);
    // 5. Вызываем системный обработчик ДО обновления (если таковой имеется)
    systemLogicClass.beforeUpdate(this, oldRecord);
    //обработка изменений в richtext исходя из нового значения и старого
    AttachmentUtils.processRichtextAttachmentsUpdate(oldRecord, this);
    // 6. Выполняем изменения записи в базе данных
    databaseUpdate();
    // The updated event receives both the new state and the stored state read before the write.
    DataForKafkaFactory.registerUpdatedEvent(this, oldRecord);
    // 7. Выполняем аудит операции обновления (если включен)
    if (this.isAuditOn()) {
      // Unlike delete, history for updates depends only on the audit flag.
      HistoryEngine.processUpdateHistory(oldRecord, this);
    }
    // 8. Вызываем внутренние обработчики ПОСЛЕ обновления
    internalEngine.processEvent(EventType.AFTER_UPDATE, this, oldRecord);
    // 9. Вызываем системный обработчик ПОСЛЕ обновления (если таковой имеется)
    systemLogicClass.afterUpdate(this, oldRecord);
    // 10. Проверка на дату и время события календаря
    CalendarUtils.syncRecordWithEvent(this);

    // Every table except "history", compared ignoring case, is added to the context's
    // affected-record list.
    if (!"history".equalsIgnoreCase(getTableName())) {
      ContextUtils.addAffectedRecord(getEntityTypeId(), getKeyValue());
    }
    // The end event repeats the key value used at the start of the update.
    ContextUtils.addExecutionEvent(ExecutionEventFactory.end("EntityDTO.doUpdate", getKeyValue(), getTag()));
  }

  public void doSave() {
    // A null id selects insert and any id selects update. A record with an id but no stored row is
    // therefore routed to doUpdate, where the staleness check rejects it.
    if (getId() == null) {
      doInsert();
    } else {
      doUpdate();
    }
  }

  /**
   * Метод для проверки записи на возможность обновления
   * Обновлять можно только те записи, которые не помечены, как "только для чтения"
   * иимеют ключ, отличный от NULL.
   */
  // Тестируем записб на возможность обновления и бросаем исключение если не можем
  @Override
  public void checkUpdatable() {
    // Read-only is checked before the id, so a read-only record without an id reports the
    // read-only error.
    if (isReadOnly()) {
      throw new UnsupportedOperationException("Failed to update/delete isReadOnly record");
    }
    if (getId() == null) {
      throw new UnsupportedOperationException("Failed to update/delete record with id=NULL");
    }
  }

  /**
   * Сравнение идентичности записей.
   */
  @Override
  public boolean isEquals(EntityDTO entityDTO) {
    // updatedById and updatedTime are skipped, so two records that differ only in their
    // last-update stamps compare as equal.
    List<String> ignoreFields = Arrays.asList(
        UPDATED_BY_ID,
        UPDATED_TIME
    );
    // Entity type and key must match first; only then are the field values compared.
    if (!CommonUtils.isSame(getEntityTypeId(), entityDTO.getEntityTypeId())) {
      return false;
    }
    if (!CommonUtils.isSame(getKeyValue(), entityDTO.getKeyValue())) {
      return false;
    }
    // Only the description's physical fields are compared, so raw extras and virtual values in
    // either map never affect the result.
    for (String fieldName : entityDescription.getPhysicalFieldNames()) {
      if (!ignoreFields.contains(fieldName)) {
        if (!CommonUtils.isSameEmpty(get(fieldName), entityDTO.get(fieldName))) {
          // Есть отличие
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public Object get(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    // Lookups use lower case, so "ShortName" and "shortname" read the same entry.
    String sysCaseFieldName = fieldName.toLowerCase();
    // A name containing "->" is a join definition. It is resolved by a query on every call and
    // never cached.
    if (sysCaseFieldName.contains("->")) {
      return getJoinedValue(sysCaseFieldName);
    }
    // containsKey is used rather than a null check, so a key stored with a null value returns null
    // and suppresses linked-field calculation.
    if (fieldList.containsKey(sysCaseFieldName)) {
      return fieldList.get(sysCaseFieldName);
    }
    EntityField entityField = getEntityDescription().map(ed -> ed.getEntityField(sysCaseFieldName)).orElse(null);
    // A linked field missing from the map is computed from its link definition, then cached
    // through putEntityFieldValue. Later reads skip the query until set on this field, or on a
    // field it depends on, removes the cached value.
    if (entityField != null && entityField.isLinkedField()) {
      Object calculatedValue = getJoinedValue(entityField.getLinkDefinition());
      putEntityFieldValue(entityField, calculatedValue);
      return calculatedValue;
    }
    return null;
  }

  public Map<String, Object> getValues(Collection<String> fieldNames) {
    // Keys in the result are the caller's names exactly as given, not lower-cased. A null or empty
    // collection yields an empty map.
    Map<String, Object> values = new HashMap<>();
    if (CommonUtils.isEmpty(fieldNames)) {
      return values;
    }
    fieldNames.forEach(fieldName -> values.put(fieldName, this.get(fieldName)));
    return values;
  }

  @Override
  public Boolean getAsBoolean(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    // The typed getters all read through get, so join definitions and linked fields work with them
    // too. The conversion itself is done by CastUtils.
    return CastUtils.getBooleanValue(get(fieldName));
  }

  @Override
  public Boolean getAsBooleanNullSub(String fieldName, Boolean defaultValue) {
    // Returns defaultValue when the converted value is null.
    return CommonUtils.nullSub(getAsBoolean(fieldName), defaultValue);
  }

  @Override
  public Date getAsDateTime(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getDateTimeValue(get(fieldName));
  }

  @Override
  public Double getAsDouble(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getDoubleValue(get(fieldName));
  }

  @Override
  public Integer getAsInteger(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getIntegerValue(get(fieldName));
  }

  @Override
  public Long getAsLong(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getLongValue(get(fieldName));
  }

  @Override
  public Long getAsBigint(String fieldName) {
    // Alias of getAsLong, kept for the interface's bigint naming.
    return getAsLong(fieldName);
  }

  @Override
  public String getAsString(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getStringValue(get(fieldName));
  }

  @Override
  public Time getAsTime(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getTimeValue(get(fieldName));
  }

  @Override
  public Timestamp getAsTimestamp(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getTimestampValue(get(fieldName));
  }

  @Override
  public String getShortName() {
    return this.getAsString(SHORT_NAME);
  }

  public Timestamp getCreatedTime() {
    return this.getAsTimestamp(CREATED_TIME);
  }

  public Integer getCreatedById() {
    return this.getAsInteger(CREATED_BY_ID);
  }

  public Timestamp getUpdatedTime() {
    return this.getAsTimestamp(UPDATED_TIME);
  }

  public Integer getUpdatedById() {
    return this.getAsInteger(UPDATED_BY_ID);
  }

  @Override
  public List<Attachment> getAttachmentList(Integer fieldId) {
    return EntityAttachment.getAttachmentList(getEntityTypeId(), getKeyValue(), fieldId);
  }

  @Override
  public Integer getBaseEntityTypeId() {
    return getEntityDescription().map(EntityDescription::getBaseEntityTypeId).orElse(null);
  }

  @Override
  public DateTime getDateTime(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    return CastUtils.getDateTime(get(fieldName));
  }

  public DateTime getDateTimeWithTimeZone(String fieldName, String timeZone) {
    // A null name or a null value gives null. Otherwise the value is converted to a DateTime in
    // the given time zone.
    return Optional.ofNullable(fieldName).flatMap(fn -> Optional.ofNullable(get(fn))).
        map(v -> CastUtils.getDateTimeWithTimeZone(v, timeZone)).orElse(null);
  }

  public DateTime getDateTimeWithUserTimeZone(String fieldName) {
    // Same as the explicit-zone variant, but the zone comes from the current user through
    // CastUtils.
    return Optional.ofNullable(fieldName).flatMap(fn -> Optional.ofNullable(get(fn))).
        map(CastUtils::getDateTimeWithUserTimeZone).orElse(null);
  }

  @Override
  public String getDisplayTag() {
    // Builds text of the form display name, space, quoted title; for example, an entity displayed
    // as Order with no title field and id 42 gives Order "42". The title field comes from the
    // current display view if one is set, otherwise it is displayName. A null title prints the
    // fixed placeholder text.
    StringBuilder sb = new StringBuilder();
    if (entityDescription != null) {
      final String titleFieldName = Optional.ofNullable(ContextUtils.getCurrentDisplayViewName()).
          map(DisplayDescriptionHelper::getTitleFieldName).orElse(DISPLAY_NAME);

      sb.append(entityDescription.getDisplayName()).append(" ");

      String title = null;
      // hasField checks only the map, so a title field that is in the description but was never
      // loaded falls back to the key value.
      if (hasField(titleFieldName)) {
        title = getAsString(titleFieldName);
      } else {
        title = getAsString(getKeyName());
      }
      sb.append("\"").append(title == null ? "Заголовок не указан" : title).append("\"");
    } else {
      // A record without a description prints its raw map instead.
      sb.append(fieldList);
    }
    return sb.toString();
  }

  @Override
  public String getDisplayValue(String fieldName) {

    // The raw value is always converted to a string first. That string is the result unless lookup
    // formatting applies below.
    Object rValue = get(fieldName);
    String sValue = CastUtils.getStringValue(rValue);

    if (entityDescription == null || CommonUtils.isEmpty(rValue)) {
      return sValue;
    }

    // Only non-empty String or Integer values on a described record go through lookup formatting.
    // Everything else returns the plain string form.
    if (!(rValue instanceof String) && !(rValue instanceof Integer)) {
      return sValue;
    }

    // The field must exist in the description, otherwise this throws. Its field format then maps
    // the stored value to its lookup display text.
    EntityField eField = entityDescription.getEntityFieldOrThrowException(fieldName);
    FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(eField.getFieldFormatId());

    return CastUtils.getStringValue(fFormat.getLookupValueDisplay(sValue));
  }

  @Override
  public Integer getEntityTypeId() {
    return getEntityDescription().map(EntityDescription::getEntityTypeId).orElse(null);
  }

  @Override
  public Map<String, Object> getFieldList() {
    // Returns the live map rather than a copy. Changes made through it bypass normalization,
    // workflow resolution and dependent-field clearing.
    return fieldList;
  }

  @Override
  public Set<String> getFieldNames() {
    // Guards against a null map by recreating an empty one. The returned key set is a live view of
    // the map.
    if (fieldList == null) {
      this.fieldList = new HashMap<>();
    }
    return fieldList.keySet();
  }

  @Override
  public Integer getId() {
    // The id is the key field read as an Integer. Without a description the key name is null, so
    // get returns null and the id is null.
    return this.getAsInteger(getKeyName());
  }

  @Override
  public String getInfo() {
    // Produces text such as "Record orders (12) #345". Any missing part is printed as null.
    return "Record " + getTableName() + " (" + getEntityTypeId() + ") #" + getKeyValue();
  }

  @Override
  public List<Integer> getIntegerArray(String fieldName) {
    return CastUtils.getIntegerArray(get(fieldName));
  }

  /**
   * Метод получения значения поля связанной записи
   *
   * @param joinDefinition определение соединения
   */
  protected Object getJoinedValue(String joinDefinition) {

    // A record without a description cannot resolve joins, so this only logs a warning and returns
    // null.
    if (getEntityDescription().isPresent() == Boolean.FALSE) {
      log.warn("Невозможно получить значение по определению соединения " + joinDefinition + ": описание сущности не задано, entityTypeId is null, return null");
      return null;
    }

    // The pair's key is a field of this record, and its value is the field to read from the entity
    // that the key field looks up.
    Pair<String, String> jPair = QueryBuilderHelper.getJoinKeyFieldPairByFirst(joinDefinition);

    String fieldName = jPair.getKey();
    EntityField entityField = getEntityDescription().map(ed -> ed.getEntityFieldOrThrowException(fieldName))
        .orElseThrow(ServerException::new);
    // The local value is cast to the field's system data type. A null result short-circuits to
    // null without querying.
    Object fieldValue = CastUtils.toType(get(fieldName), entityField.getSystemDataType());
    if (fieldValue == null) {
      return null;
    }
    FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
    // The local field's format must point at a lookup entity; any other format is a
    // ServerException.
    if (!fieldFormat.isLookupEntityPattern()) {
      throw new ServerException("Невозможно получить значение по определению соединения " + joinDefinition + ": поле " + fieldName
          + " не ссылается на другую таблицу");
    }

    String joinedField = jPair.getValue();

    // Selects from the lookup entity the rows whose lookup field equals the local value, as a
    // lookupField-to-joinedField map. The first value the map yields is returned, and no match
    // gives null.
    Map<Object, Object> valMap = QueryUtils.select().from(fieldFormat.getLookupEntity()).where(fieldFormat.getLookupField() + "=:lfieldval").
        bind("lfieldval", fieldValue).
        getMap(fieldFormat.getLookupField(), joinedField);
    if (valMap == null || valMap.isEmpty()) {
      return null;
    } else {
      return new ArrayList<>(valMap.values()).get(0);
    }
  }

  @Override
  public String getKeyName() {
    // Null for records without a description, which makes getId and getTag degrade to null values.
    return getEntityDescription().map(EntityDescription::getKeyFieldName).orElse(null);
  }

  @Override
  public Integer getKeyValue() {
    // Same value as getId.
    return this.getId();
  }

  @Override
  public List<String> getStringArray(String fieldName) {
    return CastUtils.getStringArray(get(fieldName));
  }

  @Override
  public String getTableName() {
    return getEntityDescription().map(EntityDescription::getTableName).orElse(null);
  }

  /**
   * Получить тэг записи (уникальный текст, определяющий данную запись)
   */
  @Override
  public String getTag() {
    // Concatenates type id and record id, so type 12 with id 345 gives "12:345". An unsaved record
    // gives "12:null".
    return getTag(getEntityTypeId(), getKeyValue());
  }

  @Override
  public Integer getWorkflowId() {
    return getAsInteger(WORKFLOW_ID);
  }

  @Override
  public Integer getWorkflowStepId() {
    return getAsInteger(WORKFLOW_STEP_ID);
  }

  public String getWorkflowStepName() {
    return getAsString(WORKFLOW_STEP_NAME);
  }

  @Override
  public Integer getWorkspaceId() {

    if (entityDescription != null) {
      // Delegates to the static helper, which prefers the record's own workspaceId field when the
      // description declares one.
      return getWorkspaceId(entityDescription, this);
    }
    return null;
  }

  @Override
  public Boolean hasField(final String fieldName) {
    if (fieldName == null) {
      return false;
    }
    // Checks only the map, not the description, so a described field that was never loaded or was
    // removed reports false.
    String sysCaseFieldName = CommonUtils.toSystemCase(fieldName);
    return fieldList.containsKey(sysCaseFieldName);
  }

  @Override
  public Boolean hasKeyValue() {
    return (CommonUtils.isEmpty(getKeyValue()));
  }

  /**
   * Метод инициализации DTO объекта на основании описания таблицы
   */
  private void initFields(final EntityDescription entityDescription) {
    // Fields are filled in three steps: workflow fields first, then the defaults of the other
    // non-virtual fields, then the workspace.
    this.entityDescription = entityDescription;
    // The read-only flag is set before workflow initialization because setConstantWorkflow and the
    // workflow setters consult it.
    this.isReadOnly = entityDescription.isReadOnly();
    //первым устанавливаем значения полей workflow
    initializeWorkflow();
    // The workflow-required fields are filtered out because initializeWorkflow has already set
    // them, and their defaults would overwrite those values. Defaults still pass through
    // putEntityFieldValue, so they are normalized.
    entityDescription.getFieldList().
        entrySet().
        stream().
        filter(entry -> !WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.contains(entry.getKey())).
        collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).
        forEach((fieldName, eField) -> {
          if (!eField.isVirtual()) {
            putEntityFieldValue(eField, eField.getDefaultValue());
          }
        });
    // Runs last, filling workspaceId from the context only if defaults left it empty.
    setDefaultWorkspaceId();
  }

  private void initFields(final EntityDescription entityDescription, final Map<String, Object> fieldValueMap,
      final @NotNull Boolean setDefaultValue) {
    this.entityDescription = entityDescription;
    // Same read-only rule as the default constructor: the record inherits the entity type's flag.
    this.isReadOnly = entityDescription.isReadOnly();

    // Установка идентификатора (здесь может быть NULL)
    EntityField keyEntityField = entityDescription.getKeyEntityField();
    if (keyEntityField != null) {
      // The key is read by its SQL alias and may be null, which marks a record not yet inserted.
      // With no key field defined, only a warning is logged and construction continues.
      putEntityFieldValue(keyEntityField, fieldValueMap.get(keyEntityField.getSqlAlias()));
    } else {
      log.warn("Key field not found for entityType: " + entityDescription.getSignature());
    }
    //первым устанавливаем значения полей workflow
    initializeWorkflow(fieldValueMap);
    entityDescription.getFieldList().entrySet().
        stream().
        //исключаем поля workflow, они уже установлены ранее
        filter(entry -> !WorkflowSystemLogic.IS_WORKFLOW_ON_REQUIRED_FIELDS.contains(entry.getKey())).
        collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).
        forEach((fieldName, edField) -> {
          if (!edField.isVirtual()) {
            // Each value is read by SQL alias. With setDefaultValue a missing or null value
            // becomes the field default; for example, a missing field whose default is 0 is stored
            // as 0. Without it the field stays null.
            Object fieldValue = fieldValueMap.get(edField.getSqlAlias());
            fieldValue = setDefaultValue ? CommonUtils.nullSub(fieldValue, edField.getDefaultValue()) : fieldValue;
            putEntityFieldValue(edField, fieldValue);
          }
        });
    // After the caller's values, workspaceId falls back to the context workspace only if still
    // empty.
    setDefaultWorkspaceId();
  }

  private void initFields(final Map<String, Object> fieldValueMap) {
    // A map-only record has no description, is read-only and holds raw values, so it cannot be
    // saved and every description-based getter returns null.
    this.entityDescription = null;
    this.isReadOnly = true;
    this.fieldList = new HashMap<>();
    if (fieldValueMap != null) {
      fieldValueMap.forEach(this::putRawFieldValue);
    }
  }

  /**
   * Инициализация полей связанных с жиненным циклом объекта
   */
  private void initializeWorkflow() {
    // The no-argument form passes an empty map, so the workflow id and step can only come from a
    // CONSTANT calculation.
    initializeWorkflow(Collections.emptyMap());
  }

  private void initializeWorkflow(Map<String, Object> fieldValueMap) {
    // Raw ids or names from the map are stored first. The constant calculation then fills them
    // only if the workflow id is still empty.
    initializeWorkflowFields(fieldValueMap);
    //устанавливаем workflowId и workflowStepId если они установлены как константа
    setConstantWorkflow();

  }

  /**
   * Вычисление значений {@link FieldNameConstants#WORKFLOW_ID} и {@link FieldNameConstants#WORKFLOW_STEP_ID}
   * для создаваемых или редактируемых записей
   */
  public void resetWorkflow() {
    // Does nothing for read-only records or entity types without workflow. Otherwise it always
    // recomputes, even when a workflow id is already present.
    if (isReadOnly || !entityDescription.isWorkflowOn()) {
      return;
    }
    WorkflowCalculationType workflowCalculationType = entityDescription.getWorkflowCalculationType();
    calculateWorkflow(workflowCalculationType);
  }

  /**
   * Установка значения workflowId из описания сущности
   */
  private void setConstantWorkflow() {
    // An existing workflow id wins, so ids supplied by a caller's map are not overwritten by the
    // constant calculation.
    if (isReadOnly || !entityDescription.isWorkflowOn() || !CommonUtils.isEmpty(getWorkflowId())) {
      return;
    }
    WorkflowCalculationType workflowCalculationType = entityDescription.getWorkflowCalculationType();
    if (WorkflowCalculationType.CONSTANT.equals(workflowCalculationType)) {
      calculateWorkflow(workflowCalculationType);
    }
  }

  /**
   * Установка значений полей workflow по WorkflowCalculationType
   *
   * @param workflowCalculationType тип вычисления полей workflow
   */
  private void calculateWorkflow(WorkflowCalculationType workflowCalculationType) {

    // The calculation type writes directly into the live field map.
    workflowCalculationType.setWorkflowFields(this, this.entityDescription, this.getFieldList());

    //проваливаемся, если стартовый шаг не задан
    Workflow workflow = CacheManager.getInstance().getWorkflow(getWorkflowId());
    // If the calculation left the step empty, the workflow's first step is used. A workflow with
    // no first step aborts with NotFoundException.
    if (CommonUtils.isEmpty(getWorkflowStepId())) {
      Integer firstStepId = Optional.ofNullable(workflow.getFirstStepId()).
          orElseThrow(() -> new NotFoundException(String.format("Для жизненного цикла %d, не задан первый шаг.", getWorkflowId())));
      setWorkflowStepId(firstStepId);
    }

  }

  /**
   * Инициализация значений полей {@link FieldNameConstants#WORKFLOW_ID} и  {@link FieldNameConstants#WORKFLOW_STEP_ID}
   */
  private void initializeWorkflowFields(final Map<String, Object> fieldValueMap) {
    // A non-numeric workflowId is treated as a workflow name or id and resolved through the cache;
    // an unknown name becomes null. A numeric value is kept exactly as given, so "17" stays the
    // string "17" until a setter converts it.
    Object workflowIdValue = fieldValueMap.get(WORKFLOW_ID);
    //проверка на workflowId, полученного от сервера как String, в этом случае - имя жизненного цикла, а не его id
    if (workflowIdValue != null && !CastUtils.isNumberContent(workflowIdValue)) {
      workflowIdValue = Optional.ofNullable(CacheManager.getInstance().getWorkflowByIdOrName(workflowIdValue)).
          map(Workflow::getWorkflowId).orElse(null);
    }
    putRawFieldValue(WORKFLOW_ID, workflowIdValue);

    Object workflowStepIdValue = fieldValueMap.get(WORKFLOW_STEP_ID);
    //проверка на workflowStepId, полученного от сервера как String, в этом случае - имя шага жизненного цикла,
    // а не его id
    if (workflowStepIdValue != null && !CastUtils.isNumberContent(workflowStepIdValue)) {
      // A step name can be resolved only within a known workflow. Without a workflow id, a
      // non-numeric step value is dropped.
      if (workflowIdValue != null) {
        Workflow workflow = CacheManager.getInstance().getWorkflow(CastUtils.getIntegerValue(workflowIdValue));

        workflowStepIdValue = Optional.ofNullable(workflow.getStepByIdOrName(workflowStepIdValue)).
            map(Step::getStepId).orElse(null);
      } else {
        workflowStepIdValue = null;
      }
    }
    putRawFieldValue(WORKFLOW_STEP_ID, workflowStepIdValue);
    // The step name is copied raw and is not checked against the step id.
    putRawFieldValue(WORKFLOW_STEP_NAME, fieldValueMap.get(WORKFLOW_STEP_NAME));
  }

  @Override
  public Boolean isActive() {
    // A missing or null isActive flag reads as false.
    return getAsBooleanNullSub(IS_ACTIVE, false);
  }

  @Override
  public Boolean isAuditOn() {
    // Records without a description report audit as off.
    return Optional.ofNullable(entityDescription).map(EntityDescription::isAuditOn).orElse(Boolean.FALSE);
  }

  @Override
  public Boolean isEmpty() {
    return (fieldList == null || fieldList.isEmpty());
  }

  @Override
  public boolean isFieldEmpty(String fieldName) {
    return CommonUtils.isEmpty(get(fieldName));
  }

  @Override
  public Boolean isReadOnly() {
    return isReadOnly;
  }

  @Override
  public Boolean isSystemEntityType() {
    // True only when the base entity type id equals the system base entity type id.
    return (getBaseEntityTypeId() != null && CommonUtils.isSame(getBaseEntityTypeId(), EntityTypeUtils.BASE_SYSTEM_ET_ID));
  }

  protected Boolean isTextSearchOn() {
    return Optional.ofNullable(entityDescription).map(EntityDescription::isTextSearchOn).orElse(false);
  }

  /**
   * Проверяет, включен ли workflow для сущности записи
   */
  @Override
  public Boolean isWorkflowOn() {
    return Optional.ofNullable(entityDescription).map(EntityDescription::isWorkflowOn).orElse(false);
  }

  @Override
  public void processTransition(final Integer transitionId) {
    // Both transition methods silently do nothing unless workflow is on and a workflow id is set.
    if (this.isWorkflowOn() && (this.getWorkflowId() != null)) {
      WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
      wfe.processTransition(transitionId, this);
    }
  }

  @Override
  public void processTransition(final String transitionName) {
    if (this.isWorkflowOn() && (this.getWorkflowId() != null)) {
      WorkflowEngine wfe = new WorkflowEngine(this.getWorkflowId());
      wfe.processTransition(transitionName, this);
    }
  }

  /**
   * Создает список переходов для рабочего процесса для текущей записи.
   */
  public void resetTransitionsWaitList() {
    if (this.isWorkflowOn() && (this.getWorkflowId() != null)) {
      // Builds the workflow engine's waiting list of transitions for this record, bracketed by
      // execution events.
      ContextUtils.addExecutionEvent(ExecutionEventFactory.start("resetTransitionsWaitList", getWorkflowId(), this));
      WorkflowEngine workflowEngine = new WorkflowEngine(this.getWorkflowId());
      workflowEngine.createTransitionsWaitList(this);
      ContextUtils.addExecutionEvent(ExecutionEventFactory.end("resetTransitionsWaitList", getWorkflowId(), this));
    }
  }

  /**
   * Проверяет текущую запись на возможные переходы
   */
  @Override
  public void processTransitions() {
    if (this.isWorkflowOn() && (this.getWorkflowId() != null)) {
      WorkflowEngine workflowEngine = new WorkflowEngine(this.getWorkflowId());
      // Lets the workflow engine take any approved transition for this record; doInsert calls this
      // after AFTER_CREATE handlers and calendar sync.
      workflowEngine.processApprovedTransition(this);
    }
  }

  /**
   * Планирует обработку переходов по таймеру
   */
  public void scheduleTimeoutTransitions() {
    if (this.isWorkflowOn() && (this.getWorkflowId() != null)) {
      WorkflowEngine workflowEngine = new WorkflowEngine(this.getWorkflowId());
      // Same workflow guard as the other transition methods; the engine schedules timer-driven
      // transitions for this record.
      workflowEngine.scheduleTimeoutTransitions(this);
    }
  }

  private void putRawFieldValue(String fieldName, Object fieldValue) {

    // A value equal to this literal marker string is stored as null.
    if ("$>$>$".equals(fieldValue)) {
      fieldValue = null;
    }

    // Only the key is converted to system case; the value is not normalized.
    fieldList.put(CommonUtils.toSystemCase(fieldName), fieldValue);
  }

  /**
   * Метод уставки значения для поля
   */
  private void putEntityFieldValue(EntityField entityField, Object fieldValue) {
    final String fieldName = CommonUtils.toSystemCase(entityField.getFieldName());

    if ("$>$>$".equals(fieldValue)) {
      fieldValue = null;
    }

    // workflowId and workflowStepId are routed to their setters so that names are resolved to ids
    // and the step name stays in step. The early return keeps normalizeEntityFieldValue from
    // overwriting that result.
    if (WORKFLOW_ID.equalsIgnoreCase(fieldName)) {
      this.setWorkflowId(fieldValue);
      return;
    }
    if (WORKFLOW_STEP_ID.equalsIgnoreCase(fieldName)) {
      this.setWorkflowStepId(fieldValue);
      return;
    }

    // All other fields are normalized according to their field definition before they are stored.
    fieldList.put(fieldName, DataUtils.normalizeEntityFieldValue(entityField, fieldValue));
  }

  private void removeFromFieldList(final String fieldName) {
    if (fieldName != null) {
      // Removal uses system case, matching how keys are stored.
      fieldList.remove(CommonUtils.toSystemCase(fieldName));
    }
  }

  /**
   * Обновление данных записи из базы.
   */
  @Override
  public void reload() {
    // Runs only when the record is described and has an id. If the row no longer exists, nothing
    // changes.
    if (entityDescription != null && getKeyValue() != null) {
      final EntityDTO entityDTO = QueryUtils.select().from(entityDescription).whereId(this.get(this.getKeyName())).
          getRecord();
      // Replaces the map reference with the loaded one, which discards unsaved edits and raw extra
      // fields.
      setData(entityDTO);
    }
  }

  /**
   * Заполняет запись данными из мапа.
   */
  public void setAll(Map<String, Object> fieldValueMap) {
    // A null or empty map is ignored. Otherwise each entry goes through set, with its
    // normalization and dependent-field clearing.
    if (fieldValueMap == null || fieldValueMap.isEmpty()) {
      return;
    }
    fieldValueMap.forEach((String fieldName, Object fieldValue) -> this.set(fieldName, fieldValue));
  }

  /**
   * Заполнение текущей записи значением.
   */
  @Override
  public void set(String fieldName, Object fieldValue) {
    // A null or empty name is ignored silently.
    if (fieldName == null || fieldName.isEmpty()) {
      return;
    }

    try {
      // Names known to the description take the typed path. Unknown names, or any name on a record
      // without a description, are stored raw under their system-case form.
      EntityField entityField = Optional.ofNullable(entityDescription).map(ed -> ed.getEntityField(fieldName)).
          orElse(null);
      if (entityField != null) {
        set(entityField, fieldValue);
      } else {
        putRawFieldValue(fieldName, fieldValue);
      }
    } catch (Exception e) {
      // Any failure is printed and rethrown as ServerException naming the field, the value and the
      // cause.
      ExceptionUtils.printFilteredStackTrace(e);
      throw new ServerException("Failed to set field " + fieldName + "="
          + fieldValue + ": " + e.getClass().getName() + " "
          + ExceptionUtils.getCauseMessage(e));
    }
  }

  /**
   * Метод установки значения для поля таблицы.
   * Значения зависимых вычисляемых полей таблицы удаляются из списка полей.
   *
   * @param entityField - Описание поля таблицы.
   * @param fieldValue  - Значение для устанвливаемого поля.
   */
  @Override
  public void set(EntityField entityField, Object fieldValue) {
    if (entityField == null) {
      return;
    }
    // Удаление ранее вычисленных полей, зависимых от entityField
    if (entityDescription != null) {
      // Fields that depend on this one are removed from the map so stale values are not served.
      // Linked ones among them are recomputed by the next get.
      entityDescription.getDependFields(entityField.getFieldName()).forEach(this::removeFromFieldList);
    }

    // A linked field cannot be assigned. Setting one only drops its cached value and ignores
    // fieldValue.
    if (entityField.isLinkedField()) {
      removeFromFieldList(entityField.getFieldName());
    } else {
      putEntityFieldValue(entityField, fieldValue);
    }
  }

  @Override
  public void setActiveField() {
    if (this.entityDescription == null) {
      return;
    }
    try {
      // The entity type's active condition is evaluated against this record by JavaInterpreter. An
      // empty condition skips evaluation.
      if (!CommonUtils.isEmpty(entityDescription.getActiveCondition())) {
        this.set(IS_ACTIVE, JavaInterpreter.evalCondition(entityDescription.getActiveCondition(), this, null));
      }
    } catch (Exception e) {
      // Evaluation errors are logged and swallowed, so a bad condition never stops the caller.
      e.printStackTrace();
      log.warn("Ошибка при вычислении поля isActive: " + ExceptionUtils.
          getCauseMessage(e));
    } finally {
      // isActive becomes true if it is still empty, whether the condition was absent, evaluated to
      // empty, or failed.
      this.setIfEmpty(IS_ACTIVE, true);
    }
  }

  private void setData(EntityDTO entityDTO) {
    if (entityDTO != null) {
      // A null source is ignored. Otherwise this record shares the source's map reference instead
      // of copying it.
      this.entityDescription = entityDTO.entityDescription;
      this.fieldList = entityDTO.getFieldList();
      this.isReadOnly = entityDTO.isReadOnly();
    }
  }

  /**
   * Устанавливает шаг жизненного цикла по умолчанию, если текущий шаг не задан или не принадлежит жизненному циклу
   */
  private void setDefaultStepId() {
    Integer workflowId = getWorkflowId();
    if (isWorkflowOn() && workflowId != null) {
      Workflow workflow = CacheManager.getInstance().getWorkflow(workflowId);
      Integer currentStepId = getWorkflowStepId();
      // A null step, or one not in the workflow, is replaced with the workflow's default step and
      // a warning is logged. If that default step is not found, setWorkflowStep leaves the fields
      // untouched.
      if (currentStepId == null || !workflow.hasStep(currentStepId)) {
        log.warn("Workflow StepId " + currentStepId + " is invalid for workflow " + workflowId + ", setDefaultStep: "
            + workflow.getDefaultStepId());
        setWorkflowStep(workflow.getStep(workflow.getDefaultStepId()));
      }
    }
  }

  private void setDefaultWorkspaceId() {
    // Fills workspaceId from the context only when the record has none.
    this.setIfEmpty(WORKSPACE_ID, ContextUtils.getWorkspaceId());
  }

  /**
   * Утанавливает первый шаг жизненного цикла, если он не задан для текущей записи
   */
  private void setFirstStepId() {
    // Unlike setDefaultStepId, this acts only on a null step and uses the first step instead of
    // the default step.
    if (isWorkflowOn() && getWorkflowId() != null && getWorkflowStepId() == null) {
      Workflow workflow = CacheManager.getInstance().getWorkflow(getWorkflowId());
      setWorkflowStep(workflow.getStep(workflow.getFirstStepId()));
    }
  }

  @Override
  public void setIfEmpty(String fieldName, Object newFieldValue) {
    // Goes through set, so typed normalization and dependent-field clearing apply to the filled
    // value.
    if (CommonUtils.isEmpty(get(fieldName))) {
      set(fieldName, newFieldValue);
    }
  }

  /**
   * Переключает запись в режим "только на чтение"
   */
  @Override
  public void setReadOnly() {
    // One-way switch; only setData or re-initialization can clear the flag.
    this.isReadOnly = true;
  }

  /**
   * Установка нового идентификатора жизненного цикла записи.
   */
  @Override
  public void setWorkflowId(Object workflowId) {
    // Read-only records store the value unconverted. Otherwise a non-empty, non-numeric value is
    // treated as a workflow short name and resolved to an id, and numbers are converted, so "17"
    // becomes 17.
    if (this.isReadOnly) {
      fieldList.put(WORKFLOW_ID, workflowId);
    } else {
      if (!CommonUtils.isEmpty(workflowId) && !CastUtils.isNumberContent(workflowId)) {
        Integer intWorkflowId = CacheManager.getInstance().
            getEntityIdByShortName(EntityNameConstants.WORKFLOW, workflowId.toString());
        fieldList.put(WORKFLOW_ID, intWorkflowId);
      } else {
        fieldList.put(WORKFLOW_ID, CastUtils.getIntegerValue(workflowId));
      }
    }
  }

  /**
   * Установка нового шага жизненного цикла записи.
   */
  @Override
  public void setWorkflowStepId(Object newStepIdOrName) {
    if (this.isReadOnly) {
      // Read-only records store the value exactly as given.
      fieldList.put(WORKFLOW_STEP_ID, newStepIdOrName);
      return;
    }

    if (newStepIdOrName == null) {
      // Clearing the id leaves workflowStepName unchanged.
      fieldList.put(WORKFLOW_STEP_ID, null);
      return;
    }

    if (isWorkflowOn() && getWorkflowId() != null) {
      Workflow workflow = CacheManager.getInstance().getWorkflow(getWorkflowId());
      // With workflow on, a number is looked up as a step id and anything else as a step name. An
      // unknown step leaves both step fields unchanged.
      if (CastUtils.isNumberContent(newStepIdOrName)) {
        setWorkflowStep(workflow.getStep(CastUtils.getIntegerValue(newStepIdOrName)));
      } else {
        setWorkflowStep(workflow.getStep(newStepIdOrName.toString()));
      }
    } else {
      // Without workflow, only numeric values are accepted. A name cannot be resolved, so an ERROR
      // message goes to the context and the field keeps its old value.
      if (CastUtils.isNumberContent(newStepIdOrName)) {
        fieldList.put(WORKFLOW_STEP_ID, CastUtils.getIntegerValue(newStepIdOrName));
      } else {
        String errorMsg = "Невозможно присвоить полю " + WORKFLOW_STEP_ID + " значение '" + newStepIdOrName + "'. " +
            "Для автоматического вычисления id шага по его имени включите настройку 'Используется Workflow' в " +
            "EntityType " + this.getTableName();
        ContextUtils.addMessage(errorMsg, "ERROR");
      }
    }
  }

  private void setWorkflowStep(final Step step) {
    if (step == null) {
      return;
    }
    // Меняем шаг -----------------------------------------------------------------------
    fieldList.put(WORKFLOW_STEP_ID, step.getStepId());
    // The step's internal name is stored alongside its id, so the two fields always describe the
    // same step.
    fieldList.put(WORKFLOW_STEP_NAME, step.getInternalName());
  }

  /**
   * Приведение записи к мапу параметров.
   */
  @Override
  public Map<String, Object> toMap(List<EntityField> fieldList) {
    // The parameter named fieldList shadows the instance field; values are still read through get.
    // Keys are the EntityField names exactly as given, and a null list gives an empty map.
    Map<String, Object> dataMap = new HashMap<>();
    if (fieldList != null) {
      for (EntityField eField : fieldList) {
        Object fieldValue = CastUtils.toType(get(eField.getFieldName()), eField.getSystemDataType());
        // Values are cast to each field's system type, and empty results become null.
        if (CommonUtils.isEmpty(fieldValue)) {
          fieldValue = null;
        }
        dataMap.put(eField.getFieldName(), fieldValue);
      }
    }
    return dataMap;
  }

  /**
   * Метод преобразования дто в строку, читабельную для человека
   */
  @Override
  public String toString() {
    // The read-only marker, table, entity type id and key are shown only when known, followed by
    // every map entry.
    StringBuilder sb = new StringBuilder("EntityDTO [");
    if (this.isReadOnly) {
      sb.append("READ_ONLY, ");
    }
    if (this.entityDescription != null) {
      sb.append("tableName=").append(this.entityDescription.getTableName()).append(" (").
          append(this.entityDescription.getEntityTypeId()).append("), ");
      sb.append("keyFieldName=").append(
          this.getKeyName());
      if (this.getKeyName() != null) {
        sb.append("=").append(
            this.getId());
      }
      sb.append(", ");
    }
    sb.append("fieldList=").append(CommonUtils.join(
        fieldList.entrySet(), ", "));
    sb.append("]");
    return sb.toString();

  }

  /**
   * Возвращает тэг записи
   */
  public static String getTag(Integer entityTypeId, Integer entityId) {
    // No null handling: a missing id prints as "null", for example "12:null".
    return entityTypeId + ":" + entityId;
  }

  /**
   * Возвращает тэг записи
   */
  public static String getTag(EntityDTO entityDTO) {
    // An empty or null record gives a null tag instead of "null:null".
    if (CommonUtils.isEmpty(entityDTO)) {
      return null;
    }
    return getTag(entityDTO.getEntityTypeId(), entityDTO.getId());
  }

  public static Integer getWorkspaceId(EntityDescription eDescription, EntityDTO entityDTO) {
    if (eDescription == null) {
      return null;
    }
    if (CommonUtils.isEmpty(entityDTO)) {
      return null;
    }
    // The record's own workspaceId is used only when the description declares that field.
    // Otherwise the entity type's workspace applies.
    if (eDescription.hasField(WORKSPACE_ID)) {
      return entityDTO.getAsInteger(WORKSPACE_ID);
    } else {
      return eDescription.getWorkspaceId();
    }

  }

  /**
   * Times are compared in milliseconds. For example, a stored 10:05 against a copy's 10:00 is
   * stale, while equal times pass. A stored row with no updatedTime is never considered stale.
   */
  private static void isExpired(EntityDTO oldRecord, EntityDTO currentRecord) {
    if (CommonUtils.isEmpty(currentRecord)) {
      return;
    }

    if (CommonUtils.isEmpty(oldRecord)) {
      // An empty stored record means the row was deleted after this copy was read.
      throw new UnsupportedOperationException("Обновляемая запись была удалена с момента считывания.");
    }

    Timestamp oldUpdatedTime = oldRecord.getAsTimestamp(UPDATED_TIME);
    Timestamp crrUpdatedTime = currentRecord.getAsTimestamp(UPDATED_TIME);

    if (Objects.nonNull(oldUpdatedTime) && (Objects.isNull(crrUpdatedTime) || oldUpdatedTime.getTime() > crrUpdatedTime.getTime())) {
      log.info("Record " + currentRecord.getTag() + " has been updated since read. " + "Database time (oldrecord): "
          + oldUpdatedTime + ", Client time (record): " + (Objects.nonNull(crrUpdatedTime) ? crrUpdatedTime : "Doesn't set"));
      String userName = "UNKNOWN";
      if (!oldRecord.isFieldEmpty(UPDATED_BY_ID)) {
        // The last updater's full name goes into the exception. It stays "UNKNOWN" when the stored
        // row has no updatedById.
        User user = CacheManager.getInstance().getUser(oldRecord.getAsInteger(UPDATED_BY_ID));
        userName = user.getFullName();
      }
      throw new UpdatedBeforeReadException(userName, crrUpdatedTime, oldUpdatedTime);
    }
  }

  public Map<String, Object> getNonMappedFieldValues() {
    // Without a description, every entry counts as non-mapped, and a copy of the whole map is
    // returned.
    if (entityDescription == null) {
      return new HashMap<>(getFieldList());
    }
    Map<String, Object> nonMappedFields = new HashMap<>();
    getFieldList().forEach((f, v) -> {
      // An entry is non-mapped when the description does not declare that name, for example raw
      // extras stored by set.
      if (!entityDescription.hasField(f)) {
        nonMappedFields.put(f, v);
      }
    });
    return nonMappedFields;
  }

  public void setEntityDescription(EntityDescription entityDescription) {
    // Only the description is replaced. The map and the read-only flag are left as they are, so
    // existing keys are not re-normalized against the new description.
    this.entityDescription = entityDescription;
  }


}
