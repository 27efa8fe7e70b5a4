package com.torrerio.services.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers: parsing, child element lookup and serialization.
 */
public final class XMLTool {

    private XMLTool() {
    }

    /**
     * Parses a stream into a DOM document.
     *
     * @param in XML stream
     * @return the document
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the XML is not well-formed
     * @throws IOException when the stream cannot be read
     */
    public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        // This parser is not namespace aware. On its nodes the child lookups below can match only
        // on the full node name.
        return newDocumentBuilder(false).parse(in);
    }

    /**
     * Parses XML text into a DOM document.
     *
     * @param xml XML text
     * @param namespaceAware whether the parser handles namespaces
     * @return the document
     * @throws IllegalArgumentException when the text is not well-formed XML
     */
    public static Document parse(String xml, boolean namespaceAware) {
        try {
            // A parser that cannot be built is a setup fault, so it gets IllegalStateException.
            // Malformed text gets IllegalArgumentException.
            return newDocumentBuilder(namespaceAware).parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } catch (SAXException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param parent parent node
     * @param name element name
     * @return the first child element with that name, or null
     */
    public static Node getChildNode(Node parent, String name) {
        Node[] nodes = findChildNodes(parent, name, true);
        // The search stops at the first match, so the array holds at most one node.
        return nodes.length == 0 ? null : nodes[0];
    }

    /**
     * @param parent parent node
     * @param name element name
     * @return all child elements with that name (empty when none)
     */
    public static Node[] getChildNodes(Node parent, String name) {
        return findChildNodes(parent, name, false);
    }

    /**
     * Serializes a node (without XML declaration).
     *
     * @param node node
     * @return its XML text, or null for null
     */
    public static String toXML(Node node) {
        if (node == null) {
            return null;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            // Only the given node and its subtree are written. A non-document node therefore
            // yields just that fragment.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only direct children are searched, not deeper descendants. A null parent or a null name
     * gives an empty array rather than an exception.
     */
    private static Node[] findChildNodes(Node parent, String name, boolean firstOnly) {
        List<Node> result = new ArrayList<Node>();
        if (parent == null || name == null) {
            return new Node[0];
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // A prefixed element such as "a:b" matches "a:b" by node name. It also matches "b" by
            // local name. The local name is null for nodes from a parser that is not namespace
            // aware, so there only the node name can match.
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && (name.equals(child.getNodeName()) || name.equals(child.getLocalName()))) {
                result.add(child);
                if (firstOnly) {
                    break;
                }
            }
        }
        return result.toArray(new Node[result.size()]);
    }

    private static DocumentBuilder newDocumentBuilder(boolean namespaceAware) throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        // These attributes limit which protocols the parser may use to fetch external DTDs and
        // schemas while parsing.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        DocumentBuilder builder = factory.newDocumentBuilder();
        // DefaultHandler ignores warnings and recoverable errors but rethrows fatal ones.
        // Malformed XML still ends in SAXException.
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }
}
