package ru.ip.server.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.ddl.DDLGenerator;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.workspace.WorkspaceUtils;

/**
 * Утилиты по партиционированию таблиц сущности. Партиционирование возможно только для физических полей сущности с
 * небольшим количеством уникальных значений.
 */
public class PartitioningUtils {
	private static final Log log = Log.getLogger(PartitioningUtils.class);

	/**
	 * Upper bound on distinct values for automatic list partitioning. It is checked only by the
	 * tableName overload.
	 */
	public static final Integer MAX_PARTITIONS_COUNT = 7;
	private static final String BACKUP_NAME_SUFFIX = "_backup";
	public static final String PARTITION_TYPE_LIST = "list";
	public static final String PARTITION_TYPE_RANGE = "range";

	public static final String DEFAULT_PARTITION = "DEFAULT";

	private PartitioningUtils() {
	}

	// ---- Партицирование по RANGE

	/**
	 * Генерация SQL-команд для создания партицированной таблицы по диапазонам на основе топ значений поля partitionByField.
	 * Диапазоны передаются в метод {@link PartitioningUtils#generatePartitionByRangeCommands(EntityDescription, String, List)}
	 * @param entityDescription дескриптор сущности
	 * @param partitionByField  поле, по которому выполнить партиционирование
	 * @param topNGroups        кол-во диапазонов, на которые выполнить разбиение
	 * @return SQL команды для создания партиций
	 */
	private static List<String> generatePartitionByRangeCommands(EntityDescription entityDescription, String partitionByField, Integer topNGroups) {
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);

		Map<Object, Object> valuesByCount = getTopNGroups(workspace, partitionField, topNGroups);
		List<Pair<Integer, Integer>> ranges = new ArrayList<>();
		valuesByCount.keySet().forEach(value -> {
			// Each top value becomes a one-value range [v, v+1). For value 5, the partition covers
			// FROM (5) TO (6) and its table is named <table>_p_5_to_6.
			Integer fromValue = CastUtils.getIntegerValue(value);
			Integer toValue = CastUtils.getIntegerValue(value) + 1;
			ranges.add(Pair.of(fromValue, toValue));
		});
		return generatePartitionByRangeCommands(entityDescription, partitionByField, ranges);
	}

	/**
	 * Генерация SQL-команд для создания партицированной таблицы по диапазонам значений поля partitionByField.
	 * Исходная таблица сущности переименовывается в таблицу с суффиксом _backup.
	 * @param entityDescription дескриптор сущности
	 * @param partitionByField  поле, по которому выполнить партиционирование
	 * @param ranges            список диапазонов разбиения
	 * @return SQL команды для создания партиций
	 */
	private static List<String> generatePartitionByRangeCommands(EntityDescription entityDescription, String partitionByField, List<Pair<Integer, Integer>> ranges) {
		if (entityDescription.isQuerySourceType()) {
			throw new IllegalArgumentException("Партиционирование таблиц типа " + entityDescription.getSourceType() + " не поддерживается");
		}
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionByField);

		if (partitionField.isVirtual() || partitionField.isCalculatedField() || partitionField.isLinkedField()) {
			throw new IllegalArgumentException("Невозможно выполнить партиционирование по не физическому полю " + partitionByField);
		}

		// Range partitioning rejects BOOLEAN and TEXT. List partitioning accepts BOOLEAN but not
		// TEXT.
		if (Arrays.asList(SystemDataType.BOOLEAN, SystemDataType.TEXT).contains(partitionField.getSystemDataType())) {
			throw new IllegalArgumentException("Партиционирование для полей типа " + partitionField.getSystemDataType() + " не поддерживаиется.");
		}

		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String sqlTableFullName = workspace.getShortName() + "." + partitionField.getSqlTableName();
		String sqlTableNameBackup = partitionField.getSqlTableName() + BACKUP_NAME_SUFFIX;
		String sqlTableFullNameBackup = workspace.getShortName() + "." + sqlTableNameBackup;
		List<String> createPartitionedTableCommands = new ArrayList<>();

		// Переименование таблицы в TableName_backup
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " RENAME TO " + sqlTableNameBackup);

		// Index names are schema-wide in PostgreSQL. Renaming the old indexes frees their names
		// for the indexes created for the new table.
		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), partitionField.getSqlTableName());
		indexDefinitions.keySet()
				.forEach(idxName -> createPartitionedTableCommands.add("ALTER INDEX " + workspace.getShortName() + "." + idxName + " RENAME TO " + idxName + BACKUP_NAME_SUFFIX));

		// создание партицированной таблицы по шаблону бэкапной таблицы
		createPartitionedTableCommands.addAll(createPartitionedTableByTemplateAndGrantAccess(workspace, sqlTableFullName, sqlTableFullNameBackup, PARTITION_TYPE_RANGE, partitionField.getSqlFieldName()));

		// Numeric and boolean bounds are written bare, and all other types are wrapped in single
		// quotes. The bound value itself is not escaped.
		String sepChar = getSepCharByDataType(partitionField.getSystemDataType());
		// Генерация создания партиций
		ranges.forEach(range -> {
			String partSqlTableName = sqlTableFullName + "_p_" + range.getLeft() + "_to_" + range.getRight();
			String fromValue = sepChar + range.getLeft() + sepChar;
			String toValue = sepChar + range.getRight() + sepChar;
			createPartitionedTableCommands.add("create table " + partSqlTableName + " partition of " + sqlTableFullName
					+ " for values FROM (" + fromValue + ") TO (" + toValue + ")");
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, workspace.getDBUserName()));
			createPartitionedTableCommands.add(DDLEngine.generateGrantAllOnTable(partSqlTableName, WorkspaceUtils.getSystemWorkspaceUserName()));
		});

		// Создание партиции по условию default
		String defaultSqlTableName = sqlTableFullName + "_range_default";
		// The DEFAULT branch of the list helper emits no list clause, so it also serves as the
		// catch-all partition of a range table.
		createPartitionedTableCommands.addAll(createPartitionedListTableAndGrantAccess(workspace, defaultSqlTableName, sqlTableFullName, DEFAULT_PARTITION));

		// Создание primary key
		createPartitionedTableCommands.add("ALTER TABLE " + sqlTableFullName + " ADD PRIMARY KEY (" + entityDescription.getKeySqlFieldName() + "," + partitionField.getSqlFieldName() + ")");
		// заливка данных из бэкапной таблицы
		createPartitionedTableCommands.add("INSERT INTO " + sqlTableFullName + " SELECT * FROM " + sqlTableFullNameBackup);

		// добавление констреинтов
		appendCreateEntityConstraintIndexCommands(createPartitionedTableCommands, entityDescription.getEntityTypeId());
		return createPartitionedTableCommands;
	}

	/**
	 * Looks up the entity and workspace by table name, then delegates. An unknown field name
	 * throws.
	 */
	public static Map<Object, Object> getTopNGroups(String tableName, String fieldName, Integer topCount) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		return getTopNGroups(workspace, entityDescription.getEntityFieldOrThrowException(fieldName), topCount);
	}

	/**
	 * Получение topCount групп по указанному полю таблицы.<br>
	 * Выполняется группировка по значениям поля (без null) с сортировкой по убыванию кол-ва записей в каждой группе.
	 * @param workspace      рабочее пространство - требуется для построения имени таблицы
	 * @param partitionField поле, по которому выполнить группировку
	 * @param topCount       кол-во возвращаемых групп
	 * @return Map, key - значение поля в группе, value - кол-во записей в группе.
	 */
	private static Map<Object, Object> getTopNGroups(Workspace workspace, EntityField partitionField, Integer topCount) {

		String topGroupsQuery = "select " + partitionField.getSqlFieldName() + " val, count(1) cnt from " + workspace.getShortName() + "." + partitionField.getSqlTableName() +
				" where " + partitionField.getSqlFieldName() + " is not null group by " + partitionField.getSqlFieldName() + " order by count(1) desc";
		// Groups are ordered by row count, highest first, and at most topCount are returned. Keys
		// are field values and values are counts.
		return QueryUtils.selectSql(topGroupsQuery).limit(0, topCount).getMap("val", "cnt");
	}

	/**
	 * Генерация команд для создания индексов по активным записям ENTITYCONSTRAINT сущности.
	 * @param commands     результирующий список команд для выполнения на уровне БД
	 * @param entityTypeId ИД сущности, по которой выполнять генерацию
	 */
	private static void appendCreateEntityConstraintIndexCommands(List<String> commands, Integer entityTypeId) {
		// Активные констрейнты сущности
		List<EntityDTO> eConstraints = QueryUtils.select()
				.from(EntityNameConstants.ENTITYCONSTRAINT)
				.where("entityTypeId=:_etype_id and isActive=1")
				.bind("_etype_id", entityTypeId)
				.getRecordList();

		// If a constraint fails to convert or generate, it is logged and left out. The remaining
		// commands are still returned, so that index will not be created.
		for (EntityDTO eConstraintDTO : eConstraints) {
			try {
				EntityConstraint entityConstraint = new EntityConstraint(eConstraintDTO);
				commands.addAll(DDLEngine.generateCreateIndexCommands(entityConstraint));
			} catch (Exception e) {
				log.error("Failed generate created index command for entityConstraintId=" + eConstraintDTO.getId() + ": " + ExceptionUtils.getCauseMessage(e));
			}
		}
	}

	// ---- Партицирование по LIST

	public static List<String> generatePartitionByListCommands(String tableName, String partitionFieldName, Object defaultValue) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
		EntityField partitionField = entityDescription.getEntityFieldOrThrowException(partitionFieldName);
		validateEntityType(entityDescription);
		validatePartitioningField(partitionField);
		// Fetches up to 100 groups, more than MAX_PARTITIONS_COUNT, so a field with too many
		// distinct values is still detected. Null values are not counted as a group.
		Map<Object, Object> fieldValueStats = getTopNGroups(tableName, partitionFieldName, 100);
		// With no non-null values there is nothing to partition by. With exactly one value the
		// partitioning is rejected too.
		if (fieldValueStats.isEmpty()) {
			throw new ValidationException("Поле " + partitionFieldName + " является пустым для всех строк таблицы " + tableName);
		}
		if (fieldValueStats.size() == 1) {
			throw new ValidationException("Кол-во уникальных значений поля " + partitionFieldName + " партиционирования равняется 1.");
		}
		if (fieldValueStats.size() > MAX_PARTITIONS_COUNT) {
			throw new ValidationException("Кол-во уникальных значений поля " + partitionFieldName + " партиционирования превышает максимальное значение.");
		}

		// Each distinct value gets its own single-element list, which means one partition per
		// value.
		List<List<?>> listValues = fieldValueStats.keySet()
				.stream()
				.map(v -> CastUtils.toTypedBindingValue(v, partitionField.getSystemDataType()))
				.map(typedValue -> Arrays.asList(new Object[]{typedValue}))
				.collect(Collectors.toList());

		return generatePartitionByListCommands(entityDescription, partitionField, listValues, defaultValue);
	}

	public static List<String> createNewPartitionByValue(String tableName, Object partitionValue) {
		return createNewPartitionByValue(CacheManager.getInstance().getEntityDescription(tableName), partitionValue);
	}

	/**
	 * Requires an entity that is already list-partitioned, because the field comes from
	 * getPartitionField. B0 and B1 each get a partition for the value, with the same literal.
	 */
	public static List<String> createNewPartitionByValue(EntityDescription entityDescription, Object partitionValue) {
		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		List<String> commands = new ArrayList<>();
		EntityField partitionField = entityDescription.getPartitionField();
		String partitionValueList = makeListValuesString(partitionField.getSystemDataType(), Collections.singletonList(partitionValue));
		/*
		 * таблица B0
		 */
		String b0TableName = entityDescription.getSqlFullTableName(0);
		String b0PartTableName = makePartitionName(b0TableName, partitionValue);
		String b0WhereCondition = SQLUtils.equal(partitionField.getSqlFieldName(), partitionField.getSystemDataType(), partitionValue);
		commands.addAll(createPartitionAndMoveDataCommands(workspace, b0PartTableName, b0TableName, partitionValueList, b0WhereCondition));

		/*
		 * таблица B1
		 */
		String b1TableName = entityDescription.getSqlFullTableName(1);
		String b1PartTableName = makePartitionName(b1TableName, partitionValue);
		// B1 is partitioned on its own partition_value column, not on the entity field, so the
		// move condition targets that column.
		String b1WhereCondition = SQLUtils.equal("partition_value", partitionField.getSystemDataType(), partitionValue);
		commands.addAll(createPartitionAndMoveDataCommands(workspace, b1PartTableName, b1TableName, partitionValueList, b1WhereCondition));

		return commands;
	}

	/**
	 * Order matters. The empty table is created detached, the rows for the value are copied into
	 * it and deleted from the parent, and only then is it attached. PostgreSQL refuses to attach a
	 * list partition while the default partition still holds rows that belong to it.
	 */
	private static List<String> createPartitionAndMoveDataCommands(Workspace workspace, String newPartitionSqlTableName, String partitionedSqlTableName, String values, String moveDataCondition) {
		List<String> commands = new ArrayList<>();
		commands.add("create table " + newPartitionSqlTableName + " (like " + partitionedSqlTableName + ")");
		commands.add("insert into " + newPartitionSqlTableName + " select * from " + partitionedSqlTableName + " where " + moveDataCondition);
		commands.add("delete from " + partitionedSqlTableName + " where " + moveDataCondition);
		commands.add("alter table " + partitionedSqlTableName + " attach partition " + newPartitionSqlTableName + " for values in (" + values + ")");
		commands.add(DDLEngine.generateGrantAllOnTable(newPartitionSqlTableName, workspace.getDBUserName()));
		commands.add(DDLEngine.generateGrantAllOnTable(newPartitionSqlTableName, WorkspaceUtils.getSystemWorkspaceUserName()));
		return commands;
	}

	private static String makePartitionName(String baseTableName, Object partValue) {
		String partSuffix = "_p_";
		// Every character other than a letter, digit, underscore or $ becomes an underscore. For
		// example, value "a-b c" on table s.t gives s.t_p_a_b_c.
		return baseTableName + partSuffix + String.valueOf(partValue).replaceAll("[^\\p{L}\\p{N}_$]", "_");
	}

	private static String makeListValuesString(SystemDataType systemDataType, List<?> values) {
		return values.stream()
				.map(value -> toSqlLiteral(systemDataType, value))
				.collect(Collectors.joining(", "));
	}

	/**
	 * A value is written bare only when the type takes no quotes and the value is null, a Number
	 * or a Boolean. Every other value goes through quoteLiteral.
	 */
	private static String toSqlLiteral(SystemDataType systemDataType, Object value) {
		if (getSepCharByDataType(systemDataType).isEmpty()
				&& (value == null || value instanceof Number || value instanceof Boolean)) {
			return String.valueOf(value);
		}
		return quoteLiteral(value);
	}

	private static String quoteLiteral(Object value) {
		// Single quotes are doubled, so O'Brien becomes 'O''Brien'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private static void validateEntityType(EntityDescription entityDescription) {
		if (entityDescription.isQuerySourceType()) {
			throw new IllegalArgumentException("Партиционирование таблиц типа " + entityDescription.getSourceType() + " не поддерживается");
		}
	}

	private static void validatePartitioningField(EntityField partitionField) {
		if (partitionField.isVirtual() || partitionField.isCalculatedField() || partitionField.isLinkedField()) {
			throw new IllegalArgumentException("Невозможно выполнить партиционирование по не физическому полю " + partitionField.getFieldName());
		}

		// Only INTEGER, BIGINT, BOOLEAN and STRING fields can be list-partitioned.
		if (!Arrays.asList(SystemDataType.INTEGER, SystemDataType.BIGINT, SystemDataType.BOOLEAN, SystemDataType.STRING).contains(partitionField.getSystemDataType())) {
			throw new IllegalArgumentException("Партиционирование для полей типа " + partitionField.getSystemDataType() + " не поддерживаиется.");
		}

		// Fields with an sql batch above 1 are rejected. Only B0 is partitioned by the field
		// itself, while B1 follows it through partition_value.
		if (partitionField.getSqlBatch() > 1) {
			throw new IllegalArgumentException("Партиционирование для полей не из основной таблицы не поддерживается");
		}
	}

	/**
	 * Генерация SQL-команд для партиционирования по списку значений основной таблицы сущности (B0) и таблицы атрибутов (B1).
	 * Исходные таблицы переименовываются в таблицы с суффиксом _backup. Записи, не попавшие в партиции, помещаются в
	 * партицию по default.
	 * @param entityDescription дескриптор сущности
	 * @param partitionField    поле, по которому выполнить разбиение
	 * @param listValues        списки значений, по одному на каждую партицию
	 * @param defaultValue      значение, устанавливаемое вместо null в поле партиционирования
	 * @return SQL команды для создания партиций
	 */
	public static List<String> generatePartitionByListCommands(EntityDescription entityDescription, EntityField partitionField, List<List<?>> listValues, Object defaultValue) {
		validateEntityType(entityDescription);
		validatePartitioningField(partitionField);

		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String sqlTableFullName = workspace.getShortName() + "." + partitionField.getSqlTableName();
		String sqlTableNameBackup = partitionField.getSqlTableName() + BACKUP_NAME_SUFFIX;
		String sqlTableFullNameBackup = workspace.getShortName() + "." + sqlTableNameBackup;
		List<String> partitionCommands = new ArrayList<>();
		// установка значения по умолчанию для null значений:
		partitionCommands.add("update " + sqlTableFullName + " set " + partitionField.getSqlFieldName() + " = " + toSqlLiteral(partitionField.getSystemDataType(), defaultValue) + " where " + partitionField.getSqlFieldName() + " is null");

		/*
		 * ---- начало обработки таблицы B0
		 */
		// Переименование таблицы в TableName_backup
		partitionCommands.add("alter table " + sqlTableFullName + " rename to " + sqlTableNameBackup);

		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), partitionField.getSqlTableName());
		indexDefinitions.keySet()
				.forEach(idxName -> partitionCommands.add("alter index " + workspace.getShortName() + "." + idxName + " rename to " + idxName + BACKUP_NAME_SUFFIX));

		// создание партицированной таблицы по шаблону бэкапной таблицы
		partitionCommands.addAll(createPartitionedTableByTemplateAndGrantAccess(workspace, sqlTableFullName, sqlTableFullNameBackup, PARTITION_TYPE_LIST, partitionField.getSqlFieldName()));
		listValues.forEach(values -> {
			String partSqlTableName = makePartitionName(sqlTableFullName, values.get(0));
			String strValue = makeListValuesString(partitionField.getSystemDataType(), values);

			partitionCommands.addAll(createPartitionedListTableAndGrantAccess(workspace, partSqlTableName, sqlTableFullName, strValue));
		});

		// Создание партиции по условию default
		String defaultSqlTableName = makePartitionName(sqlTableFullName, "default");
		partitionCommands.addAll(createPartitionedListTableAndGrantAccess(workspace, defaultSqlTableName, sqlTableFullName, DEFAULT_PARTITION));

		// Создание primary key
		partitionCommands.add("alter table " + sqlTableFullName + " add primary key (" + entityDescription.getKeySqlFieldName() + "," + partitionField.getSqlFieldName() + ")");
		// заливка данных из бэкапной таблицы
		partitionCommands.add("insert into " + sqlTableFullName + " select * from " + sqlTableFullNameBackup);

		// добавление констреинтов
		appendCreateEntityConstraintIndexCommands(partitionCommands, entityDescription.getEntityTypeId());

		/*
		 * ---- начало обработки таблицы B1
		 */
		String sqlBatchTableFullName = workspace.getShortName() + "." + entityDescription.getSqlTableAttr();
		String sqlBatchTableNameBackup = entityDescription.getSqlTableAttr() + BACKUP_NAME_SUFFIX;
		String sqlBatchTableFullNameBackup = workspace.getShortName() + "." + sqlBatchTableNameBackup;

		// удаляем записи, которых не существует в B0 таблице
		partitionCommands.add("delete from " + sqlBatchTableFullName + " b1 where not exists(select 1 from " + sqlTableFullName + " b0 where b1." + entityDescription.getKeySqlFieldName() + " = b0." + entityDescription.getKeySqlFieldName() + ")");

		// Создание поля partition_value
		partitionCommands.add("alter table " + sqlBatchTableFullName
				+ " add column if not exists " + "partition_value" + " " + DDLGenerator.getSqlDataTypeFromSystemDataType(partitionField.getSystemDataType()));

		// обновление partition_value на основе данных из B0
		partitionCommands.add(getPartitionValueUpdateCommand(sqlTableFullNameBackup, sqlBatchTableFullName, entityDescription.getKeySqlFieldName(), partitionField.getSqlFieldName()));

		// Переименование таблицы в TableName_backup
		partitionCommands.add("alter table " + sqlBatchTableFullName + " rename to " + sqlBatchTableNameBackup);

		Map<String, String> indexBatchDefinitions = DatabaseInfo.getIndexDefinitions(workspace.getShortName(), entityDescription.getSqlTableAttr());
		indexBatchDefinitions.keySet()
				.forEach(idxName -> partitionCommands.add("alter index " + workspace.getShortName() + "." + idxName + " rename to " + idxName + BACKUP_NAME_SUFFIX));

		// создание партицированной таблицы по шаблону бэкапной таблицы
		partitionCommands.addAll(createPartitionedTableByTemplateAndGrantAccess(workspace, sqlBatchTableFullName, sqlBatchTableFullNameBackup, PARTITION_TYPE_LIST, "partition_value"));
		listValues.forEach(values -> {
			String partSqlTableName = makePartitionName(sqlBatchTableFullName, values.get(0));
			String strValue = makeListValuesString(partitionField.getSystemDataType(), values);

			partitionCommands.addAll(createPartitionedListTableAndGrantAccess(workspace, partSqlTableName, sqlBatchTableFullName, strValue));
		});

		// Создание партиции по условию default
		String defaultSqlBatchTableName = makePartitionName(sqlBatchTableFullName, "default");
		partitionCommands.addAll(createPartitionedListTableAndGrantAccess(workspace, defaultSqlBatchTableName, sqlBatchTableFullName, DEFAULT_PARTITION));

		// Создание primary key
		partitionCommands.add("alter table " + sqlBatchTableFullName
				+ " add primary key (" + entityDescription.getKeySqlFieldName() + "," + "partition_value" + "," + "batch" + ")");
		// заливка данных из бэкапной таблицы
		partitionCommands.add("insert into " + sqlBatchTableFullName + " select * from " + sqlBatchTableFullNameBackup);

		// Обновление поля ENTITYTYPE
		partitionCommands.add("update system.ipentitytype set partition_field=" + quoteLiteral(partitionField.getFieldName()) + " where entitytype_id=" + entityDescription.getEntityTypeId());
		// Обновление поля EntityField (partitionField) - устанавливается поле defaultValue
		partitionCommands.add("update system.ipentityfield set default_value=" + quoteLiteral(defaultValue) + " where entityfield_id=" + partitionField.getEntityFieldId() + " and default_value is null");

		return partitionCommands;
	}

	/**
	 * Генерация SQL команд для отмены партиционирования таблиц сущности.<br>
	 * Партицированные таблицы сущности переименовываются в таблицы с суффиксом _backup.
	 * @param entityDescription дескриптор сущности
	 * @return SQL команды для отмены партиционирования
	 */
	public static List<String> generateUnPartitionCommands(EntityDescription entityDescription) {
		List<String> commands = new ArrayList<>();

		Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
		String b0SqlFullName = entityDescription.getSqlFullTableName(0);
		String b0SqlBackupFullName = b0SqlFullName + BACKUP_NAME_SUFFIX;
		String b0SqlBackupName = entityDescription.getSqlTableName(0) + BACKUP_NAME_SUFFIX;

		// переименование партиции в TABLENAME_backup
		commands.add("alter table " + b0SqlFullName + " rename to " + b0SqlBackupName);

		// Frees the index names before the constraint indexes are recreated on the new plain
		// table.
		Map<String, String> indexDefinitions = DatabaseInfo.getIndexDefinitions(entityDescription.getWorkspaceName(), entityDescription.getSqlTableMain());
		indexDefinitions.keySet()
				.forEach(idxName -> commands.add("alter index " + entityDescription.getWorkspaceName() + "." + idxName + " rename to " + idxName + BACKUP_NAME_SUFFIX));

		// создание пустой таблицы с именем основной таблицы по шаблону TABLENAME_backup
		commands.add("create table " + b0SqlFullName + " (like " + b0SqlBackupFullName + ")");

		// создание Primary Key
		commands.add("alter table " + b0SqlFullName + " add primary key (" + entityDescription.getKeySqlFieldName() + ")");
		commands.add(DDLEngine.generateGrantAllOnTable(b0SqlFullName, workspace.getDBUserName()));
		commands.add(DDLEngine.generateGrantAllOnTable(b0SqlFullName, WorkspaceUtils.getSystemWorkspaceUserName()));

		// заливка данных из бэкапной таблицы
		commands.add("insert into " + b0SqlFullName + " select * from " + b0SqlBackupFullName);

		// создание индексов по констрейнтам сущности
		appendCreateEntityConstraintIndexCommands(commands, entityDescription.getEntityTypeId());

		/*
		 * Обработка таблицы B1
		 */
		String b1SqlFullName = entityDescription.getSqlFullTableName(1);
		String b1SqlBackupFullName = b1SqlFullName + BACKUP_NAME_SUFFIX;
		String b1SqlBackupName = entityDescription.getSqlTableName(1) + BACKUP_NAME_SUFFIX;

		// переименование партиции в TABLENAME_backup
		commands.add("alter table " + b1SqlFullName + " rename to " + b1SqlBackupName);

		// создание пустой таблицы с именем основной таблицы по шаблону TABLENAME_backup
		commands.add("create table " + b1SqlFullName + " (like " + b1SqlBackupFullName + ")");

		// создание Primary Key
		commands.add("alter table " + b1SqlFullName
				+ " add primary key (" + entityDescription.getKeySqlFieldName() + ", " + "batch" + ")");
		commands.add(DDLEngine.generateGrantAllOnTable(b1SqlFullName, workspace.getDBUserName()));
		commands.add(DDLEngine.generateGrantAllOnTable(b1SqlFullName, WorkspaceUtils.getSystemWorkspaceUserName()));

		// заливка данных из бэкапной таблицы
		commands.add("insert into " + b1SqlFullName + " select * from " + b1SqlBackupFullName);

		// удаление поля partition_value
		commands.add("alter table " + b1SqlFullName + " drop column if exists " + "partition_value");

		// обновление ipentitytype (partition_field=null)
		commands.add("update system.ipentitytype set partition_field=null where entitytype_id=" + entityDescription.getEntityTypeId());

		return commands;
	}
	/**
	 * Генерация нескольких SQL-команд для создания новой партиции с типом LIST указанной таблицы на основе sqlBaseTableName.
	 * Дополнительно выполняется предоставление полного доступа соответствующим пользователям сущности
	 */
	private static List<String> createPartitionedListTableAndGrantAccess(Workspace workspace, String sqlPartitionTableName, String sqlBaseTableName, String values) {
		List<String> commands = new ArrayList<>();
		// The match ignores case. A STRING list value arrives already quoted, so a stored value
		// default never takes this branch.
		if (DEFAULT_PARTITION.equalsIgnoreCase(values)) {
			commands.add("create table " + sqlPartitionTableName + " partition of " + sqlBaseTableName + " DEFAULT");
		} else {
			commands.add("create table " + sqlPartitionTableName + " partition of " + sqlBaseTableName + " for values in (" + values + ")");
		}
		commands.add(DDLEngine.generateGrantAllOnTable(sqlPartitionTableName, workspace.getDBUserName()));
		commands.add(DDLEngine.generateGrantAllOnTable(sqlPartitionTableName, WorkspaceUtils.getSystemWorkspaceUserName()));
		return commands;
	}

	/**
	 * Генерация нескольких SQL-команд для создания партицированной таблицы по шаблону templateSqlTableName. Дополнительно
	 * выполняется предоставление полного доступа соответствующим пользователям сущности
	 */
	private static List<String> createPartitionedTableByTemplateAndGrantAccess(Workspace workspace, String newSqlTableFullName, String templateSqlTableName, String partitionType, String partitionSqlFieldName) {
		List<String> commands = new ArrayList<>();
		commands.add("create table " + newSqlTableFullName
				+ " (like " + templateSqlTableName + ") partition by " + partitionType + " (" + partitionSqlFieldName + ")");
		commands.add(DDLEngine.generateGrantAllOnTable(newSqlTableFullName, workspace.getDBUserName()));
		commands.add(DDLEngine.generateGrantAllOnTable(newSqlTableFullName, WorkspaceUtils.getSystemWorkspaceUserName()));
		return commands;
	}

	private static String getSepCharByDataType(SystemDataType systemDataType) {
		return Arrays.asList(SystemDataType.INTEGER, SystemDataType.DOUBLE, SystemDataType.BIGINT, SystemDataType.BOOLEAN).contains(systemDataType) ? "" : "'";
	}

	/**
	 * Команда по пакетному обновлению значений поля partition_value в таблице атрибутов
	 * @param b0SqlTableName      - таблица, откуда брать поля на основе которых выполняется обновление partition_value
	 * @param b1SqlTableName      - обновляемая таблица (в ней должно быть поле partition_value)
	 * @param keySqlFieldName     - ключевое поле с помощью которого выполняется обновление между двумя таблицами
	 * @param partitionSqlFieldName - поле, на основе которого выполняется разбивка. Будет использоваться при обновлении partition_value
	 * @return результирующий SQL для обновления
	 */
	private static String getPartitionValueUpdateCommand(String b0SqlTableName, String b1SqlTableName, String keySqlFieldName, String partitionSqlFieldName) {
		// Builds a PL/pgSQL DO block that fills B1.partition_value in batches of 10000 rows of the
		// B0 table, ordered by key. Only rows whose partition_value is still null are touched, so
		// a rerun does not overwrite values already set. The loop stops once no B0 rows remain
		// past the current window. For 25000 B0 rows, the offsets are 0, 10000 and 20000, after
		// which no rows remain and the loop exits.
		return "DO $$\n"
				+ "DECLARE\n"
				+ "    batch_size INT := 10000;\n"
				+ "    start INT := 0;\n"
				+ "    updated_count INT;\n"
				+ "BEGIN\n"
				+ "    LOOP\n        "
				+ "UPDATE " + b1SqlTableName + " b1\n        "
				+ "SET " + "partition_value" + " = " + partitionSqlFieldName + "\n        "
				+ "FROM (\n            "
				+ "select " + keySqlFieldName + ", " + partitionSqlFieldName
				+ " from " + b0SqlTableName
				+ " order by " + keySqlFieldName + "\n"
				+ "\t\t\tOFFSET start LIMIT batch_size\n        "
				+ ") AS b0\n        "
				+ "WHERE b0." + keySqlFieldName + " = b1." + keySqlFieldName
				+ " and b1." + "partition_value" + " is null;\n        \n"
				+ "        GET DIAGNOSTICS updated_count = ROW_COUNT;\n        \n"
				+ "        EXIT WHEN NOT EXISTS (select 1 from " + b0SqlTableName + " OFFSET start + batch_size);  -- Exit the loop when no rows of the B0 table remain\n        \n"
				+ "        start := start + batch_size;\n"
				+ "    END LOOP;\n"
				+ "END $$;"
				;
	}
}
