package ru.ip.server.integration.sap;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.HttpRequestUtils;
import ru.ip.server.utils.RPM1CClient;

/**
 * Класс для интеграции с системой SAP SuccessFactors
 */
public class SAPSuccessFactors {

    /**
     * Only static methods are used; throwing here also stops instances made through reflection.
     */
    private SAPSuccessFactors() {
        throw new IllegalArgumentException("SAPSuccessFactors");
    }

    private static final Log log = Log.getLogger(RPM1CClient.class);

    // <editor-fold desc="Сервис \"Requisitions\" -> операция \"getJobReqById\"">

    /**
     * Получение ЗВО по Id
     *
     * @param baseURL      базовый URL сервиса
     * @param login        пользователь системы
     * @param password     пароль пользователя
     * @param jobRequestId Id ЗВО в системе SAP SuccessFactors
     * @param fieldNames   List наименование полей ЗВО
     * @return Map<String - имя поля ЗВО, String - значение поля>
     */
    public static Map<String, String> getJobReqById(String baseURL, String login, String password,
                                                    Integer jobRequestId, List<String> fieldNames) throws Exception {
        // Текст SOAP запроса
        String requestBody = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:get=\"http://www.bank.example/GetRequisitions/\">"
                + "<soapenv:Header/>"
                + "<soapenv:Body>"
                + "<get:getJobReqById>"
                + "<jobReqId>"
                + jobRequestId
                + "</jobReqId>"
                + "</get:getJobReqById>"
                + "</soapenv:Body>"
                + "</soapenv:Envelope>";
        // Вызываем сервис
        String resultXML = HttpRequestUtils.doPostRequest(baseURL, login, password, requestBody);
        // Выбираем из ответа значения полей с переданными именами
        return parseXmlToMap(resultXML, fieldNames);
    }

    /**
     * Парсинг ответа сервиса Requisitions по операции getJobReqById
     *
     * @param xmlString  ответ сервиса Requisitions по операции getJobReqById
     * @param fieldNames List наименование полей ЗВО
     * @return Map<String - имя поля ЗВО, String - значение поля>
     */
    private static Map<String, String> parseXmlToMap(String xmlString, List<String> fieldNames) throws Exception {
        Map<String, String> jrMap = new HashMap<>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Запрет DOCTYPE защищает от внешних сущностей в ответе
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // A malformed response makes parse throw, and the exception leaves this method to the
        // caller.
        Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));

        // Формируем Map: для каждого переданного имени поля берем значение первого найденного элемента
        doc.getDocumentElement().normalize();
        // The default factory is not namespace-aware, so each name must match the tag exactly as
        // written, prefix included. The search covers the whole document and takes the first match
        // in document order. A name with no match gets no key at all.
        for (String fieldName : fieldNames) {
            NodeList nList = doc.getElementsByTagName(fieldName);
            if (nList != null && nList.getLength() > 0)
                jrMap.put(fieldName, nList.item(0).getTextContent());
        }
        // The map holds only names found in the response, so a caller must treat a missing key as
        // an absent field.
        return jrMap;
    }
    // </editor-fold>
}
