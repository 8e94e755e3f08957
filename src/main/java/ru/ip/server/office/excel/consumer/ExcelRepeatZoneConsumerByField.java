package ru.ip.server.office.excel.consumer;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.ExcelExportEntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayExcelExportEngine;
import ru.ip.server.office.ExcelSubgridDisplayData;
import ru.ip.server.utils.ContextUtils;

/** ExcelRepeatZoneConsumer, поставляющий данные по полю записи */
public class ExcelRepeatZoneConsumerByField implements ExcelRepeatZoneConsumer {
  /** Имя параметра, содержащего поле, предоставляющее данные */
  private final String paramName;
  /** Имя поля, предоставляющего данные */
  private final String subgridName;
  /** Входной набор значений */
  private final Map<String, ExcelExportEntityDTO> params;
  /**
   * Конструктор
   *
   * @param paramName имя переменной, содержащей поле
   * @param subgridName имя поля, содержащего массив
   * @param params более высокоуровненные параметры в рендерящей машине
   */
  public ExcelRepeatZoneConsumerByField(
      String paramName, String subgridName, Map<String, ExcelExportEntityDTO> params) {
    this.paramName = paramName;
    this.subgridName = subgridName;
    this.params = params;
  }

  /**
   * Получение данных из поля записи
   * @return очередь записей-значений для итеративной обработки
   */
  @Override
  public Queue<ExcelExportEntityDTO> consumeData() {
    if (Objects.isNull(params.get(paramName))) {
      String message = LocalizationService.getInstance()
          .getLocalizedSystemMessage(
              "ExcelRepeatZones.undeclaredVariable",
              paramName,
              subgridName,
              String.join(",", params.keySet()));
      ContextUtils.addMessage(message, MessageType.WARNING);
    }
    return Optional.ofNullable(params.get(paramName))
      .flatMap(table -> table
          .getEntityDescription()
          .flatMap(
              pd -> {
                EntityDescription ed = CacheManager.getInstance()
                    .getEntityDescription(pd.getEntityField(subgridName).getFieldFormat().getLookupEntity());
                return DisplayExcelExportEngine.getSubgridData(
                    table,
                    pd,
                    subgridName,
                        ed.getPhysicalFieldNames(),
                    true);
              }))
      .map(ExcelSubgridDisplayData::getExcelData)
      .map(LinkedList::new)
      .orElseGet(LinkedList::new);
  }
}
