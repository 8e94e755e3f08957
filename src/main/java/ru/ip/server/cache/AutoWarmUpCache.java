package ru.ip.server.cache;

/**
 * Интерфейс кешей, поддерживающих прогрев: warmUp загружает отсутствующие записи,
 * forceWarmUp принудительно перезагружает все имеющиеся ключи
 */
public interface AutoWarmUpCache {

  void warmUp();

  void forceWarmUp();

}
