/*
 * Reads resource configurations from an XML file, found either on the file system or through the
 * context class loader. Each resource element under the root's resources element becomes a
 * ResourceConfig. loadResource opens the stream with openStream, parses it, and maps each node
 * with toResourceConfig, which relies on getChildText and splitNames for the optional fields. A
 * missing file, a parse failure or a missing element gives an empty or shorter list, with a logged
 * warning where noted, rather than an exception.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.commontypes.ResourceType;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.cal10n.LocLogger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 从资源配置文件（Resources.xml）读取资源配置。文件格式：
 * <pre>
 * &lt;root&gt;
 *   &lt;resources&gt;
 *     &lt;resource&gt;
 *       &lt;configID&gt;search&lt;/configID&gt;
 *       &lt;urlTemplates&gt;&lt;urlTemplate&gt;/search&lt;/urlTemplate&gt;&lt;/urlTemplates&gt;
 *       &lt;resourceImpl&gt;类名&lt;/resourceImpl&gt;
 *       &lt;resourceType&gt;、&lt;extensionEncoderBeanNames&gt;、&lt;extensionDecoderBeanNames&gt;、
 *       &lt;extensionHttpActionHandlerBeanName&gt;、&lt;getMethodAsForm&gt;、&lt;noMatch&gt; 可选
 *     &lt;/resource&gt;
 *   &lt;/resources&gt;
 * &lt;/root&gt;
 * </pre>
 */
public class DefaultResourceFinder implements ResourceFinder {

    /** SDK 自带的资源配置文件（类路径） */
    public static final String DEFAULT_RESOURCE_FILENAME = "config/rest/Resources.xml";

    /**
     * Both static fields are shared by all instances, and the logger's warnings take their message
     * text by key from this manager.
     */
    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");
    private static final LocLogger logger = LogUtil.getLocLogger(DefaultResourceFinder.class, resourceManager);

    private final String resourceFileName;
    /**
     * Decides how openStream reads resourceFileName: as a file system path when true, as a class
     * path resource name when false.
     */
    private final boolean isFilePath;

    /**
     * 读取 SDK 自带的资源配置文件 config/rest/Resources.xml。
     */
    public DefaultResourceFinder() {
        this(DEFAULT_RESOURCE_FILENAME, false);
    }

    /**
     * @param resourceFileName 资源配置文件名
     * @param isFilePath       true 表示文件系统路径，false 表示类路径
     */
    public DefaultResourceFinder(String resourceFileName, boolean isFilePath) {
        this.resourceFileName = resourceFileName;
        this.isFilePath = isFilePath;
    }

    /**
     * @param resourceFile 文件系统中的资源配置文件
     */
    public DefaultResourceFinder(File resourceFile) {
        // A null file leaves resourceFileName null, which loadResource turns into an empty list.
        this(resourceFile == null ? null : resourceFile.getAbsolutePath(), true);
    }

    @Override
    public ResourceConfigList loadResource() {
        ResourceConfigList configs = new ResourceConfigList();
        if (resourceFileName == null) {
            return configs;
        }
        Document doc = null;
        InputStream in = null;
        try {
            in = openStream();
            // A missing file gives a null stream, and the warning key depends on whether the name
            // was a file path or a class path name.
            if (in == null) {
                logger.warn(resourceManager.getMessage(isFilePath ? "argument.file.notExist"
                        : "resourseFile.fromClassPath.notFound", resourceFileName));
                return configs;
            }
            doc = XMLTool.parse(in);
        } catch (Exception e) {
            logger.warn(resourceManager.getMessage("DefaultResourceFinder.loadResource.parse.failed", resourceFileName,
                    e.getMessage()));
            return configs;
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The resources element is looked up under the document element, and without it the list
        // stays empty.
        Node resourcesNode = doc == null ? null : XMLTool.getChildNode(doc.getDocumentElement(), "resources");
        if (resourcesNode == null) {
            return configs;
        }
        Node[] resourceNodes = XMLTool.getChildNodes(resourcesNode, "resource");
        if (resourceNodes == null) {
            return configs;
        }
        // One config is added per resource element, with no check for repeated configIDs.
        for (Node resourceNode : resourceNodes) {
            configs.add(toResourceConfig(resourceNode));
        }
        return configs;
    }

    private InputStream openStream() throws IOException {
        if (isFilePath) {
            File file = new File(resourceFileName);
            return file.exists() ? new FileInputStream(file) : null;
        }
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceFileName);
    }

    private ResourceConfig toResourceConfig(Node resourceNode) {
        ResourceConfig config = new ResourceConfig();
        config.setConfigID(getChildText(resourceNode, "configID"));
        config.setResourceImpl(getChildText(resourceNode, "resourceImpl"));
        List<String> urlTemplates = new ArrayList<String>();
        Node templatesNode = XMLTool.getChildNode(resourceNode, "urlTemplates");
        Node[] templateNodes = templatesNode == null ? null : XMLTool.getChildNodes(templatesNode, "urlTemplate");
        if (templateNodes != null) {
            for (Node templateNode : templateNodes) {
                // Template text is trimmed, but an empty urlTemplate element still adds an empty
                // string, unlike fields read through getChildText.
                urlTemplates.add(templateNode.getTextContent().trim());
            }
        }
        config.setUrlTemplates(urlTemplates);
        String resourceType = getChildText(resourceNode, "resourceType");
        if (resourceType != null) {
            try {
                config.setResourceType(ResourceType.valueOf(resourceType));
            } catch (IllegalArgumentException e) {
                logger.warn(resourceManager.getMessage("DefaultResourceFinder.loadResource.resourceType.notResourceType",
                        resourceType, config.getConfigID()));
            }
        }
        config.setExtensionEncoderBeanNames(splitNames(getChildText(resourceNode, "extensionEncoderBeanNames")));
        config.setExtensionDecoderBeanNames(splitNames(getChildText(resourceNode, "extensionDecoderBeanNames")));
        config.setExtensionHttpActionHandlerBeanName(getChildText(resourceNode, "extensionHttpActionHandlerBeanName"));
        // Only the exact text true, after trimming, enables these flags, so True, yes or a missing
        // element leave them false.
        config.setGetMethodAsForm("true".equals(getChildText(resourceNode, "getMethodAsForm")));
        config.setNoMatch("true".equals(getChildText(resourceNode, "noMatch")));
        return config;
    }

    /**
     * @return 子元素的文本（去掉首尾空白），子元素不存在或文本为空时返回 null
     */
    private String getChildText(Node node, String childName) {
        Node child = XMLTool.getChildNode(node, childName);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent().trim();
        // Whitespace-only text counts as absent, so an empty optional element behaves like a
        // missing one.
        return text.length() == 0 ? null : text;
    }

    private String[] splitNames(String names) {
        if (names == null) {
            return null;
        }
        // For example, "a, b ,c" gives a, b and c. "a,,b" keeps an empty middle name, and split
        // drops trailing empty names.
        String[] result = names.split(",");
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i].trim();
        }
        return result;
    }
}
