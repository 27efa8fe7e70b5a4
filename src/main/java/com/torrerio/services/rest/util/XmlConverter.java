/*
 * Serializes Java objects into a newly created empty DOM Document using the injected XStream
 * instance, whose aliases and converters decide element names and structure.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.util.ResourceManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * 用 XStream 将 Java 对象转为 XML 文档（DOM），根元素名为对象类型的别名。
 */
public class XmlConverter {

    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    private XStream xStream;

    public XmlConverter(XStream xStream) {
        this.xStream = xStream;
    }

    /**
     * 将对象转为 DOM 文档。
     */
    public Document toFormatedObject(Object obj) {
        Document document;
        try {
            // A new factory and builder are made on each call; a parser configuration failure
            // becomes an IllegalStateException with a bundle message.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(resourceManager.getMessage("XmlConverter.toFormatedObject.failed"), e);
        }
        // XStream writes directly into the document, and its exceptions propagate unchanged.
        xStream.marshal(obj, new DomWriter(document));
        return document;
    }
}
