package ru.ip.server.support.transport;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.attachment.AttachmentBase64;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.cluster.ClusterCommandService;
import ru.ip.server.cluster.service.ClusterService;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.WorkspaceSessionFactory;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.system.EntityTypeSystemLogic;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemLogicMapping;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;

/**
 * Обработчик импорта данных из файлов выгрузок.
 *
 * @see UnloadDTO
 */
public class UnloadImportEngine extends ExportedDataImportEngine {

    // Системные таблицы.
    private static final List<String> SYSTEM_TABLE_NAMES = Stream.of("ENTITYTYPE", "ENTITYFIELD").map(CommonUtils::toSystemCase).collect(Collectors.toList());


    private static final Log log = Log.getLogger(UnloadImportEngine.class);
    // Имя файла выгрузки.
    private final String unloadFileName;
    // Основной контейнер для данных.
    private final UnloadDTO unloadDTO;
    // Соответствие старых и новых id для записей.
    private final Map<String, Map<Integer, Integer>> tableNameToOldNewIdsMapping = new HashMap<>();
    // Список новых сущностей ENTITYTYPE (в конце импорта они активируются).
    private final Set<Integer> createdEntityTypeIds = new LinkedHashSet<>();
    //Список для списка обновленных ENTITYTYPE (требуется добавить системные поля)
    private final Set<Integer> updatedEntityTypeIds = new LinkedHashSet<>();
    // Список DeamonInfo, для которых нужно произвести активацию после загрузки всех данных.
    private final Set<Integer> createdDaemonInfoIds = new LinkedHashSet<>();
    // Список составных ограничений, которые нужно пересоздать после загрузки.
    private final Set<Integer> affectedEntityConstraintIds = new LinkedHashSet<>();
    // Добавленные ENTITYFIELD, сгруппированные по id ENTITYTYPE.
    private final Map<Integer, List<Integer>> createdEntityFieldsById = new HashMap<>();
    // Требуется рестарт подключения от платформы к БД.
    private boolean restartSessionFactory = false;
    // Требуется перекомпилировать classlibrary.
    private boolean recompileClasslibrary = false;
    // Сервис локализации.
    private final LocalizationService localizationService = LocalizationService.getInstance();


    /**
     * Конструктор выгрузки, читающий данные из файла.
     *
     * @param file Файл выгрузки.
     */
    public UnloadImportEngine(File file) throws IOException {
        super(ContextUtils.getWorkspaceId());
        this.unloadFileName = file.getName();

        String jsonString = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

        ObjectMapper objectMapper = new ObjectMapper();
        this.unloadDTO = objectMapper.readValue(jsonString, UnloadDTO.class);
    }

    /**
     * Конструктор выгрузки по уже прочитанным данным.
     *
     * @param unloadFileName Имя файла выгрузки.
     * @param unloadDTO      Данные выгрузки.
     */
    public UnloadImportEngine(String unloadFileName, UnloadDTO unloadDTO) {
        super(ContextUtils.getWorkspaceId());
        this.unloadFileName = unloadFileName;
        this.unloadDTO = unloadDTO;
    }

    /**
     * Конструктор выгрузки, читающий данные из массива байтов.
     *
     * @param displayName Имя файла выгрузки.
     * @param data        Содержимое файла выгрузки.
     * @throws IOException Файл не прочитан.
     */
    public UnloadImportEngine(String displayName, byte[] data) throws IOException {
        super(ContextUtils.getWorkspaceId());
        this.unloadFileName = displayName;

        String jsonString = (new String(data, StandardCharsets.UTF_8));

        ObjectMapper objectMapper = new ObjectMapper();
        this.unloadDTO = objectMapper.readValue(jsonString, UnloadDTO.class);
    }

    /**
     * Конструктор обработчика файла выгрузки, который на вход получает путь к файлу.
     *
     * @param importFilePath Путь к файлу импорта.
     */
    public UnloadImportEngine(String importFilePath) throws IOException {
        this(new File(importFilePath));
    }

    /**
     * Выполнить импорт данных, находящихся в выгрузке.
     */
    public void importData() {
        if (!ContextUtils.getWorkspaceSchemaName().equalsIgnoreCase(unloadDTO.getSourceWorkspace())) {
            throw new ValidationException("Рабочее пространство "
                 + unloadDTO.getSourceWorkspace() +
                                  " (указанное в импортируемом файле) не совпадает с текущим рабочим пространством "
                 + ContextUtils.getWorkspaceSchemaName());
        }

        // Сбрасываем кэш лукапов перед импортом.
        LookupValuesCache.getInstance().invalidateAll();

        addToLog("-------------------------------------------------------");
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.importStarted", unloadFileName,
                CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS")));

        if (isIgnoreBrokenLinks()) {
            addToLog("WARN: Включен режим пропуска битых ссылок.");
        }

        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);

        // Перед импортом выполняем SQL-команды, указанные в выгрузке
        execSqlCommands(unloadDTO.getPreSqlCommands());

        // Регистрируем вложения из выгрузки.
        importAttachments(unloadDTO.getAttachments());

        //負荷軽減のため、重いトリガーを無効化する。
        ContextUtils.addEnvironmentVar("__isUnloadImporting", true);
        // Clusterのキャッシュ同期を無効化する。
        ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true);
        // schemaグラントを無効化する。
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.clusterCacheSyncDisabled"));
        ContextUtils.addEnvironmentVar("__skipSchemaGrantPrivileges", true);

        try {
            // Импортируем таблицы в порядке, указанном в выгрузке.
            unloadDTO.getTablesOrder().forEach(this::importTableData);

            // Обработка ENTITYATTACHMENT по спец логике.
            if (unloadDTO.entityAttachments != null) {
                loadEntityAttachments(unloadDTO.entityAttachments);
                addToLog("Загрузка вложений завершена");
            }
            restartSessionFactory = false;
            postProcessCreatedEntityTypeIds();
            postProcessCreatedEntityFieldIds();
            // ...post-processing обновленных EntityType
            postProcessUpdatedEntityTypeIds();
            // ...post-processing обновленных EntityConstraint
            postProcessAffectedEntityConstraintIds();
            // Обработаем добавленные DaemonInfo (выполним старт).
            postProcessCreatedDaemonInfoIds();
        } finally {
            ContextUtils.addEnvironmentVar("__skipSchemaGrantPrivileges", false);

            // Clusterのキャッシュ同期を有効化する。
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.clusterCacheSyncEnabled"));
            // 無効化したトリガーを再び有効化する。
            ContextUtils.addEnvironmentVar("__isUnloadImporting", false);
        }
        if (restartSessionFactory) {
            updateWorkspaceSqlAccess(workspace);
            ClusterCommandService.resetCache();
            HibernateUtil.reloadSessionFactory(workspaceId);
            addToLog("Перезапущено соединение со схемой workspaceId=" + workspaceId + " на уровне кластера");
        }

        // После импорта выполняем SQL-команды, указанные в выгрузке
        execSqlCommands(unloadDTO.getPostSqlCommands());

        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.importFinished", unloadFileName,
                CommonUtils.getCurrentTimestampAsString("yyyy-MM-dd HH:mm:ss.SSS")));

        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.OVERALL_IMPORT_RESULTS",
                totalCreatedCnt, totalUpdatedCnt, totalDeletedCnt, totalIgnoredCnt), totalIgnoredCnt > 0 ? MessageType.WARNING : MessageType.INFO);

        // Инвалидируем кэш лукапов на всякий случай
        LookupValuesCache.getInstance().invalidateAll();

        ClusterCommandService.resetCache();

        if (recompileClasslibrary) {
            ClassLibraryUtils.compileClassLibrary();
            addToLog("Class library compiled successfully", MessageType.INFO);
        }
    }

    /**
     * Получить новый id записи по имени таблицы и старому id записи (сопоставление старых и новых id).
     *
     * @param tableName Имя таблицы.
     * @param oldId     Старый id записи.
     * @return Новый id записи (NULL, если соответствие не найдено).
     */
    private Integer getNewId(String tableName, Integer oldId) {
        if (!tableNameToOldNewIdsMapping.containsKey(tableName)) {
            return null;
        }
        Map<Integer, Integer> ids = tableNameToOldNewIdsMapping.get(tableName);
        if (ids.containsKey(oldId)) {
            return ids.get(oldId);
        }
        return null;
    }

    /**
     * Загрузка связей записей с вложениями.
     */
    @SuppressWarnings("ConstantConditions")
    private void loadEntityAttachments(TableData entityAttachments) {
        // Счетчики добавленных, обновленных, удаленных, пропущенных записей.
        int createdCnt = 0, updatedCnt = 0, deletedCnt = 0, ignoredCnt = 0;

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYATTACHMENT);
        List<String> rqFieldNames = entityAttachments.getReconciliationFields();
        // Если в выгрузке не указаны ключевые поля для сверки, берем их из ограничений сущности
        if (CommonUtils.isEmpty(rqFieldNames)) {
            rqFieldNames = EntityConstraintUtils.getReconciliationFields(eDescription.getEntityTypeId());
        }
        ReconciliationQueryService rqQueryService = new ReconciliationQueryService(eDescription, rqFieldNames);

        // Обработаем строки из таблицы.
        for (Map<String, Object> row : entityAttachments.getRows()) {
            try {
                EntityDTO entity = rowToEntityDTO(eDescription, row);
                if(entity == null) {
                    continue;
                }
                // Проверка на уникальность в пределе таблицы.
                QueryWherePart rqQuery = getReconciliationQuery(rqQueryService, entity);
                EntityDTO savedEntity = getSavedEntityCheckShortNameForExclusionTableRecords(eDescription, entity, rqQuery);
                if (!CommonUtils.isEmpty(savedEntity)) {
                    // Если запись найдена - выполняем ее слияние с имеющейся в БД записью и результат обновляем.
                    EntityDTO entityToUpdate = MergeEngine.mergeEntity(savedEntity, entity, getMergeType());
                    entityToUpdate.set(FieldNameConstants.UPDATED_TIME, null);
                    processExceptionBeforeUpdateLogic(entityToUpdate, savedEntity);
                    DatabaseUtils.directUpdate(entityToUpdate);
                    updatedCnt++;
                    trackUpdatedEntityTypeIds(entityToUpdate);
                    trackUpdatedEntityConstraintIds(entityToUpdate);
                } else {
                    // Если запись не найдена - пробуем ее добавить.
                    // Для начала находим ее новый id.
                    String tableName = SystemUtils.getTableNameByEntityTypeId(entity.getAsInteger("entityTypeId"));
                    Integer newId = getNewId(tableName, entity.getAsInteger("entityId"));
                    if (newId != null) {
                        entity.set("entityId", newId);
                        entity.set(eDescription.getKeyFieldName(), null);
                        entity.isActive();
                        processBeforeInsertSystemLogic(entity);
                        DatabaseUtils.directInsert(entity);
                        createdCnt++;
                    } else {
                        // Иначе пропускаем добавление записи
                        ignoredCnt++;
                    }
                }
            } catch (Exception e) {
                addToLog("Строка " + row + " пропущена.\nПричина: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                ignoredCnt++;
                hasErrors = true;
            }
        }
        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.TABLE_IMPORT_RESULTS", "entityattachment",
                createdCnt, updatedCnt, deletedCnt, ignoredCnt, (createdCnt + updatedCnt + deletedCnt + ignoredCnt)), (ignoredCnt > 0 ? MessageType.WARNING : MessageType.INFO));

        totalCreatedCnt += createdCnt;
        totalUpdatedCnt += updatedCnt;
        totalDeletedCnt += deletedCnt;
        totalIgnoredCnt += ignoredCnt;

    }

    /**
     * Выполнить SQL-команды из списка
     *
     * @param sqlCommands список SQL-команд
     */
    private void execSqlCommands(List<String> sqlCommands) {
        if (CommonUtils.isEmpty(sqlCommands)) {
            return;
        }
        try {
            DDLEngine.executeCommand(workspaceId, sqlCommands);
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.successSqlExec", CommonUtils.join(sqlCommands, "\n")), MessageType.INFO);
        } catch (Exception e) {
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.failedSqlExec",
                    CommonUtils.join(sqlCommands, "\n"), ExceptionUtils.getCauseMessage(e)), MessageType.ERROR);
            hasErrors = true;
        }
    }

    /**
     * Зарегистрировать все вложения из выгрузки.
     */
    private void importAttachments(List<AttachmentBase64> attachments) {
        attachments.forEach(attachment -> {
            byte[] data = Base64.getDecoder().decode(attachment.getBase64Content());
            AttachmentFile attachmentFile = new AttachmentFile(attachment.getDisplayName(), attachment.getShortName(), data);
            registerAttachment(attachmentFile);
        });
    }

    /**
     * Зарегистрировать переданный AttachmentFile.
     *
     * @param attachmentFile Файл, который требуется зарегистрировать.
     */
    private void registerAttachment(AttachmentFile attachmentFile) {
        AttachmentService attachmentService = new AttachmentService();
        attachmentService.registerAttachment(attachmentFile);
    }

    /**
     * Импорт данных в переданную таблицу.
     *
     * @param tableName Обрабатываемая таблица.
     */
    private void importTableData(String tableName) {
        ExportImportUtils.checkUnsupportedTableName(tableName);

        TableData tableData = unloadDTO.getContents().get(tableName);
        if (tableData == null || tableData.isEmpty()) {
            return;
        }
        Integer rowsSize = CommonUtils.size(tableData.getRows());

        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);

        if ("Workspace".equalsIgnoreCase(eDescription.getTableName())) {
            // Импорт таблицы Workspace не поддерживается.
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.UNSUPPORTED_TABLE", tableName), MessageType.WARNING);
            return;
        }

        List<String> rqFieldNames = tableData.getReconciliationFields();
        // Если в выгрузке не указаны ключевые поля для сверки, берем их из ограничений сущности
        if (CommonUtils.isEmpty(rqFieldNames)) {
            rqFieldNames = EntityConstraintUtils.getReconciliationFields(eDescription.getEntityTypeId());
        }
        if (CommonUtils.isEmpty(rqFieldNames)) {
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.EMPTY_RECONCILIATION_FIELDS", tableName), MessageType.ERROR);
            addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.TABLE_IMPORT_RESULTS", tableName, 0, 0, 0, rowsSize, rowsSize), MessageType.WARNING);

            totalIgnoredCnt += rowsSize;
            hasErrors = true;
            return;
        }
        ReconciliationQueryService rqQueryService = new ReconciliationQueryService(eDescription, rqFieldNames);

        // Счетчики добавленных, обновленных, удаленных, пропущенных записей.
        int createdCnt = 0, updatedCnt = 0, deletedCnt = 0, ignoredCnt = 0;


        // Сначала удаляем все записи по строке из поля deleted.
        if (!CommonUtils.isEmpty(tableData.getDeleted())) {
            for (String deleteQuery : tableData.getDeleted()) {
                try {
                    List<EntityDTO> toDeleteRecords = QueryUtils.select().from(tableName).where(deleteQuery).getRecordList();
                    int toDeleteCnt = toDeleteRecords.size();
                    toDeleteRecords.forEach(EntityDTO::doDelete);
                    deletedCnt += toDeleteCnt;
                    addToLog(toDeleteCnt + " записей удалено по запросу " + deleteQuery);
                } catch (Exception e) {
                    ExceptionUtils.printStackTrace(e);
                    addToLog("Удаление записей по запросу " + deleteQuery + " пропущено. Причина: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                    ignoredCnt++;
                    hasErrors = true;
                }
            }
        }

        // Ассоциация старых id записей с новыми с целью их подтягивания для таблиц, имеющих ссылки на другие таблицы.
        Map<Integer, Integer> oldNewIdsMapping = new HashMap<>();

        // Далее импортируем все записи, указанные в поле rows.
        for (Map<String, Object> row : tableData.getRows()) {
            try {
                EntityDTO entity = rowToEntityDTO(eDescription, row);
                if (entity == null) {
                    continue;
                }
                int oldId = entity.getKeyValue();
                // Проверка на уникальность в пределе таблицы.
                QueryWherePart rqQuery = getReconciliationQuery(rqQueryService, entity);
                EntityDTO savedEntity = getSavedEntityCheckShortNameForExclusionTableRecords(eDescription, entity, rqQuery);
                int newId;
                if (!CommonUtils.isEmpty(savedEntity)) {
                    // Если запись найдена - выполняем ее слияние с имеющейся в БД записью и результат обновляем.
                    EntityDTO entityToUpdate = MergeEngine.mergeEntity(savedEntity, entity, getMergeType());
                    entityToUpdate.set(FieldNameConstants.UPDATED_TIME, null);
                    processExceptionBeforeUpdateLogic(entityToUpdate, savedEntity);
                    DatabaseUtils.directUpdate(entityToUpdate);
                    newId = entityToUpdate.getKeyValue();
                    updatedCnt++;
                    trackUpdatedEntityTypeIds(entityToUpdate);
                    trackUpdatedEntityConstraintIds(entityToUpdate);
                } else {
                    // Если запись не найдена - пробуем ее добавить.
                    entity.set(eDescription.getKeyFieldName(), null);
                    Boolean isActive = entity.isActive();
                    processBeforeInsertSystemLogic(entity);
                    DatabaseUtils.directInsert(entity);
                    newId = entity.getKeyValue();
                    if (isActive) {
                        trackCreatedEntityTypeIds(entity);
                        trackCreatedDaemonInfoIds(entity);
                        trackCreatedEntityConstraintIds(entity);
                        trackCreatedEntityFieldIds(entity);
                    }
                    createdCnt++;
                }
                // Добавляем новую связку старого и нового id.
                oldNewIdsMapping.put(oldId, newId);
            } catch (Exception e) {
                addToLog("Строка " + row + " пропущена.\nПричина: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                ignoredCnt++;
                hasErrors = true;
            }
        }
        tableNameToOldNewIdsMapping.put(tableName, oldNewIdsMapping);

        if (tableName.equalsIgnoreCase("classlibrary") && !tableData.isEmpty()) {
            recompileClasslibrary = true;
        }

        addToLog(localizationService.getLocalizedSystemMessage("UnloadImportEngine.TABLE_IMPORT_RESULTS", tableName,
                createdCnt, updatedCnt, deletedCnt, ignoredCnt, (createdCnt + updatedCnt + deletedCnt + ignoredCnt)), (ignoredCnt > 0 ? MessageType.WARNING : MessageType.INFO));

        totalCreatedCnt += createdCnt;
        totalUpdatedCnt += updatedCnt;
        totalDeletedCnt += deletedCnt;
        totalIgnoredCnt += ignoredCnt;
    }

    /**
     * Выполнить BeforeInsert Logic для сущности.
     *
     * @param entity сущность
     */
    private void processBeforeInsertSystemLogic(EntityDTO entity) {
        String tableName = entity.getTableName();
        if (!SYSTEM_TABLE_NAMES.contains(tableName)) {
            return;
        }
        String shortName = entity.getShortName();
        SystemLogicInterface etSystemLogic = SystemLogicMapping.getInstance().getSystemLogicClass(tableName);
        etSystemLogic.beforeInsert(entity);
        if (!CommonUtils.isEmpty(shortName)) {
            entity.set(FieldNameConstants.SHORT_NAME, shortName);
        }
    }

    /**
     * Добавить EntityType в список для дальнейшей обработки
     *
     * @param entity запись
     */
    private void trackCreatedEntityTypeIds(EntityDTO entity) {
        if ("ENTITYTYPE".equalsIgnoreCase(entity.getTableName())) {
            createdEntityTypeIds.add(entity.getId());
        }
    }

    /**
     * Добавить DaemonInfo в список для дальнейшей обработки
     *
     * @param entity запись
     */
    private void trackCreatedDaemonInfoIds(EntityDTO entity) {
        if ("deamonInfo".equalsIgnoreCase(entity.getTableName())) {
            createdDaemonInfoIds.add(entity.getId());
        }
    }

    /**
     * Добавить составное ограничение в список для дальнейшей обработки
     *
     * @param entityDTO запись
     */
    private void trackCreatedEntityConstraintIds(EntityDTO entityDTO) {
        if ("ENTITYCONSTRAINT".equalsIgnoreCase(entityDTO.getTableName())) {
            affectedEntityConstraintIds.add(entityDTO.getId());
        }
    }

    /**
     * Добавить составное ограничение в список для дальнейшей обработки
     *
     * @param entityToUpdate запись
     */
    private void trackUpdatedEntityConstraintIds(EntityDTO entityToUpdate) {
        String tableName = entityToUpdate.getTableName();
        if ("ENTITYCONSTRAINT".equalsIgnoreCase(tableName) || "ENTITYCONSTRAINTENTRY".equalsIgnoreCase(tableName)) {
            affectedEntityConstraintIds.add(entityToUpdate.getAsInteger("entityConstraintId"));
        }
    }

    /**
     * Добавляем ENTITYFIELD в список для дальнейшей обработки
     *
     * @param entity запись
     */
    private void trackCreatedEntityFieldIds(EntityDTO entity) {
        if ("ENTITYFIELD".equalsIgnoreCase(entity.getTableName())) {
            Integer entityTypeId = entity.getAsInteger("entityTypeId");
            Integer entityFieldId = entity.getId();
            if (createdEntityFieldsById.containsKey(entityTypeId)) {
                createdEntityFieldsById.get(entityTypeId).add(entityFieldId);
            } else {
                List<Integer> entityFieldIds = new ArrayList<>();
                entityFieldIds.add(entityFieldId);
                createdEntityFieldsById.put(entityTypeId, entityFieldIds);
            }
        }
    }

    /**
     * Добавить EntityType с измененной структурой в список для дальнейшей обработки
     *
     * @param entityToUpdate запись
     */
    private void trackUpdatedEntityTypeIds(EntityDTO entityToUpdate) {
        String tableName = entityToUpdate.getTableName();
        if ("ENTITYTYPE".equalsIgnoreCase(tableName) || "ENTITYFIELD".equalsIgnoreCase(tableName)) {
            updatedEntityTypeIds.add(entityToUpdate.getAsInteger("entityTypeId"));
        }
    }

    /**
     * Выполнить дополнительные преобразования перед save-логикой.
     *
     * @param entity запись
     */
    private void processExceptionInitializationLogic(EntityDTO entity) {
        String tableName = entity.getTableName();
        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
            // Преобразуем названия таблицы и первичного ключа в системный регистр
            entity.set("tableName", CommonUtils.toSystemCase(entity.getAsString("tableName")));
            entity.set("pkFieldName", CommonUtils.toSystemCase(entity.getAsString("pkFieldName")));
        } else if ("ENTITYFIELD".equalsIgnoreCase(tableName)) {
            // Преобразуем название поля в системный регистр
            entity.set("fieldName", CommonUtils.toSystemCase(entity.getAsString("fieldName")));
        }
    }

    /**
     * Выполнить дополнительные проверки перед обновлением записи.
     *
     * @param entityDTO обновляемая запись
     * @param oldRecord запись, сохраненная в БД
     */
    private void processExceptionBeforeUpdateLogic(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Проверяем уменьшение количества batch-полей
        if ("ENTITYTYPE".equalsIgnoreCase(entityDTO.getTableName())) {
            EntityTypeSystemLogic entityTypeSystemLogic = new EntityTypeSystemLogic();
            entityTypeSystemLogic.checkBatchFieldsIfCountDecrease(entityDTO, oldRecord);
        }
    }

    @Override
    EntityDTO rowToEntityDTO(EntityDescription eDescription, Map<String, Object> rowData) {

        // Записи другого рабочего пространства пропускаются.
        if (rowData.containsKey("workspaceid")) {
            Object workspaceId = rowData.get("workspaceid");
            if (workspaceId instanceof String && !((String) workspaceId).equals(ContextUtils.getWorkspaceSchemaName())) {
                return null;
            } else if (workspaceId instanceof Integer && !((Integer) workspaceId).equals(ContextUtils.getWorkspaceId())) {
                return null;
            }
        }
        EntityDTO entity = super.rowToEntityDTO(eDescription, rowData);

        processExceptionInitializationLogic(entity);
        return entity;
    }

    /**
     * Запуск AfterInsert-логики для созданных ранее полей EntityField
     *
     * @return true, если были добавлены поля
     */
    private boolean postProcessCreatedEntityFieldIds() {
        if (MapUtils.isEmpty(createdEntityFieldsById)) {
            return false;
        }

        SystemLogicInterface entityFieldSystemLogic = SystemLogicMapping.getInstance().getSystemLogicClass("ENTITYFIELD");

        createdEntityFieldsById.forEach((entityTypeId, entityFieldIds) -> {
            if (!createdEntityTypeIds.contains(entityTypeId) && !CommonUtils.isEmpty(entityFieldIds)) {
                EntityDTO entityFieldDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityFieldIds.get(0));
                entityFieldSystemLogic.afterInsert(entityFieldDTO);
            }
        });

        return true;
    }


    /**
     * Активировать добавленные ранее сущности EntityType и перенастроить соединения со схемами.
     */
    private void postProcessCreatedEntityTypeIds() {
        if (CommonUtils.isEmpty(createdEntityTypeIds)) {
            return;
        }
        log.warn("postProcessCreatedEntityTypeIds for " + createdEntityTypeIds);
        restartSessionFactory = true;
        List<EntityDTO> newEntityTypes = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereIds(createdEntityTypeIds).getRecordList();

        Set<Integer> workspaceIds = new HashSet<>();

        newEntityTypes.forEach(newEntityType -> {
            try {
                workspaceIds.add(newEntityType.getWorkspaceId());
                HibernateUtil.getWorkspaceSessionFactory(newEntityType.getWorkspaceId()).disableReconfiguration();
                newEntityType.set("isActive", true);
                newEntityType.doUpdate();
                addToLog("Таблица " + newEntityType.getAsString("tableName") + " активирована");
            } catch (Exception e) {
                log.error("Failed to activate entityTypeId=" + newEntityType, e);
                addToLog("Таблица " + newEntityType.getAsString("tableName") + " НЕ активирована: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                hasErrors = true;
            }
        });
        addToLog("Активация новых таблиц завершена");
        workspaceIds.forEach(wsId -> {
            WorkspaceSessionFactory wsSessionFactory = HibernateUtil.getWorkspaceSessionFactory(wsId);
            wsSessionFactory.enableReconfiguration();
            wsSessionFactory.configureSessionFactory();
            addToLog("Перезапущено соединение со схемой " + wsId);
        });
    }

    /**
     * Создать недостающие системные поля для таблиц измененных EntityType.
     */
    private void postProcessUpdatedEntityTypeIds() {
        if (CommonUtils.isEmpty(updatedEntityTypeIds)) {
            return;
        }
        restartSessionFactory = true;
        log.warn("postProcessUpdatedEntityTypeIds for " + updatedEntityTypeIds);

        List<EntityDTO> updatedEntityTypes = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereIds(updatedEntityTypeIds).getRecordList();
        for (EntityDTO entityType : updatedEntityTypes) {
            try {
                EntityTypeUtils.createTableSqlFieldsIfNotExists(entityType);
            } catch (Exception e) {
                log.error("Failed to alterUpdatedEntityType " + entityType.getId(), e);
                addToLog("Ошибка при создании системных полей для таблицы " +
                                 entityType.getAsString("tableName") + "(" +
                                 entityType.getId() + "): " +
                                 ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                hasErrors = true;
            }
        }
        addToLog("Изменения структуры таблиц " + updatedEntityTypeIds + " применены");
    }

    /**
     * Выполнить активацию добавленных ранее сущностей DaemonInfo.
     */
    private void postProcessCreatedDaemonInfoIds() {
        if (CommonUtils.isEmpty(createdDaemonInfoIds)) {
            return;
        }

        for (Integer daemonInfoId : createdDaemonInfoIds) {
            try {
                EntityDTO daemonInfoDTO = QueryUtils.getRecordById("deamonInfo", daemonInfoId);
                SystemLogicInterface daemonInfoSystemLogic = SystemLogicMapping.getInstance().getSystemLogicClass("deamonInfo");
                daemonInfoSystemLogic.afterInsert(daemonInfoDTO);

                ClusterService clusterService = new ClusterService();
                clusterService.startClusterDaemon(daemonInfoDTO.getShortName());
            } catch (Exception e) {
                log.error("Failed to postprocess DaemonInfo " + daemonInfoId, e);
                addToLog("Фоновый процесс " + daemonInfoId + " НЕ запущен: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                hasErrors = true;
            }
        }
        addToLog("Регистрация новых фоновых процессов завершена");
    }

    /**
     * Пересоздать индексы добавленных и обновленных составных ограничений.
     */
    private void postProcessAffectedEntityConstraintIds() {
        if (CommonUtils.isEmpty(affectedEntityConstraintIds)) {
            return;
        }

        for (Integer entityConstraintId : affectedEntityConstraintIds) {
            try {
                EntityDTO entityConstraintDTO = QueryUtils.getRecordById("ENTITYCONSTRAINT", entityConstraintId);
                EntityConstraintUtils.disableEntityConstraint(entityConstraintDTO);
                EntityConstraintUtils.enableEntityConstraint(entityConstraintDTO);
            } catch (Exception e) {
                log.error("Failed to rebuild EntityConstraintIndex for " + entityConstraintId, e);
                addToLog("Индекс составного ограничения " + entityConstraintId + " НЕ пересоздан: " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                hasErrors = true;
            }
        }
        addToLog("Добавленные/Обновленные определения индексов применены");
    }

    /**
     * Поиск уже имеющейся в БД записи, удовлетворяющей условиям сверки.
     * Если найденная запись относится к набору исключающих таблиц и ее shortname не совпадает с shortname импортируемой записи - запись удаляется.
     */
    private EntityDTO getSavedEntityCheckShortNameForExclusionTableRecords(EntityDescription eDescription, EntityDTO entity, QueryWherePart rqQuery) {
        if (rqQuery != null && !rqQuery.isEmpty()) {
            List<String> exclusionTables = Arrays.asList("ENTITYFIELD", "ENTITYCONSTRAINTENTRY");
            EntityDTO savedEntity = QueryUtils.select().from(eDescription).where(rqQuery).getRecord();
            if (!CommonUtils.isEmpty(savedEntity)
                     // Проверка выполняется только для исключающих таблиц.
                    && eDescription.hasField(FieldNameConstants.SHORT_NAME) && exclusionTables.contains(eDescription.getTableName())
                                 // Проверка короткого имени: значения должны совпадать без учета регистра.
                    && !entity.getShortName().equalsIgnoreCase(savedEntity.getShortName())){
                     DatabaseUtils.directDelete(savedEntity);
                     totalDeletedCnt++;
                     savedEntity = null;
            }
            return savedEntity;
        }
        return null;
    }

    /**
     * Воспроизвести SQL-команды для выдачи прав на рабочее пространство
     *
     * @param workspace рабочее пространство
     */
    private void updateWorkspaceSqlAccess(Workspace workspace) {
        List<String> grantCommands = DDLEngine.generateGrantPrivilegesOnSchemaCommands(workspace);
        for (String grantCommand : grantCommands) {
            try {
                DDLEngine.executeCommand(workspaceId, grantCommand);
            } catch (Exception e) {
                String errorMessage = "Failed execute command: " + grantCommand + ". Cause: " + ExceptionUtils.getCauseMessage(e);
                addToLog(errorMessage, MessageType.WARNING);
                log.error(errorMessage, e);
            }
        }
    }

}
