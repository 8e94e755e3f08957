/*
 * Guards per-user display settings records. Before insert or update it requires a display id and,
 * for favourites, a display name. It then checks that every semicolon-separated order-by and
 * group-by field exists in the entity behind the display, using descriptions from CacheManager,
 * and rejects duplicate records. Validation runs before the duplicate check, so a missing display
 * id fails with its own message rather than reaching the query. The after-save hooks do nothing.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.database.sql.OrderStatementFactory;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.sql.model.OrderStatement;
import ru.ip.server.database.sql.model.SimpleOrder;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "DisplayUserSettings")
public class DisplayUserSettingsLogic implements SystemLogicInterface{
	
	private final static String IS_FAVORITES_FIELD = "isFavorites";
	private final static String DISPLAY_ID_FIELD = "displayId";

	@Override
	public void beforeInsert(EntityDTO entityDTO) {
		validate(entityDTO);
		checkDuplicates(entityDTO);
	}

	@Override
	public void afterInsert(EntityDTO entityDTO) {
	}

	@Override
	public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
		validate(entityDTO);
		checkDuplicates(entityDTO);
	}

	@Override
	public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
	}
	
	/**
	 * Checks, that no duplicate per user + display + is_favorites exists
	 */
	private void checkDuplicates(EntityDTO entityDTO) {
		// A null flag counts as not a favourite, matching the coalesce(isFavorites, 0) used in the
		// query.
		Boolean isFavorites = entityDTO.getAsBooleanNullSub(IS_FAVORITES_FIELD, false);
		// Because of coalesce, rows stored with a null flag are compared as non-favourites.
		String whereQuery = "userId = :_u_id and coalesce(isFavorites, 0) = :_is_fav and displayId = :_d_id";
		SimpleQuery query = QueryUtils.select()
					.from("DisplayUserSettings")
					.where(whereQuery)
					.bind("_u_id", entityDTO.getAsInteger("userId"))
					.bind("_is_fav", CastUtils.getIntegerValue(isFavorites))
					.bind("_d_id", entityDTO.getAsInteger(DISPLAY_ID_FIELD));
		// Favourites are also keyed by name, so one user may keep several favourites of the same
		// display. Example: user 7 and display 12 may have favourites named A and B, but a second
		// A is rejected. A non-favourite allows only one row per user and display.
		if (isFavorites) {
			query
			.andWhere("displayName=:_name")
			.bind("_name", new TypedValue(SystemDataType.STRING, entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME)));
		}
		
		// On update the record's own row is excluded, so saving an existing record does not clash
		// with itself.
		if (entityDTO.getKeyValue() != null) {
			query.andWhere("displayUserSettingsId <> :_id")
			.bind("_id", entityDTO.getId());
		}
		if (query.isExist()) {
			throw new ValidationException("DisplayUserSettings for displayId=" + entityDTO.getAsInteger(DISPLAY_ID_FIELD) + " and userId=" + entityDTO.getAsInteger("userId") + " already exists");
		}
	}
	
	/**
	 * Метод проверяет заполнение обязательных полей и выполняет валидации
	 */
	private void validate(EntityDTO settingsDTO) {
		if(settingsDTO.isFieldEmpty(DISPLAY_ID_FIELD)) {
			throw new ValidationException("Укажите настройки отображения");
		}
		
		// При заполнении флага "Избранное" - обязательное поле "Наименование"
		Boolean isFavorites = settingsDTO.getAsBooleanNullSub("isFavorites", false);
		if(isFavorites && settingsDTO.isFieldEmpty(FieldNameConstants.DISPLAY_NAME)) {
			throw new ValidationException("Укажите название записи в меню 'Избранное'");
		}	
		
		// The display description supplies the entity type whose field list is used for the
		// order-by and group-by checks.
		DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(settingsDTO.getAsInteger(DISPLAY_ID_FIELD));	 
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId());		
		
		validateOrderByFields(entityDescription, settingsDTO.getAsString("orderByField"));	
		validateGroupByFields(entityDescription, settingsDTO.getAsString("groupByField"));
	}
	
	/**
	 * Метод проверяет корректность задания условий сортировки по атрибутам
	 */
	private void validateOrderByFields(EntityDescription entityDescription, String orderByQueryPart) {
		// Null or empty sort settings are accepted without parsing.
		if(CommonUtils.isEmpty(orderByQueryPart)) {
			return;
		}
		
		// Each semicolon-separated part is parsed by OrderStatementFactory. Only parts that parse
		// to SimpleOrder are checked against the entity fields; other statement kinds pass
		// unchecked.
		List<OrderStatement> orderStatements = Stream.of(orderByQueryPart.split(";"))
			.map(OrderStatementFactory::parseOrderByPart)
			.collect(Collectors.toList());
		
		for(OrderStatement orderStatement : orderStatements) {
			if(orderStatement instanceof SimpleOrder) {
				SimpleOrder simpleOrder = (SimpleOrder) orderStatement;
				
				// Проверяем на наличие поля в описании сущности
				if(!entityDescription.hasField(simpleOrder.getFieldName())) {
					throw new ValidationException(String.format("Поле сортировки %s не найдено в описании таблицы %s",
						simpleOrder.getFieldName(), entityDescription.getTableName()));
				}
			}
		}
	}
	
	private void validateGroupByFields(EntityDescription entityDescription, String groupByQueryPart) {
		if(CommonUtils.isEmpty(groupByQueryPart)) {
			return;
		}
		
		// Example: "status;createdDate" yields two names, and each must be a field of the entity.
		// Names are looked up exactly as split, so any surrounding spaces become part of the name.
		String[] fieldNames = groupByQueryPart.split(";");
		
		for(String fieldName : fieldNames) {
			// Проверяем на наличие поля в описании сущности
			if(!entityDescription.hasField(fieldName)) {
				throw new ValidationException(String.format("Поле группировки %s не найдено в описании таблицы %s",
					fieldName, entityDescription.getTableName()));
			}
		}
	}

}
