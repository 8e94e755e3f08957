package ru.ip.server.integration.v2.reader;

import java.util.List;

import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;

/**
 * Последовательное чтение элементов интеграционных данных (JSON, XML, Excel).
 */
public interface IntegrationReader {

    /**
     * Есть ли ещё непрочитанные элементы
     */
    boolean hasNext();

    /**
     * Следующий элемент
     */
    Element getNext();

    /**
     * Не более numOfElements следующих элементов
     */
    List<Element> getArrayElements(int numOfElements);

    /**
     * Все непрочитанные элементы одним списком
     */
    ListElement getArrayElements();
}
