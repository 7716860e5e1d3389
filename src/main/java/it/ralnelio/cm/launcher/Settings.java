/*
 * Reads and writes an XML user-settings file whose path comes from the cm_settings_file system
 * property. The constructor parses the whole file into a DOM once. Each getter and setter then
 * finds its element by tag name and creates it under the root if it is absent. Changes, including
 * newly created elements, stay in memory until save() writes the full document back to the same
 * file.
 */
package it.ralnelio.cm.launcher;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of an user settings file with wrapper API methods.
 */
final class Settings {
    private final File settingsFile;
    private final Document document;

    /**
     * Throws IllegalStateException when the property is unset. I/O and parse errors from the
     * builder propagate to the caller, so callers such as the print service must handle
     * construction failure.
     */
    Settings() throws IOException, ParserConfigurationException, SAXException {
        String settingsFileName = System.getProperty("cm_settings_file");
        if (settingsFileName == null)
            throw new IllegalStateException();
        this.settingsFile = new File(settingsFileName);
        // Parse file
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The features above stop the parser from loading external entities or an external DTD
        // while reading the file.
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        this.document = dBuilder.parse(settingsFile);
        document.getDocumentElement().normalize();
    }

    /**
     * Serializes the entire in-memory document over the original file with a default transformer.
     * It writes even elements that getters merely created.
     */
    void save() throws TransformerException {
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(settingsFile);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.transform(source, result);
    }

    int getCleanUpVersion() {
        Element element = getOrCreateChildElement("cleanUpVersion");
        String val = element.getTextContent() != null ? element.getTextContent() : "";
        // A missing or empty element yields 1. Any other non-numeric text makes parseInt throw
        // NumberFormatException.
        return Strings.isNullOrEmpty(val) ? 1 : Integer.parseInt(val);
    }

    void setCleanUpVersion(int n) {
        Element element = getOrCreateChildElement("cleanUpVersion");
        element.setTextContent(n + "");
    }

    /**
     * parseBoolean returns true only for "true" in any case, so text such as "yes" reads as false
     * while empty text reads as true.
     */
    boolean isSendAnonymousUsageStatistics() {
        Element element = getOrCreateChildElement("sendAnonUsageStats");
        // An empty value is interpreted as true
        return element.getTextContent() == null || element.getTextContent().isEmpty() ||
                Boolean.parseBoolean(element.getTextContent());
    }

    void setSendAnonymousUsageStatistics(boolean en) {
        Element element = getOrCreateChildElement("sendAnonUsageStats");
        element.setTextContent(en + "");
    }

    String getPurchasesPrinter() {
        Element element = getOrCreateChildElement("purchasesPrinter");
        // For an element just created by the lookup, this is an empty string, which the print
        // service treats as printing turned off.
        return element.getTextContent();
    }

    void setPurchasesPrinter(String name) {
        Element element = getOrCreateChildElement("purchasesPrinter");
        // Null is stored as empty text, so reading it back gives "" rather than null.
        element.setTextContent(name == null ? "" : name);
    }

    String getTableBreakUpsPrinter() {
        Element element = getOrCreateChildElement("tableBreakUpsPrinter");
        return element.getTextContent();
    }

    void setTableBreakUpsPrinter(String name) {
        Element element = getOrCreateChildElement("tableBreakUpsPrinter");
        element.setTextContent(name == null ? "" : name);
    }

    boolean isShowReleaseNotes() {
        Element element = getOrCreateChildElement("showReleaseNotes");
        // An empty value is interpreted as true
        return element.getTextContent() == null || element.getTextContent().isEmpty() ||
                Boolean.parseBoolean(element.getTextContent());
    }

    void setShowReleaseNotes(boolean show) {
        Element element = getOrCreateChildElement("showReleaseNotes");
        element.setTextContent(show + "");
    }

    /**
     * Searches the whole document, not only the root's direct children, and returns the first
     * element with that tag. If none exists, it appends a new empty element to the root. That
     * change lives in the in-memory document and reaches disk only through save().
     */
    private Element getOrCreateChildElement(String elementName) {
        if (document == null)
            throw new NullPointerException();
        NodeList nodes = document.getElementsByTagName(elementName);
        Element element;
        if (nodes == null || nodes.item(0) == null) {
            Element rootElement = document.getDocumentElement();
            element = (Element) rootElement.appendChild(document.createElement(elementName));
        } else {
            element = (Element) nodes.item(0);
        }
        return element;
    }
}
