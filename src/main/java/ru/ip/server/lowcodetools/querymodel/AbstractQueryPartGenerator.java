/*
 * Turns one QueryPart into SQL select text and leaves the dialect-specific pieces to subclasses:
 * select fields, the FROM clause, group and order items, and the where and having text. The
 * constructor stores the part and maps each table alias to its cached entity description, and
 * validation later uses that map to look up join fields. generateQuery validates first, then
 * builds the clauses in a fixed order: select, from and where, followed by optional group by,
 * having and order by. Each field list is sorted by its order value before being joined with
 * commas.
 */
package ru.ip.server.lowcodetools.querymodel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.lowcodetools.querymodel.model.GroupBy;
import ru.ip.server.lowcodetools.querymodel.model.Join;
import ru.ip.server.lowcodetools.querymodel.model.OrderBy;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.lowcodetools.querymodel.model.SelectField;
import ru.ip.server.lowcodetools.querymodel.model.Table;
import ru.ip.server.lowcodetools.querymodel.model.TableFieldWithOrder;
import ru.ip.server.lowcodetools.querymodel.model.Where;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ValidationUtils;

public abstract class AbstractQueryPartGenerator implements QueryPartGenerator {

	/**
	 * Reached by subclasses through package access; its orderJoins supplies the sequence returned
	 * by getOrderedJoins.
	 */
	QueryPartGeneratorHelperService generatorHelperService = new QueryPartGeneratorHelperService();
	/**
	 * Filled once in the constructor; if two tables share an alias, the later one overwrites the
	 * earlier.
	 */
	Map<String, EntityDescription> aliasEntityMap = new HashMap<>();

	QueryPart queryPart;

	AbstractQueryPartGenerator(QueryPart queryPart){
		this.queryPart = queryPart;
		initStatistics();
	}

	// запоминаем описания сущностей по алиасам таблиц
	void initStatistics() {
		queryPart.getTables().forEach(table -> {
			aliasEntityMap.put(table.getAlias(), CacheManager.getInstance().getEntityDescription(table.getName()));
		});
	}

	public String generateQuery(){
		validate();
		String sqlFields = queryPart.getSelectFields().stream()
				.sorted(Comparator.comparing(TableFieldWithOrder::getOrder))
				.map(this::selectField2String)
				.collect(Collectors.joining(", "));

		String sqlWhere = normalizeWhereQuery(queryPart.getWhere());

		String sqlHaving = normalizeWhereQuery(queryPart.getHaving());

		String sqlJoins = getFromPart();

		// The where keyword is always written, so the text from normalizeWhereQuery is used as is,
		// even when the part has no filter.
		String sqlQuery = "select " + sqlFields + " \nfrom " + sqlJoins + " \nwhere " + sqlWhere ;

		if(!CommonUtils.isEmpty(queryPart.getGroupBy()))
			sqlQuery = sqlQuery + " \ngroup by " + groupBy2String(queryPart.getGroupBy());

		// Having is left out when the part has none or when its normalized text is exactly 1=1, so
		// an always-true condition adds no clause.
		if(!CommonUtils.isEmpty(queryPart.getHaving()) && !"1=1".equals(sqlHaving))
			sqlQuery = sqlQuery + " \nhaving " + sqlHaving;

		if(!CommonUtils.isEmpty(queryPart.getOrderBy()))
			sqlQuery = sqlQuery + " \norder by " + orderBy2String(queryPart.getOrderBy());

		return sqlQuery;
	}

	/**
	 * Обработка поля в секции SELECT
	 */
	abstract String selectField2String(SelectField selectField);

	/**
	 * Возвращает секцию FROM
	 */
	String getFromPart(){
		// Without joins, FROM is built from the first table in the list alone. For example, tables
		// a and b with no joins give a FROM from a only, and validate has already reported that a
		// and b have no join.
		return CommonUtils.isEmpty(queryPart.getJoins()) ?
				getFromPartByFirstTable(queryPart	.getTables().get(0)) :
					getFromPartByJoins();
	}

	abstract String getFromPartByFirstTable(Table firstTable);
	abstract String getFromPartByJoins();

	List<Join> getOrderedJoins(){
		return generatorHelperService.orderJoins(queryPart);
	}

	/**
	 * Обработка списка полей в секции GROUP.
	 */
	String groupBy2String(List<GroupBy> groupBy) {
		return groupBy.stream()
				.sorted(Comparator.comparing(TableFieldWithOrder::getOrder))
				.map(this::groupBy2String)
				.collect(Collectors.joining(", "));
	}

	/**
	 * Обработка отдельного поля в список полей секции GROUP.
	 */
	abstract String groupBy2String(GroupBy groupBy);

	/**
	 * Обработка списка полей в секции ORDER.
	 */
	String orderBy2String(List<OrderBy> orderBy) {
		// Returns null for an empty list; generateQuery never reaches this case because it checks
		// the list before calling.
		if(CommonUtils.isEmpty(orderBy))
			return null;
		return orderBy.stream()
				.sorted(Comparator.comparing(TableFieldWithOrder::getOrder))
				.map(this::orderBy2String)
				.collect(Collectors.joining(", "));
	}

	/**
	 * Обработка отдельного поля списка полей секции ORDER.
	 */
	abstract String orderBy2String(OrderBy orderBy);

	abstract String normalizeWhereQuery(Where where);

	/**
	 * Небольшая валидация перед обработкой
	 */
	void validate() {
		ValidationUtils.validateNotEmpty(queryPart, "Не задано определение запроса");
		ValidationUtils.validateNotEmpty(queryPart.getTables(), "Укажите таблицы, к которым нужно выполнить запрос");
		ValidationUtils.validateNotEmpty(queryPart.getSelectFields(), "Укажите поля выборки");

		// JOINS
		queryPart.getJoins().forEach(join -> {
			EntityField joinedField1 = getEntityFieldOrThrowException(join.getTableAlias1(), join.getFieldName1());
			EntityField joinedField2 = getEntityFieldOrThrowException(join.getTableAlias2(), join.getFieldName2());

			validateJoinedField(joinedField1);
			validateJoinedField(joinedField2);

			if(!joinedField1.getSystemDataType().equals(joinedField2.getSystemDataType())) {
				String messageText = "Поля, по которым выполняется соединение " + join.getTableAlias1() + "." + join.getFieldName1() +
						" и " + join.getTableAlias2() + "." + join.getFieldName2() +  " имеют разные типы данных (" + joinedField1.getSystemDataType() +
						" vs " + joinedField2.getSystemDataType() + ")";
				ContextUtils.addMessage(messageText, MessageType.WARNING);
			}
		});

		// Соединения
		Set<String> allAliases = queryPart.getTables().stream().map(Table::getAlias).collect(Collectors.toSet());
		queryPart.getJoins().forEach(j -> {
			allAliases.remove(j.getTableAlias1());
			allAliases.remove(j.getTableAlias2());
		});

		if(!allAliases.isEmpty()) {
			if(!CommonUtils.isEmpty(queryPart.getJoins()))
				ContextUtils.addMessage("Обнаружены не используемые в запросе таблицы: " + allAliases, MessageType.WARNING);
			else if (allAliases.size() != 1)
				ContextUtils.addMessage("Между таблицами " + allAliases + " не определено соединение");
		}
	}

	/**
	 * Rejects a join field that is inactive, not INTEGER, BIGINT or STRING, calculated, or linked.
	 * The checks run in that order, so the message names the first reason that fails.
	 */
	private void validateJoinedField(EntityField joinedField) {
		String badTypeMessage = "Joined field %s can't be %s";
		List<SystemDataType> supportedTypes = Arrays.asList(SystemDataType.INTEGER, SystemDataType.BIGINT, SystemDataType.STRING);

		if(!joinedField.isActive())
			throw new ValidationException(String.format(badTypeMessage, joinedField.getFieldName(), "INACTIVE"));
		if(!supportedTypes.contains(joinedField.getSystemDataType()))
			throw new ValidationException(String.format(badTypeMessage, joinedField.getFieldName(), joinedField.getSystemDataType()));
		if(joinedField.isCalculatedField())
			throw new ValidationException(String.format(badTypeMessage, joinedField.getFieldName(), "CALCULATED"));
		if(joinedField.isLinkedField())
			throw new ValidationException(String.format(badTypeMessage, joinedField.getFieldName(), "LINKED"));

	}

	/**
	 * Looks the field up in the entity description recorded for the alias at construction time.
	 */
	EntityField getEntityFieldOrThrowException(String tableAlias, String fieldName) {
		return aliasEntityMap.get(tableAlias).getEntityFieldOrThrowException(fieldName);
	}
}
