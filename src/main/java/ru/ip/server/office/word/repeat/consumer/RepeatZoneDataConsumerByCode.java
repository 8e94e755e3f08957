/*
 * Evaluates a zone's code snippet with the export parameters as variables and turns its result
 * into a queue of export entities for the repeat zone. A single entity becomes a one-item queue, a
 * collection becomes one item per element, and a null result becomes an empty queue.
 */
package ru.ip.server.office.word.repeat.consumer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.WordExportEntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Класс получения данных повтора с помощью кода
 */
public class RepeatZoneDataConsumerByCode implements RepeatZoneDataConsumer {
    /**
     * The expression text is prefixed with "Object data = ", so it must be usable as the
     * right-hand side of that assignment, for example a method call that returns a list.
     */
    private final String code;
    private final Map<String, WordExportEntityDTO> params;

    public RepeatZoneDataConsumerByCode(String code, Map<String, WordExportEntityDTO> params) {
        this.code = code;
        this.params = params;
    }


    @Override
    public Queue<WordExportEntityDTO> consumeData() {
        try {
            // передаем все параметры в переменные кода
            ServerDTO codeContext = new ServerDTO();
            params.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                    .forEach(codeContext::set);

            // After evaluation, the interpreter's variable "data" is read back. A null value falls
            // through to orElseGet and gives an empty queue.
            return Optional.ofNullable(JavaInterpreter.evalBase("Object data = " + code, codeContext, "data"))
                    .map(data -> {
                        if (data instanceof EntityDTO) return new LinkedList<>(Collections.singletonList(new WordExportEntityDTO((EntityDTO) data)));
                        if (data instanceof Collection) {
                            Collection<?> collection = (Collection<?>) data;
                            // An empty collection passes allMatch and gives an empty queue. A
                            // mixed collection takes the branch below, so its EntityDTO elements
                            // are wrapped as well.
                            if (((Collection<?>) data).stream().allMatch(e -> e instanceof EntityDTO)) {
                                return collection.stream()
                                        .map(e -> (EntityDTO) e)
                                        .map(WordExportEntityDTO::new)
                                        .collect(Collectors.toCollection(LinkedList::new));
                            }
                            // Plain values are wrapped: for example, a list ["a", "b"] becomes two
                            // entities, each holding a single "value" key.
                            return collection.stream()
                                    .map(o -> new EntityDTO(Collections.singletonMap("value", o)))
                                    .map(WordExportEntityDTO::new)
                                    .collect(Collectors.toCollection(LinkedList::new));
                        }

                        throw new LocalizedValidationException("ExcelRepeatZones.unexpectedDataTypeForCodeConsume", data.getClass().getName());
                    })
                    .orElseGet(LinkedList::new);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // Unchecked exceptions, including the validation error above, are rethrown with their
            // type unchanged. Checked exceptions are wrapped.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException(e);
        }
    }
}
