/*
 * Runs the zone's code string through the Java interpreter, with every named data set exposed to
 * that code, and turns the result into a queue of export records for one repeat zone. A single
 * record becomes a one-element queue, a collection becomes one record per element, and a null
 * result becomes an empty queue.
 */
package ru.ip.server.office.excel.consumer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.ExcelExportEntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.ExceptionUtils;

/** ExcelRepeatZoneConsumer, поставляющий данные по переданному коду вычисления */
public class ExcelRepeatZoneConsumerByCode implements ExcelRepeatZoneConsumer {

  /** Код, предоставляющий данные */
  private final String code;
  /** Входной дата-сет */
  private final Map<String, ExcelExportEntityDTO> params;


  /**
   * Конструктор
   *
   * @param code код для получения данных
   * @param params дата-сет для подстановки значений в код запроса данных
   */
  public ExcelRepeatZoneConsumerByCode(String code, Map<String, ExcelExportEntityDTO> params) {
    this.code = code;
    this.params = params;
  }

  /**
   * Получение данных вычислением кода
   * @return очередь значений для итеративной обработки
   */
  @Override
  public Queue<ExcelExportEntityDTO> consumeData() {
    try {
      ServerDTO codeContext = new ServerDTO();
      // Each data set is set into the interpreter context under its own key, so the code can refer
      // to it by that name, such as records.
      params.entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
          .forEach(codeContext::set);
      // Prefixing the code with an assignment to data lets the interpreter store the result under
      // that name and return it.
      return Optional.ofNullable(JavaInterpreter.evalBase("Object data = " + code, codeContext, "data"))
          .map(data -> {
            if (data instanceof EntityDTO) {
              return new LinkedList<>(
                  Collections.singletonList(new ExcelExportEntityDTO((EntityDTO) data)));
            } else if (data instanceof Collection) {
              Collection<?> collection = (Collection<?>) data;
              // An empty collection passes allMatch, so it yields an empty queue here.
              if (collection.stream().allMatch(EntityDTO.class::isInstance)) {
                return collection.stream()
                    .map(EntityDTO.class::cast)
                    .map(ExcelExportEntityDTO::new)
                    .collect(Collectors.toCollection(LinkedList::new));
              } else {
                // A mixed or plain collection is wrapped element by element: a list of two strings
                // gives two records, each holding one string under the key value.
                return collection.stream()
                    .map(o -> new EntityDTO(Collections.singletonMap("value", o)))
                    .map(ExcelExportEntityDTO::new)
                    .collect(Collectors.toCollection(LinkedList::new));
              }
            } else {
              throw new LocalizedValidationException(
                  "ExcelRepeatZones.unexpectedDataTypeForCodeConsume", data.getClass().getName());
            }
          })
          .orElseGet(LinkedList::new);
    } catch (Exception e) {
      ExceptionUtils.printStackTrace(e);
      // Runtime exceptions are rethrown unchanged, while checked ones are wrapped so the method
      // signature needs no throws clause.
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
  }

}
