package de.dalrefen.ecard.client.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Properties whose keys are paths ("process/sign/selectkeys/usePassword"). In XML every path
 * segment is one element nested in the element of the segment before it; the value is the text of
 * the last element. A segment that is no XML name is written as
 * {@code <node name="segment">}.
 */
public class XMLProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "/";

	private static final String ROOT_ELEMENT = "configuration";

	private static final String NODE_ELEMENT = "node";

	private static final String NAME_ATTRIBUTE = "name";

	/**
	 * When true, values read from XML lose the white space around them (hand-edited files).
	 */
	private final boolean trimValues;

	/**
	 * Set for a node taken with extractPropertiesForNode: every change is written through to the
	 * parent under the node's prefix.
	 */
	private transient XMLProperties parent;

	private transient String parentPrefix;

	public XMLProperties() {
		this(false);
	}

	/**
	 * @param trimValues true to trim the values read by loadFromXML
	 */
	public XMLProperties(boolean trimValues) {
		super();
		this.trimValues = trimValues;
	}

	/**
	 * @return a copy of all entries below the node, keys without the node prefix; never null
	 */
	public XMLProperties getPropertiesForNode(String node) {
		XMLProperties result = new XMLProperties(trimValues);
		String prefix = toPrefix(node);
		for (String key : stringPropertyNames()) {
			if (key.startsWith(prefix) && key.length() > prefix.length()) {
				result.put(key.substring(prefix.length()), getProperty(key));
			}
		}
		return result;
	}

	/**
	 * Like getPropertiesForNode, but changes to the result (put, remove, clear) are also made in
	 * this object, so clear() empties the node here.
	 */
	public XMLProperties extractPropertiesForNode(String node) {
		XMLProperties result = getPropertiesForNode(node);
		result.parent = this;
		result.parentPrefix = toPrefix(node);
		return result;
	}

	/**
	 * Puts all entries of the given properties below the prefix; an empty or null prefix keeps
	 * the keys as they are.
	 */
	public void addAll(String prefix, Properties properties) {
		if (properties == null) {
			return;
		}
		String keyPrefix = toPrefix(prefix);
		for (String key : properties.stringPropertyNames()) {
			put(keyPrefix + key, properties.getProperty(key));
		}
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		Object old = super.put(key, value);
		if (parent != null) {
			parent.put(parentPrefix + key, value);
		}
		return old;
	}

	@Override
	public synchronized void putAll(Map<?, ?> values) {
		for (Map.Entry<?, ?> entry : values.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public synchronized Object remove(Object key) {
		Object old = super.remove(key);
		if (parent != null) {
			parent.remove(parentPrefix + key);
		}
		return old;
	}

	@Override
	public synchronized void clear() {
		if (parent != null) {
			for (String key : stringPropertyNames()) {
				parent.remove(parentPrefix + key);
			}
		}
		super.clear();
	}

	@Override
	public synchronized void loadFromXML(InputStream in) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("invalid XML properties: " + e.getMessage(), e);
		}
		readChildren(document.getDocumentElement(), "");
	}

	/**
	 * Writes all entries as nested XML (UTF-8) into the file.
	 */
	public void storeToXML(File file) throws IOException {
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			storeToXML(out, null);
		}
	}

	@Override
	public void storeToXML(OutputStream out, String comment) throws IOException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(ROOT_ELEMENT);
			document.appendChild(root);
			if (comment != null) {
				root.appendChild(document.createComment(comment));
			}
			Map<String, String> sorted = new TreeMap<>();
			for (String key : stringPropertyNames()) {
				sorted.put(key, getProperty(key));
			}
			for (Map.Entry<String, String> entry : sorted.entrySet()) {
				Element element = root;
				for (String segment : entry.getKey().split(SEPARATOR, -1)) {
					element = childFor(document, element, segment);
				}
				element.insertBefore(document.createTextNode(entry.getValue()), element.getFirstChild());
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("could not write XML properties: " + e.getMessage(), e);
		}
	}

	private void readChildren(Element element, String prefix) {
		NodeList children = element.getChildNodes();
		StringBuilder text = new StringBuilder();
		List<Element> childElements = new ArrayList<>();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				childElements.add((Element) child);
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		if (!prefix.isEmpty()) {
			String key = prefix.substring(0, prefix.length() - 1);
			if (childElements.isEmpty()) {
				put(key, trimValues ? text.toString().trim() : text.toString());
			} else if (!text.toString().trim().isEmpty()) {
				// An element with children holds a value only if it has text besides the layout.
				put(key, text.toString().trim());
			}
		}
		for (Element child : childElements) {
			readChildren(child, prefix + segmentOf(child) + SEPARATOR);
		}
	}

	private static String segmentOf(Element element) {
		if (NODE_ELEMENT.equals(element.getTagName()) && element.hasAttribute(NAME_ATTRIBUTE)) {
			return element.getAttribute(NAME_ATTRIBUTE);
		}
		return element.getTagName();
	}

	private static Element childFor(Document document, Element parentElement, String segment) {
		NodeList children = parentElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && segment.equals(segmentOf((Element) child))) {
				return (Element) child;
			}
		}
		Element element;
		if (isXMLName(segment) && !NODE_ELEMENT.equals(segment)) {
			element = document.createElement(segment);
		} else {
			element = document.createElement(NODE_ELEMENT);
			element.setAttribute(NAME_ATTRIBUTE, segment);
		}
		parentElement.appendChild(element);
		return element;
	}

	private static boolean isXMLName(String segment) {
		if (segment.isEmpty() || segment.toLowerCase().startsWith("xml") || segment.indexOf(':') >= 0) {
			return false;
		}
		char first = segment.charAt(0);
		if (!(Character.isLetter(first) || first == '_')) {
			return false;
		}
		for (int i = 1; i < segment.length(); i++) {
			char c = segment.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
				return false;
			}
		}
		return true;
	}

	private static String toPrefix(String node) {
		if (node == null || node.isEmpty()) {
			return "";
		}
		return node.endsWith(SEPARATOR) ? node : node + SEPARATOR;
	}
}
