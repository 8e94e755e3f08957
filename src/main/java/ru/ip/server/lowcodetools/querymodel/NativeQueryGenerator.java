/*
 * Builds native SQL from a query model by choosing a table-based or view-based generator for each
 * part. It also turns the result into a query-type entity type with one field per selected column.
 * generateQueryTable inserts the entity type and its fields, then links and activates it.
 * updateQueryTable regenerates the SQL, adds fields for new columns and refreshes a timestamp in
 * sys_querymodel. On the next update, that timestamp is compared with the entity type's update
 * time to detect edits made outside this code.
 */
package ru.ip.server.lowcodetools.querymodel;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.lowcodetools.querymodel.model.QueryModel;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.lowcodetools.querymodel.model.SourceType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class NativeQueryGenerator {

	private NativeQueryGenerator() {}

	public static String generateQuery(QueryModel queryModel) {
		// A model with n parts needs n-1 unions, so three parts need two. A null unions list
		// counts as zero, so a single part may omit it. The unions are only counted here, and
		// every separator written is UNION ALL.
		int unionsSize = queryModel.getUnions() == null ? 0 : queryModel.getUnions().size();

		if(unionsSize != queryModel.getQueryParts().size() - 1)
			throw new IllegalArgumentException("Count of unions must be query parts size - 1");

		StringBuilder queryBuilder = new StringBuilder();
		for(int i = 0; i < queryModel.getQueryParts().size(); i++) {
			queryBuilder.append(getModelServiceBySourceType(queryModel.getQueryParts().get(i)).generateQuery());
			if(i != queryModel.getQueryParts().size()  - 1)
				queryBuilder.append("\nUNION ALL\n");
		}

		return queryBuilder.toString();
	}

	public static String generateQuery(QueryPart queryPart) {
		return getModelServiceBySourceType(queryPart).generateQuery();
	}

	public static QueryPartGenerator getModelServiceBySourceType(QueryPart queryPart) {
		// Any source type other than TABLE, including null, gets the view-based generator.
		if(SourceType.TABLE.equals(queryPart.getSourceType()))
			return new TableBasedQueryPartGenerator(queryPart);
		else
			return new ViewBasedQueryPartGenerator(queryPart);
	}


	public static void generateQueryTable(String newTableName, int sysQueryModelId, String displayName, QueryModel queryModel) {
		String query = generateQuery(queryModel);

		// The entity type is inserted before the fields so that its key exists for their
		// entitytypeid.
		EntityDTO newQueryTable = new EntityDTO(EntityNameConstants.ENTITYTYPE);
		newQueryTable.set("dstype", "query");
		newQueryTable.set("sqlquery", query);
		newQueryTable.set("displayname", displayName);
		newQueryTable.set("tablename", newTableName);
		newQueryTable.set("baseentitytypeid", null);
		newQueryTable.doInsert();

		CacheManager cacheManager = CacheManager.getInstance();
		Map<String, String> tableAliasToName = new HashMap<>();
		// Only the first part's select fields become columns; fields of later union parts are not
		// read here.
		QueryPart queryPart = queryModel.getQueryParts().get(0);
		queryPart.getTables().forEach(table -> tableAliasToName.put(table.getAlias(), table.getName()));
		queryPart.getSelectFields().forEach(field -> {

			// берем оригинальное поле, для считывания тех. формата
			// todo : Может проработать вопрос с датами, там прописан тех-формат, но на самом деле отобразится не так? Или нормально все и field.displayTemplate уже правильный?
			String tableName = tableAliasToName.get(field.getTableAlias());
			// The column copies the format of its source field, found by going from alias to table
			// name to cached description; each column is named and labelled with its field alias.
			FieldFormat fieldFormat = cacheManager.getEntityDescription(tableName).getEntityField(field.getFieldName()).getFieldFormat();

			EntityDTO newEntityField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
			newEntityField.set("entitytypeid", newQueryTable.getKeyValue());
			newEntityField.set("fieldformatid", fieldFormat.getFieldFormatId());
			newEntityField.set("fieldname", field.getFieldAlias());
			newEntityField.set("displayname", field.getFieldAlias());
			newEntityField.set("defaultgroup", "Общая информация");
			newEntityField.doInsert();
		});

		// Если всё создали, обновляем связанную запись в sys_querymodel. Таблица сгенерирована.
		EntityDTO sysQuerymodel = QueryUtils.select()
				.from("sys_querymodel")
				.where("sys_querymodelid=" + sysQueryModelId)
				.getRecord();

		// The sys_querymodel record is linked only after all fields are inserted, and the entity
		// type is activated last, so it becomes active only once its fields and link exist.
		// updatedtimequerytable is not set here.
		sysQuerymodel.set("entitytypeid", newQueryTable.getKeyValue());
		sysQuerymodel.doUpdate();

		newQueryTable.set("isactive", true);
		newQueryTable.doUpdate();
	}

	public static void updateQueryTable(int sysQueryModelId, QueryModel queryModel) {
		// Ошибка, если изменили таблицу с querytable в обход конструктора запросов.
		EntityDTO sysQueryModel = QueryUtils.select()
				.from("sys_querymodel")
				.where("sys_querymodelid=" + sysQueryModelId)
				.getRecord();

		if (sysQueryModel == null)
			throw new IllegalArgumentException("sys_querymodel with id=" + sysQueryModelId + " not found.");

		Integer entityTypeId = sysQueryModel.getAsInteger("entitytypeid");

		EntityDTO queryTable = QueryUtils.select()
				.from(EntityNameConstants.ENTITYTYPE)
				.where("entitytypeid=" + entityTypeId)
				.getRecord();

		// Если время обновления таблицы отличается от последнего updateQueryTable больше чем на 5 минут, таблицу изменили вручную
		Timestamp updateTimeEntityTypeDTO = queryTable.getAsTimestamp(FieldNameConstants.UPDATED_TIME);
		Timestamp updatedTimeQueryTable = sysQueryModel.getAsTimestamp("updatedtimequerytable");

		// A missing timestamp becomes 0 ms. The check below runs only when updatedtimequerytable
		// is set, which generateQueryTable never does, so the first update after creation is not
		// checked.
		long updateTimeEntityTypeDtoMs = updateTimeEntityTypeDTO == null ? 0 : updateTimeEntityTypeDTO.getTime();
		long updatedTimeQueryTableMs = updatedTimeQueryTable == null ? 0 : updatedTimeQueryTable.getTime();

		// The limit is 1000*60*5 = 300000 ms in either direction. An entity type updated 400000 ms
		// after the stored stamp fails; one updated 200000 ms after it passes.
		if (updatedTimeQueryTable != null && Math.abs(updateTimeEntityTypeDtoMs - updatedTimeQueryTableMs) > (1000 * 60 * 5))
			throw new RuntimeException("Таблица была обновлена вручную. Обновление через конструктор запросов больше недоступно.");

		CacheManager cacheManager = CacheManager.getInstance();
        String query = generateQuery(queryModel);
        // The current fields are read through a new EntityDescription for the entity type id, not
        // through CacheManager.
        EntityDescription tableDescription = new EntityDescription(entityTypeId);
        List<EntityField> queryTableFields = tableDescription.getEntityFields();
        Map<String, EntityField> fieldNameToEntityField = new HashMap<>();
        queryTableFields.forEach(field -> fieldNameToEntityField.put(field.getFieldName(), field));

		Map<String, String> tableAliasToName = new HashMap<>();
		QueryPart queryPart = queryModel.getQueryParts().get(0);
		queryPart.getTables().forEach(table -> tableAliasToName.put(table.getAlias(), table.getName()));
		queryPart.getSelectFields().forEach(field -> {
			// A field is skipped if a field named by its alias already exists, e.g. alias t and
			// field code give t_code. Fields no longer selected are never removed.
			String fieldName = CommonUtils.toSystemCase(field.getFieldAlias());
			if (fieldNameToEntityField.containsKey(fieldName))
				return;

			String tableName = tableAliasToName.get(field.getTableAlias());
			FieldFormat fieldFormat = cacheManager.getEntityDescription(tableName).getEntityField(field.getFieldName()).getFieldFormat();

			EntityDTO newEntityField = new EntityDTO(EntityNameConstants.ENTITYFIELD);
			newEntityField.set("entitytypeid", sysQueryModel.getAsInteger("entitytypeid"));
			newEntityField.set("fieldformatid", fieldFormat.getFieldFormatId());
			newEntityField.set("fieldname", field.getFieldAlias());
			newEntityField.set("displayname", field.getFieldAlias());
			newEntityField.set("defaultgroup", "Общая информация");
			newEntityField.doInsert();
		});
        // Only the SQL text of the entity type is replaced; its display name and table name stay
        // as they were.
        queryTable.set("sqlquery", query);
		queryTable.doUpdate();

		// Stamped after the entity type update, so the next call compares against the time of this
		// update.
		sysQueryModel.set("updatedtimequerytable", Timestamp.from(Instant.now()));
		sysQueryModel.doUpdate();
	}
}
