package ru.ip.server.integration.v2.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Класс содержащий метод для запуска выполнения алгоритма связи отображения справочника
 */
public class IntegrationMappingLogDecorator implements IntegrationMappingScriptInterface {
	private static final String MAPPINGS_LOG_SEPARATOR = "===========================================================================";
	private final IntegrationMappingScript integrationMappingScript;
	private final EntityDTO parentRecord;
	/**
	 * Created once per instance, so repeated runs keep adding to the same log and counters.
	 */
	private final IntegrationEntityMappingContext context = new IntegrationEntityMappingContext();

	/**
	 * Экзмепляр IntegrationMappingLogDecorator, для создания записей в файле лога
	 *
	 * @param integrationMappingScript алгоритм связи сцнария и отображения справочника
	 * @param parentRecord             сущность для значений внешних полей
	 */
	public IntegrationMappingLogDecorator(IntegrationMappingScript integrationMappingScript, EntityDTO parentRecord) {
		this.integrationMappingScript = integrationMappingScript;
		this.parentRecord = parentRecord;
	}

	/**
	 * Without a parent record, every request and element is processed with a null parent.
	 */
	public IntegrationMappingLogDecorator(IntegrationMappingScript integrationMappingScript) {
		this.integrationMappingScript = integrationMappingScript;
		parentRecord = null;
	}

	/**
	 * Запуск выполнения алгоритма связи отображения справочника
	 *
	 * @param contextVariables контекстные переменные
	 */
	public void doIntegrationWithLog(Map<String, Object> contextVariables) {
		ContextUtils.setEnvironmentVars(contextVariables);

		context.addLog(MAPPINGS_LOG_SEPARATOR, IntegrationLogTypes.INFO);

		context.addLog(String.format("Начало преобразования данных для справочника '%s(%s)'",
										integrationMappingScript.getIntegrationEntityMapping().getDisplayName(),
										integrationMappingScript.getIntegrationEntityMapping().getShortName()),
				IntegrationLogTypes.INFO);

		boolean isNoErrors = true;
		List<EntityDTO> insertEntities = new ArrayList<>();
		List<EntityDTO> updateEntities = new ArrayList<>();

		// Read once and used for the batch writes after all requests.
		boolean useBatchWrite = integrationMappingScript.useBatchWrite();

		int requestsCount = 0;

		do {// цикл для обеспечения возможности множественных запросов для выгрузки данных. Работает, пока выполняется условие, выполнения дополнительных запросов на выгрузку данных
			// Each pass fetches and closes a fresh stream. An IOException is logged as a warning
			// rather than thrown, and it ends the loop after this pass.
			try (InputStream data = getData(parentRecord, contextVariables)) {
				IntegrationReader reader = getReader(data);
				// Elements are sorted into the insert and update lists. With batch writing, these
				// lists are written only after the last request.
				while (reader.hasNext()) {
					Element element = readNext(reader);
					context.processData(element,
										integrationMappingScript.getIntegrationEntityMapping(),
										parentRecord,
										contextVariables,
										integrationMappingScript.getCoupledIntegrationMappingScripts(false),
										integrationMappingScript.getCoupledIntegrationMappingScripts(true),
										updateEntities,
										insertEntities,
										integrationMappingScript.useBatchWrite());
				}

				requestsCount++;

				// The check uses equals, so it fires exactly when the count reaches the limit; a
				// limit of 5 stops after the fifth request. Marking the run as failed ends the
				// loop even if the condition asks for more.
				if (integrationMappingScript.getMultipleRequestsLoopPreventCount().equals(requestsCount)) {
					isNoErrors = false;
					context.addLog(String.format("Превышено количество допустимых запросов '%d' для загрузки данных по справочнику '%s(%s)'",
							integrationMappingScript.getMultipleRequestsLoopPreventCount(), integrationMappingScript.getDisplayName(), integrationMappingScript.getShortName()),
							IntegrationLogTypes.WARNING);
				}
			} catch (IOException e) {
				isNoErrors = false;
				context.addLog(String.format("Не удалось прочитать данные по причине : %s", e.getMessage()), IntegrationLogTypes.WARNING);
			}
		} while (isMultipleRequestsCondition(parentRecord, contextVariables) && isNoErrors);

		// Inserts are written before updates, and only once for all requests together.
		if (!insertEntities.isEmpty() && useBatchWrite) {
			BatchWriteUtils.insertRecords(integrationMappingScript
					.getIntegrationEntityMapping()
					.getTableName(), insertEntities);
		}

		if (!updateEntities.isEmpty() && useBatchWrite) {
			// Integration fields are set on each updated entity before the batch update.
			updateEntities.forEach(context::updateIntegrationEntityFields);
			BatchWriteUtils.updateRecords(integrationMappingScript
					.getIntegrationEntityMapping()
					.getTableName(), updateEntities);
		}

		// No summary is logged for abstract mappings. A null flag also skips it, since only FALSE
		// qualifies.
		if (Boolean.FALSE.equals(integrationMappingScript.getIntegrationEntityMapping().getAbstract())) {
			context.addLog(String.format("В таблице '%s' Обработано [%d] записей, из них Создано [%d] Обновлено [%d] Без изменений [%d] " +
							" Пропущено [%d] С ошибками [%d]",
					integrationMappingScript.getIntegrationEntityMapping().getTableName(),
					context.getSourceDataCount(),
					context.getCreatedRecordsCount(),
					context.getUpdatedRecordsCount(),
					context.getNotUpdatedRecordsCount(),
					context.getPassedRecordsCount(),
					context.getWithErrorsRecordsCount()),
					IntegrationLogTypes.INFO);
		}
	}

	/**
	 * Данные берутся без родительской сущности
	 *
	 * @return сырые данные
	 */
	@Override
	public InputStream getData(Map<String, Object> contextVariables) {
		// Same as the two-argument form with a null parent record.
		return getData(null, contextVariables);
	}

	/**
	 * Метод получения данных, для загрузки в справочник
	 *
	 * @param parentRecord сущность, из которой могут быть взяты параметры запроса
	 * @return сырые данные
	 */
	@Override
	public InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables) {
		return integrationMappingScript.getData(parentRecord, contextVariables);
	}

	/**
	 * Получение экземпляра объекта для чтения полученных данных
	 *
	 * @param data сырые данные, для загрузки в справочник
	 * @return возможность прочитать и обработать данные
	 */
	@Override
	public IntegrationReader getReader(InputStream data) {
		context.addLog(String.format("Начало чтения данных по связи справочника и сценария '%s(%s)', структуры данных %s",
				integrationMappingScript.getDisplayName(),
				integrationMappingScript.getShortName(),
				integrationMappingScript.getDataStructure()),
				IntegrationLogTypes.INFO);
		return integrationMappingScript.getReader(data);
	}

	/**
	 * Проверка условия возможности получения данных еще раз
	 *
	 * @param parentRecord сущность, из которой могут быть взяты параметры запроса
	 * @return true - данные объекта с parentRecord не получены полностью, нужен еще запрос. Иначе - полученны данные по всем запросам
	 */
	@Override
	public Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables) {
		// A failing condition is logged and treated as false, so the request loop ends instead of
		// the error propagating.
		try {
			return integrationMappingScript.isMultipleRequestsCondition(parentRecord, contextVariables);
		} catch (Exception e) {
			context.addLog(String.format("Не удалось получить результат условия выполнения получения данных в несколько запросов : %s", e.getMessage()), IntegrationLogTypes.WARNING);
			return false;
		}
	}

	/**
	 * Получение очередной сущности (или XML тега) из данных, до достижения конца полученных данных
	 *
	 * @param reader объект для чтения полученных данных
	 * @return очередная сущность из загруженных данных
	 */
	@Override
	public Element readNext(IntegrationReader reader) {
		return integrationMappingScript.readNext(reader);
	}

	/**
	 * Чтение всех данных загруженных
	 *
	 * @param reader объект для чтения полученных данных
	 * @return список состоящий из элементов загруженных данных
	 */
	@Override
	public List<Element> readData(IntegrationReader reader) {
		return integrationMappingScript.readData(reader);
	}

	public IntegrationEntityMappingContext getContext() {
		return context;
	}
}
