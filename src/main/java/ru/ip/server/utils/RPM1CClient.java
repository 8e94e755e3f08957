/*
 * Fetches a materials list from a SOAP service and turns the reply into a lookup map. getMaterials
 * posts a fixed envelope through HttpRequestUtils, then parseMaterialsResponseXML maps each item
 * element to its child field values, keyed by the item's "Код" field.
 */
package ru.ip.server.utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.ip.server.logging.Log;

/**
 * Reference material table importer
 */
public class RPM1CClient {
    
    
    private RPM1CClient() {}

	private static final Log log = Log.getLogger(RPM1CClient.class);
	
	public static Map<String, Map<String, String>> getMaterials(String baseURL, String login, String password) throws Exception {
		String requestBody = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:ns=\"http://10.9.1.17\"><soap:Header/><soap:Body><ns:UnloadMaterials/></soap:Body></soap:Envelope>";
		return parseMaterialsResponseXML(HttpRequestUtils.doPostRequest(baseURL, login, password, requestBody));
	}

	private static Map<String, Map<String, String>> parseMaterialsResponseXML(String xmlString) throws Exception {
		Map<String, Map<String, String>> list = new HashMap<>();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// SOAP responses carry no DTD; refuse it to keep external entities out
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(new StringReader(xmlString)));
		doc.getDocumentElement().normalize();
		// Item elements are found anywhere in the document by their prefixed tag name.
		NodeList nList = doc.getElementsByTagName("m:Номенклатура");
		log.info("Start parsing "+nList.getLength()+" elements");
		for (int i = 0; i < nList.getLength(); i++) {
			Map<String, String> itemMap = new HashMap<>();
			NodeList cnList = nList.item(i).getChildNodes();
			for (int a = 0; a < cnList.getLength(); a++) {
				Node n = cnList.item(a);
				// Only prefixed child elements are kept. replace strips every "m:" from the name,
				// so "m:Код" is stored as "Код". Whitespace text nodes are skipped.
				if (n.getNodeName().startsWith("m:")) {
					itemMap.put(n.getNodeName().replace("m:", ""), n.getTextContent());
				}
			}
			// A later item with the same code replaces an earlier one. An item with no "Код" child
			// is stored under the null key.
			list.put(itemMap.get("Код"), itemMap);
		}
		log.info("Finish parsing "+nList.getLength()+" elements");
		return list;
	}

}
