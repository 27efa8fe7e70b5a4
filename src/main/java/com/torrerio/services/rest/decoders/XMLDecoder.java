/*
 * Decodes XML request bodies into Java objects through XStream, with a separate path for
 * LayerCollection. toObject first tries parseLayerCollection, which only acts when the target is
 * LayerCollection. Otherwise it calls decodeObject, which tries JsonConverter's encapsulation
 * lookup and then chooses an XStream alias from the root tag. The alias-to-classes table is copied
 * from XStreamFactory at construction and read by both paths. toMap, toList and toSet all go
 * through toObject, and readFrom reads a UTF-8 body into the requested type.
 */
package com.torrerio.services.rest.decoders;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.LayerCollection;
import com.torrerio.services.rest.util.JsonConverter;
import com.torrerio.services.rest.util.XStreamFactory;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;
import com.torrerio.services.util.XMLTool;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.data.MediaType;
import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 为REST服务提供XML数据类型解码工具,将XML流解码为Java对象。
 *
 * @see XStreamFactory
 */
@Provider
@Consumes("text/xml")
public class XMLDecoder extends Decoder implements MessageBodyReader<Object> {

    /**
     * Loggers use a cal10n message conveyor fixed to the JVM default locale when the class loads.
     */
    static private IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
    static private LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
    static private LocLogger locLogger = locLoggerFactory.getLocLogger(XMLDecoder.class);
    private ResourceManager resourceManager = new ResourceManager("resource/rest");
    /**
     * Maps each registered XML element name to its classes; filled in the constructor and only
     * read afterwards.
     */
    private Map<String, List<Class>> aliasClasses = null;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public XMLDecoder() {
        this.aliasClasses = new ConcurrentHashMap<String, List<Class>>();
        Map aliasClassMapping = XStreamFactory.getAliasClassMapping();
        if (aliasClassMapping != null) {
            // Entries are copied once, so aliases added to the factory later are not seen, while
            // the class lists themselves are kept by reference; ConcurrentHashMap rejects null
            // keys and values, so a null alias or list throws NullPointerException here.
            for (Map.Entry entry : (Set<Map.Entry>) aliasClassMapping.entrySet()) {
                String alias = (String) entry.getKey();
                List<Class> clazzList = (List<Class>) entry.getValue();
                this.aliasClasses.put(alias, clazzList);
            }
        }
    }

    /**
     * 将xml字符串解码为一个类对象
     *
     * @param xmlStr 字符串
     * @param clazz  类型
     * @return 解码得到的对象
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T toObject(String xmlStr, Class<T> clazz) {
        Object newInstance = parseLayerCollection(xmlStr, clazz);
        if (newInstance == null) {
            newInstance = decodeObject(xmlStr, clazz);
        }
        // Class.cast would reject a boxed value for a primitive class such as int.class, so
        // primitives use an unchecked cast instead.
        return clazz.isPrimitive() ? (T) newInstance : clazz.cast(newInstance);
    }

    /**
     * @see Decoder#toMap(String, Map)
     */
    @SuppressWarnings({"rawtypes"})
    public Map<String, Object> toMap(String xmlDoc, Map<String, Class> nameClassMapping) {
        // Unparseable XML, a root without children, or a null or empty mapping yield an empty map,
        // never null.
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        try {
            Document doc = parseDocument(xmlDoc);
            Element rootElem = null;
            if (doc != null) {
                rootElem = doc.getDocumentElement();
            }
            if (rootElem == null || !rootElem.hasChildNodes()) {
                return attributeMap;
            }
            if (nameClassMapping == null || nameClassMapping.size() <= 0) {
                return attributeMap;
            }
            Set<Map.Entry<String, Class>> keySet = nameClassMapping.entrySet();
            Iterator<Map.Entry<String, Class>> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Class> e = iterator.next();
                String key = e.getKey();
                Class clazz = e.getValue();
                // Each key is looked up as a child element of the root; for example key "name"
                // with String.class decodes the <name> element into the map under "name". Entries
                // with a null class or an empty serialised node are skipped.
                Node n = XMLTool.getChildNode(rootElem, key);
                String xmlNodeStr = XMLTool.toXML(n);
                if (clazz == null || xmlNodeStr == null || xmlNodeStr.equals("")) {
                    continue;
                }
                Object obj = toObject(xmlNodeStr, clazz);
                attributeMap.put(key, obj);
            }
        } catch (Exception e) {
            // Any failure, including one from a nested toObject, is logged and rethrown as
            // IllegalArgumentException carrying the original XML.
            locLogger.warn(e.getMessage());
            throw new IllegalArgumentException(resourceManager.getMessage("XMLDecoder.parse.xmlDoc.failed", xmlDoc), e);
        }
        return attributeMap;
    }

    /**
     * XML列表对象处理
     *
     * @see Decoder#toList(String, Class)
     */
    @SuppressWarnings({"rawtypes"})
    public <T> List<T> toList(String text, Class<T> elementClass) throws Exception {
        // The element class is not used; the whole document is decoded by toObject as a List.
        return toObject(text, List.class);
    }

    /**
     * XML类型数据解码
     */
    @SuppressWarnings({"rawtypes"})
    public Set toSet(String text, Class elementClass) throws Exception {
        return toObject(text, Set.class);
    }

    @Override
    protected List<MediaType> createSupportedMediaTypes() {
        List<MediaType> list = new ArrayList<MediaType>();
        list.add(MediaType.APPLICATION_XML);
        list.add(MediaType.TEXT_XML);
        return list;
    }

    /**
     * 通用对象解码：先尝试封装类型解码，再按根节点别名用XStream解码
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object decodeObject(String xmlStr, Class clazz) {
        Object newInstance = null;
        // Blank text returns null before the class check.
        if (StringUtils.isBlank(xmlStr)) {
            return null;
        }
        if (clazz == null) {
            throw new IllegalArgumentException(resourceManager.getMessage("argument.class.null"));
        }
        try {
            // A failure here is only logged at info level, so XStream decoding can still run.
            newInstance = JsonConverter.getEncapsulation(xmlStr, clazz);
            if (newInstance != null) {
                return newInstance;
            }
        } catch (Exception e) {
            locLogger.info(e.getMessage());
        }
        Document doc = parseDocument(xmlStr);
        Element rootElem = null;
        if (doc != null) {
            rootElem = doc.getDocumentElement();
        }
        if (rootElem != null) {
            String tagName = rootElem.getTagName();
            XStream xStream = XStreamFactory.getXStreamInstance();
            // Aliasing the root tag to the requested class makes XStream build that class; for
            // example a root tag with no registered alias, or one whose registered classes exclude
            // clazz, is decoded as clazz. When clazz is among the registered classes, XStream
            // parses without a new alias.
            List<Class> classList = this.aliasClasses.get(tagName);
            if (classList == null) {
                locLogger.debug(resourceManager.getMessage("XMLDecoder.commonObjectDecoder.typeCompared.failed", clazz.getName()));
                xStream.alias(tagName, clazz);
                newInstance = xStream.fromXML(xmlStr);
            } else if (classList.contains(clazz)) {
                newInstance = xStream.fromXML(xmlStr);
            } else {
                xStream.alias(tagName, clazz);
                newInstance = xStream.fromXML(xmlStr);
            }

        } else {
            // Unparseable XML only logs a warning and returns null.
            locLogger.warn(resourceManager.getMessage("XMLDecoder.parse.xmlDoc.failed", xmlStr));
        }
        return newInstance;
    }

    @SuppressWarnings({"rawtypes"})
    private Object parseLayerCollection(final String xmlStr, final Class clazz) {
        // Returning null here sends toObject on to decodeObject.
        if (clazz == null) {
            locLogger.warn(resourceManager.getMessage("argument.class.null"));
            return null;
        }
        if (xmlStr == null || xmlStr.equals("")) {
            locLogger.warn(resourceManager.getMessage("XMLDecoder.spatialObjectDecoder.argument.xmlDoc.null", clazz.getName()));
            return null;
        }
        LayerCollection instance = null;
        // Any other target class skips this block and gets null.
        if (clazz.equals(LayerCollection.class)) {
            try {
                Document doc = parseDocument(xmlStr);
                Element element = null;
                if (doc != null) {
                    element = doc.getDocumentElement();
                }
                // The catch below wraps this together with the XML text.
                if (doc == null || element == null) {
                    throw new IllegalArgumentException(resourceManager.getMessage("XMLDecoder.parse.xmlDoc.failed", xmlStr));
                }
                LayerCollection layers = new LayerCollection();
                Node n = XMLTool.getChildNode(element, "layers");
                if (n != null && n.hasChildNodes()) {
                    NodeList nl = n.getChildNodes();
                    if (nl != null && nl.getLength() > 0) {
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node child = nl.item(i);
                            // Non-element children such as whitespace text are skipped but still
                            // set instance below, so a <layers> node holding only whitespace
                            // yields an empty collection, while an empty <layers/> yields null.
                            if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
                                String nodeName = child.getNodeName().trim();
                                if (this.aliasClasses.containsKey(nodeName)) {
                                    List<Class> list = this.aliasClasses.get(nodeName);
                                    Class layerClass = null;
                                    // Registered names use the first class in their alias list; an
                                    // empty list adds nothing for that child.
                                    if (list != null && !list.isEmpty()) {
                                        layerClass = list.get(0);
                                    }
                                    if (layerClass != null) {
                                        // Each child is serialised back to XML and decoded
                                        // recursively; for a Layer class that recursion reaches
                                        // decodeObject.
                                        layers.add((Layer) toObject(XMLTool.toXML(child), layerClass));
                                    }
                                } else {
                                    // 未注册别名的元素名只能是 Layer 类型的类名，不初始化、不构造其他类型
                                    Class layerClass = Class.forName(nodeName, false, XMLDecoder.class.getClassLoader()).asSubclass(Layer.class);
                                    layers.add((Layer) toObject(XMLTool.toXML(child), layerClass));
                                }
                            }
                            // 仅当 layers 节点下有子节点时才返回集合
                            instance = layers;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors, including a class name that cannot be found or is not a Layer subclass,
                // become IllegalArgumentException.
                throw new IllegalArgumentException(resourceManager.getMessage("XMLDecoder.parse.xmlDoc.failed", xmlStr), e);
            }
        }
        return instance;
    }

    /**
     * Returns null for null input or any parse error, logging a warning; every caller treats null
     * as unparseable.
     */
    private Document parseDocument(String xmlStr) {
        Document doc = null;
        try {
            if (xmlStr != null) {
                doc = XMLTool.parse(xmlStr, false);
            }
        } catch (Exception e) {
            String mess = Tool.getExceptionMsg(resourceManager.getMessage("ERROR"), e);
            locLogger.warn(mess);
        }
        return doc;
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
                              javax.ws.rs.core.MediaType mediaType) {
        return true;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations,
                           javax.ws.rs.core.MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                           InputStream entityStream) throws IOException {
        // The whole stream is read as UTF-8 before decoding into the requested type.
        String xmlStr = IOUtils.toString(entityStream, "utf-8");
        return toObject(xmlStr, type);
    }
}
