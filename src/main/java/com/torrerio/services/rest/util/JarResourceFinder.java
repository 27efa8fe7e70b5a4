/*
 * Builds a ResourceConfigList from two sources: every META-INF/Resources.xml that the thread's
 * context class loader can find, then the class names passed to the constructor or setter.
 * loadResource reads the XML files first, so their entries come before the configured names in the
 * list. Each class name goes to loadResourceByImplName, which loads the class by reflection and
 * builds a ResourceConfig from its Resource annotation. That config holds the parsed ResourceType,
 * the trimmed encoder and decoder bean names, and the URL templates. Reading, parsing and
 * class-loading failures are logged as warnings rather than thrown.
 */
package com.torrerio.services.rest.util;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageConveyor;

import com.torrerio.services.rest.commontypes.Resource;
import com.torrerio.services.rest.commontypes.ResourceConfig;
import com.torrerio.services.rest.commontypes.ResourceConfigList;
import com.torrerio.services.rest.commontypes.ResourceType;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.XMLTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.slf4j.cal10n.LocLogger;
import org.slf4j.cal10n.LocLoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JarResourceFinder implements ResourceFinder {
	private static IMessageConveyor messageConveyor = new MessageConveyor(Locale.getDefault());
	private static LocLoggerFactory locLoggerFactory = new LocLoggerFactory(messageConveyor);
	private static LocLogger logger = locLoggerFactory.getLocLogger((JarResourceFinder.class));

	/**
	 * Looks up localized warning texts under the "resource/rest" base name.
	 */
	private ResourceManager resourceManager = new ResourceManager("resource/rest");
	/**
	 * Extra class names to load after the XML files; when null, only the XML files contribute.
	 */
	private List<String> resourceImplNames;

	public void setResourceImplNames(List<String> resourceImplNames) {
		this.resourceImplNames = resourceImplNames;
	}

	public JarResourceFinder() {
	}

	public JarResourceFinder(List<String> resourceImplNames) {
		this.resourceImplNames = resourceImplNames;
	}

	@Override
	public ResourceConfigList loadResource() {
		ResourceConfigList resources = new ResourceConfigList();

		try {
			// getResources returns every matching entry across all jars and directories on the
			// class path, so each jar can contribute its own Resources.xml.
			Enumeration<URL> resourceUrls = Thread.currentThread().getContextClassLoader().getResources(
					"META-INF/Resources.xml");
			if (resourceUrls != null) {
				while (resourceUrls.hasMoreElements()) {
					loadResourcesFromStream(resourceUrls.nextElement().openStream(), resources);
				}
			}
		} catch (IOException e) {
			// Because the catch sits outside the loop, one unreadable URL stops the scan of the
			// remaining files, but the configured names below are still processed.
			logger.warn(e.getMessage(), e);
		}

		if (resourceImplNames != null) {
			for (String resourceImplName : resourceImplNames) {
				resources.add(loadResourceByImplName(resourceImplName));
			}
		}

		return resources;
	}

	private void loadResourcesFromStream(InputStream stream, ResourceConfigList resources) {
		Document doc = null;
		try {
			// A parse failure is logged and handled the same way as a missing document: the stream
			// contributes nothing.
			doc = XMLTool.parse(stream);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		if (doc == null) {
			return;
		}

		Node firstNode = doc.getDocumentElement();

		// Only "resource" children of the root element are read, each holding a class name such as
		// <resource><resourceImplName>a.b.MapResource</resourceImplName></resource>.
		Node[] nodes = XMLTool.getChildNodes(firstNode, "resource");
		for (int i = 0; i < nodes.length; i++) {
			String resourceImplName = getNodeText(nodes[i], "resourceImplName");
			ResourceConfig resource = null;
			resource = loadResourceByImplName(resourceImplName);
			// A missing name, an unloadable class or a class without the annotation yields null,
			// and that entry is dropped.
			if (resource != null) {
				resources.add(resource);
			}
		}

	}

	/**
	 * Returns the text of the named child, or null when either argument is null, the child is
	 * absent, or the child is empty (for example <resourceImplName/>).
	 */
	private String getNodeText(Node resourcesNode, String nodeName) {
		String value = null;
		if (resourcesNode != null && nodeName != null) {
			Node node = XMLTool.getChildNode(resourcesNode, nodeName);
			if (node != null && node.hasChildNodes()) {
				value = node.getTextContent();
			}
		}
		return value;
	}

	/**
	 * Returns null for a null or empty name, for a class without the Resource annotation, and for
	 * any exception during loading, which is logged.
	 */
	public ResourceConfig loadResourceByImplName(String resourceImalName) {
		ResourceConfig resource = null;
		if (resourceImalName != null && !resourceImalName.equals("")) {
			Class<?> clazz = null;
			try {
				// Class.forName(String) resolves through this class's own defining loader, not the
				// context loader used to find the XML files.
				clazz = Class.forName(resourceImalName);
				Resource resourceAnnotation = clazz.getAnnotation(Resource.class);
				if (resourceAnnotation != null) {

					String resourceId = resourceAnnotation.configID();
					String resourceTypeName = resourceAnnotation.resourceType();
					String urlTemplate = resourceAnnotation.urlTemplate();
					String strEncoderNames = resourceAnnotation.extensionEncoderBeanNames();
					String strDecoderNames = resourceAnnotation.extensionDecoderBeanNames();
					String strMethodName = resourceAnnotation.extensionHttpMethodBeanName();
					String[] resourceEncoderBeanNames = null;
					String[] resourceDecoderBeanNames = null;

					ResourceType resourceType = null;

					// An unknown type name only logs a warning; the config is still built, with a
					// null resourceType.
					if (resourceTypeName != null && !resourceTypeName.equals("")) {
						try {
							resourceType = ResourceType.valueOf(resourceTypeName);
						} catch (Exception e) {
							logger.warn(resourceManager
									.getMessage("JarResourceFinder.loadResourceByImplName.argument.strResourceType.notResourceType"));

						}
					}

					// An empty annotation string leaves the bean-name array null rather than
					// empty.
					if (strEncoderNames != null && !strEncoderNames.equals("")) {
						resourceEncoderBeanNames = splitImplNames(strEncoderNames);
					}

					if (strDecoderNames != null && !strDecoderNames.equals("")) {
						resourceDecoderBeanNames = splitImplNames(strDecoderNames);
					}

					List<String> resourceUrlTemplates = new ArrayList<String>();

					// A template ending in "}" is kept alone: "/maps/{mapName}" gives one
					// template. "/maps" gives two, "/maps" and "/maps.{postfix}".
					urlTemplate = urlTemplate.trim();
					resourceUrlTemplates.add(urlTemplate);
					String urlTemplateWithPostfix = urlTemplate + ".{postfix}";
					if (!urlTemplate.endsWith("}") && !resourceUrlTemplates.contains(urlTemplateWithPostfix)) {
						resourceUrlTemplates.add(urlTemplateWithPostfix);
					}

					resource = new ResourceConfig(resourceId, resourceType, resourceUrlTemplates, resourceImalName,
							resourceEncoderBeanNames, resourceDecoderBeanNames, strMethodName);

					resource.setGetMethodAsForm(resourceAnnotation.getMethodAsForm());
				}
			} catch (Exception e) {
				logger.warn(e.getMessage(), e.getCause());
			}
		}
		return resource;
	}

	/**
	 * Splits on commas and trims each part, so " a, b ,c " becomes ["a","b","c"]. Inner empty
	 * parts stay: "a,,b" becomes ["a","","b"].
	 */
	private String[] splitImplNames(String implNames) {
		implNames = implNames.trim();
		String[] result = implNames.split(",");
		for (int i = 0; i < result.length; i++) {
			result[i] = result[i].trim();
		}
		return result;
	}

}
