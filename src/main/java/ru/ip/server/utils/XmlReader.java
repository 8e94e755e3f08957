/*
 * Parses XML text with secure processing on and DOCTYPE declarations disallowed. It walks all
 * elements with the given tag in document order and serializes the first one that has child
 * elements back to text, without an XML declaration. Parser and transformer errors are wrapped in
 * IOException, while an IOException already thrown passes through unchanged.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML counterpart of JSONUtils.getNodeElementsFromString, for the integration data of XML
 * structure.
 */
public class XmlReader {

    private XmlReader() {
    }

    /**
     * The first element named nodeName, at any depth, that has child elements, as XML text; empty
     * when there is none. Elements holding only text are skipped, as JSONUtils skips scalar values.
     * Text that isn't XML throws.
     */
    public static Optional<String> getNodeElementsFromString(String data, String nodeName) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any input that declares a DOCTYPE fails to parse and reaches the caller as an
            // IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(data)))
                    .getElementsByTagName(nodeName);
            // Matches come in document order, so an outer element wins over one nested inside it.
            // For <a><a><b/></a></a> with nodeName a, the outer a is returned, inner a included.
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                // Example: for <item>text</item><item><id>1</id></item>, the first item holds only
                // text and is skipped, so the second is returned.
                if (hasChildElements(element)) {
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    StringWriter writer = new StringWriter();
                    transformer.transform(new DOMSource(element), new StreamResult(writer));
                    return Optional.of(writer.toString());
                }
            }
            return Optional.empty();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to read XML: " + e.getMessage(), e);
        }
    }

    private static boolean hasChildElements(Element element) {
        // Only direct children are checked; text, comments and attributes do not count.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
