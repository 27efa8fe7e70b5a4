/*
 * Creates XStream instances set up with XStream's default security, permission for types under
 * com.torrerio, and class aliases read from config/rest/XStreamSetting.xml. loadAliasClassMapping
 * parses the alias table once during class initialization. getXStreamInstance reuses that table
 * for every instance it creates, and getAliasClassMapping exposes the same table.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;
import com.thoughtworks.xstream.XStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XStreamFactory {

    /** 日志记录对象 **/
    private static IMessageConveyor messageConveyor;
    /**
     * The logger is built in the static block below with the JVM default locale.
     */
    private static LocLoggerFactory loggerFactory;
    private static LocLogger logger;
    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    static {
        messageConveyor = new MessageConveyor(Locale.getDefault());
        loggerFactory = new LocLoggerFactory(messageConveyor);
        logger = loggerFactory.getLocLogger(XStreamFactory.class);
    }

    private static final String CONFIG_FILE_PATH = "config/rest/XStreamSetting.xml";

    /**
     * This runs after the static block above because static initializers run in source order, so
     * the logger and resourceManager exist before loading can log. A missing or broken file gives
     * an empty map, never null.
     */
    private static Map<String, List<Class>> aliasClassMapping = loadAliasClassMapping();

    /**
     * 提供初始配置的XStream实例
     * 
     * @return xstream
     */
    public static XStream getXStreamInstance() {
        // A new XStream is built on every call, so callers get separate instances that share only
        // the alias table.
        XStream xs = new XStream();

        // 安全严格控制
        XStream.setupDefaultSecurity(xs);
        // Types matching com.torrerio.** are added to the allowed list on top of XStream's default
        // permissions.
        xs.allowTypesByWildcard(new String[] { "com.torrerio.**" });

        if (aliasClassMapping != null && aliasClassMapping.size() > 0) {
            for (String alias : aliasClassMapping.keySet()) {
                List<Class> classes = aliasClassMapping.get(alias);
                if (classes != null && classes.size() != 0) {
                    for (Class clazz : classes) {
                        // An alias listed with several classes is registered once per class, in
                        // list order.
                        xs.alias(alias, clazz);
                    }
                }
            }
        }

        return xs;
    }

    /**
     * 加载别名和类之间的映射部分的配置
     * 
     * @return
     */
    private static Map<String, List<Class>> loadAliasClassMapping() {
        Map<String, List<Class>> result = new HashMap<String, List<Class>>();
        Document doc = null;
        try {
            InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE_PATH);
            if (in == null) {
                // A missing config file is not an error; the empty table simply means no aliases
                // are registered.
                return result;
            }
            doc = XMLTool.parse(in);

            Element rootElement = doc.getDocumentElement();
            if (rootElement == null || !rootElement.hasChildNodes()) {
                return result;
            }
            Node aliasClassMappingNode = XMLTool.getChildNode(rootElement, "classAliasMapping");
            if (aliasClassMappingNode == null || !aliasClassMappingNode.hasChildNodes()) {
                return result;
            }

            // Expected layout: the root holds classAliasMapping, which holds mappingEntry
            // elements, each with alias and className child elements.
            Node[] mappingEntryNodes = XMLTool.getChildNodes(aliasClassMappingNode, "mappingEntry");
            for (int i = 0; i < mappingEntryNodes.length; i++) {
                Node mappingEntry = mappingEntryNodes[i];
                if (mappingEntry == null) {
                    continue;
                }
                String alias = null;
                String classname = null;
                if (XMLTool.getChildNode(mappingEntry, "alias") != null) {
                    alias = XMLTool.getChildNode(mappingEntry, "alias").getTextContent();
                }
                if (XMLTool.getChildNode(mappingEntry, "className") != null) {
                    classname = XMLTool.getChildNode(mappingEntry, "className").getTextContent();
                }
                // An entry with a missing or empty alias or className is skipped; the text is used
                // untrimmed, so surrounding whitespace makes Class.forName fail and the entry is
                // dropped.
                if (alias == null || alias.equals("") || classname == null || classname.equals("")) {
                    continue;
                }

                try {
                    // Class.forName resolves through this class's own loader, not through the
                    // context loader that found the file.
                    Class<?> clazz = Class.forName(classname);
                    List<Class> classes = null;
                    // Entries that share an alias collect into one list, e.g. two entries for
                    // 'layer' give a two-element list.
                    if (result.get(alias) == null) {
                        classes = new ArrayList<Class>();
                        result.put(alias, classes);
                    } else {
                        classes = result.get(alias);
                    }
                    classes.add(clazz);
                } catch (Exception e) {
                    // A class that cannot load is logged by name, and only that entry is dropped.
                    logger.warn(resourceManager.getMessage("class.notLoad", classname));
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a parse error, is logged, and the entries gathered so far
            // are kept.
            logger.warn(resourceManager.getMessage("XStreamFactory.loadAliasClassMapping.failed", e.getMessage()));
        }

        return result;
    }

    /**
     * The map held in the field is returned itself, not a copy, so changes made through it affect
     * later getXStreamInstance calls.
     */
    public static Map<String, List<Class>> getAliasClassMapping() {
        return aliasClassMapping;
    }
}
