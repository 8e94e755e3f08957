package ru.ip.server.office.word.repeat.consumer;

import java.util.Queue;

import ru.ip.server.entity.WordExportEntityDTO;

public interface RepeatZoneDataConsumer {

    /**
     * Метод должен реализовывать получение данных для повтора
     * @return {@link Queue} данных точки повтора
     */
    Queue<WordExportEntityDTO> consumeData();
}
