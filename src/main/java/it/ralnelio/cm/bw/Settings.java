package it.ralnelio.cm.bw;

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
 * Reads the XML settings file named by the bw_settings_file system property. Each instance parses
 * the file once, and setters change only the in-memory document until save() is called.
 */
final class Settings {

  /** The settings file. */
  private File settingsFile;

  /** The XML document. */
  private Document document;

  /**
   * Creates a new settings.
   *
   * @throws IOException The XML document could not be parsed.
   * @throws ParserConfigurationException A DocumentBuilder cannot be created which satisfies the
   *           configuration requested.
   * @throws SAXException Any SAX errors.
   */
  Settings() throws IOException, ParserConfigurationException, SAXException {
    final String settingsFileName = System.getProperty("bw_settings_file");
    if (settingsFileName == null) {
      // This is an unchecked exception, not one of the declared ones; callers catching Exception
      // handle both.
      throw new IllegalStateException();
    }
    settingsFile = new File(settingsFileName);
    final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    // Does not resolve external entities
    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbFactory.setXIncludeAware(false);
    dbFactory.setExpandEntityReferences(false);
    final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    document = dBuilder.parse(settingsFile);
    // Merges adjacent text nodes so getTextContent() sees a single value.
    document.getDocumentElement().normalize();
  }

  /**
   * Saves the settings.
   *
   * @throws TransformerException If an unrecoverable error occurs during the course of the
   *           transformation.
   */
  public void save() throws TransformerException {
    final DOMSource dObj = new DOMSource(document);
    final StreamResult file = new StreamResult(settingsFile);
    final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    final Transformer transformer = transformerFactory.newTransformer();

    // Overwrites the whole file with the current document, including elements created by the
    // getters.
    transformer.transform(dObj, file);
  }

  /**
   * Gets the name of the ticket printer.
   *
   * @return The name of the ticket printer.
   */
  String getTicketPrinterName() {
    // The element is created if missing. getAttribute returns "" for an absent attribute, never
    // null.
    return getOrCreateTreeElement("printers", "ticket-printer").getAttribute("name");
  }

  /**
   * Sets the new name of the ticket printer.
   *
   * @param name The new name of the ticket printer.
   */
  void setTicketPrinterName(final String name) {
    final Element element = getOrCreateTreeElement("printers", "ticket-printer");
    element.setAttribute("name", name == null ? "" : name);
  }

  /**
   * Gets the name of the webcam for players.
   *
   * @return The name of the webcam for players.
   */
  String getWebcamName() {
    return getOrCreateTreeElement("webcams", "picture-webcam").getAttribute("name");
  }

  /**
   * Sets the new name of the webcam for players.
   *
   * @param name The new name of the webcam for players.
   */
  void setWebcamName(final String name) {
    final Element element = getOrCreateTreeElement("webcams", "picture-webcam");
    element.setAttribute("name", name == null ? "" : name);
  }

  /**
   * Tells whether to use Webkit or Mozilla.
   *
   * @return Whether to use Webkit or Mozilla.
   */
  boolean isWebKitEnabled() {
    final Element element = getOrCreateChildElement("webkit-enabled");
    // Only "true", in any case, enables WebKit. A missing, empty or other value means Mozilla.
    return element.getTextContent() != null && Boolean.parseBoolean(element.getTextContent());
  }

  /**
   * Enables Webkit.
   * 
   * @param enabled 'true' for enabling WebKit, 'false' for enabling Mozilla.
   */
  void setWebKitEnabled(final boolean enabled) {
    final Element element = getOrCreateChildElement("webkit-enabled");
    // Replaces any existing content with "true" or "false".
    element.setTextContent(enabled + "");
  }

  /**
   * Gets or creates an element in the XML document.
   *
   * @param elementName The name of the element to get or create.
   * @return The element.
   */
  private Element getOrCreateChildElement(final String elementName) {
    if (document == null) {
      throw new NullPointerException();
    }

    // Looks the tag up anywhere in the document and takes the first one in document order. A new
    // one is appended directly under the root.
    final NodeList nodes = document.getElementsByTagName(elementName);
    final Element element;
    if (nodes == null || nodes.item(0) == null) {
      // Element not found, creates a new one.
      final Element rootElement = document.getDocumentElement();
      // Creating the element from a getter changes the document, so the next save() writes it.
      element = (Element) rootElement.appendChild(document.createElement(elementName));
    } else {
      // Element found.
      element = (Element) nodes.item(0);
    }
    return element;
  }

  /**
   * Gets or creates an element in the XML document.
   *
   * @param elementParent The name of the parent element.
   * @param elementName The name of the element to get or create.
   * @return The element.
   */
  private Element getOrCreateTreeElement(final String elementParent, final String elementName) {
    if (document == null) {
      throw new NullPointerException();
    }

    // The element is searched in the whole document, not only under elementParent. The parent is
    // looked up or created under the root only when the element is missing.
    final NodeList nodes = document.getElementsByTagName(elementName);
    final Element element;
    if (nodes == null || nodes.item(0) == null) {
      // Element not found, gets or creates its parent
      final NodeList parentNodes = document.getElementsByTagName(elementParent);
      final Element parentElement;
      if (parentNodes == null || parentNodes.item(0) == null) {
        // Parents of element not found, create new one

        final Element rootElement = document.getDocumentElement();
        parentElement = (Element) rootElement.appendChild(document.createElement(elementParent));

      } else {
        parentElement = (Element) parentNodes.item(0);
      }
      // Creates a new element
      element = (Element) parentElement.appendChild(document.createElement(elementName));
      // A newly created element always carries an empty name attribute.
      element.setAttribute("name", "");

    } else {
      // Element found.
      element = (Element) nodes.item(0);
    }
    return element;
  }
}
