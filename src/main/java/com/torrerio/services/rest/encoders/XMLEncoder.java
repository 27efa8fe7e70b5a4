package com.torrerio.services.rest.encoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.util.XStreamFactory;
import com.torrerio.services.rest.util.XmlConverter;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.CharacterSet;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;

/**
 * 生成XML格式的编码器。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Provider
@Produces("application/xml")
public class XMLEncoder extends Encoder implements MessageBodyWriter {

    // Resource key for the localized prefix that starts every write-failure message, in both
    // writeTo and createTransformer.
    private static final String writeXmlErrorKey = "XMLEncoder.writeXML.error";
    // The conveyor and logger are fixed to the JVM default locale when the class loads; the logger
    // is used only for warnings in toRepresentation.
    private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    private static LocLoggerFactory loggerFactory = new LocLoggerFactory(messageConveyor);
    private static LocLogger logger = loggerFactory.getLocLogger(XMLEncoder.class);
    // Supplies the localized text for write failures and for the unsupported-media-type error.
    private ResourceManager resourceManager = new ResourceManager("resource/rest");
    private XmlConverter xmlConverter;

    // The converter is built once per encoder instance, and every non-Document, non-parseable
    // object goes through it.
    public XMLEncoder() {
        XStream xStream = XStreamFactory.getXStreamInstance();
        xmlConverter = new XmlConverter(xStream);
    }

    @Override
    public boolean isWriteable(Class aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // Accepts every class and media type, so only the @Produces annotation limits when JAX-RS
        // picks this writer.
        return true;
    }

    @Override
    public long getSize(Object o, Class aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // Returns -1, which tells JAX-RS the size is unknown, so no length is computed before
        // writing.
        return -1;
    }

    @Override
    @Consumes({"*/*"})
    public void writeTo(Object object, Class aClass, Type type, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap multivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {

        Document document = toDocument(object);
        // UTF-8 here matches the encoding the transformer declares, so the XML declaration and the
        // actual bytes agree.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));

        try {
            // A null Document writes nothing, but the writer is still flushed, giving an empty
            // body.
            if (document != null) {
                Transformer transformer = createTransformer();
                DOMSource source = new DOMSource(document);
                StreamResult result = new StreamResult(writer);
                transformer.transform(source, result);
            }
            // The BufferedWriter holds the output until flushed; it is not closed, so the
            // container's stream stays open.
            writer.flush();
        } catch (TransformerConfigurationException e) {
            throw new IOException(resourceManager.getMessage(writeXmlErrorKey) + e.getMessage(), e);
        } catch (TransformerException te) {
            throw new IOException(resourceManager.getMessage(writeXmlErrorKey) + te.getMessage(), te);
        } catch (TransformerFactoryConfigurationError tfce) {
            throw new IOException(resourceManager.getMessage(writeXmlErrorKey) + tfce.getMessage(), tfce);
        }
    }

    @Override
    protected List<org.restlet.data.MediaType> createSupportedMediaTypes() {
        // Restlet media types this encoder reports as supported: application/xml and text/xml.
        List<org.restlet.data.MediaType> xmlSupportedMediaTypes = new ArrayList<org.restlet.data.MediaType>();
        xmlSupportedMediaTypes.add(org.restlet.data.MediaType.APPLICATION_XML);
        xmlSupportedMediaTypes.add(org.restlet.data.MediaType.TEXT_XML);
        return xmlSupportedMediaTypes;
    }

    /**
     * 将服务端直接输出的资源对象转换为restlet Rest主过程处理的
     * {@link org.restlet.representation.Representation} 对象。
     * <br>Rest子过程开发者可以在此添加自定义的资源对象的转换逻辑。
     *
     * @param mediaType      编码类型。
     * @param resourceObject 需要编码的目标对象。
     * @return 按给定的 {@link org.restlet.data.MediaType} 编码后的 {@link org.restlet.representation.Representation} 对象。
     */
    @Override
    public Representation toRepresentation(org.restlet.data.MediaType mediaType, Object resourceObject) {
        // The media type is checked before the null test, so an unsupported type throws even when
        // the object is null.
        if (!isEncodeAllow(mediaType)) {
            String name = mediaType.getName();
            String encoder = getClass().getSimpleName();
            throw new IllegalArgumentException(resourceManager.getMessage("mediaTypeToEncode.notSupported", name, encoder));
        }
        Representation representation = null;
        // A null resource object gives a null representation rather than an empty document.
        if (resourceObject == null) return null;
        Document document = toDocument(resourceObject);
        // If building the representation fails, the exception is only logged and null is returned.
        try {
            DomRepresentation domRepresentation = new DomRepresentation(mediaType, document);
            domRepresentation.setCharacterSet(CharacterSet.UTF_8);
            representation = domRepresentation;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e.getCause());
        }
        return representation;
    }

    // Creates a new factory and transformer for each call, so no transformer is shared between
    // concurrent writes.
    protected Transformer createTransformer() throws IOException {
        Transformer transformer;
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // Turns on the JAXP secure-processing feature for the factory.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            transformer = factory.newTransformer();
            // Output is indented XML declared as utf-8, matching the writer opened in writeTo.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        } catch (TransformerConfigurationException e) {
            throw new IOException(resourceManager.getMessage(writeXmlErrorKey) + e.getMessage(), e);
        }
        return transformer;
    }

    // 将对象转换为Document，形如XML的字符串先尝试直接解析
    private Document toDocument(Object bean) {
        // An existing Document is returned as the same instance.
        if (bean instanceof Document) {
            return (Document) bean;
        }
        Document doc = null;
        if (bean instanceof String) {
            String xml = (String) bean;
            // Only strings that start with '<' and end with '>' are parsed, e.g. "<a>1</a>".
            // Strings such as "<a" or "text", and any string that fails to parse, go to the
            // converter like any other object.
            if (xml.startsWith("<") && xml.endsWith(">")) {
                try {
                    doc = XMLTool.parse(xml, false);
                } catch (Exception e) {
                    doc = null;
                }
            }
        }
        if (doc == null) {
            doc = xmlConverter.toFormatedObject(bean);
        }
        return doc;
    }

}
