package ru.ip.server.office.excel.consumer;

import java.util.Queue;

import ru.ip.server.entity.ExcelExportEntityDTO;

/**
 * Интерфейс классов, поставляющих данные для обработки повторяющихся зон
 */
public interface ExcelRepeatZoneConsumer {

  /**
   * Поставляет данные для обработки
   * @return очередь данных
   */
  Queue<ExcelExportEntityDTO> consumeData();

}
